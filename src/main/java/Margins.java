/**
 * indicates margins, or other limits or extra spaces.
 */
public final class Margins {

  /// the margins
  public int left = 0;
  public int right = 0;
  public int top = 0;
  public int bottom = 0;


  /**
   * standard constructor.
   */
  public Margins() {
    // default values are set
  }


  /**
   * standard constructor.
   * @param t top margin
   * @param b bottom margin
   * @param l left margin
   * @param r right margin
   */
  public Margins( int t, int b, int l, int r ) {
    left = l;
    right = r;
    top = t;
    bottom = b;
    // correct negative numbers
    if ( left < 0 ) left = -left;
    if ( right < 0 ) right = -right;
    if ( top < 0 ) top = -top;
    if ( bottom < 0 ) bottom = -bottom;
  }


  /**
   * derives the inset area from outer bounds.
   * @param x, y position of the outer bounds.
   * @param w, h size of the outer bounds.
   * @return inset area.
   */
  public final Rect inset( int x, int y, int w, int h ) {
    // The result can have a negative width or height when the margins exceed the size.
    return(
           new Rect( x + left, y + top, w - left - right, h - top - bottom )
          );
  }
}
