import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite that draws one frame region of a sheet image, chosen through the current sequence.
 */
public final class FrameSprite extends FrameSize {
  public Image image;
  // The frame data.  Each frame contains x, y, width, height, anchor x and anchor y.
  public int[][] frames;
  /**
   * The frame indices of the current animation sequence.
 */
  public int[] sequence;
  // Only going to use the sequence index to keep track of the current sequence frame.
  public int sequenceIndex;

  // Packed copies of the frame data.
  private int[] packedOrigins, packedAnchors;
  /**
   * Each entry packs frame x and y in the high 32 bits and anchor x and y in the low 32 bits, 16
   * bits each. Values above 65535 are lost.
   */
  private long[] packedFrames;

  public FrameSprite(Image img, InputStream dataStream) throws IOException {
    image = img;
    frames = readFrames(dataStream);
    // Default sequence is every frame in order; this also sets width and height.
    setSequence((int[])null);
    packFrames();
  }

  public FrameSprite(Image img, int frameWidth, int frameHeight)
      throws NullPointerException, IllegalArgumentException{
    image = img;
    // The sheet must divide evenly into frames, which are numbered row by row.
    if (img.getHeight()%frameHeight !=0|| img.getWidth()%frameWidth !=0){
        throw new IllegalArgumentException("Image size is not a multiple of the frame width/height.");
    }
    int columns = img.getWidth()/frameWidth;
    int rows = img.getHeight()/frameHeight;
    frames = new int[columns*rows][6];

    // Load the frame bounds
    for (int i = 0; i < frames.length; ++i)
    {
      int[] frame = frames[i];
      frame[0] = i % columns * frameWidth;
      frame[1] = i / columns * frameHeight;
      frame[2] = frameWidth;
      frame[3] = frameHeight;
      frame[4] = 0;
      frame[5] = 0;
    }

    setSequence((int[])null);
    packFrames();
  }

  private void packFrames(){
    packedOrigins = new int[frames.length];
    packedAnchors = new int[frames.length];
    packedFrames = new long[frames.length];

    for (int i = 0; i < frames.length; ++i){
      int[] n = frames[i];
      packedOrigins[i] = (n[0] << 16) | n[1];
      packedAnchors[i] = (n[4] << 16) | (n[5] & 0xFFFF);
      packedFrames[i] = (((long)n[0]) << 48) | (((long)n[1]) << 32) | ((((long)n[4]) & 0xFFFF) << 16) | (((long)n[5]) & 0xFFFF);
    }
  }

  private static int[][] readFrames(InputStream is) throws IOException{
    DataInputStream dataStream = new DataInputStream(is);
    // Stream format: a frame count, then six ints per frame.
    int size = dataStream.readInt();
    int[][] results = new int[size][6];

    for (int i = 0; i < size; ++i){
      for (int j = 0; j < 6; ++j){
        int[] frame = results[i];
        frame[j] = dataStream.readInt();
      }
    }
    return results;
  }

  public final void draw(Graphics g)
  {
    // Draw the effect onto the target graphics

    long frameData = packedFrames[sequence[sequenceIndex]];
    int xRegion = (int)(frameData >>> 32);
    // Anchors are signed 16-bit values; << 16 >> 16 restores the sign of the low half.
    GraphicsUtil.drawRegionAnchored(g, image, xRegion >>> 16, xRegion & 0xFFFF, width, height, x - (((int)frameData) >> 16), y - (((int)frameData) << 16 >> 16), 0);
  }

  public final void render(Graphics g) {
    // Draw the effect onto the target graphics

    long frameData = packedFrames[sequence[sequenceIndex]];
    int xRegion = (int)(frameData >>> 32);
    GraphicsUtil.drawRegionAnchored(g, image, xRegion >>> 16, xRegion & 0xFFFF, width, height, x - (((int)frameData) >> 16), y - (((int)frameData) << 16 >> 16), 0);
  }

  /**
   * Updates the width and height from the frame at the current sequence index.
   */
  private void applyFrameSize() {
    int[] frame = frames[sequence[sequenceIndex]];
    width = frame[2];
    height = frame[3];

  }

  /**
   * Returns the current source rectangle of this sprite frame.
   * @return The current source rectangle of this sprite frame
   */

  public final Rect getFrameRect() {
    int[] f = frames[sequence[sequenceIndex]];
    return new Rect(f[0], f[1], f[2], f[3]);
  }


  public final void setSequenceIndex(int n) {
    // The same index returns early even if it is out of range.
    if (n == sequenceIndex){return;}
    if (n < 0 || n >= sequence.length) {throw new IndexOutOfBoundsException("Index: " +n);}
    sequenceIndex = n;
    applyFrameSize();
  }
  private void setSequence(int[] n) throws ArrayIndexOutOfBoundsException {
    if (n != null) {
      int i = 0;
      for (/*Initial value already defined*/; i < n.length; ++i) {
        if (n[i] < 0 || n[i] >= frames.length) {throw new ArrayIndexOutOfBoundsException();}
      }
      // An empty sequence is rejected so sequence[sequenceIndex] always exists.
      if (i < 1) {throw new IllegalArgumentException();}
      sequence = n;
    }
    else
    {
      sequence = new int[frames.length];
      for (int i = 0; i < sequence.length; ++i)
      {
        sequence[i] = i;
      }
    }
    sequenceIndex = 0;
    applyFrameSize();
  }
  public final int getAnchorX(){
    return frames[sequence[sequenceIndex]][4];
  }
  public final int getAnchorY(){
    return frames[sequence[sequenceIndex]][5];
  }
}
