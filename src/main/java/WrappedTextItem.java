/*
 * Wraps a non-null text to the widget width and draws it one line per lineHeight. setSize must run
 * before paint, because it builds lines, derives the height and turns the horizontal alignment
 * flag into an anchor and text x. paint draws inside innerBounds and, when scrollable, only the
 * lines within the clip.
 */
import javax.microedition.lcdui.Graphics;

public final class WrappedTextItem extends Widget
{

    public String text;
    public String lines[];
    public int textX;
    public TextFont font;
    public TextFont focusedFont;
    public int alignment;
    private boolean scrollable;

    public WrappedTextItem(int width, int height, String s, TextFont tfont, int i)
    {
        super(width, height);
        text = null;
        lines = null;
        textX = 0;
        font = null;
        focusedFont = null;
        alignment = 0;
        scrollable = false;
        text = s;
        if(text == null)
        {
            throw new NullPointerException("Text == null");
        } else
        {
            font = tfont;
            alignment = i;
            return;
        }
    }

    /**
     * State 2 when the background reports level 2, otherwise 3; only selectable items refresh this
     * on a focus change.
     */
    private void refreshState()
    {
        if(background != null && background.getLevel() == 2)
            setState(2);
        else
            setState(3);
    }

    public final void setFocused(boolean flag)
    {
        super.setFocused(flag);
        if(selectable)
            refreshState();
    }

    public final void paint(Graphics g)
    {
        super.paint(g);
        if(innerBounds.applyClipWith(g, null, true))
        {
            // focusedFont, when set, is used while the item is unfocused; a focused item draws
            // with font.
            TextFont textfont = !focused && focusedFont != null ? focusedFont : font;
            int y = style.top + textfont.baseline;
            // When scrollable, drawing stops at the first line below the clip and skips lines
            // above it.
            for(int i = 0; i < lines.length && (!scrollable || y + textfont.lineHeight <= g.getClipHeight() + g.getClipY()); i++)
            {
                if(!scrollable || y - textfont.baseline >= g.getClipY())
                    textfont.drawText(g, lines[i], textX, y, alignment, 0);
                y += textfont.lineHeight;
            }

        }
        setState(0);
    }

    public final void setSize(int width, int height)
    {
        lines = TextWrapper.wrapText(font, text, new int[] {
            0, 0, width - style.left - style.right, 0, 0
        }, 0);
        bounds.width = width;
        // Height is the line count times the line height plus baseline minus leading plus
        // the vertical insets; for example 3 lines at 10 with baseline 8, leading 2 and
        // insets 4 and 4 give 44.
        bounds.height = lines.length * font.lineHeight + font.baseline - font.leading + style.top + style.bottom;
        innerBounds = style.inset(0, 0, bounds.width, bounds.height);
        // Graphics LEFT (4), HCENTER (1) and RIGHT (8) are checked in that order and become
        // TOP|LEFT 20, TOP|HCENTER 17 and TOP|RIGHT 24. Keeping the horizontal bit lets a later
        // setSize take the same branch; with none set, textX and alignment stay as they were.
        if((alignment & 4) != 0)
        {
            textX = innerBounds.x;
            alignment = 20;
        } else
        if((alignment & 1) != 0)
        {
            textX = innerBounds.x + innerBounds.width / 2;
            alignment = 17;
        } else
        if((alignment & 8) != 0)
        {
            // The last pixel column inside the insets, as the anchor for right-aligned text.
            textX = (innerBounds.x + innerBounds.width) - 1;
            alignment = 24;
        }
    }
}
