/*
 * Holds the game's settings in a lazily created singleton that loads itself from the "ConfigStore"
 * record store on the first getInstance call and writes back with save. Instance and static fields
 * are stored together in one fixed order that load and save must share; helpTopic and picture are
 * not stored. A failed load falls back to resetDefaults, which saves at once.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameConfig {
   private static GameConfig instance = null;
   public boolean hasSavedGame = false;
   public boolean musicOn = true;
   /**
    * Stays -1 until a language is chosen; BillardMidlet shows the language picker while it is
    * negative.
    */
   public int language = -1;
   public int volume = 3;
   public static int layoutIndex = 0;
   public static boolean[] unlocked = new boolean[5];
   public static int opponent = 0;
   public static int helpTopic = 0;
   public static int picture = 0;
   public static boolean twoPlayers = false;
   public static boolean eightBall = false;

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
         // Fields read before an exception keep their loaded values. resetDefaults then overwrites
         // only the fields it sets, so language or layoutIndex from a partial record survive.
         DataInputStream stream = RecordStoreStream.createInputStream("ConfigStore");
         this.musicOn = stream.readBoolean();
         this.language = stream.readInt();
         this.volume = stream.readInt();
         SoundPlayer.setVolume(this.volume);
         this.hasSavedGame = stream.readBoolean();
         layoutIndex = stream.readInt();
         opponent = stream.readInt();

         for(int i = 0; i < 5; ++i) {
            unlocked[i] = stream.readBoolean();
         }

         twoPlayers = stream.readBoolean();
         eightBall = stream.readBoolean();
         return;
      } catch (Exception e) {
         this.resetDefaults();
      }
   }

   public final void save() {
      try {
         // Exceptions are swallowed, so a failed write is silent and the in-memory values stay as
         // they are.
         DataOutputStream stream = RecordStoreStream.createOutputStream("ConfigStore");
         stream.writeBoolean(this.musicOn);
         stream.writeInt(this.language);
         stream.writeInt(this.volume);
         stream.writeBoolean(this.hasSavedGame);
         stream.writeInt(layoutIndex);
         stream.writeInt(opponent);

         for(int i = 0; i < 5; ++i) {
            stream.writeBoolean(unlocked[i]);
         }

         stream.writeBoolean(twoPlayers);
         stream.writeBoolean(eightBall);
         stream.close();
      } catch (Exception e) {
      }
   }

   /**
    * language and musicOn are kept, so the language choice survives a reset.
    */
   public final void resetDefaults() {
      this.volume = 3;
      SoundPlayer.setVolume(this.volume);
      this.hasSavedGame = false;
      unlocked[0] = false;
      unlocked[1] = false;
      unlocked[2] = false;
      unlocked[3] = false;
      unlocked[4] = false;
      twoPlayers = false;
      eightBall = false;
      this.save();
   }

   public final void setVolume(int volume) {
      this.volume = volume;
      SoundPlayer.setVolume(volume);
   }
}
