import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * defines (enhanced) image field.
 * uses an image set so it can be animated.
 */
public final class ImageItem extends Widget {

  /// images of this field
  public Image frames[] = null;
  private int  frameIndex = 0;


  /**
   * Creates an imageItem.
   *
   * @param w, h       WGH restrictions
   * @param i          Image
   */
  public ImageItem( int w, int h, Image i[] ) {
    super( w, h );
    frames = i;
  }


  /**
   * Creates an imageItem.
   *
   * @param w, h       WGH restrictions
   * @param i          Image
   */
  public ImageItem( int w, int h, Image i ) {
    super( w, h );
    frames = new Image[1];
    frames[0] = i;
  }


  /**
   * changes the frame / sequence index of the image.
   * @param sequenceIndex the new sequence index to use
   */
  public final void setFrame( int sequenceIndex ) {
    // sanity check
    if ( (frames == null) || (frameIndex == sequenceIndex) ) return;
    // Out-of-range or unchanged indices are ignored, so frameIndex always stays valid.
    if ( (sequenceIndex < 0) || (sequenceIndex >= frames.length ) ) return;
    // set new index
    frameIndex = sequenceIndex;
    // State 2 is set only when the frame actually changes.
    setState( 2 );
  }


  /**
   * derivated from PaintChain: paints a layer
   * @param g graphics object to render to
   */
  public final void paint( Graphics g ) {
    // delegate to superclass (draws background
    super.paint( g );
    if ( (frames != null) && (super.innerBounds.applyClipWith( g, null, true )) ) {
      // draw pict centered
      int x = innerBounds.x + (innerBounds.width - frames[frameIndex].getWidth()) / 2;
      int y = innerBounds.y;
      if ( frames[frameIndex].getHeight() <= innerBounds.height ) {
          // align image to the bottom
          y = innerBounds.y + innerBounds.height - frames[frameIndex].getHeight();
      }
      GraphicsUtil.drawRegionAnchored( g, frames[frameIndex], 0, 0, frames[frameIndex].getWidth(), frames[frameIndex].getHeight(), x, y, 20 );
    }
  }


  /**
   * derivated from Content: setSize enforces sizes on contents.
   * override this for multi-line content. animations etc.
   * positive insets grow, negative insets reduce area.
   * @param w, h: allowed width and height
   *
   */
  public final void setSize( int w, int h ) {

    // determine size ranges
    int minX = Integer.MAX_VALUE;
    int maxY = 0;
    for ( int i = 0; (frames != null) && (i < frames.length); i++ ) {
      // smallest width
      if ( frames[i].getWidth() < minX ) {
        minX = frames[i].getWidth();
      }
      // largest height
      if ( frames[i].getHeight() > maxY ) {
        maxY = frames[i].getHeight();
      }
    }

    super.bounds.width = (minX + style.left + style.right);
    if ( super.bounds.width > w ) super.bounds.width = w;
    
    super.bounds.height = (maxY + style.top + style.bottom);
    if ( super.bounds.height > h ) super.bounds.height = h;
    
    // so setSize works "on the real contents"
    super.innerBounds = new Rect( style.left, style.top,
                                  super.bounds.width  - style.left - style.right,
                                   super.bounds.height - style.top  - style.bottom );
  }
}
