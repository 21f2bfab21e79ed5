import javax.microedition.lcdui.Graphics;

/**
 * Vertical list container that scrolls its children inside a viewport; scrollOffset is the wanted
 * offset and layoutOffset the one already applied to child bounds, reconciled lazily in paint.
 */
public final class ScrollableMenu extends ItemContainer
{
	/**
	 * Enum indicating scroll modes
	 */
	/**
	 * Scroll by selectable item
	 */
	public static final int SCROLL_BY_ITEM =			0;
	/**
	 * Scroll by fixed steps, disabling circular scrolling
	 */
	public static final int SCROLL_WRAP =				1;

	/**
	 * Scrolling mode
	 */
	private int mode = ScrollableMenu.SCROLL_BY_ITEM;

	/**
	 * Indicates if the layout first tries to fit all items into the viewport without scrolling
	 */
	private boolean reversed = true;

	/**
	 * Super-imposed scroll-bar
	 */
	public LayoutBase scrollBar = null;

	/**
	 * Total menu area dimensions (menu height should be larger than viewport dimensions if the menu is scrollable) 
	 */
	private int totalHeight = 0;

	/**
	 * Vertical scroll offset (counted from the top of the menu)
	 */
	private int scrollOffset = 0;

	/**
	 * Scroll offset currently applied to the item layout
	 */
	private int layoutOffset = 0;

	/**
	 * Indicates if scrolling is circular
	 */
	private boolean circular = false;

	/**
	 * Indicates that the scroll bar will be displayed
	 */
	public boolean showScrollBar = false;

	/**
	 * Scroll step in pixels for variable-step scrolling
	 */
	private int scrollStep = 30;

	/**
	 * Viewport rectangle
	 */
	private Rect viewport;

	/**
	 * Indicates if menu items should be centered vertically, in case when the menu is larger than the sum of all items' heights
	 */
	private boolean centerContent = false;

	/**
	 * Constructs a menu of given dimensions
	 * 
	 * @param pw preferred width
	 * @param ph preferred height
	 * @param reversed indicates that the items are first laid out to fit the viewport without scrolling
	 * @param circular indicates circular scrolling
	 */
	public ScrollableMenu (int pw, int ph, boolean reversed, boolean circular)
	{
		super (pw, ph);
		this.reversed = reversed;
		this.circular = circular;
		selectable = true;
	}

	/**
	 * Changes focused state for this menu
	 * 
	 * @param focused new focused state
	 */
	public final void setFocused (boolean focused)
	{
		super.setFocused (focused);
		if (selectable)
		{
			// A menu whose background sits at the selection-highlight level only needs a
			// highlight-level repaint; any other background forces a full repaint.
			if (background == null || background.getLevel() != Widget.SELECTION_HIGHLIGHT) setState (Widget.STATE_REPAINT);
			else setState (Widget.STATE_HIGHLIGHT);
		}
	}

	/**
	 * Default handling of key-presses in scrollable menus
	 * 
	 * @param key pressed keys
	 * @param type event type
	 * @return 0 if the key has been handled; 1 otherwise
	 */
	public final int handleKey (int key, int type)
	{
		// The selected child gets the key first; a return of 0 means it consumed it and the menu
		// does nothing further.
		if (selectedIndex != -1)
		{
			Widget selected = getItem (selectedIndex);
			if (selected.handleKey (key, type) == 1)
			{
				// Bit 0x100 is the select key; it activates the menu itself when the child ignored
				// it.
				if ((key & 0x100) != 0)
				{
					if (listener != null) listener.onItemActivated (this);
					return 0;
				}
			}
			else return 0;
		}
		// Bit 2 scrolls backward and bit 0x40 forward; returning 1 lets the parent try the key
		// when no scroll happened.
		if ((key & 2) != 0)
		{
			if (scrollByPage (false)) return 0;
			else return 1;
		}
		else if ((key & 0x40) != 0)
		{
			if (scrollByPage (true)) return 0;
			else return 1;
		}
		return 1;
	}

	/**
	 * Handles scrolling by page (single scroll-step), moving to the next child as necessary
	 * 
	 * @param up scrolling direction
	 * @return true when the scrolling step was successful
	 */
	private boolean scrollByPage (boolean up)
	{	
		boolean result = false;
		// Any mode other than SCROLL_WRAP falls back to item-by-item scrolling.
		switch (mode)
		{
			case SCROLL_WRAP:
			result = scrollWrapped (up);
			break;
			default:
			result = scrollByItem (up);
			break;
		}
		// Only a successful step marks the menu for repaint.
		if (result)
		{
			if (background == null || background.getLevel() != Widget.SELECTION_HIGHLIGHT) setState (Widget.STATE_REPAINT);
			else setState (Widget.STATE_HIGHLIGHT);	
		}
		return result;
	}

	/**
	 * Scrolling by selectable item
	 * 
	 * @param forward scrolling general direction
	 * @return true if the selection has changed
	 */
	private boolean scrollByItem (boolean forward)
	{
		// Circular wrap happens only at a real boundary: the last (or first) selectable item is
		// selected, or nothing is, and the offset is already at the end (or the top).
		if (circular) // special cases for circular scrolling
		{
			// reset scrolling when going beyond boundaries
			boolean adjust = false;
			int selected = 0;
			if (forward)
			{
				if ((-1 == selectedIndex || this.findLastSelectable () == selectedIndex) && totalHeight - viewport.height == scrollOffset)
				{
					scrollOffset = 0;
					selected = this.findFirstSelectable ();
					adjust = true;
				}
			}
			else
			{
				if ((-1 == selectedIndex || this.findFirstSelectable () == selectedIndex) && scrollOffset == 0)
				{
					// With circular scrolling enabled, this line assumes totalHeight is not below
					// the viewport height; when the content is shorter, the result is negative.
					scrollOffset = totalHeight - viewport.height;
					selected = this.findLastSelectable ();
					adjust = true;
				}
			}
			if (adjust)
			{
				if (selected != -1)
				{		
					Widget item = getItem (selected);
					Rect bounds = item.getBounds ();
					// The wrapped-to item stays selected only if it is visible at the new offset;
					// otherwise the selection is cleared but the wrap still counts as a change.
					if (viewport.intersects (bounds.x + viewport.x, bounds.y + layoutOffset - scrollOffset + viewport.y, bounds.width, bounds.height, true)) this.setSelected (selected, -1, -1);
					else this.setSelected (-1, -1, -1);
				}
				else this.setSelected (-1, -1, -1);
				return true;
			}
		}
		// other cases
		int selected = forward ? this.findNextSelectable (0) : this.findPrevSelectable (0);
		// No further selectable item in this direction, so the view moves by a fixed step instead,
		// dropping the selection if the current item scrolls out of view.
		if (selected == -1)
		{
			boolean result = this.scrollBy (forward ? scrollStep : -scrollStep);
			if (result && selectedIndex != -1)
			{
				Widget current = getItem (selectedIndex);
				Rect bounds = current.getBounds ();
				if (!viewport.intersects (bounds.x + viewport.x, bounds.y + layoutOffset - this.scrollOffset + viewport.y, bounds.width, bounds.height, true))
				{
					this.setSelected (-1, -1, -1);
				}
				else this.setSelected (selectedIndex, -1, -1);
			}
			return result;
		}
		Widget item = getItem (selected);
		Rect bounds = item.getBounds ();
		// smaller means the item fits entirely in the viewport; this decides which edge of the
		// item is aligned when scrolling to it.
		boolean smaller = viewport.contains (0, 0, bounds.width, bounds.height, false);
		boolean inside = viewport.contains (bounds.x + viewport.x, bounds.y + layoutOffset - this.scrollOffset + viewport.y, bounds.width, bounds.height, true);
		boolean visible = inside ||
		viewport.intersects (bounds.x + viewport.x, bounds.y + layoutOffset - this.scrollOffset + viewport.y, bounds.width, bounds.height, true);
		// Already fully visible: selection moves without scrolling and false is returned, so no
		// repaint state is raised for the scroll.
		if (inside)
		{
			this.setSelected (selected, -1, -1);
			return false;
		}
		else if (visible)
		{
			int textOffset;
			// A partially visible item that fits is aligned so it becomes fully visible; a taller
			// item is aligned with its leading edge toward the direction of travel.
			if (smaller)
			{
				if (!forward) textOffset = bounds.y + layoutOffset;
				else textOffset = bounds.y + layoutOffset + bounds.height - viewport.height;
			}
			else
			{
				if (forward) textOffset = bounds.y + layoutOffset;
				else textOffset = bounds.y + layoutOffset + bounds.height - viewport.height;
			}
			// Clamp to [0, totalHeight - viewport.height], e.g. with totalHeight 300 and a
			// 200-high viewport the offset stays within 0..100.
			if (textOffset < 0) textOffset = 0;
			else if (textOffset > totalHeight - viewport.height) textOffset = totalHeight - viewport.height;
			scrollOffset = textOffset;
			this.setSelected (selected, -1, -1);
			return true;
		}
		else 
		{
			// fit is the offset at which the item would just come into view, forced the offset at
			// which it is aligned; a far-off item is approached one scrollStep at a time.
			int fit, forced;
			if (smaller)
			{
				if (!forward)
				{
					fit = bounds.y + layoutOffset + bounds.height - viewport.height;
					forced = bounds.y + layoutOffset;
				}
				else
				{
					fit =  bounds.y + layoutOffset;
					forced = bounds.y + layoutOffset + bounds.height - viewport.height;
				}
			}
			else
			{
				if (forward)
				{
					fit = bounds.y + layoutOffset + bounds.height - viewport.height;
					forced =  bounds.y + layoutOffset;
				}
				else
				{
					fit = bounds.y + layoutOffset;
					forced = bounds.y + layoutOffset + bounds.height - viewport.height;
				}
			}			
			// If jumping straight to the target would move more than a viewport height, step by
			// scrollStep only so the user sees intermediate content.
			if (Math.abs (forced - scrollOffset) > viewport.height)
			{
				scrollOffset += forward ? scrollStep : -scrollStep;
				if (scrollOffset < 0) scrollOffset = 0;
				else if (scrollOffset > totalHeight - viewport.height) scrollOffset = totalHeight - viewport.height;
				if (Math.abs (fit - scrollOffset) > viewport.height) 
				{
					if (selectedIndex != -1)
					{
						Widget current = getItem (selectedIndex);
						Rect current_bounds = current.getBounds ();
						if (!viewport.intersects (current_bounds.x + viewport.x, current_bounds.y + layoutOffset - this.scrollOffset + viewport.y, current_bounds.width, current_bounds.height, true))
						{
							this.setSelected (-1, -1, -1); 
							return true;
						}
					}
					this.setSelected (-1, -1, -1);
					return true;
				}
				this.setSelected (selected, -1, -1);
				return true;
			}
			// The target is within one viewport height, so jump straight to it and select.
			scrollOffset = forced;
			this.setSelected (selected, -1, -1);
			return true;
		}
	}

	/**
	 * Scrolling by fixed steps (always disabling circular scrolling first)
	 * 
	 * @param forward scrolling general direction
	 * @return true if the selection has changed
	 */
	private boolean scrollWrapped (boolean forward)
	{
		// This mode permanently turns circular scrolling off for this menu.
		circular = false;
		boolean result = false;
		int selected = forward ? this.findNextSelectable (0) : this.findPrevSelectable (0);		
		if (selected != -1)
		{					
			Widget item = getItem (selected);
			Rect bounds = item.getBounds ();
			boolean visible = viewport.contains (bounds.x + viewport.x, bounds.y + layoutOffset - this.scrollOffset + viewport.y, bounds.width, bounds.height, true);
			// The next item is already fully visible: select it without scrolling and return
			// false.
			if (visible)
			{
				this.setSelected (selected, -1, -1);
				return false;
			}
			else
			{
				result = this.scrollBy (forward ? scrollStep : -scrollStep);
				visible = viewport.contains (bounds.x + viewport.x, bounds.y + layoutOffset - this.scrollOffset + viewport.y, bounds.width, bounds.height, true);
				// After the step the item is selected if now fully visible, or if it is taller
				// than the viewport and at least partly visible, since it could never be fully
				// visible.
				if (visible || (bounds.height > viewport.height && (viewport.intersects (bounds.x + viewport.x, bounds.y + layoutOffset - this.scrollOffset + viewport.y, bounds.width, bounds.height, true))))
				{
					this.setSelected (selected, -1, -1);
				}
			}
		}
		else
		{
			result = this.scrollBy (forward ? scrollStep : -scrollStep);
			if (result && selectedIndex != -1)
			{
				Widget current = getItem (selectedIndex);
				Rect bounds = current.getBounds ();
				if (!viewport.intersects (bounds.x + viewport.x, bounds.y + layoutOffset - this.scrollOffset + viewport.y, bounds.width, bounds.height, true))
				{
					this.setSelected (-1, -1, -1);
				}
			}
		}
		return result;
	}

	/**
	 * Variably scrolls by the specified step (wraps around when scrolling is circular)
	 * 
	 * @param step scroll step (negative for up, positive for down) 
	 * @return true if scrolling has occurred
	 */
	private boolean scrollBy (int step)
	{
		// Content that fits the viewport never scrolls.
		if (totalHeight <= viewport.height) return false;
		int newoffset = scrollOffset + step;
		if (newoffset < 0)
		{
			// Going past an edge first clamps to that edge; only a further step from exactly the
			// edge wraps to the other end when circular.
			if (!circular || scrollOffset != 0) newoffset = 0;
			else newoffset = totalHeight - viewport.height;
		}
		else if (newoffset > totalHeight - viewport.height)
		{
			if (!circular || scrollOffset != totalHeight - viewport.height) newoffset = totalHeight - viewport.height;
			else newoffset = 0;
		}
		// A clamped step that lands where it was reports no scroll.
		if (scrollOffset == newoffset) return false;
		scrollOffset = newoffset;
		return true;
	}

	/**
	 * Finds first selectable element
	 * 
	 * @return index of the first selectable element or -1 otherwise 
	 */
	private int findFirstSelectable ()
	{
		for (int i = 0; i < items.size(); i++)
		{
			Widget item = (Widget) items.elementAt (i);
			if (item.isSelectable ()) return i;
		}
		return -1;
	}

	/**
	 * Finds last selectable element
	 * 
	 * @return index of the last selectable element or -1 otherwise 
	 */
	private int findLastSelectable ()
	{
		for (int i = items.size() - 1; i >= 0; i--)
		{
			Widget item = (Widget) items.elementAt (i);
			if (item.isSelectable ()) return i;
		}
		return -1;
	}

	/**
	 * Synchronizes layout with scrolling
	 * Adjusts coordinates of all the child elements if the scrolling offset has changed
	 */
	private void syncLayout ()
	{
		// Shift every child by the difference, e.g. layoutOffset 0 and scrollOffset 40 move each
		// child's y up by 40, so painting can use child bounds unchanged.
		if (layoutOffset != scrollOffset)
		{
			int offsetDiff = layoutOffset - scrollOffset;
			for (int i = 0; i < items.size (); i++)
			{	
				Rect bounds = ((Widget) items.elementAt (i)).getBounds ();
				bounds.y += offsetDiff;
			}
			layoutOffset = scrollOffset;
		}
	}

	/**
	 * Draws the menu's contents together with decorations
	 */
	public final void paint (Graphics g)
	{
		// Child positions must match scrollOffset before the container paints them.
		syncLayout ();
		super.paint (g);

		if (showScrollBar && scrollBar != null)
		{
			// The scroll bar is drawn at the right edge inside the style margins, under its own
			// clip that is restored afterwards.
			g.translate (bounds.width - style.right - scrollBar.getWidth(), style.top);

			// clip to the scroll bar area
			Rect clipSave = Rect.fromClip (g);
			g.setClip (0, 0, ((LayoutBase) scrollBar).bounds.width, ((LayoutBase) scrollBar).bounds.height);
			scrollBar.draw (g, totalHeight, scrollOffset, viewport.height);
			clipSave.applyClip (g);
			g.translate (-(bounds.width - style.right - scrollBar.getWidth()), -style.top);
		}
	}

	/**
	 * Sets size for this menu
	 * 
	 * @param w width of the context available for laying out child items
	 * @param h height of the context available for layout
	 */
	public final void setSize (int w, int h)
	{
		// Resizing restarts from the top; both offsets are zeroed together so syncLayout sees no
		// pending shift.
		scrollOffset = 0;
		layoutOffset = 0;
		bounds.width = w;
		bounds.height = h;
		viewport = new Rect (style.left, style.top, w - style.left - style.right, h - style.top - style.bottom);

		boolean laidOut = false;
		int i;
		showScrollBar = false;
		// When reversed, a first pass tries to fit all items into the viewport without a scroll
		// bar; on overflow they are laid out again with unlimited height and the width reduced by
		// the scroll bar.
		if (reversed)
		{
			laidOut = this.layoutItems (viewport.width, viewport.height);
		}
		if (!laidOut)
		{
			viewport.width = (scrollBar == null) ? viewport.width : viewport.width - scrollBar.getWidth();
			laidOut = this.layoutItems (viewport.width, Integer.MAX_VALUE);
			showScrollBar = true;
		}

		innerBounds = new Rect (style.left, style.top, w - style.left - style.right, totalHeight);
		// When the content is shorter than the menu, the menu shrinks to fit, or with
		// centerContent keeps its height and shifts items down by half the spare space.
		if (bounds.height > totalHeight + style.top + style.bottom)
		{
			if (!centerContent)
			{
				bounds.height = totalHeight + style.top + style.bottom;
				viewport.height = totalHeight;
			}
			else
			{
				// E.g. height 200, margins summing to 20 and content 100 give an offset of 40.
				int offset = (bounds.height - (totalHeight + style.top + style.bottom)) / 2;
				for (i = 0; i < this.items.size(); i++)
				{
					((Widget) this.items.elementAt (i)).getBounds ().y += offset;
				}
				innerBounds = new Rect (style.left, style.top, w - style.left - style.right, h - style.top - style.bottom);
				viewport = new Rect (style.left, style.top, w - style.left - style.right, h - style.top - style.bottom);
				totalHeight = innerBounds.height;
			}
		}

		if (scrollBar != null)
		{
			scrollBar.setBounds (0, viewport.height, innerBounds.height, viewport.height);
			((LayoutBase) scrollBar).bounds.x = innerBounds.width - scrollBar.getWidth();
		}
		// innerBounds is narrowed to the viewport height so the container only paints and updates
		// the visible part.
		innerBounds.height = viewport.height;
	}

	/**
	 * Sets selected element reference
	 * 
	 * @param index new selection index
	 */	
	private void setSelected (int index, int left, int top)
	{
		if (listener != null)
		{
			// The listener hears only about real changes; null is passed when the selection is
			// cleared.
			if (selectedIndex != index)
			{
				ItemListener temp = listener;
				if (selectedIndex != -1) this.items.elementAt (selectedIndex);
				temp.onSelectionChanged (index != -1 ? (Widget) this.items.elementAt (index) : null, this);
			}
		}
		// Focus changes and lastSelectedIndex bookkeeping are done in setSelectedIndex.
		setSelectedIndex (index);
	}

	/**
	 * Lays out child elements as specified for this type of container
	 * 
	 * @param w width of the context available for laying out child items
	 * @param h height of the context available for layout
	 * @return true if the content fits in the given height
	 */
	private boolean layoutItems (int w, int h)
	{
		// Items are stacked top to bottom and centred horizontally; h tracks the remaining height.
		totalHeight = 0;
		for (int i = 0; i < items.size(); i++)
		{
			Widget elem = (Widget) items.elementAt (i);
			elem.setSize (w, h);
			Rect bounds = elem.getBounds();

			// set correct position for the item
			bounds.y = totalHeight;
			bounds.x = (w - bounds.width) / 2;
			totalHeight += bounds.height;
			h -= bounds.height;

			// Returns false as soon as the stack overflows the given height; later items then keep
			// stale bounds until the caller lays out again.
			if (h < 0) 
			{
				return false;
			}
		}
		return true;
	}
}
