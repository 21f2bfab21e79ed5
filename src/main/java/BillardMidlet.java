/*
 * Connects the game's menus to their actions. The constructor picks the first window. The listener
 * callbacks turn widget activations, selection changes, scroll events and blurred settings into
 * GameForm.showForm or showCanvas requests and GameConfig updates. GameForm later calls back
 * createForm or createCanvas with the requested id to build the screen, and calls clearScreens
 * before replacing a form. Ids 19 and 20 are the only canvases; every other id is a form. Flag
 * value 3 used for forms asks for both the leaving and the entering animation.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BillardMidlet extends MIDlet implements ItemListener, GameConstants {
   public static BillardMidlet instance = null;
   private GameView game;

   public BillardMidlet() {
      GuiFactory.getFont(1);
      instance = this;
      GuiFactory.initGui();
      GameForm.setMidlet(this);
      if(this.game == null) {
         this.game = new GameView();
         this.game.loadLanguages();
         GameConfig config;
         // With no stored language and exactly one language available, the picker is skipped. The
         // language becomes 0, so the next check takes the else branch and opens form 1, which
         // createForm builds as the sound question.
         if((config = GameConfig.getInstance()).language < 0 && GameView.langLabels.length == 1) {
            config.language = 0;
            GuiFactory.languageStrings = this.game.readLanguageText(0);
         }

         // A negative language index means no language was ever stored, so the picker form 0 is
         // shown first. Otherwise the stored language is loaded and form 1 opens.
         if(config.language < 0) {
            config.language = 0;
            GameForm.showForm(0, 0);
         } else {
            GuiFactory.languageStrings = this.game.readLanguageText(config.language);
            GameForm.showForm(1, 0);
         }

      }
   }

   public void startApp() throws MIDletStateChangeException {
      if(this.game == null) {
         new BillardMidlet();
      }

      this.game.startGame(this);
   }

   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      GameConfig.getInstance().save();
      GameView.running = false;
   }

   public final void onItemActivated(Widget item) {
      // Here the widget's value is the id of the window it opens.
      if(item.getValue() != 19 && item.getValue() != 20) {
         // A SelectItem that opens form 10 stores its id as the picture before the image form
         // opens.
         if(item.getValue() == 10 && item instanceof SelectItem) {
            GameConfig.picture = item.getId();
            GameForm.showForm(10, 3);
         } else if(item.getId() == 13 && item instanceof SelectItem) {
            GameConfig.helpTopic = item.getValue();
            GameForm.showForm(14, 3);
         } else {
            GameForm.showForm(item.getValue(), 3);
         }
      } else {
         GameForm.showCanvas(item.getValue(), 6);
      }
   }

   public final void onSelectionChanged(Widget item, Widget source) {
      // Sources 0 and 21 are the two language lists built in createForm; 9, 7 and 8 are the
      // gallery, opponent and two-player menus.
      if(source.getId() != 0 && source.getId() != 21) {
         if(source.getId() == 9 || source.getId() == 7 || source.getId() == 8) {
            // Only when the current form built an animation strip: the strip jumps to the selected
            // item's frame, the layout is rebuilt around it, and the form is marked for repaint.
            if(GuiFactory.animationStrip != null) {
               GuiFactory.animationStrip.setFrame(item.getId());
               GuiFactory.setLayoutIndex(item.getId());
               MessageBox.screen = GuiFactory.getHud();
               GuiFactory.setContentFrame(GuiFactory.activeForm);
               GuiFactory.addItemToList(item, 2, 2, GuiFactory.activeList, true);
               GuiFactory.addItemToList(GuiFactory.animationStrip, 0, 0, null, false);
               GuiFactory.addItemToList(GuiFactory.activeList, 2, 0, GuiFactory.activeList, false);
               GuiFactory.activeForm.setState(3);
               System.gc();
            }

            if(source.getId() == 7) {
               // Against the computer, opponents with an even number play 8-ball.
               GameConfig.opponent = item.getId();
               // Example: opponent 4 gives 4 % 2 == 0, so 8-ball is on; opponent 3 turns it off.
               GameConfig.eightBall = GameConfig.opponent % 2 == 0;
               GameConfig.twoPlayers = false;
               return;
            }

            if(source.getId() == 8) {
               GameConfig.twoPlayers = true;
               // In a two-player game, entry 0 is 8-ball.
               if(item.getId() == 0) {
                  GameConfig.eightBall = true;
                  return;
               }

               // Any entry other than 0 turns 8-ball off.
               GameConfig.eightBall = false;
            }
         }

      } else {
         // The language index is stored at once, and the preview text is taken from langOkWords at
         // the same index.
         GameConfig.getInstance().language = item.getId();
         ((MessageBox)GameForm.getCurrentForm()).setText(GameView.langOkWords[item.getId()], null);
      }
   }

   public final void onScroll(int windowId, int fromId) {
      if(windowId != 19 && windowId != 20) {
         // Leaving the settings form (12) or the sound question (1) persists the config before the
         // next window opens.
         if(fromId == 12 || fromId == 1) {
            GameConfig.getInstance().save();
         }

         GameForm.showForm(windowId, 3);
      } else {
         // Flags 5 give no fade. switchTo sees no bit 2, so only the extra repaint of bit 4 runs,
         // and the canvas branch of applySwitch never reads bit 1.
         GameForm.showCanvas(windowId, 5);
      }
   }

   public final void onItemBlurred(Widget item) {
      switch(item.getId()) {
      // Id 1000 is the music toggle and id 1001 is the volume setting. The widget's value holds
      // the choice.
      case 1000:
         GameConfig.getInstance().musicOn = item.getValue() == 1;
         if(GameConfig.getInstance().musicOn) {
            // Sound 0 is played once as the menu tune, with a loop count of 1.
            SoundPlayer.play(GuiFactory.getSound(0), 1);
         } else {
            SoundPlayer.stopAll();
         }
         break;
      case 1001:
         // While music is on, a volume change restarts the menu tune so it plays at the new level.
         GameConfig.getInstance().setVolume(item.getValue());
         if(GameConfig.getInstance().musicOn) {
            SoundPlayer.stopAll();
            SoundPlayer.play(GuiFactory.getSound(0), 1);
            return;
         }
      }

   }

   public final Screen createCanvas(int canvasId) {
      if(canvasId != 19 && canvasId != 20) {
         new IllegalArgumentException("getCanvas() called with invalid newCanvasID");
         return null;
      } else {
         // Canvas 20 is built with true and 19 with false. Music switches from sound 0 to sound 3
         // with loop count -1.
         ScreenCanvas canvas = new ScreenCanvas(canvasId == 20);
         if(GameConfig.getInstance().musicOn) {
            SoundPlayer.stopAll();
            SoundPlayer.play(GuiFactory.getSound(3), -1);
         }

         return canvas;
      }
   }

   public final GameForm createForm(int windowId) {
      new StringBuffer().append("MIDlet.getForm(): newWindowID = ").append(windowId);
      // Cleared before every build, so onSelectionChanged rebuilds a layout only for a form that
      // sets a new strip.
      GuiFactory.animationStrip = null;
      switch(windowId) {
      case 0:
         return GuiFactory.createLanguageList(0, 22);
      case 21:
         return GuiFactory.createLanguageList(21, 24);
      // Ids 1 and 22 break out to the sound question at the end; 22 first loads the chosen
      // language's text.
      case 1:
         break;
      // Id 23 reloads the language text and falls through to the splash form of 2; id 24 likewise
      // falls through to settings (12).
      case 23:
         GuiFactory.languageStrings = this.game.readLanguageText(GameConfig.getInstance().language);
      case 2:
         return GuiFactory.createSplashForm();
      case 3:
         // Ids 3 and 4 turn music off or on, with 4 starting the menu tune, and both show the same
         // splash form.
         GameConfig.getInstance().musicOn = false;
         return GuiFactory.createSplashForm();
      case 4:
         GameConfig.getInstance().musicOn = true;
         SoundPlayer.play(GuiFactory.getSound(0), 1);
         return GuiFactory.createSplashForm();
      case 5:
         return GuiFactory.createTitleForm();
      case 6:
         return GuiFactory.createMainMenu();
      case 7:
         GuiFactory.setLayoutIndex(0);
         GameConfig.twoPlayers = false;
         GameConfig.opponent = 0;
         // The opponent list starts at opponent 0, who plays 8-ball.
         GameConfig.eightBall = GameConfig.opponent % 2 == 0;
         return GuiFactory.createOpponentMenu();
      case 8:
         GuiFactory.setLayoutIndex(0);
         GameConfig.twoPlayers = true;
         GameConfig.eightBall = true;
         return GuiFactory.createTwoPlayerMenu();
      case 9:
         return GuiFactory.createGalleryMenu();
      case 10:
         return GuiFactory.createImageForm(GameConfig.picture, false);
      case 11:
         GameConfig.getInstance().save();
         // Id 11 saves the config, then shows the same picture as form 10 but built with true.
         return GuiFactory.createImageForm(GameConfig.picture, true);
      case 24:
         GuiFactory.languageStrings = this.game.readLanguageText(GameConfig.getInstance().language);
      case 12:
         return GuiFactory.createSettingsForm();
      case 13:
         return GuiFactory.createHelpListForm();
      case 14:
         return GuiFactory.createHelpPage(GameConfig.helpTopic);
      case 15:
         return GuiFactory.createExitQuestion();
      case 16:
         // Id 16 saves, clears the game loop's running flag and shows form 16.
         GameConfig.getInstance().save();
         GameView.running = false;
         return GuiFactory.createForm(16, 16);
      case 17:
         return GuiFactory.createResetQuestion();
      case 18:
         // Id 18 restores the defaults, which also saves, and returns to the settings form.
         GameConfig.getInstance().resetDefaults();
         return GuiFactory.createSettingsForm();
      case 22:
         GuiFactory.languageStrings = this.game.readLanguageText(GameConfig.getInstance().language);
         break;
      case 25:
         return GuiFactory.createPlaceholderForm();
      default:
         new IllegalArgumentException("getForm() called with invalid newWindowID");
         return null;
      }

      return GuiFactory.createSoundQuestion();
   }

   public final void clearScreens(int windowId) {
      // Leaving the gallery, opponent or two-player menu drops the static strip, form and list
      // references. Until a new form sets them, onSelectionChanged skips its rebuild.
      if(windowId == 9 || windowId == 7 || windowId == 8) {
         GuiFactory.animationStrip = null;
         GuiFactory.activeForm = null;
         GuiFactory.activeList = null;
      }

   }

   public void pauseApp() {
   }
}
