/*
 * A form whose items sit above a bottom bar of menuHeight pixels. The bar shows a left label (or
 * one centred label in compact mode) and a right label, and soft keys fire a primary or secondary
 * action reported to the listener. sharedFont, style, menuHeight and screen are static, so
 * setStyle must run before any box is sized or painted, and the newest constructor call sets the
 * screen layer for every box. paint chooses by transition between an image on a black-to-white
 * fill, a black screen with text 17, or the screen layer with items sliding right and the bar
 * sliding down as progress rises.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox extends GameForm
{

    public static TextFont sharedFont = null;
    public String label;
    public String rightLabel;
    public int actionRow;
    public int actionColumn;
    /**
     * Value 0x7fffffff sends a TextItem of actionRow and actionColumn to onItemActivated, and
     * 0x7ffffffe calls onScroll with actionColumn. Value 0x7ffffffc lets the key reach the
     * selected item; any other value only consumes the key.
     */
    public int actionType;
    /**
     * Key bits that fire the primary action; handleKey's test for passing a key to the item uses
     * bit 0x2000 itself.
     */
    public int cancelMask;
    private int secondaryRow;
    private int secondaryColumn;
    private int secondaryType;
    /**
     * Font line height plus top and bottom insets, so 12, 3 and 3 give 18; shared by all boxes.
     */
    public static int menuHeight = 0;
    public static Margins style = Widget.DEFAULT_THEME;
    public PaintChain content;
    public static TileLayer screen = null;
    public boolean compact;
    public boolean hasImage;
    public Image image;
    public int timer;
    public int lastTransition;

    public MessageBox(int width, int height, TileLayer t)
    {
        super(width, height);
        label = null;
        rightLabel = null;
        actionRow = -1;
        actionColumn = -1;
        actionType = -1;
        cancelMask = 0x2000;
        secondaryRow = -1;
        secondaryColumn = -1;
        secondaryType = -1;
        content = null;
        compact = false;
        hasImage = false;
        image = null;
        timer = 0;
        lastTransition = transition;
        screen = t;
    }

    public static void setStyle(TextFont tfont, Margins tstyle)
    {
     sharedFont = tfont;
     if (tstyle!=null)
        MessageBox.style = tstyle;
     menuHeight = sharedFont.lineHeight+style.top+style.bottom;
    }

    public final void setActions(int row, int col, String right, int right_action, int lrow,
                                 int lcol, String left, int left_action)
    {
        actionRow = row;
        actionColumn = col;
        actionType = right_action;
        secondaryRow = lrow;
        secondaryColumn = lcol;
        secondaryType = left_action;
        setText(right, left);
    }

    public final void setText(String right, String left)
    {
        rightLabel = right;
        label = left;
        setState(2);
    }

    /**
     * The text becomes the primary label and, with compact set, the only label drawn, centred,
     * since compact hides rightLabel; the primary action scrolls to listenerId.
     */
    public final void showMessage(String s, int listenerId)
    {
        setActions(-1, listenerId, s, 0x7ffffffe, -1, -1, null, -1);
        compact = true;
        label = s;
    }

    public final void setContent(PaintChain imageMenuItem)
    {
        content = imageMenuItem;
        setState(2);
    }

    public final void setImage(Image image1, int listenerId)
    {
        hasImage = true;
        image = image1;
        actionRow = -1;
        actionColumn = listenerId;
        actionType = 0x7ffffffe;
    }

    /**
     * Returns 0 when the key is used, 1 otherwise. A compact box notifies the listener first on
     * every key. Next the selected item gets the key, unless the key carries 0x2000 or 0x4000
     * without a pass-through action; an item returning 0 has its state raised here. Then
     * cancelMask fires the primary action and 0x4000 the secondary, both only with a listener, and
     * bits 2 and 0x40 move the selection. Code 0x2000 with actionType 0x7ffffffe skips the item,
     * calls onScroll(actionColumn, id) and returns 0.
     */
    public final int handleKey(int code, int repeat)
    {
      Widget l = null;
      if (compact && listener != null)
	  listener.onItemActivated(this);
      if ( (selectedIndex != -1) && ( (code&0x2000)==0 || actionType==0x7ffffffc ) && ( (code&0x4000)==0 || secondaryType==0x7ffffffc ) &&
          (l = getItem(selectedIndex)).handleKey(code, repeat) == 0)
      {
        raiseState(l.getState());
        return 0;
      }
      if (listener != null)
        if ( (code&cancelMask)!=0 )
        {
          if (actionType == 0x7fffffff)
          {
            listener.onItemActivated(new TextItem(actionRow, actionColumn, null, null, 0));
          } else
          if (actionType == 0x7ffffffe)
            listener.onScroll(actionColumn, id);
          return 0;
        }
        else if ((code&0x4000)!=0)
        {
          if (secondaryType == 0x7fffffff)
          {
            listener.onItemActivated(new TextItem(secondaryRow, secondaryColumn,
                                                  null, null, 0));
          } else
          if (secondaryType == 0x7ffffffe)
            listener.onScroll(secondaryColumn, id);
          return 0;
        }
      int i = -1;
      if ((code&2)!=0)
        i = findPrevSelectable(0);
      else if ((code&0x40)!=0)
        i = findNextSelectable(0);
      if (i != -1)
      {
        int j = selectedIndex;
        setSelectedIndex(i);
        if (listener != null)
        {
          if (j != -1)
            getItem(j);
          listener.onSelectionChanged(l, this);
        }
        return 0;
      } else
        return 1;
    }

    public final int getDuration()
    {
      return 500;
    }

    public final void paint(Graphics g)
    {
      // On entering transition 1 or 2 the screen offsets and the timer restart, so the id-2
      // countdown begins anew.
      if (lastTransition != transition) {
        if (transition == 1 ||
            transition == 2) {
          screen.resetOffsets();
          timer = 0;
        }
        lastTransition = transition;
      }
      if (hasImage) {
        g.setColor(GraphicsUtil.blendColors(0, 0xffffff, progress));
        g.fillRect(0,0, bounds.width,bounds.height);
        if (image != null)
          GraphicsUtil.drawRegionAnchored(g, image, 0, 0,
              image.getWidth(), image.getHeight(),
              (bounds.width-image.getWidth())/2, (bounds.height-image.getHeight())/2,
              Graphics.TOP|Graphics.LEFT);
      } else
      if (transition == 3) {
        g.setColor(0x000000);
        g.fillRect(0,0, bounds.width,bounds.height);
        sharedFont.drawText(g, GuiFactory.getString(17), bounds.width/2,bounds.height/2, Graphics.VCENTER|Graphics.HCENTER,0);
     } else if (transition == 0 ||
                transition == 1 ||
                transition == 2) {

        int state = this.state;
        if (state == 2 || state == 3) {
          screen.draw(g, 0,0, bounds.width,bounds.height, progress, focused);
        }

        // Progress 50 on a 166-pixel width shifts the items 100 pixels right; progress 0 leaves
        // them in place.
        int shift = progress*bounds.width / 83;
        g.translate(shift,0);
        super.paint(g);
        g.translate(-shift,0);
        if (state == 2 || state == 3) {
          // The bar drops by progress percent of its height: progress 50 with menuHeight 18 moves
          // it 9 pixels, and at 100 it sits fully below the form.
          int height = progress*menuHeight / 100;
          g.translate(0, height);
          // The clip and the translation are undone below in reverse order, so the caller gets its
          // graphics state back.
          Rect oldClip = Rect.fromClip(g);
          g.setClip( bounds.x, bounds.y+bounds.height-menuHeight,
                     bounds.width, menuHeight);
          if (content != null) {
            content.draw(g, bounds.x,bounds.y+bounds.height-menuHeight,
                         bounds.width,menuHeight, 0, false);
           } else if( background!=null ) {
            background.draw(g, bounds.x,bounds.y+bounds.height-menuHeight,
                         bounds.width,menuHeight, 0, false);
          }

          if (label != null) {
            if( !compact )
             sharedFont.drawText(g, label,
                    bounds.x+style.left,bounds.y+bounds.height-menuHeight+style.top+sharedFont.lineSpacing,
                    Graphics.TOP|Graphics.LEFT, 0);
             else sharedFont.drawText(g, label,
                    bounds.x+style.left+ (bounds.width-style.left-style.right)/2,bounds.y+bounds.height-menuHeight+style.top+sharedFont.lineSpacing,
                    Graphics.TOP|Graphics.HCENTER, 0);
          }

          // Hidden in compact mode; its right edge ends one pixel inside the right inset.
          if (rightLabel != null && !compact)
            sharedFont.drawText(g, rightLabel,
                    bounds.x+bounds.width-style.right-1,bounds.y+bounds.height-menuHeight+style.top+sharedFont.lineSpacing,
                    Graphics.TOP|Graphics.RIGHT, 0);

          oldClip.applyClip(g);
          g.translate(0, -height);
        }
      }
    }

    public final void update(long t, long t2)
    {
      super.update(t, t2);
      if (transition ==
          1 ||
          transition ==
          2)
      {
        setState(3);
      }
      if (id == 2) {
        if (transition ==
            1 ||
            transition ==
            2)
          timer += t;
        else
          timer = (int)(timer + t2);
        // After 2000 ms, if the form id is 2, the scroll action fires on every update until the
        // state changes, because the timer is not reset here.
        if (timer >= 2000)
          listener.onScroll(actionColumn, id);
      }
    }

    public final void setSize(int width, int height)
    {
     super.setSize(width,height);
     innerBounds.height -= menuHeight;

      Widget item = null;
      int lastTop = -1;
      int top = 0;
      int bottom = innerBounds.height;
      selectedIndex = -1;

      // position 0 stacks from the top, 2 from the bottom, 1 fills the space between
      for (int i = 0; i < items.size(); i++)
      {
        item = getItem(i);
        if (selectedIndex == -1 && item.isSelectable())
          selectedIndex = i;
        // Only the first position-1 item is set aside; later position-1 items are only sized here.
        if (item.getPosition() == 1 && lastTop < 0)
          lastTop = i;
        else {
          item.setSize(innerBounds.width, bottom - top);

          Rect rect = item.getBounds();
          if (item.getPosition() == 0) {
            item.setLocation( (innerBounds.width - rect.width) / 2, top);
            top += rect.height;
          }
        }
      }
      // Only the run of position-2 items at the end of the list is stacked upward from the bottom;
      // the loop stops at the first other item.
      for (int j = items.size() - 1; j >= 0; j--)
      {
        item = getItem(j);
        Rect rect = item.getBounds();
        if (item.getPosition() == 2)
        {
          bottom -= rect.height;
          item.setLocation( (innerBounds.width - rect.width) / 2, bottom);
        } else
          break;
      }

      // The set-aside item fills the remaining gap and centres in it: top 40, bottom 150 and
      // height 30 give y 80.
      if (lastTop >= 0) {
        item = getItem(lastTop);
        item.setSize(innerBounds.width, bottom - top);
        item.setLocation( (innerBounds.width - item.getBounds().width) / 2, top +
                         (bottom - top -
                          item.getBounds().height) / 2);
        if (selectedIndex == -1 && item.isSelectable()) {
          selectedIndex = lastTop;
          item.setFocused(true);
          super.selectable = true;
        }
      }

      setState(2);
    }

    public final void start()
    {
    }

    public final boolean isAnimated()
    {
     return false;
    }

    public final int getFrameInterval()
    {
      return 40;
    }

    public final int getMaxFrameStep()
    {
      return 125;
    }

    public final void suspend()
    {
     SoundPlayer.stopAll();
    }

}
