/**
 * 32 bit CRC implementation.
 * 
 * ISO 3309, ITU-T V.42, Gzip, PNG
 * width=32 poly=0x04c11db7 init=0xffffffff refin=true refout=true xorout=0xffffffff check=0xcbf43926 name="CRC-32"
 */
public final class Crc32 {


    /*************************************************************************/
    /*                             UTILITY                                   */
    /*************************************************************************/

    public final static int crc32( byte[] data, int off, int len) { 
	return updateCrc(0xffFFffFF, data, off, len, true);
    }

    /**
     * Computes each table value on the fly with the reflected polynomial 0xEDB88320 instead of a
     * lookup table; off advances once per byte, so data needs off+len bytes.
     */
    private static int updateCrc( int crc, byte[] data, int off, int len, boolean refout ) {
	for( int i=0; i<len; i++ ) {
	    int val = (crc ^ data[off]&0xFF) & 0xFF;
	    for( int ii=0 ; ii<8; ii++ ) {
		if( (val&1)!=0 )
		    val = 0xEDB88320^(val>>>1);
		else
		    val = (val>>>1);
	    }
	    crc = (crc>>>8) ^ val;
	    ++off;
	}
	// With len 0 the all-ones start is simply inverted, so crc32 of no bytes returns 0.
	return refout ? ~crc : crc;
    }
    
}
