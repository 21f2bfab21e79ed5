import javax.microedition.lcdui.Graphics;

/**
 * Single-line text with an optional icon; text wider than its box is scrolled back and forth while
 * focused.
 */
public final class TextItem extends Widget
{
	/**
	 * Text alignment flags
	 */
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTERED = 1;
	public static final int ALIGN_WRAPPED = 4;
	public static final int ALIGN_RIGHT = 8;

	/**
	 * Text to be displayed in this item
	 */
	public String text = null;
	
	/**
	 * Text font for this handle
	 */
	public TextFont font = null;

	/**
	 * Text font to be used when the item is not focused
	 */
	public TextFont selectedFont = null;

	/**
	 * Text alignment for this handle
	 */
	public int align = TextItem.ALIGN_LEFT;

	/**
	 * Text bounds (rectangle which is encompassing the entire text, adjusted for alignment)
	 */
	public Rect textBounds = null;

	/**
	 * Indicates that the element content does not fit internal dimentions and needs to be scrolled
	 */
	public boolean scrolling = false;

	/**
	 * Indicates scrolling direction (true for scrolling left)
	 */
	public boolean scrollingLeft = true;
	
	/**
	 * Indicates paused state for scrolling
	 */
	public boolean paused = true;
	
	/**
	 * Time elapsed since the last scrolling events
	 */
	public long elapsed = 0l;

	/**
	 * Horizontal offset of the scrolling text 
	 */
	public int textOffset = 0;

	/**
	 * Icon to be displayed next to this item 
	 */
	private FrameSprite icon = null;

	/**
	 * Frame number for this item icon (when focused) 
	 */
	private int focusedFrame = -1;

	/**
	 * Frame number for this item icon (when not focused) 
	 */
	private int normalFrame = -1;

	/**
	 * Left icon boundary
	 */
	private int leftPad = 0;

	/**
	 * Minimum  item height
	 */
	private int areaHeight = 0;

	/**
	 * Right icon boundary
	 */
	private int rightPad = 0;
	
	/**
	 * Icon offset within the box
	 */
	private int iconX = 0, iconY = 0, iconOffsetX = 0, iconOffsetY = 0;
	
	/**
	 * Indicates if item width should fit this element no matter neighbors dimensions
	 */
	private boolean fitWidth = false;
	
	/**
	 * Default text constructor
	 */
	public TextItem (int pw, int ph, String text, TextFont font, int align)
	{
		super (pw, ph);
		this.text = text;
		this.font = font;
		this.align = align;
	}
	
	/**
	 * Updates state of this control for the current `focused' property value
	 */
	private void updateState ()
	{
		if (this.background == null || this.background.getLevel() != Widget.SELECTION_HIGHLIGHT) this.setState (Widget.STATE_REPAINT);
		else this.setState (Widget.STATE_HIGHLIGHT);	
	}

	/**
	 * Changes focused state for this text item
	 * 
	 * @param focused new focused state
	 */
	public final void setFocused (boolean focused)
	{
		super.setFocused (focused);
		if (selectable) updateState ();				
		// Any focus change restarts the scroll animation from the start of the text.
		this.elapsed = 0;
		this.textOffset = 0;
	}
	
	/**
	 * Draws the contents of this box together with decorations
	 */
	public final void paint (Graphics g)
	{
		super.paint (g);
		if (innerBounds.applyClipWith (g, null, true))
		{
			if (focused)
			{
				if (this.focusedFrame >= 0)
				{
					this.icon.setSequenceIndex (this.focusedFrame);
					this.icon.setPosition (iconX + iconOffsetX, iconY + iconOffsetY);
					this.icon.draw (g);
				}
			}
			else  if (this.normalFrame >= 0)
			{
				this.icon.setSequenceIndex (this.normalFrame);
				this.icon.setPosition (iconX + iconOffsetX, iconY + iconOffsetY);
				this.icon.draw (g);
			}
			Rect inner = new Rect (innerBounds);
			// With an icon, text is clipped to the area right of it.
			if (leftPad != 0)
			{
				inner.x = iconX + leftPad + rightPad;
				inner.width = innerBounds.width - (iconX + leftPad + rightPad);
			}
			if (inner.applyClipWith (g, null, true))
			{			
				if (this.focused || this.selectedFont == null)				
				{
					font.drawText (g, text, textBounds.x + textOffset, textBounds.y + font.baseline, Graphics.TOP | Graphics.LEFT, 0);
				}
				else
				{
					selectedFont.drawText (g, text, textBounds.x + textOffset, textBounds.y + font.baseline, Graphics.TOP | Graphics.LEFT, 0);
				}
			}
		}
		else
		{
			// Off-screen items reset their scroll animation.
			textOffset = 0;
			paused = true;
			elapsed = 0l;
			scrollingLeft = true;
		}
	}

	/**
	 * Updates text scrolling
	 */
	public final void update (long period, long total)
	{
		// Selectable items animate only while focused.
		if (!scrolling || (!focused && selectable)) return;
		if (!paused)
		{
			elapsed += period;
			// Speed is 2 pixels per 300 ms; the remainder of elapsed is kept so slow frames lose
			// no movement, e.g. 200 ms gives 1 pixel with 50 ms carried over.
			int offset = (int) ((2 * elapsed) / 300);
			elapsed -= (300 * offset) / 2;
			if (scrollingLeft)
			{
				textOffset -= offset;
				// Scrolling reverses once the text's right end reaches the box's right edge,
				// pausing at each end.
				if (textOffset + textBounds.width < innerBounds.width - 1)
				{
					scrollingLeft = false;
					textOffset = innerBounds.width - textBounds.width - 1;
					paused = true;
					elapsed = 0l;
				}
			}
			else
			{
				textOffset += offset;
				if (textOffset > 0)
				{
					scrollingLeft = true;
					textOffset = 0;
					paused = true;
					elapsed = 0l;
				}
			}
			updateState ();
		}
		else
		{
			elapsed += period;
			// Each end pause lasts 1.5 seconds.
			if (elapsed > 1500l)
			{
				elapsed = 0l;				
				paused = false;
			}			
		}
	}
	
	/**
	 * Sets size for this widget
	 * 
	 * @param cw width of the context available for this widget
	 * @param ch height of the context available for this widget
	 */
	public final void setSize (int cw, int ch)
	{
		this.textOffset = 0;
		this.scrolling = false;
		this.scrollingLeft = true;
		this.paused = true;
		this.elapsed = 0l;

		textBounds = new Rect (style.left + leftPad + rightPad, style.top, font.measureText (text), font.baseline + font.ascent + font.descent);
		bounds.width = cw;
		// A taller minimum area centres the text vertically in it; otherwise the icon is centred
		// against the text.
		if (this.areaHeight > textBounds.height)
		{
			bounds.height = this.areaHeight;
			textBounds.y = style.top + (areaHeight - textBounds.height) / 2;
		}
		else 
		{
			bounds.height = textBounds.height + style.top + style.bottom;
			this.iconY = style.top + (textBounds.height - this.areaHeight) / 2;
		}
		this.innerBounds = style.inset (0, 0, bounds.width, bounds.height);
				
		// Text too wide for its box scrolls and overrides the alignment, so no centring or right
		// alignment is applied.
		if (textBounds.width > innerBounds.width - leftPad - rightPad)
		{
			scrolling = true;
			align = TextItem.ALIGN_WRAPPED;
			this.iconX = 0;
		}
		if ((align & TextItem.ALIGN_CENTERED) != 0)
		{
			textBounds.x = (bounds.width - textBounds.width - leftPad - rightPad) / 2;
			if (leftPad > 0) this.iconX = textBounds.x - leftPad - rightPad;
		}
		else if ((align & TextItem.ALIGN_RIGHT) != 0)
		{
			textBounds.x = bounds.width - textBounds.width - style.right - 1;
			if (leftPad > 0) this.iconX = textBounds.x - leftPad - rightPad;
		}
		if (fitWidth)
		{
			// fitWidth shrinks the item to its content unless the text scrolls, which needs the
			// full width.
			bounds.width = scrolling ? cw : leftPad + rightPad + textBounds.width + style.left + style.right;
			this.iconX = 0;
			textBounds.x = leftPad + rightPad;			
		}
	}
}
