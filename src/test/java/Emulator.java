import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts BillardMidlet headless in MicroEmulator, presses its keys and reads the game's statics.
 * Each start loads the game with the emulator's own class loader, so a second start in the same
 * JVM is a fresh program that only shares the record stores (files under the home folder).
 */
final class Emulator {
	/**
	 * Raw key codes passed straight to keyPressed and keyReleased.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Starts the MIDlet; with fresh set, every record store is deleted first. */
	static void start(boolean fresh) throws Exception {
		// File record stores live under this folder, so deleting it clears every saved game and
		// setting.
		File home = new File(System.getProperty("user.home"), ".microemulator");
		if (fresh) {
			delete(home);
		}
		final DisplayComponent display = new NoUiDisplayComponent();
		final InputMethod input = new J2SEInputMethod();
		final FontManager fonts = new J2SEFontManager();
		// A minimal headless context; resources load from the test class path.
		EmulatorContext context = new EmulatorContext() {
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return Emulator.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		Common common = new Common(context);
		// File record stores make saved data outlive a start; the jad supplies the MIDlet
		// properties.
		common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "file", "--propertiesjad", "billard.jad", "BillardMidlet"})),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		common.initMIDlet(true);
		waitFor("the first form", new Condition() {
			public boolean holds() throws Exception {
				// A form id of 0 or more means a form is on screen and its transition has ended.
				return formId() >= 0;
			}
		});
	}

	/** Ends the MIDlet as the host does on exit: destroyApp, then the game loop stops. */
	static void stop() throws Exception {
		// The field is taken before destroyApp, through the running MIDlet's class loader.
		final java.lang.reflect.Field thread = field(game("GameView"), "gameThread");
		MIDletBridge.getMIDletAccess().destroyApp(true);
		waitFor("the game loop to end", new Condition() {
			public boolean holds() throws Exception {
				// The game clears gameThread when its loop ends.
				return thread.get(null) == null;
			}
		});
	}

	/**
	 * Children go first because File.delete only removes empty folders; a missing folder lists
	 * null and is skipped.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	/** Presses and releases a key, then gives the game loop time to take it. */
	static void press(int key) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		// The key is held long enough for the loop to see it down, then given time after release.
		Thread.sleep(120);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Thread.sleep(200);
	}

	/** Moves down the list the given number of entries and opens that entry's form. */
	static void open(int entry, int form) throws Exception {
		for (int i = 0; i < entry; i++) {
			press(DOWN);
		}
		press(FIRE);
		waitForForm(form);
	}

	/** The widgets of the current form's list. */
	static java.util.Vector listItems() throws Exception {
		Object form = get("GameForm", "currentForm");
		java.util.Vector items = (java.util.Vector) field(form.getClass(), "items").get(form);
		// The list is the form's last item.
		Object list = items.elementAt(items.size() - 1);
		return (java.util.Vector) field(list.getClass(), "items").get(list);
	}

	static Class game(String name) throws ClassNotFoundException {
		// Game classes must come from the MIDlet's loader; a plain lookup would load a second copy
		// with its own statics.
		return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
	}

	/** A static field of a game class, or a field of that value when more names follow. */
	static Object get(String cls, String... fields) throws Exception {
		Object value = null;
		Class c = game(cls);
		for (int i = 0; i < fields.length; i++) {
			java.lang.reflect.Field f = field(c, fields[i]);
			// The first field is static, so it is read from null; later ones are read from the
			// previous value, and a null value ends the chain with a null class.
			value = f.get(value);
			c = value == null ? null : value.getClass();
		}
		return value;
	}

	static java.lang.reflect.Field field(Class c, String name) throws NoSuchFieldException {
		// Fields may be declared in a superclass such as Widget.
		for (; c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The id of the form on screen (its prefWidth), or -1 while a canvas or nothing is shown. */
	static int formId() throws Exception {
		Object form = get("GameForm", "currentForm");
		Object screen = get("GameView", "currentScreen");
		// A form still in transition counts as not shown.
		return form == null || form != screen || ((Integer) get("GameForm", "transition")).intValue() != 0 ? -1
				: ((Integer) field(form.getClass(), "id").get(form)).intValue();
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition c) throws Exception {
		// Polls every 50 ms and gives up after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** A fresh start walked to the main menu: English, no sound, past the title. */
	static void startToMainMenu() throws Exception {
		start(true);
		waitForForm(0);
		press(FIRE);
		waitForForm(1);
		press(SOFT_RIGHT);
		waitForForm(5);
		press(FIRE);
		waitForForm(6);
	}

	/** An int or boolean (1 or 0) field of the game canvas. */
	static int canvas(String field) throws Exception {
		Object value = get("GameView", "currentScreen", field);
		// Booleans become 1 or 0 so callers compare ints only.
		return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Integer) value).intValue();
	}

	static void waitForState(final int state) throws Exception {
		waitFor("game state " + state, new Condition() {
			public boolean holds() throws Exception {
				Object screen = get("GameView", "currentScreen");
				// Compared by name because ScreenCanvas is loaded by the MIDlet's loader.
				return screen != null && screen.getClass().getName().equals("ScreenCanvas") && canvas("state") == state;
			}
		});
	}

	/** From the coin toss: the coin lands on the side shown, so the side that guessed breaks. */
	static void tossForTheBreak() throws Exception {
		waitForState(0);
		// Seed 0 makes the toss repeat, and it is set on the MIDlet's copy of LcgRandom.
		game("LcgRandom").getMethod("setSeed", long.class).invoke(null, Long.valueOf(0));
		press(FIRE);
		waitForState(2);
	}

	/**
	 * From the cue ball placed behind the head string: a shot along it to the right, away from the
	 * rack, so it touches no ball; returns when the game shows its message about that foul.
	 */
	static void shootPastTheRack() throws Exception {
		press(FIRE);
		waitForState(5);
		// a quarter turn from straight up
		press(DOWN);
		press(FIRE);
		waitForState(6);
		press(FIRE);
		waitForState(7);
		press(FIRE);
		waitForState(8);
		// State 8 is the shot in motion; state 10 shows the foul message.
		waitForState(10);
	}

	static void waitForForm(final int id) throws Exception {
		waitFor("form " + id, new Condition() {
			public boolean holds() throws Exception {
				return formId() == id;
			}
		});
	}
}
