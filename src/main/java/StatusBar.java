import javax.microedition.lcdui.Graphics;

/**
 * the status bar layout element
 */
public final class StatusBar extends LayoutBase {
  
  /// The cursor sprite to use
  private FrameSprite cursor = null;
  /// sections for frames, order: top, bottom, cursor, bar
  private int[]       sections = new int[4];
  /// margins
  private Margins     renderer;
  /// position of the top frame
  private int labelX = 0;
  private int labelY = 0;
  /// position of the bottom frame
  private int valueX = 0;
  private int valueY = 0;
  /// x-offsets of cursor and bar frames
  private int barX = 0;
  private int barY = 0;


  /**
   * constructor.
   * @param menu the owner of this layout element.
   * @param cSprite the sprite to use.
   * @param top sequence index or -1 that shouldn't be drawn
   * @param bottom sequence index or -1 that shouldn't be drawn
   * @param cursor sequence index or -1 that shouldn't be drawn
   * @param bar sequence index or -1 that shouldn't be drawn
   */
  public StatusBar( ScrollableMenu menu, FrameSprite cSprite,
                    int top, int bottom, int cursor, int bar,
                    Margins renderer ) {
    // call superclass first...
    super( menu );

    // keep reference
    this.cursor = cSprite;

    // set sections
    sections[0] = top;
    // Order matters: paintBar and layoutBar read index 0 as top, 1 as bottom, 2 as cursor and 3 as
    // bar.
    sections[1] = bottom;
    sections[2] = cursor;
    sections[3] = bar;

    // set margins
    this.renderer = renderer;

    // find out width of widest section
    int temp = 0;
    // Negative indices mean the section is absent and are left out of the width.
    for ( int i = 0; i < sections.length; i++ ) {
      // only process positive indizes
      if ( sections[i] >= 0 ) {
        cSprite.setSequenceIndex( sections[i] );
        // maximum width
        int width = cSprite.width;
        if ( width > temp ) temp = width;
      }
    }
    // add border spaces
    super.bounds.width = temp + renderer.left + renderer.right;
  }


  /**
   * returns the preferred height for the scroll bar.
   * in layouts, some elements (i.e. fixed containers) may return the width here.
   */
  public final int getPreferredHeight() {
    // A vertical bar's preferred size along the layout axis is its width.
    return super.bounds.width; // same as width
  }


  /**
   * draw scroll bar.
   * @param g the graphics object to use.
   * @param total total number of items.
   * @param current first number of current visible items.
   * @param visible number of items that are visible simultaneously.
   */
  public final void paintBar( Graphics g, int total, int current, int visible ) {
    int y;
    // tile the bar from top to bottom
    y = this.labelY;
    if ( sections[3] >= 0 ) {
      cursor.setSequenceIndex( sections[3] );
      Rect t = new Rect( g );
      // Clips to the span between the top and bottom frames so the last tile is cut off instead
      // of overflowing.
      g.setClip( t.x, this.labelY, t.width,  valueY - this.labelY + 1 );
      while (y <= valueY) {
        cursor.setPosition( barY , y );
        cursor.draw( g );
        y += cursor.height;
      }
      t.applyClip( g );
    }
    
    
    // (re)draw top frame
    if ( sections[0] >= 0 ) {
      cursor.setSequenceIndex( sections[0] );
      cursor.setPosition( labelX, this.labelY );
      cursor.draw( g );
    }

    // (re)draw bottom frame
    if ( sections[1] >= 0 ) {
      cursor.setSequenceIndex( sections[1] );
      cursor.setPosition( valueX, valueY );
      cursor.draw( g );
    }

    // calculate cursor position
    super.cursorRect.y = super.barRect.y + (super.barRect.height - super.cursorRect.height) * current / (total - visible);

    // draw cursor
    if ( sections[2] >= 0 ) {
      cursor.setSequenceIndex( sections[2] );
      cursor.setPosition( barX, super.cursorRect.y + cursor.getAnchorY() );
      cursor.draw( g );
    }
  }


  /**
   * layout the bar.
   * @param x left corner of available area.
   * @param y top corner of available area.
   * @param w available width.
   * @param h available height.
   * @return the rectangle the bar occupies (same as bounds).
   */
  public final Rect layoutBar( int x, int y, int w, int h ) {
    // update bounds
    super.layoutBar( x, y, w, h );

    // find out offsets for frames
    int offset = 0;
    int width = 0;
    for ( int i = 0; i < sections.length; i++ ) {
      // only process positive indizes
      if ( sections[i] >= 0 ) {
        cursor.setSequenceIndex( sections[i] );
        // maximum ofset
        int offLeft = cursor.getAnchorX() > cursor.width ?
                      0 : cursor.width - cursor.getAnchorX();
        if ( offLeft > width ) width = offLeft;
        int offRight = cursor.getAnchorX() < 0 ? 0 : cursor.getAnchorX();
        if ( offRight > offset ) offset = offRight;
      }
    }

    // setup inner area
    super.innerRect.x = renderer.left;
    super.innerRect.y = renderer.top;
    super.innerRect.width  = offset + width;
    super.innerRect.height = super.bounds.height - renderer.top - renderer.bottom;

    // calculate bounds
    super.bounds.width  = super.innerRect.width + renderer.left + renderer.right;

    // sequence #0: top border
    if ( sections[0] >= 0 ) {
      cursor.setSequenceIndex( sections[0] );
      super.topRect.x = super.innerRect.x;
      super.topRect.y = super.innerRect.y;
      super.topRect.width  = super.innerRect.width;
      super.topRect.height = cursor.height;
      labelX = super.innerRect.x + offset;
      labelY = super.topRect.y + cursor.getAnchorY();
    }

    // sequence #1: bottom border
    if ( sections[1] >= 0 ) {
      cursor.setSequenceIndex( sections[1] );
      super.bottomRect.x = super.innerRect.x;
      super.bottomRect.y = super.innerRect.y + super.innerRect.height - cursor.height;
      super.bottomRect.width  = super.innerRect.width;
      super.bottomRect.height = cursor.height;
      valueX = super.innerRect.x + offset;
      valueY = super.bottomRect.y + cursor.getAnchorY();
    }

    // sequence #2: cursor
    if ( sections[2] >= 0 ) {
      cursor.setSequenceIndex( sections[2] );
      super.cursorRect.x = super.innerRect.x;
      // Uses topRect.height even when section 0 is absent, in which case it keeps its earlier
      // value.
      super.cursorRect.y = super.innerRect.y + super.topRect.height;
      super.cursorRect.width  = super.innerRect.width;
      super.cursorRect.height = cursor.height;
    }

    // sequence #3: bar
    super.barRect.x = super.innerRect.x;
    super.barRect.y = super.innerRect.y + super.topRect.height;
    super.barRect.width  = super.innerRect.width;
    // The bar track lies between the top and bottom frames.
    super.barRect.height = super.innerRect.height - super.bottomRect.height - super.topRect.height;

    barX = super.innerRect.x + offset;
    barY = super.innerRect.x + offset;
    

    // return bounds
    return( super.bounds );
  }
  
}
