/**
 * Position and size of a sprite frame on the screen.
 */
public class FrameSize {
  public int x = 0;
  public int y = 0;
  public int width = 0;
  public int height = 0;

  /**
   * Moves the frame; width and height are kept.
   */
  public final void setPosition( int x, int y ) {
    this.x = x;
    this.y = y;
  }
}
