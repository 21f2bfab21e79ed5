import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for reading and skipping bytes from an InputStream.
 */
public final class StreamUtil
{
	/**
	 * Reads all bytes from inputStream and returns the result as array of bytes.
	 *
	 * @param inputStream   the <code>InputStream</code> to read from
	 * @param bufferSize    size of the read buffer
	 * @return all bytes read
	 * @throws IllegalArgumentException if inputStream==null
	 * @throws IOException
	 */
	public static byte[] readBytes(InputStream inputStream, int bufferSize)
	                                                         throws IllegalArgumentException, IOException
	{
	    if(inputStream==null){
	        throw new IllegalArgumentException("inputStream is null");
	    }
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    // bufferSize must be positive.
	    byte[] buffer = new byte[bufferSize];
	    int byteCount = 0;
	    // read returns -1 at end of stream, and a blocking read never returns 0 for a positive
	    // length, so the loop ends only at end of stream.
	    while((byteCount = inputStream.read(buffer,0,bufferSize))>=0) {
	        outputStream.write(buffer,0,byteCount);
	    }

	    // toByteArray() copy the internal array of the ByteArrayOutputStream
	    byte[] content = outputStream.toByteArray();
	    outputStream.close();
	    return content;
	}

	/**
	 * Reads up to data.length bytes from inputStream to the byte array data.
	 *
	 * @param inputStream   the <code>InputStream</code> to read from
	 * @param data   byte array, where read bytes are written to
	 * @throws IllegalArgumentException if inputStream==null or data==null
	 * @throws IOException   if an I/O error occurs
	 */
	public static void readFully(InputStream inputStream, byte[] data)
	                                                         throws IllegalArgumentException, IOException
	{
	    if(inputStream==null){
	        throw new IllegalArgumentException("inputStream is null");
	    }
	    if(data==null){
	        throw new IllegalArgumentException("data buffer is null");
	    }
	    int byteCount      = 0;
	    int offset         = 0;
	    int requestedBytes = data.length;
	    // loop until data is full
	    while(( byteCount = inputStream.read(data,offset,requestedBytes-offset))>=0 ){
	        // The check runs after a read, so once the buffer is full one more zero-length read is
	        // made before leaving; the method returns silently if the stream ends first.
	        if(requestedBytes == offset) {
	            break;
	        }
	        offset += byteCount;
	    }
	}

	/**
	 * Skips up to count bytes.
	 *
	 * @param inputStream the <code>InputStream</code> from which will
	 *                    bytes be skipped
	 * @param count       number of bytes to skip
	 * @return long       the number of bytes actually skipped
	 * @throws IOException  if an I/O error occurs
	 */
	public static long skipBytes(InputStream inputStream, long count    )
	                                                         throws IOException
	{
	    long total        = 0;
	    long bytesSkipped = 0;
	    // stop when nothing more can be skipped
	    while(total<count && (bytesSkipped = inputStream.skip(count-total) )>0) {
	        total += bytesSkipped;
	    }
	    return total;
	}
}
