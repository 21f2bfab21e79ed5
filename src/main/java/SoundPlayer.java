/*
 * Keeps a static registry of MMAPI players, one per loaded sound resource, in three parallel
 * Vectors (player, source path, type code) that share one index. load realizes a player from a
 * class resource and returns a 1-based id, or 0 on failure. play takes that id. When it switches
 * sounds it stops all others, recreates a closed player from the stored source, rewinds unless
 * resuming a pause, applies the volume and starts. setVolume maps a 0..5 level to the 0..100
 * volume read by later play calls. A SoundPlayer must be constructed before load, because
 * resources are read through instance's class.
 */
import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
   /**
    * Indexed by the type byte passed to load; index 5 is the tone sequence, which load never turns
    * into a player.
    */
   public static final String soundTypes[] = { "audio/x-wav", "audio/mpeg", "audio/x-mmf", "audio/amr", "audio/midi", "audio/x-tone-seq" };

   /// The players currently allocated.
   public static Vector players = new Vector();
   /// The sound sources currently loaded.
   public static Vector soundSources = new Vector();
   /// The codes for the currently loaded sounds.
   public static Vector soundTypeCodes = new Vector();
   /// The number of loaded sounds.
   public static int soundCount = 0;
   /// The currently playing sound.
   public static int currentSound = -1;
   /// Current volume level.
   public static int volume = 100;
   /// Shared instance, used to load resources
   public static SoundPlayer instance = null;
   /// Whether sound is paused
   public static boolean paused = false;


   public SoundPlayer()
   {
      // Only the first constructed object is kept. If load runs before any construction, the null
      // dereference is caught there and 0 is returned.
      if( instance == null ) instance = this;
   }


   /// Debug output, disabled.
   private static void printError( String message )
   {
   }


   public static final int load( String source, byte type )
   {
      int     result = 0;
      Player  newPlayer = null;

      // tone sequences are not loaded
      if( type != 5 )
      {
         try
         {
            newPlayer = Manager.createPlayer( instance.getClass().getResourceAsStream(source), soundTypes[type]);
            newPlayer.realize();
            players.addElement(newPlayer);
            soundSources.addElement(source);
            soundTypeCodes.addElement(new Byte(type));
            // Marks the new sound as current, so a following play of this id takes the same-sound
            // branch and skips stopAll and prefetch.
            currentSound = soundCount;
            soundCount++;
printError("Sound (" + source + ") realize");
            // The id is index plus one, so the first sound loaded returns 1 and 0 can signal
            // failure.
            result = soundCount;
         }
         catch (Exception e)
         {
printError("Sound (" + source + ") init FEHLGESCHLAGEN(" + e.getMessage() + ").");
         }
      }

      return( result );
   }


   public static final void play( int id, int loopCount )
   {
      VolumeControl  volumeControl;
      Controllable   controllable;

      Player player = null;

      // Converts the 1-based id to a Vector index; an id of 0 becomes -1 and is rejected.
      id--;
      if ( (id >= players.size()) || (id < 0) )
      {
printError("Play: Sound(" + id + "): nicht vorhanden!");
         return;
      }

      player = (Player) players.elementAt(id);
      // A volume of 0 or a loop count of 0 plays nothing; the branches below only report why.
      if ( (player != null) && (volume != 0) && (loopCount != 0) )
      {
printError("Play: Sound(" + (String) soundSources.elementAt( id ) + "): ");

         if ( id != currentSound ) // neuer sound!
         {
            stopAll();
            // A closed player is rebuilt from its stored source and type code and replaces the old
            // one at the same index. If rebuilding fails, play returns silently.
            if( player.getState() == Player.CLOSED )
            {
               try
               {
                  player = Manager.createPlayer( instance.getClass().getResourceAsStream( (String) soundSources.elementAt( id ) ), SoundPlayer.soundTypes[ ((Byte) soundTypeCodes.elementAt( id )).byteValue() ] );
                  player.realize();
                  
                  players.setElementAt( player , id );
               }
               catch (Exception ex)
               {
                  return;
               }
            }
            
            currentSound = id;
            try
            {
               player.prefetch();
            }
            catch (Exception e4)
            {
printError("prefetch FEHLGESCHLAGEN(" + e4.getMessage() + "), ");
            }
         }
         else if ( (paused == false) || (player.getState() == Player.STARTED) )
         {
            // For the same sound, the player is stopped before restarting unless it is paused and
            // not started, so a paused sound keeps its position.
            try
            {
               player.stop();
            }
            catch (Exception e3)
            {
printError("stop FEHLGESCHLAGEN(" + e3.getMessage() + "), ");
            }
         }

         // Rewinding and setting loops happen only when not paused. Resuming a paused sound
         // continues from its media time with the earlier loop count.
         if( paused == false )
         {
            try
            {
               player.setMediaTime( 0 );
            }
            catch (Exception e2)
            {
printError("setMediaTime(0) FEHLGESCHLAGEN(" + e2.getMessage() + "), ");
            }
               
            // Any count below -1 becomes -1, meaning loop indefinitely; for example, -5 becomes
            // -1.
            if ( loopCount < -1 ) loopCount = -1;
            player.setLoopCount( loopCount );
         }

         // Get the VolumeControl of the source.
         controllable = (Controllable) player;
         // Devices may not offer a VolumeControl, so null is allowed here.
         volumeControl = (VolumeControl) controllable.getControl( "VolumeControl" );

         // Skip if the VolumeControl is not supported.
         if ( volumeControl != null )
         {
            volumeControl.setMute( false );
            volumeControl.setLevel( volume );
printError("volumeControl.setLevel(" + volume + "), ");
         }

         // Start playing the content.
try
         {
            player.start();
         }
         catch (Exception e1)
         {
printError( "start FEHLGESCHLAGEN(" + e1.getMessage() + ")." );
         }
         // The pause flag is cleared even if start threw.
         paused = false;
      }
      else if ( player == null )
      {
printError("Play: Sound(" + id + "): nicht vorhanden! Sound Released!");
      }
      else if ( volume == 0 )
      {
printError("Play: Sound(" + soundSources.elementAt( id ) + "): Wird nicht gespielt weil volume = 0!");
      }
      else if( loopCount == 0 )
      {
printError("Play: Sound(" + soundSources.elementAt( id ) + "): loopCount = 0 ungueltig!");
      }
   }


   public static final void stopAll()
   {
      Player  player = null;

      paused = false;
      currentSound = -1;
      // soundCount equals players.size(), since load grows both together.
      for (int i = 0; i < soundCount; i++)
      {
         player = (Player) players.elementAt(i);
         if( (player != null) && ((player.getState() == Player.PREFETCHED) || (player.getState() == Player.STARTED) ) )
         {
            try
            {
               player.stop();
printError("Stop: Sound(" + (String) soundSources.elementAt(i) + ") stoped, ");
            }
            catch (Exception e1)
            {
printError("Stop: Sound(" + (String) soundSources.elementAt(i) + ") stop FEHLGESCHLAGEN(" + e1.getMessage() + "), ");
            }

            try
            {
printError("Stop: Sound(" + (String) soundSources.elementAt(i) + ") dealocate, ");
               // Deallocating a prefetched player returns it to REALIZED, so the next play must
               // prefetch it again.
               player.deallocate();
printError("Stop: Sound(" + (String) soundSources.elementAt(i) + ") dealocated, ");
            }
            catch (Exception e2)
            {
printError("deallocate FEHLGESCHLAGEN(" + e2.getMessage() + ").");
            }
         }
      }
   }


   public static final int setVolume( int value )
   {
      // Clamp level to 0..5 and map it to a volume of 0..100.
      if( value < 0 )  value = 0;
      if( value > 5 )  value = 5;
      // For example, a level of 3 gives a volume of 60, and 7 is clamped to 5, giving 100. The
      // clamped level is returned.
      volume = value * 20;
      return( value );
   }
}
