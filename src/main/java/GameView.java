/*
 * Runs the game on its own thread. Each tick it updates one current Screen and paints it through a
 * handshake with the MIDP paint callback, and it swaps in a pending Screen only between frames.
 * Key events become bits in the static keyState: getKeyStates merges them with the hardware state,
 * and each press is also queued to the current Screen. Language tables come from the /lang.dat
 * resource: loadLanguages reads the header and a summary string, and readLanguageText later seeks
 * to one language's block by offset. setScreen must be called before startGame, because startGame
 * and the loop dereference currentScreen.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameView extends GameCanvas implements Runnable {
    /**
     * Screen handed to setScreen while another one is current. The game thread starts it and makes
     * it current after finishing a frame; a second setScreen call before that replaces it.
     */
    private Screen pendingScreen = null;
    public static Screen currentScreen = null;
    public static GameView instance = null;
    public static Display display = null;
    public static Thread gameThread = null;
    public static boolean running = false;
    public static String[] langCodes = null;
    public static String[] langNames = null;
    public static String[] langLabels = null;
    public static String[] langOkWords = null;
    private static int[] langOffsets = null;
    /**
     * Software key bits, set by keyPressed and cleared by keyReleased. Bits 2, 4, 32, 64 and 256
     * match the GameCanvas UP, LEFT, RIGHT, DOWN and FIRE pressed bits. Number keys '1' to '9'
     * each also own one bit, from 1 << 16 up to 1 << 24, and '0', '#' and '*' own bits 25, 26 and
     * 27.
     */
    public static int keyState = 0;
    // masks FIRE and GAME_A..GAME_D out of the hardware key states
    public static int keyMask = -7937;
    /**
     * Start of the current one-second window; once more than 1000 ms have passed, run resets
     * frameCount and moves this forward.
     */
    private static long lastSecondTime = 0;
    public static long lastFrameTime = 0;
    /**
     * Frames painted since lastSecondTime; paint increments it.
     */
    private static int frameCount = 0;
    /**
     * These flags are shared between the game thread and the paint callback. painting guards
     * against re-entry, and repaintPending marks a paint the loop asked for. paintWaiting is what
     * the loop spins on until paint has run, and repaintRequested asks the next tick to paint even
     * a non-animated screen. firstPaint makes the first painted frame check currentScreen for
     * null.
     */
    private boolean painting = false;
    private boolean firstPaint = true;
    private boolean repaintPending = false;
    private boolean paintWaiting = false;
    private boolean repaintRequested = false;
    private MIDlet midlet = null;
    /**
     * Logical screen size: getWidth and getHeight report it, setScreen passes it on, and paint
     * clips to it. Both fields are public and start at 128.
     */
    public static int width = 128;
    public static int height = 128;

    public GameView() {
        // Passing false keeps keyPressed and keyReleased events delivered, which the key handling
        // below relies on.
        super(false);
        instance = this;
        super.setFullScreenMode(true);
        new SoundPlayer();
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final void setScreen(Screen nextScreen) {
        // The screen is sized before it starts, whether it becomes current now or later in run.
        nextScreen.setScreenSize(getWidth(), getHeight());
        // With no current screen the switch happens at once. Otherwise it is deferred so the game
        // thread never swaps screens in the middle of an update or paint.
        if (currentScreen == null) {
            currentScreen = nextScreen;
            currentScreen.start();
            System.gc();
            return;
        }
        this.pendingScreen = nextScreen;
    }

    public final void startGame(MIDlet m) {
        this.midlet = m;
        display = Display.getDisplay(m);
        display.setCurrent(this);
        // A second call while the thread is alive only shows the canvas again; run sets gameThread
        // back to null when it exits.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        // repaintPending is still false here, so this paint only sets repaintRequested, and the
        // loop draws the screen on its next tick.
        if (!currentScreen.isAnimated()) {
            repaint();
        }
    }

    public final void loadLanguages() {
        int i;
        String s;
        Vector v;
        int j;
        // An IOException ends loading quietly, and the arrays then hold only what was filled
        // before it.
        try {
            // Layout of /lang.dat as read here: one byte with the language count n, then n + 1
            // ints holding byte offsets from the start of the resource, then a readUTF string of
            // '}'-separated fields, four per language.
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/lang.dat"));
            langCodes = new String[dis.readByte()];
            langNames = new String[langCodes.length];
            langLabels = new String[langCodes.length];
            langOkWords = new String[langCodes.length];
            langOffsets = new int[(langCodes.length + 1)];
            for (i = 0; i < langCodes.length + 1; i++) {
                langOffsets[i] = dis.readInt();
            }
            s = dis.readUTF();
            dis.close();
            j = 0;
            int i2 = 0;
            v = new Vector();
            // entries are separated by '}'
            while (j != -1) {
                j = s.indexOf('}', i2);
                if (j >= 0) {
                    v.addElement(s.substring(i2, j));
                    i2 = j + 1;
                }
            }
            // A last field without a closing '}' is still kept. A trailing '}' adds no empty
            // field, but two in a row give one: "a}b}}c" yields a, b, "" and c.
            if (i2 != s.length()) {
                v.addElement(s.substring(i2, s.length()));
            }
            // Fields are taken in groups of four: code, name, label, OK word. With fields a to h,
            // language 0 gets a, b, c, d and language 1 gets e, f, g, h.
            for (i = 0; i < v.size(); i += 4) {
                langCodes[i / 4] = (String) v.elementAt(i);
                langNames[i / 4] = (String) v.elementAt(i + 1);
                langLabels[i / 4] = (String) v.elementAt(i + 2);
                langOkWords[i / 4] = (String) v.elementAt(i + 3);
            }
        } catch (IOException e) {
        }
        System.gc();
    }

    /**
     * Needs loadLanguages to have filled langOffsets. Reopens the resource, skips langOffsets[l]
     * bytes from its start, reads one UTF string and splits it on '}' by the same rules as
     * loadLanguages, so "x}y" gives {"x", "y"}. Any Throwable, such as a bad index or a missing
     * resource, makes it return null.
     */
    public final String[] readLanguageText(int l) {
        String[] ret = null;
        try {
            new StringBuffer().append("BFManager.readText(").append(l).append("), this language doesn't exist");
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/lang.dat"));
            StreamUtil.skipBytes(dis, (long) langOffsets[l]);
            String s = dis.readUTF();
            dis.close();
            int j = 0;
            int i = 0;
            Vector v = new Vector();
            while (j != -1) {
                j = s.indexOf('}', i);
                if (j >= 0) {
                    v.addElement(s.substring(i, j));
                    i = j + 1;
                }
            }
            if (i != s.length()) {
                v.addElement(s.substring(i, s.length()));
            }
            ret = new String[v.size()];
            v.copyInto(ret);
        } catch (Throwable th) {
            new StringBuffer().append("BFManager.readText(").append(l).append(")");
        }
        System.gc();
        return ret;
    }

    public final void run() {
        running = true;
        while (running) {
            try {
                long time_now = System.currentTimeMillis();
                // The + 1 keeps the step at least 1 ms when two ticks share a timestamp; for ticks
                // at 1000 and 1033 ms, dt is 34. On the first tick lastFrameTime is 0, so dt is
                // the whole clock value and gets clamped below.
                long dt = (time_now - lastFrameTime) + 1;
                long delta = dt;
                long delta2 = dt;
                // The clamped step is capped at the screen's maximum frame step and also replaces
                // negative values after a clock jump.
                if (dt > currentScreen.getMaxFrameStep() || delta2 < 0) {
                    delta2 = currentScreen.getMaxFrameStep();
                }
                lastFrameTime = time_now;
                if (time_now - lastSecondTime > 1000) {
                    frameCount = 0;
                    lastSecondTime = time_now;
                }
                // The screen gets the clamped step first and the raw step second.
                currentScreen.updateScreen(delta2, delta);
                // Paint handshake: repaintPending marks this paint as the loop's own, and
                // serviceRepaints asks the platform to run paint now. The spin then waits until
                // paint has cleared paintWaiting and painting, so update and paint never overlap.
                // running is rechecked so that a stop ends the wait.
                if (currentScreen.isAnimated() || this.repaintRequested) {
                    this.repaintRequested = false;
                    this.repaintPending = true;
                    this.paintWaiting = true;
                    repaint();
                    serviceRepaints();
                    while ((this.paintWaiting || this.painting) && running) {
                        Thread.yield();
                    }
                }
                // The pending screen is started before it becomes current, and this tick skips the
                // sleep.
                if (this.pendingScreen != null) {
                    this.pendingScreen.start();
                    currentScreen = this.pendingScreen;
                    this.pendingScreen = null;
                    System.gc();
                    if (!currentScreen.isAnimated()) {
                        this.repaintPending = true;
                        repaint();
                    }
                    Thread.yield();
                } else {
                    long time_elapsed = System.currentTimeMillis() - time_now;
                    // Sleeps what is left of the screen's frame interval in milliseconds.
                    if (time_elapsed < currentScreen.getFrameInterval()) {
                        // With a 50 ms interval and 12 ms already spent, the thread sleeps 38 ms.
                        long i = currentScreen.getFrameInterval() - time_elapsed;
                        try {
                            Thread.sleep(i);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        Thread.yield();
                    }
                }
            } catch (Throwable th) {
                // Any Throwable from a screen stops the loop, which then clears the shared statics
                // and asks the MIDlet to be destroyed.
                running = false;
            }
        }
        // Cleanup runs on the game thread after the loop; notifyDestroyed is called once, and then
        // midlet is dropped.
        this.pendingScreen = null;
        currentScreen = null;
        instance = null;
        gameThread = null;
        System.gc();
        if (this.midlet != null) {
            this.midlet.notifyDestroyed();
            this.midlet = null;
        }
    }

    /**
     * Three cases. A paint the loop did not ask for, such as a platform repaint, only releases the
     * wait and sets repaintRequested so the next tick draws. A paint the loop asked for draws the
     * screen clipped to width by height. A re-entrant call, or one after running turned false,
     * just releases the wait.
     */
    public final void paint(Graphics g) {
        if (!this.repaintPending) {
            this.paintWaiting = false;
            this.repaintRequested = true;
        } else if (!this.painting && running) {
            this.painting = true;
            this.repaintPending = false;
            this.paintWaiting = false;
            g.setClip(0, 0, width, height);
            // Until one frame has been drawn, currentScreen may still be null, so only that first
            // paint checks it.
            if (!this.firstPaint) {
                currentScreen.paintScreen(g);
            } else if (currentScreen != null) {
                currentScreen.paintScreen(g);
                this.firstPaint = false;
            }
            frameCount++;
            this.painting = false;
        } else {
            this.paintWaiting = false;
        }
    }

    /**
     * Lets a non-animated screen ask for one more frame; run clears the flag on its next tick when
     * it paints.
     */
    public final void requestRepaint() {
        this.repaintRequested = true;
    }

    public final int getKeyStates() {
        // Fire and game A to D come only from keyState, since the mask strips them from the
        // hardware states. Directions can come from either source.
        return (super.getKeyStates() & keyMask) | keyState;
    }

    /**
     * Keys other than the four special negative codes are mapped through getGameAction first. UP,
     * LEFT, RIGHT, DOWN and FIRE (actions 1, 2, 5, 6, 8) set their pressed bit and queue it. If
     * the key is '2', '4', '6', '8' or '5' for that action, its digit bit is set too; '2' as UP
     * sets 131074, which is 1 << 17 plus 2. Actions 9 to 12, no action or an
     * IllegalArgumentException fall through to the raw switch.
     */
    public final void keyPressed(int key) {
        new StringBuffer().append("BFManager.keyPressed, time: ").append(System.currentTimeMillis()).append(": ").append(key).append("");
        boolean handled = false;
        if (key != -7 && key != -6 && key != -5 && key != -101) {
            int action = 0;
            try {
                action = getGameAction(key);
            } catch (IllegalArgumentException e) {
            }
            if (action != 0 && action != 9 && action != 10 && action != 11 && action != 12) {
                handled = true;
                switch (action) {
                    case 1:
                        if (key != 50) {
                            keyState |= 2;
                        } else {
                            keyState |= 131074;
                        }
                        currentScreen.queueKey(2, key);
                        break;
                    case 2:
                        if (key != 52) {
                            keyState |= 4;
                        } else {
                            keyState |= 524292;
                        }
                        currentScreen.queueKey(4, key);
                        break;
                    case 5:
                        if (key != 54) {
                            keyState |= 32;
                        } else {
                            keyState |= 2097184;
                        }
                        currentScreen.queueKey(32, key);
                        break;
                    case 6:
                        if (key != 56) {
                            keyState |= 64;
                        } else {
                            keyState |= 8388672;
                        }
                        currentScreen.queueKey(64, key);
                        break;
                    case 8:
                        if (key != 53) {
                            keyState |= 256;
                        } else {
                            keyState |= 1048832;
                        }
                        currentScreen.queueKey(256, key);
                        break;
                    default:
                        break;
                }
            }
        }
        // soft keys and keys without a game action are mapped from the raw key code
        if (!handled) {
            // Raw codes -101, -7 and -6 set bits 32768, 16384 and 8192, and -5 shares bit 256 with
            // FIRE. Corner digits set two directions: '1' UP|LEFT (6), '3' UP|RIGHT (34), '7'
            // LEFT|DOWN (68), '9' RIGHT|DOWN (96). '0', '#' and '*' add GAME_B, GAME_C and GAME_A,
            // and any other key is queued with 0.
            switch (key) {
                case -101:
                    keyState |= 32768;
                    currentScreen.queueKey(32768, key);
                    return;
                case -7:
                    keyState |= 16384;
                    currentScreen.queueKey(16384, key);
                    return;
                case -6:
                    keyState |= 8192;
                    currentScreen.queueKey(8192, key);
                    return;
                case -5:
                    keyState |= 256;
                    currentScreen.queueKey(256, key);
                    return;
                case 35:
                    keyState |= 67110912;
                    currentScreen.queueKey(2048, key);
                    return;
                case 42:
                    keyState |= 134218240;
                    currentScreen.queueKey(512, key);
                    return;
                case 48:
                    keyState |= 33555456;
                    currentScreen.queueKey(1024, key);
                    return;
                case 49:
                    keyState |= 65542;
                    currentScreen.queueKey(6, key);
                    return;
                case 50:
                    keyState |= 131074;
                    currentScreen.queueKey(2, key);
                    return;
                case 51:
                    keyState |= 262178;
                    currentScreen.queueKey(34, key);
                    return;
                case 52:
                    keyState |= 524292;
                    currentScreen.queueKey(4, key);
                    return;
                case 53:
                    keyState |= 1048832;
                    currentScreen.queueKey(256, key);
                    return;
                case 54:
                    keyState |= 2097184;
                    currentScreen.queueKey(32, key);
                    return;
                case 55:
                    keyState |= 4194372;
                    currentScreen.queueKey(68, key);
                    return;
                case 56:
                    keyState |= 8388672;
                    currentScreen.queueKey(64, key);
                    return;
                case 57:
                    keyState |= 16777312;
                    currentScreen.queueKey(96, key);
                    return;
                default:
                    currentScreen.queueKey(0, key);
                    return;
            }
        }
    }

    /**
     * Mirrors keyPressed, ANDing with complements of the same masks; for example, -131075 is
     * ~131074. Releases are not queued to the screen; only keyState changes.
     */
    public final void keyReleased(int key) {
        new StringBuffer().append("BFManager.keyReleased, time: ").append(System.currentTimeMillis()).append(": ").append(key);
        boolean handled = false;
        if (key != -7 && key != -6 && key != -5 && key != -101) {
            int action = 0;
            try {
                action = getGameAction(key);
            } catch (IllegalArgumentException e) {
            }
            if (action != 0 && action != 9 && action != 10 && action != 11 && action != 12) {
                handled = true;
                switch (action) {
                    case 1:
                        if (key != 50) {
                            keyState &= -3;
                        } else {
                            keyState &= -131075;
                        }
                        break;
                    case 2:
                        if (key != 52) {
                            keyState &= -5;
                        } else {
                            keyState &= -524293;
                        }
                        break;
                    case 5:
                        if (key != 54) {
                            keyState &= -33;
                        } else {
                            keyState &= -2097185;
                        }
                        break;
                    case 6:
                        if (key != 56) {
                            keyState &= -65;
                        } else {
                            keyState &= -8388673;
                        }
                        break;
                    case 8:
                        if (key != 53) {
                            keyState &= -257;
                        } else {
                            keyState &= -1048833;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if (!handled) {
            switch (key) {
                case -101:
                    keyState &= -32769;
                    return;
                case -7:
                    keyState &= -16385;
                    return;
                case -6:
                    keyState &= -8193;
                    return;
                case -5:
                    keyState &= -257;
                    return;
                case 35:
                    keyState &= -67110913;
                    return;
                case 42:
                    keyState &= -134218241;
                    return;
                case 48:
                    keyState &= -33555457;
                    return;
                case 49:
                    keyState &= -65543;
                    return;
                case 50:
                    keyState &= -131075;
                    return;
                case 51:
                    keyState &= -262179;
                    return;
                case 52:
                    keyState &= -524293;
                    return;
                case 53:
                    keyState &= -1048833;
                    return;
                case 54:
                    keyState &= -2097185;
                    return;
                case 55:
                    keyState &= -4194373;
                    return;
                case 56:
                    keyState &= -8388673;
                    return;
                case 57:
                    keyState &= -16777313;
                    return;
                default:
                    return;
            }
        }
    }

    public final void addCommand(Command cmd) {
        if (cmd.getCommandType() == 4) {
            cmd.getLabel();
        } else if (cmd.getCommandType() == 3) {
            cmd.getLabel();
        }
    }

    public final void removeCommand(Command cmd) {
        if (cmd.getCommandType() == 4) {
            return;
        }
        cmd.getCommandType();
    }

    public final void showNotify() {
        // Held keys are forgotten whenever the canvas is shown or hidden, so no bit stays set for
        // a release that was never delivered.
        keyState = 0;
        if (currentScreen != null) {
            currentScreen.resume();
            requestRepaint();
        }
    }

    public final void hideNotify() {
        // The screen is suspended while hidden; showNotify resumes it and asks for a repaint so a
        // non-animated screen is redrawn.
        keyState = 0;
        if (currentScreen != null) {
            currentScreen.suspend();
        }
    }
}
