import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Persistent settings stored in the "ConfigStore" record. load and save must keep the same field
 * order.
 */
public final class GameConfig {
   private static GameConfig instance = null;
   public boolean sfxOn = false;
   public boolean musicOn = true;
   public int selectedLevel = -1;
   /**
    * This value is passed to SoundPlayer.setVolume and is used as the sound volume.
    */
   public int difficulty = 3;
   public static int score = 0;
   public static boolean[] unlocked = new boolean[5];
   public static int turn = 0;
   public static int menuChoice = 0;
   public static int mode = 0;
   public static boolean vsComputer = false;
   public static boolean playerOneTurn = false;

   public GameConfig() {
      this.load();
   }

   public static GameConfig getInstance() {
      if(instance == null) {
         instance = new GameConfig();
      }

      return instance;
   }

   private void load() {
      try {
         DataInputStream stream = RecordStoreStream.createInputStream("ConfigStore");
         this.musicOn = stream.readBoolean();
         this.selectedLevel = stream.readInt();
         this.difficulty = stream.readInt();
         SoundPlayer.setVolume(this.difficulty);
         this.sfxOn = stream.readBoolean();
         score = stream.readInt();
         turn = stream.readInt();

         for(int i = 0; i < 5; ++i) {
            unlocked[i] = stream.readBoolean();
         }

         vsComputer = stream.readBoolean();
         playerOneTurn = stream.readBoolean();
         return;
      } catch (Exception e) {
         this.resetDefaults();
      }
   }

   public final void save() {
      try {
         DataOutputStream stream = RecordStoreStream.createOutputStream("ConfigStore");
         stream.writeBoolean(this.musicOn);
         stream.writeInt(this.selectedLevel);
         stream.writeInt(this.difficulty);
         stream.writeBoolean(this.sfxOn);
         stream.writeInt(score);
         stream.writeInt(turn);

         for(int i = 0; i < 5; ++i) {
            stream.writeBoolean(unlocked[i]);
         }

         stream.writeBoolean(vsComputer);
         stream.writeBoolean(playerOneTurn);
         stream.close();
      } catch (Exception e) {
      }
   }

   /**
    * selectedLevel and musicOn are kept, so the language choice survives a reset.
    */
   public final void resetDefaults() {
      this.difficulty = 3;
      SoundPlayer.setVolume(this.difficulty);
      this.sfxOn = false;
      unlocked[0] = false;
      unlocked[1] = false;
      unlocked[2] = false;
      unlocked[3] = false;
      unlocked[4] = false;
      vsComputer = false;
      playerOneTurn = false;
      this.save();
   }

   public final void setDifficulty(int difficulty) {
      this.difficulty = difficulty;
      SoundPlayer.setVolume(difficulty);
   }
}
