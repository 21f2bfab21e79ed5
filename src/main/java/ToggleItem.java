import javax.microedition.lcdui.Graphics;

/**
 * defines a settings row with a label.
 *
 * kinds 2 and 5 are links: select opens the window held in value.
 * kind 3 is an on/off value and kind 4 a level 0..5; left, right and select change the value,
 * which is kept in the widget's value and reported to the listener through onItemBlurred.
 */
public final class ToggleItem extends Widget {

  /// colors of the value boxes: outline, set and unset; and the box size
  private static int frameColor = 0;
  private static int onColor    = 0;
  private static int offColor   = 0;
  private static int boxSize    = 0;

  /// label of this row
  private String   label = null;
  private int      kind  = 0;
  private TextFont focusedFont = null;
  private TextFont normalFont  = null;


  /**
   * sets the colors and the size of the value boxes.
   */
  public static void setColors( int frame, int on, int off, int size ) {
    frameColor = frame;
    onColor    = on;
    offColor   = off;
    boxSize    = size;
  }


  /**
   * Creates a toggleItem.
   *
   * @param id     id of the row
   * @param value  value, or the window a link opens
   * @param kind   2 or 5 link, 3 on/off, 4 level 0..5
   * @param l      label
   * @param f      renderer when focused
   * @param n      renderer when not focused
   */
  public ToggleItem( int id, int value, int kind, String l, TextFont f, TextFont n ) {
    super( id, value );
    this.kind   = kind;
    label       = l;
    focusedFont = f;
    normalFont  = n;
    selectable  = true;
  }


  /**
   * changes the value on left, right and select; links use the widget's default.
   */
  public final int handleKey( int key, int type ) {
    // Links and any other kind take the widget's default key handling.
    if ( (kind != 3) && (kind != 4) ) {
      return( super.handleKey( key, type ) );
    }
    // Bits 0x100 and 0x2000 both count as select; bit 4 lowers the level and bit 32 raises it.
    boolean select = ((key & 0x100) != 0) || ((key & 0x2000) != 0);
    if ( !select && ((key & 4) == 0) && ((key & 32) == 0) ) {
      // Other keys change nothing and return 1; a handled change returns 0.
      return( 1 );
    }
    if ( kind == 3 ) {
      // For on/off any of the handled keys flips the value, which must be 0 or 1.
      value = 1 - value;
    }
    else if ( (key & 4) != 0 ) {
      // Left and right clamp to 0..5, while select wraps 5 back to 0.
      if ( value > 0 ) value--;
    }
    else if ( (key & 32) != 0 ) {
      if ( value < 5 ) value++;
    }
    else {
      // select steps up and wraps around
      value = (value + 1) % 6;
    }
    // The state is set before the listener is told, so the listener sees the row already marked.
    setState( 3 );
    if ( listener != null ) listener.onItemBlurred( this );
    return( 0 );
  }


  public final void setFocused( boolean focus ) {
    super.setFocused( focus );
    if ( selectable ) setState( 3 );
  }


  public final void paint( Graphics g ) {
    super.paint( g );
    if ( super.innerBounds.applyClipWith( g, null, true ) ) {
      TextFont r = focused ? focusedFont : normalFont;
      r.drawText( g, label, innerBounds.x, innerBounds.y + r.baseline, 20, 0 );
      // value boxes, right aligned: one for on/off, five for a level
      int count = (kind == 3) ? 1 : (kind == 4) ? 5 : 0;
      // Each box takes boxSize + 1 pixels; at size 6 a level row needs 35 pixels at the right.
      int x = innerBounds.x + innerBounds.width - count * (boxSize + 1);
      int y = innerBounds.y + (innerBounds.height - boxSize) / 2;
      for ( int i = 0; i < count; i++ ) {
        // Box i is filled when i < value, so level 3 fills the first three boxes.
        g.setColor( (i < value) ? onColor : offColor );
        g.fillRect( x + i * (boxSize + 1), y, boxSize, boxSize );
        g.setColor( frameColor );
        g.drawRect( x + i * (boxSize + 1), y, boxSize, boxSize );
      }
    }
  }


  public final void setSize( int w, int h ) {
    bounds.width  = w;
    // The h argument is ignored; the height follows the normal font and the vertical insets.
    bounds.height = normalFont.baseline + normalFont.ascent + normalFont.descent
                    + style.top + style.bottom;
    innerBounds = style.inset( 0, 0, bounds.width, bounds.height );
  }
}
