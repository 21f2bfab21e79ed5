// Linear congruential generator using the java.util.Random constants.
public abstract class LcgRandom {
   private static long seed;

   public static final int nextInt(int bound) {
      int bits;
      int value;
      // A power-of-two bound scales the top 31 state bits: bound 8 gives 8*bits>>31, in 0..7.
      // Other bounds draw again while the final partial range would bias the remainder.
      if((bound & -bound) == bound) {
         seed = seed * 25214903917L + 11L & 281474976710655L;
         bits = (int)(seed >>> 17);
         return (int)((long)bound * (long)bits >> 31);
      } else {
         do {
            seed = 25214903917L * seed + 11L & 281474976710655L;
            bits = (int)(seed >>> 17);
            value = bits % bound;
         } while(bits - value + (bound - 1) < 0);

         return value;
      }
   }

   public static int nextRaw() {
      seed = seed * 25214903917L + 11L & 281474976710655L;
      return (int)(seed >>> 16);
   }

   public static long nextLong() {
      int high = nextRaw();
      // Two raw draws form the high and low halves.
      return ((long)high << 32) + (long)nextRaw();
   }

   public static void setSeed(long newSeed) {
      seed = newSeed;
   }

   static {
      // Seeded from the clock, so runs differ unless setSeed is called.
      setSeed(System.currentTimeMillis());
   }
}
