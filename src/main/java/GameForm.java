/*
 * Drives screen switching for the whole game and is the base of every menu form. showForm and
 * showCanvas record one pending target, and switchTo picks a transition from the flag bits: 1
 * animates the new form in, 2 animates the current one out, 4 forces one more repaint first. The
 * current form's updateScreen, run each frame, advances the transition until applySwitch asks the
 * midlet to build the next form or canvas and hands it to GameView. All switch state is static, so
 * a second request made before the switch replaces the pending target.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameForm extends ItemContainer implements Screen, ItemListener {
   public static BillardMidlet midlet = null;
   // 0 idle, 1 entering, 2 leaving, 3 last repaint before switching, 4 switch pending
   public static int transition = 0;
   public static GameForm currentForm = null;
   public static int nextFormId = -1;
   public static int nextCanvasId = -1;
   public static int switchFlags = 0;
   public static long elapsedTime = 0L;
   public static int progress = 0;
   public static boolean toggled = false;
   public static int[] queuedCodes = new int[5];
   public static int[] queuedKeyCodes = new int[5];
   public static int queueCount = -1;
   public boolean queuing = false;
   private static boolean painted = false;
   private static boolean maxReached = false;

   public static void setMidlet(BillardMidlet newMidlet) {
      midlet = newMidlet;
   }

   public static final void showForm(int formId, int flags) {
      nextFormId = formId;
      nextCanvasId = -1;
      switchTo(flags);
   }

   public static final void showCanvas(int canvasId, int flags) {
      nextFormId = -1;
      nextCanvasId = canvasId;
      switchTo(flags);
   }

   private static final void switchTo(int flags) {
      switchFlags = flags;
      // The very first form has nothing to animate out, so it is built at once.
      if(currentForm == null && nextFormId != -1) {
         applySwitch();
      } else {
         if((switchFlags & 2) != 0) {
            resetProgress(2);
            transition = 2;
         } else if((switchFlags & 4) != 0) {
            transition = 3;
         } else {
            transition = 4;
         }

      }
   }

   public final void updateScreen(long delta, long time) {
      int i;
      if(transition == 2) {
         if(painted) {
            elapsedTime += delta;
            // Leaving progress climbs from 0 to 100 as elapsedTime*100/getDuration() in fixed
            // point; with duration 500 and 250 elapsed it is 50. Time counts only after a paint
            // since resetProgress.
            progress = FixedMath.toInt(FixedMath.div(FixedMath.toFixed(elapsedTime * 100L), FixedMath.toFixed(this.getDuration())));
            // The first frame that reaches 100 sets maxReached and still runs update, so the
            // fully-out state is drawn once. The following frame moves on.
            if(progress >= 100 && maxReached) {
               progress = 100;
               if((switchFlags & 4) != 0) {
                  transition = 3;
               } else {
                  transition = 4;
               }
            } else {
               if(progress >= 100) {
                  progress = 100;
                  maxReached = true;
               }

               queueCount = -1;
               this.update(delta, time);
            }
         }

         this.setState(3);
      }

      if(transition == 3) {
         if(!toggled) {
            this.setState(3);
            toggled = true;
         } else {
            transition = 4;
            toggled = false;
         }
      }

      if(transition == 4) {
         applySwitch();
      } else if(transition == 1) {
         if(painted) {
            elapsedTime += delta;
            // Entering progress falls from 100; with duration 400 and 100 elapsed it is 75. Past
            // zero it is clamped to 0 and updated there, and it goes idle only when a negative
            // value meets maxReached.
            i = 100 - (int)(100L * elapsedTime / this.getDuration());
            if(progress > 0 && i <= 0) {
               progress = 0;
            } else {
               progress = i;
            }

            if(progress < 0 && maxReached) {
               progress = 0;
               queueCount = -1;
               transition = 0;
               this.setState(3);
            } else {
               if(progress < 0) {
                  progress = 0;
                  maxReached = true;
               }

               queueCount = -1;
               this.update(delta, time);
            }
         }

         this.setState(3);
      }

      if(transition == 0) {
         // Keys buffered while idle are replayed before the regular update.
         if(queueCount != -1) {
            for(i = 0; i <= queueCount; ++i) {
               this.handleKey(queuedCodes[i], queuedKeyCodes[i]);
            }

            queueCount = -1;
         }

         this.update(delta, time);
      }

      // During transitions setState(3) keeps state non-zero each frame, so a repaint is requested;
      // paintScreen resets state to 0.
      if(state != 0) {
         GameView.instance.requestRepaint();
      }

   }

   private static void applySwitch() {
      if(nextCanvasId == -1) {
         if(currentForm != null) {
            // The old form is set to state 0 and the midlet clears its references before the next
            // form is built.
            currentForm.propagateState(0);
            midlet.clearScreens(currentForm.getId());
            currentForm = midlet.createForm(nextFormId);
         } else {
            currentForm = midlet.createForm(nextFormId);
         }

         new StringBuffer().append("Form.switchIt(): IAction.getForm(").append(nextFormId).append(", .., ..) == null");
         // Bit 1 starts the entering animation; otherwise the new form goes idle at once and
         // queued keys are dropped.
         if((switchFlags & 1) != 0) {
            resetProgress(1);
            transition = 1;
         } else {
            queueCount = -1;
            transition = 0;
            currentForm.setState(3);
         }

         GameView.instance.setScreen(currentForm);
      } else {
         Screen screen;
         if(currentForm != null) {
            // The canvas is built, and its music started, before the old form is cleared.
            screen = midlet.createCanvas(nextCanvasId);
            midlet.clearScreens(currentForm.getId());
            currentForm = null;
         } else {
            screen = midlet.createCanvas(nextCanvasId);
         }

         new StringBuffer().append("Form.switchIt(): IAction.getCanvas(").append(nextCanvasId).append(", ").append(", .., ..) == null");
         GameView.instance.setScreen(screen);
      }

      System.gc();
   }

   public abstract int getDuration();

   /**
    * Bit 1 is checked first. Entering starts at progress 100 and leaving at 0, and both wait for a
    * fresh paint.
    */
   private static final void resetProgress(int flags) {
      if((flags & 1) != 0) {
         elapsedTime = 0L;
         progress = 100;
         painted = false;
         maxReached = false;
      } else if((flags & 2) != 0) {
         elapsedTime = 0L;
         progress = 0;
         painted = false;
         maxReached = false;
      }

   }

   public static final GameForm getCurrentForm() {
      return currentForm;
   }

   public GameForm(int width, int height) {
      super(width, height);
      this.selectable = true;
      this.setFocused(true);
   }

   // Buffers up to five keys while idle; they are replayed on the next update.
   public final void queueKey(int code, int keyCode) {
      // Keys are taken only while idle, and the queuing flag blocks a key that arrives while
      // another is being stored. Keys beyond five are dropped.
      if(this.queuing || transition != 0) {
         return;
      }

      this.queuing = true;
      if(queueCount + 1 < 5) {
         queuedCodes[queueCount + 1] = code;
         queuedKeyCodes[queueCount + 1] = keyCode;
         ++queueCount;
      }

      this.queuing = false;
   }

   public final void setScreenSize(int width, int height) {
      if(super.bounds.width != width || super.bounds.height != height) {
         this.setSize(width, height);
         if(state != 0) {
            GameView.instance.requestRepaint();
         }

      }
   }

   public final void paintScreen(Graphics g) {
      this.paint(g);
      this.setState(0);
      painted = true;
   }

   public final void resume() {
      this.setState(3);
   }

   public void suspend() {
   }

   /**
    * These throw when called, so widget events must reach the midlet as ItemListener, never a
    * form.
    */
   public final void onItemActivated(Widget item) {
      throw new Error("40 - on Nokia 6630 and Samsung D500. Form should not implement IActionListener. See Wiki");
   }

   public final void onSelectionChanged(Widget item, Widget source) {
      throw new Error("40 - on Nokia 6630 and Samsung D500. Form should not implement IActionListener. See Wiki");
   }

   public final void onItemBlurred(Widget item) {
      throw new Error("40 - on Nokia 6630 and Samsung D500. Form should not implement IActionListener. See Wiki");
   }

   public final void onScroll(int windowId, int fromId) {
      throw new Error("40 - on Nokia 6630 and Samsung D500. Form should not implement IActionListener. See Wiki");
   }

   public abstract int getMaxFrameStep();

   public abstract int getFrameInterval();

   public abstract boolean isAnimated();

   public abstract void start();
}
