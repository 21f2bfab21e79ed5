import javax.microedition.lcdui.Graphics;

/**
 * defines a selectable field with a label and an optional cursor sprite.
 *
 * two states possible:
 * - focused (shows label renderer)
 * - unfocused (shows value renderer, if set)
 */
public final class SelectItem extends Widget {

  /// label for this field
  public String label = null;

  /// label renderer
  public TextFont labelRenderer = null;
  /// value renderer
  public TextFont valueRenderer = null;

  /// alignment
  public int align = 0;
  public Rect labelBounds   = null;
  /**
   * Shared by all items: the widest label (plus cursor width and 2) seen by any setSize, used to
   * center cursors in a column.
   */
  public  static int maxLabelWidth = 0;

  /// whether this fields should be scrolled horizontally
  public boolean scrolling = false;
  /// the actual scroll direction
  public boolean scrollLeft  = true;
  public boolean scrollPaused = true;
  public long     scrollTime = 0L;
  public int scrollOffset = 0;
  
  /// The cursor sprite to draw
  private FrameSprite cursor = null;
  /**
   * Frame indices for the unfocused and focused states; -1 means no cursor.
   */
  private int labelFrame = -1;
  private int valueFrame = -1;
  
  /// metrics for item
  private int frameWidth  = 0;
  private int frameHeight = 0;
  private int cursorGap = 0;
  private int labelOffset = 0;
  private int rowOffset = 0;
  private int anchorX = 0;
  private int anchorY = 0;
  public int padding = 1;
  
  private boolean compact = false;


  /**
   * Creates a selectItem.
   *
   * @param w, h       WGH restrictions
   * @param l          label
   * @param r          Renderer for label
   * @param aFlag      Skin alignment
   */
  public SelectItem( int w, int h, String l, TextFont r, int aFlag ) {
    super( w, h );
    label = l;
    labelRenderer = r;
    align = aFlag;
  }


  /**
   * sets a different value renderer to indicate that values can be modified.
   * also makes widget selectable
   * @param r value renderer
   */
  public final void setValueRenderer( TextFont r ) {
    valueRenderer = r;
    selectable = true;
  }


  /**
   * sets the cursor sprite and the indizes for the frames indicating normal an selected state.
   * normal and selected use the same index when one of them is negative (<0).
   * 
   * @param fs frame sprite for this field
   * @param nFrame index of normal state frame
   * @param vFrame index of selected state frame
   * @param gap space between cursor and label
   */
  public final void setCursor( FrameSprite fs, int nFrame, int vFrame, int gap ) {

    labelFrame = nFrame;
    valueFrame = vFrame;
    
    // When only one index is valid it serves both states.
    if ( labelFrame < 0 ) {
      labelFrame = valueFrame;
    }
    if ( valueFrame < 0 ) {
      valueFrame = labelFrame;
    }

    // Metrics take the larger of the two frames in each axis, with the anchor of whichever frame
    // is larger.
    if ( (fs != null) && (labelFrame >= 0) && (valueFrame >= 0) ) {
      cursor = fs;
      cursorGap = gap;

      // calculate largest frame and anchor offsets
      frameWidth  = 0;
      frameHeight = 0;
      if ( nFrame >= 0 ) {
        cursor.setSequenceIndex( nFrame );
        frameWidth  = cursor.width;
        frameHeight = cursor.height;
        anchorX = cursor.getAnchorX();
        anchorY = cursor.getAnchorY();
      }
      if ( vFrame >= 0 ) {
        cursor.setSequenceIndex( vFrame );
        if ( frameWidth < cursor.width ) {
          frameWidth  = cursor.width;
          anchorX = cursor.getAnchorX();
        }
        if ( frameHeight < cursor.height ) {
          frameHeight = cursor.height;
          anchorY = cursor.getAnchorY();
        }
      }
    }
  }


  /**
   * sets the state depending on the background level.
   */
  private void updateState() {
    // Selectable items report state 3 unless the background layer is at level 2.
    if ( (super.background == null) || (super.background.getLevel() != 2) ) {
      setState( 3 );
    }
    else {
      setState( 2 );
    }
  }


  /**
   * derivated from Widget/PopupContent: override for custom renderers for focused
   * elements and to reset scroll position, i.e. when entering/leaving entires
   * with left arrow key
   * @param focus the new focus state
   */
  public final void setFocused( boolean focus ) {
    // !!! must be executed first!
    super.setFocused( focus );

    // make selectable items change their state
    if( selectable ) {
      updateState();
    }

    // reset scroll position
    scrollTime = 0L;
    scrollOffset = 0;
  }


  /**
   * derivated from PaintChain: paints a layer
   * @param g graphics object to render to
   */
  public final void paint( Graphics g ) {
    // delegate to superclass (draws background)
    super.paint( g );

    // print what is left
    if ( super.innerBounds.applyClipWith( g, null, true ) ) {
      
      TextFont      r;
      int frame;
      
      // select state
      if ( (focused == true) || (valueRenderer == null) ) {
        r = labelRenderer;
        frame = labelFrame;
      }
      else {
        r = valueRenderer;
        frame = valueFrame;
      }

      int offset = 0;
      
      if( cursor != null )
      {
        // With a cursor, the content is centered on the shared widest label; for example an inner
        // width of 100 and maxLabelWidth 60 give an offset of 20.
        offset = (super.innerBounds.width - maxLabelWidth) / 2;
      }

      Rect t = new Rect( super.innerBounds );
      // clip left area for inner panel
      if ( frameWidth != 0 ) {
        // The label clip starts right of the cursor and gap, so scrolling text never draws over
        // the cursor.
        t.x     = offset +  labelOffset + (frameWidth + cursorGap);
        t.width = super.innerBounds.width - ( offset +  labelOffset + (frameWidth + cursorGap) );
      }
      // draw cursor
      if ( (cursor != null) && (frame > -1) ) {
        g.setColor( 0x00000000 );
        g.drawRect( offset + labelOffset + anchorX , rowOffset + anchorY, cursor.width + 1 , cursor.height + 1 );
        cursor.setSequenceIndex( frame );
        cursor.setPosition( offset + labelOffset + anchorX + 1, rowOffset + anchorY + 1);
        cursor.draw( g );
      }
        
      // draw label
      if ( t.applyClipWith( g, null, true ) ) {
        r.drawText( g, label, offset + labelBounds.x + scrollOffset, labelBounds.y + labelRenderer.baseline,
                        20, 0 );
      }
    } // end: if( setClip() )
    else {
      // When off screen, the scroll animation is reset.
      scrollOffset = 0;
      scrollPaused = true;
      scrollTime = 0L;
      scrollLeft = true;
    }
  }


  /**
   * derivated from Content: advances the scroll animation by the elapsed time.
   */
  public final void update( long t, long c ) {
    
    // move scrolled field
    if ( (scrolling == true) && ((focused == true) || (selectable == false)) ) {
      // time for scrolling
      if ( scrollPaused == false ) {
        // time consumed
        long consumed = scrollTime + t;
        // scroll steps; scroll two pixels every 300 ms
        int steps = (int) (2 * consumed / 300);
        // time remaining
        scrollTime = consumed - 300 * steps / 2;

        if ( scrollLeft == true ) { // move left
          scrollOffset -= steps;
          // Stops once the right end of the label is one pixel inside the right edge, then holds.
          if ( (scrollOffset + labelBounds.width) < (super.innerBounds.width - 1) ) {
            scrollLeft = false;
            scrollOffset = super.innerBounds.width - labelBounds.width - 1;
            // hold on 1500 ms
            scrollPaused = true;
            scrollTime = 0L;
          }
        }
        else { // move right
          scrollOffset += steps;
          // Offset 0 is the unscrolled start position; the label never moves right past it.
          if ( scrollOffset > 0 ) {
            scrollLeft = true;
            scrollOffset = 0;
            // hold on 1500 ms
            scrollPaused = true;
            scrollTime = 0L;
          }
        }
        updateState();
      } else {
        // hold on
        scrollTime += t;
        // The hold lasts 1500 ms before the label moves again.
        if ( scrollTime > 1500L ) {
          // resume moving
          scrollTime = 0L;
          scrollPaused = false;
        }
      }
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
    // no scrolling
    scrollOffset = 0;
    scrolling = false;
    scrollLeft = true;
    scrollPaused = true;
    scrollTime = 0L;

    // height: font baseline plus ascent and descent
    int nHeight = labelRenderer.baseline
                + labelRenderer.ascent
                + labelRenderer.descent;

    // width of list label items
    labelBounds = new Rect( style.left + frameWidth + cursorGap,
                            style.top + labelRenderer.charSpacing,
                            labelRenderer.measureText( label ),
                            nHeight );

    // maxLabelWidth only grows and is never reset here.
    if ( (labelBounds.width + frameWidth) + 2 > maxLabelWidth ) {
        maxLabelWidth = (labelBounds.width + frameWidth) + 2;
    }

    // determine size ranges
    super.bounds.width  = w;
    
    // The row height is the taller of the cursor frame and the label, plus the vertical style
    // insets.
    if ( frameHeight > labelBounds.height ) {
      super.bounds.height = frameHeight + style.top + style.bottom;
    }
    else {
      super.bounds.height = labelBounds.height + style.top + style.bottom;
    }
    rowOffset = (super.bounds.height - (frameHeight + padding * 2) ) / 2;
        
    // so setSize works "on the real contents"
    super.innerBounds = style.inset( 0, 0, super.bounds.width, super.bounds.height );

    // A label wider than the space left beside the cursor switches to scrolling and overrides the
    // alignment with 4.
    if ( labelBounds.width > (super.innerBounds.width - frameWidth  - cursorGap) ) {
      scrolling = true;
      align = 4;
      labelOffset = 0;
    }
    
    // Alignment bit 1 centers the label and bit 8 right-aligns it; labelOffset moves the cursor
    // along with it.
    if ( (align&1) != 0 ) {
      labelBounds.x = (super.bounds.width - labelBounds.width - frameWidth  - cursorGap) / 2;
      if ( frameWidth > 0 ) {
      	labelOffset = labelBounds.x - frameWidth  - cursorGap;
      }
    } else
    if ( (align&8) != 0 ) {
      labelBounds.x = super.bounds.width - labelBounds.width - style.right - 1;
      if ( frameWidth > 0 ) {
      	labelOffset = labelBounds.x - frameWidth  - cursorGap;
      }
    }
    // Compact mode shrinks the width to fit the content unless scrolling, and drops any alignment
    // offset.
    if ( compact ) {
      super.bounds.width = scrolling?w:
                           frameWidth + cursorGap + labelBounds.width + style.left + style.right;
      labelOffset = 0;
      labelBounds.x = frameWidth  + cursorGap;
    }
  }
}
