import javax.microedition.lcdui.Graphics;

/**
 * base of the scroll bar layout elements of a ScrollableMenu.
 */
public abstract class LayoutBase {

  /// area of the bar and its inner area
  public Rect bounds    = new Rect();
  public Rect innerRect = new Rect();
  /// areas of the top and bottom frames, the cursor and the bar track
  public Rect topRect    = new Rect();
  public Rect bottomRect = new Rect();
  public Rect cursorRect = new Rect();
  public Rect barRect    = new Rect();


  /**
   * constructor.
   * @param menu the owner of this layout element.
   */
  public LayoutBase( ScrollableMenu menu ) {
  }


  /**
   * returns the preferred height for the element.
   */
  public abstract int getPreferredHeight();


  /**
   * draws the bar for the given scroll state.
   */
  public abstract void paintBar( Graphics g, int total, int current, int visible );


  /**
   * returns the width of the element.
   */
  public final int getWidth() {
    // Zero until layoutBar has set bounds.
    return( bounds.width );
  }


  /**
   * layout the bar.
   * @return the rectangle the bar occupies (same as bounds).
   */
  public Rect layoutBar( int x, int y, int w, int h ) {
    // Overridable; setBounds goes through this method, so subclasses see every layout.
    bounds.x = x;
    bounds.y = y;
    bounds.width = w;
    bounds.height = h;
    return( bounds );
  }


  /**
   * lays the bar out at x for a viewport of the given height.
   * @param x horizontal location.
   * @param height height of the viewport.
   * @param total height of the whole content.
   * @param visible height of the visible part.
   */
  public final void setBounds( int x, int height, int total, int visible ) {
    // The bar keeps the width it already has and always starts at y 0.
    layoutBar( x, 0, bounds.width, height );
  }


  /**
   * draws the bar; nothing is drawn when every item is visible.
   * @param total total number of items.
   * @param current first number of current visible items.
   * @param visible number of items that are visible simultaneously.
   */
  public final void draw( Graphics g, int total, int current, int visible ) {
    // When total equals visible, nothing is drawn either.
    if ( total > visible ) {
      paintBar( g, total, current, visible );
    }
  }
}
