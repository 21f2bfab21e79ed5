import javax.microedition.lcdui.Graphics;

public final class BorderPanel extends PaintChain
                                implements GameConstants {

  /**
   * Per-skin color pairs blended 30% toward black; used for the unpressed look.
   */
  private static final int[][] darkBorderColors = {
        { GraphicsUtil.blendColors( 0, borderColors[0][0], 30 ), GraphicsUtil.blendColors( 0, borderColors[0][1], 30 ) },
        { GraphicsUtil.blendColors( 0, borderColors[1][0], 30 ), GraphicsUtil.blendColors( 0, borderColors[1][1], 30 ) },
        { GraphicsUtil.blendColors( 0, borderColors[2][0], 30 ), GraphicsUtil.blendColors( 0, borderColors[2][1], 30 ) },
        { GraphicsUtil.blendColors( 0, borderColors[3][0], 30 ), GraphicsUtil.blendColors( 0, borderColors[3][1], 30 ) },
        { GraphicsUtil.blendColors( 0, borderColors[4][0], 30 ), GraphicsUtil.blendColors( 0, borderColors[4][1], 30 ) }
      };
  
  /// cursor frame to copy coordinates from
  private static FrameSprite cursorFrame = null;
  /// cached coordinates for border widget frames
  private static Rect cornerTopLeft     = null;
  private static Rect cornerTopRight    = null;
  private static Rect cornerBottomLeft  = null;
  private static Rect cornerBottomRight = null;
  private static Rect edgeLeft          = null;
  private static Rect edgeRight         = null;
  private static Rect edgeTop           = null;
  private static Rect edgeBottom        = null;
  /// cached sizes of the side center pieces
  private static Rect arrowIcon = null;
  private static Rect scrollIcon = null;
  
  /// the saved skin index
  private int skinIndex  = -1;
  /// the saved border style for this panel
  private int borderStyle = 0;
  /// the saved edge style for this panel
  private int edgeMode = 0;
  /// store tricky parameter
  private boolean focused = false;
  /// host for calculating scrollbar offset 
  private ScrollableMenu host = null;


  /**
   * Loads all the border frame sizes from a sprite.
   * @param cSprite the sprite to use.
   */
  public static void loadFrames( FrameSprite cSprite ) {
    // All frame rectangles come from fixed sequence indices in this one sprite; the constructor
    // requires this to run first.
    cursorFrame = cSprite;

    // top left corner
    cursorFrame.setSequenceIndex( 0 );
    cornerTopLeft = cursorFrame.getFrameRect();
    // top edge    
    cursorFrame.setSequenceIndex( 1 );
    edgeTop = cursorFrame.getFrameRect();
    // top right corner
    cursorFrame.setSequenceIndex( 2 );
    cornerTopRight = cursorFrame.getFrameRect();
    // left center piece
    cursorFrame.setSequenceIndex( 3 );
    arrowIcon = cursorFrame.getFrameRect();
    // right center piece
    cursorFrame.setSequenceIndex( 5 );
    scrollIcon = cursorFrame.getFrameRect();
    // left edge
    cursorFrame.setSequenceIndex( 6 );
    edgeLeft = cursorFrame.getFrameRect();
    // right edge
    cursorFrame.setSequenceIndex( 8 );
    edgeRight = cursorFrame.getFrameRect();
    // bottom left corner
    cursorFrame.setSequenceIndex( 9 );
    cornerBottomLeft = cursorFrame.getFrameRect();
    // bottom edge    
    cursorFrame.setSequenceIndex( 10 );
    edgeBottom = cursorFrame.getFrameRect();
    // bottom right corner
    cursorFrame.setSequenceIndex( 11 );
    cornerBottomRight = cursorFrame.getFrameRect();
  }

  
  /**
   * creates an outer panel.
   * note: REQUIRES loadFrames()!
   * @param skin the skin index to use.
   * @param border how to shade the inner area.
   * @param edge the edge style.
   * @param menu host for the scrollbar offset.
   * @param focus whether to extend the panel by the scrollbar.
   */
  public BorderPanel( int skin, int border, int edge, ScrollableMenu menu,
                      boolean focus ) {
    super( null );

    // remember skin
    skinIndex = skin;
    // remember border style
    borderStyle = border;
    // remember edge style
    edgeMode = edge;
    // save host
    host = menu;
    // save focus
    focused = focus;
  }


  /**
   * helper method:
   * compute margins for panel, which in this case are the edge frame's sizes.
   * @param edge style of border.
   */
  public static Margins marginsFor( int edge ) {
    
    // Edge mode 0 adds all four edges, 1 only top and bottom, and any other value none.
    Margins m = new Margins( 0, 0, 0, 0 );
    
    // add sizes for upper and lower rectangle
    if ( (edge == 0) || (edge == 1) ) {
      // top/botom margin
      m.top    += edgeTop.height;
      m.bottom += edgeBottom.height;
    }
    if ( edge == 0 ) {
      // right/left margin
      m.left  += edgeLeft.width;
      m.right += edgeRight.width;
    }
    return( m );
  }


  /**
   * get the paint level of this layer.
   */
  public final int getLevel() {
    return( 3 );
  }


  public final void draw( Graphics g, int x, int y, int w, int h, int arrow, boolean pressed ) {

    // A focused panel widens its clip and width by the scrollbar, so the frame encloses the
    // scrollbar as well.
    if ( (host != null) && (host.showScrollBar) && (host.scrollBar != null) && (focused) ) {
      int scrollW = host.scrollBar.getPreferredHeight();
      Rect t = Rect.fromClip( g );
      t.width += scrollW;
      w += scrollW;
      t.applyClip( g );
    }
    
    // determine colors
    int s[][] = borderColors;
    // Style 0, or 2 when pressed, uses borderColors; style 1, or 2 unpressed, uses
    // darkBorderColors; style 3 never fills.
    if( (borderStyle == 0) || 
        ((borderStyle == 2) && (pressed)) ) {
      s = borderColors;
    } else
    if( (borderStyle == 1) || 
        ((borderStyle == 2) && (!pressed)) ) {
      s = darkBorderColors;
    }

    // border style
    if( borderStyle != 3 ) {
      // Edge mode 2 with style 2 draws neither fill nor edges unless pressed.
      if ( (edgeMode != 2) || (borderStyle != 2) || (pressed) ) {
        // fill the area inside the edges
        int usableX = x;
        int usableY = y; 
        int usableW = w;
        int usableH = h;
        Margins fill = marginsFor( edgeMode );
        usableX += fill.left;
        usableY += fill.top;
        usableW -= fill.left + fill.right;
        usableH -= fill.top + fill.bottom;
        //paint inner rectangle
        GraphicsUtil.fillGradient( g, usableX, usableY, usableW, usableH,
                                s[skinIndex][0], s[skinIndex][1], 2, 16 );
      }
    }
    
    // draw up/down arrows if flag is set
    if( (arrow != 0) && (cursorFrame != null) ) {
      // insert arrows in upper und lower center
      cursorFrame.setSequenceIndex( 13 );
      // Arrows are placed at the horizontal center, at the bottom and the top of the panel.
      cursorFrame.setPosition( x + w/2, y + h - 1 );
      cursorFrame.render( g );

      // draw up arrow
      cursorFrame.setSequenceIndex( 14 );
      cursorFrame.setPosition( x + w/2, y + 1 );
      cursorFrame.render( g );
    }

    // paint edges (corners und side pane)
    if ( (edgeMode != 2) || (borderStyle != 2) || (pressed) ) {
      paintEdges( g, x, y, w, h );
    }
  }


  /**
   * draw the corners, the side panes and the upper and lower edges.
   * @param g drawing context
   * @param x, y position of the panel
   * @param w, h size of the panel
   */
  private void paintEdges( Graphics g, int x, int y, int w, int h ) {
    
    if( cursorFrame != null ) {
      int usableX = x;
      int usableW = w;
      int usableH = h;

      if( edgeMode == 0 ) {
        // paint top left corner
        cursorFrame.setSequenceIndex( 0 );
        cursorFrame.setPosition( x, y );
        cursorFrame.draw( g );

        // paint top right corner
        cursorFrame.setSequenceIndex( 2 );
        cursorFrame.setPosition( x + usableW - cornerTopRight.width, y );
        cursorFrame.draw( g );

        // paint bottom left corner
        cursorFrame.setSequenceIndex( 9 );
        cursorFrame.setPosition( x,
                                 y + usableH - cornerBottomLeft.height );
        cursorFrame.draw( g );

        // paint bottom right corner
        cursorFrame.setSequenceIndex( 11 );
        cursorFrame.setPosition( x + usableW - cornerBottomRight.width, y + usableH - cornerBottomRight.height );
        cursorFrame.draw( g ); 
      }
      
      // save clip to restore it later
      Rect t = Rect.fromClip( g );
      int nRepeat = 0;
      int space = 0;
      usableX = x;
      usableW = w;
      int lowerX = x;
      int lowerW = w;
      if( edgeMode == 0 ) {
        // activate left pane    
        cursorFrame.setSequenceIndex( 6 );
        space = h - cornerTopLeft.height - cornerBottomLeft.height;
        // Rounds up, so partly fitting tiles are drawn and cut off by the clip; for example a
        // space of 25 with 10-pixel tiles gives 3.
        nRepeat = (space % edgeLeft.height == 0) ? (space / edgeLeft.height)
                                                 : (space / edgeLeft.height) + 1;
        // repeat for each repetition of side pane in y direction
        g.setClip( x, y + cornerTopLeft.height, edgeLeft.width, h - cornerTopLeft.height - cornerBottomLeft.height ); 
        for( int i = 0; i < nRepeat; i++ ) {
          cursorFrame.setPosition( x, y + cornerTopLeft.height + i * edgeLeft.height );
          cursorFrame.draw( g );
        }

        // activate right pane
        cursorFrame.setSequenceIndex( 8 );
        space = h - cornerTopRight.height - cornerBottomRight.height;
        nRepeat = (space % edgeRight.height == 0) ? (space / edgeRight.height)
                                                  : (space / edgeRight.height) + 1;
        // repeat for each repetition of side pane in y direction
        g.setClip( x + w - edgeRight.width, y + cornerTopRight.height, edgeRight.width, h - cornerTopRight.height - cornerBottomRight.height ); 
        for( int i = 0; i < nRepeat; i++ ) {
          cursorFrame.setPosition( x + w - edgeRight.width, y + cornerTopRight.height + i * edgeRight.height );
          cursorFrame.draw( g );
        }


        // put the center pieces on the side panes if there is room
        space = h - cornerTopLeft.height - cornerBottomLeft.height;
        // The center pieces are drawn only when the side space is taller than the piece, and with
        // the full clip restored.
        if( space > arrowIcon.height ) {
          
          t.applyClip( g );
    
          // left center piece
          cursorFrame.setSequenceIndex( 3 );
          cursorFrame.setPosition( x, y + (h - arrowIcon.height) / 2 );
          cursorFrame.draw( g );

          // right center piece
          cursorFrame.setSequenceIndex( 5 );
          cursorFrame.setPosition( x + w - scrollIcon.width, y + (h - scrollIcon.height) / 2 );
          cursorFrame.draw( g );
        }

        // In edge mode 0 the top and bottom edges run only between the corners.
        usableX += cornerTopLeft.width;
        usableW -= cornerTopLeft.width + cornerTopRight.width;
        lowerX += cornerBottomLeft.width;
        lowerW -= cornerBottomLeft.width + cornerBottomRight.width;
      }

      // draw upper edge
      if( edgeMode != 2 ) {
        cursorFrame.setSequenceIndex( 1 );
        space = usableW;
        nRepeat = (space % edgeTop.width == 0) ? (space / edgeTop.width) 
                                               : (space / edgeTop.width) + 1;
        // repeat for one repetition of up edge per screen in x direction
        g.setClip( usableX, y, usableW, edgeTop.height ); 
        for( int i = 0; i < nRepeat; i++ ) {
          cursorFrame.setPosition( usableX + i * edgeTop.width, y );
          cursorFrame.draw( g );
        }

        // activate lower edge.....
        cursorFrame.setSequenceIndex( 10 );
        space = lowerW;
        nRepeat = (space % edgeBottom.width == 0) ? (space / edgeBottom.width) 
                                                  : (space / edgeBottom.width) + 1;
        // repeat for one repetition of lower edge per screen in x direction
        g.setClip( lowerX, y + usableH - edgeBottom.height, lowerW, edgeBottom.height ); 
        for( int i = 0; i < nRepeat; i++ ) {
          cursorFrame.setPosition( lowerX + i * edgeBottom.width, y + usableH - edgeBottom.height );
          cursorFrame.draw( g );
        }
      }
      else {
        // draw border lines instead
        g.setColor( 0x00000000 );
        // Edge mode 2 draws plain black lines instead of tiled edges.
        g.drawLine( usableX, y, usableX + usableW - 1, y );
        g.drawLine( lowerX, y + usableH - 1, lowerX + lowerW - 1, y + usableH - 1 );
      }

      t.applyClip( g );
    }
  }

}
