import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Widget that owns an ordered list of children and tracks which one is selected.
 */
public abstract class ItemContainer extends Widget
{
	/**
	 * Vector of child items
	 */
	public Vector items = null;

	/**
	 * Selected item index
	 */
	public int selectedIndex = -1;
	
	/**
	 * Last selected item index (set when the selection is undone)
	 */
	public int lastSelectedIndex = -1;

	/**
	 * Creates an empty container
	 * 
	 * @param pw preferred width
	 * @param ph preferred height
	 */
	public ItemContainer (int pw, int ph)
	{
		super (pw, ph);
		items = new Vector ();
	}
	
	/**
	 * Appends specified item to this container
	 * 
	 * @param item new item to be added
	 * @param idx position value for the item
	 */
	public final void addItem (Widget item, int idx)
	{
		items.addElement (item);
		item.setPosition (idx);
		// The first selectable item added becomes the selection and makes the container itself
		// selectable.
		if (selectedIndex == -1 && item.isSelectable ())
		{
			selectedIndex = items.size() - 1;
			item.setFocused (true);
			selectable = true;
		}		
	}
	
	/**
	 * Returns the specified child element
	 * 
	 * @param index index of the item to be retrieved
	 * @return child UI element
	 */
	public final Widget getItem (int index)
	{
		return (Widget) items.elementAt (index);
	}
		
	/**
	 * Draws all visible child elements in this container as well as current container's decorations
	 * @param g target graphic object
	 */
	public void paint (Graphics g)
	{
		if (state != Widget.STATE_INVISIBLE)
		{
			boolean repaint = false;
			// In a highlight state the container repaints its own background and pushes a
			// highlight-level repaint down to every child.
			if (state == Widget.STATE_HIGHLIGHT || state == Widget.STATE_REPAINT) repaint = true;
			if (repaint) super.paint (g);
			
			g.translate (innerBounds.x, innerBounds.y); // translate graphics object to child co-ords
			// clip to viewport
			Rect clipSave = Rect.fromClip (g);
			// Children are clipped to the overlap of the inner area and the current clip; when
			// there is no overlap, no child is painted.
			Rect viewport = innerBounds.computeIntersection (clipSave, false);
			if (viewport != null)
			{
				Rect elemBounds = null;
				for (int i = 0; i < items.size(); i++)
				{
					Widget elem = getItem (i);
					elemBounds = elem.getBounds();
					if (repaint) elem.setState (Widget.STATE_HIGHLIGHT);
					if (elem.getState() != Widget.STATE_INVISIBLE && viewport.applyClipWith (g, elemBounds, true)) 
					{
						g.translate (elemBounds.x, elemBounds.y);
						elem.paint (g);
						g.translate (-elemBounds.x, -elemBounds.y);
					}
					// Each child and then the container are reset to STATE_INVISIBLE after
					// painting, so nothing is repainted until a state change marks it again.
					elem.setState (Widget.STATE_INVISIBLE);
				}
			}
			clipSave.applyClip (g);
			g.translate (-innerBounds.x, -innerBounds.y);
			setState (Widget.STATE_INVISIBLE);			
		}		
	}

	/**
	 * Updates all visible elements
	 * 
	 * @param period frame duration in milliseconds
	 * @param total total animation time in milliseconds
	 */
	public void update (long period, long total)
	{
		Widget elem = null;
		for (int i = 0; i < items.size(); i++)
		{
			elem = getItem (i);
			// Only children overlapping the inner area are animated; their resulting state
			// propagates up to the container.
			if (innerBounds.intersects (elem.getBounds(), false))
			{
				elem.update (period, total);
				raiseState (elem.getState());
			}
		}
	}
	
	/**
	 * Sets size for this container  
	 * 
	 * @param w width of the context available for laying out child items
	 * @param h height of the context available for layout
	 */
	public void setSize (int w, int h)
	{
		bounds.width = w;
		bounds.height = h;
		innerBounds = new Rect (style.left, style.top, w - style.left - style.right, h - style.top - style.bottom);
	}
	
	/**
	 * Find new item to be selected using specified direction 
	 * 
	 * @param direction search mode (0 - up to the last item; otherwise wrapping around)
	 * @return first selectible item index starting from (but not including) specified item index
	 */
	public final int findNextSelectable (int direction)
	{	
		// With no current or previous selection there is no starting point, so -1 is returned.
		if (lastSelectedIndex == -1 && selectedIndex == -1) return -1;
		int maxv = (selectedIndex != -1) ? selectedIndex : lastSelectedIndex; 
		int newval = -1;
		if (direction == 0)
		{
			// After a cleared selection the search includes the last selected index itself;
			// otherwise it starts just past the selection.
			int i = selectedIndex == -1 ? maxv : maxv + 1; 
			for ( ; i < items.size(); i++)
			{
				Widget item = (Widget) items.elementAt (i);
				if (item.isSelectable ()) 
				{
					newval = i;					
					break;
				}
			}
		}
		else
		{
			int delta = 0;
			for (int i = 0; i < items.size(); i++)
			{
				int idx = (i + maxv + 1) % items.size();
				Widget item = (Widget) items.elementAt (idx);
				if (item.isSelectable ()) 
				{
					newval = idx;					
					break;
				}
			}
		}
		// The wrapping search can land back on the current selection; that counts as no new item.
		if (selectedIndex != -1 && newval == maxv) return -1;
		return newval; 	
	}
	
	/**
	 * Find new item to be selected using specified direction 
	 * 
	 * @param direction search mode (0 - down to the first item; otherwise wrapping around)
	 * @return first selectible item index starting from (but not including) specified item index
	 */
	public final int findPrevSelectable (int direction)
	{	
		if (lastSelectedIndex == -1 && selectedIndex == -1) return -1;
		int maxv = (selectedIndex != -1) ? selectedIndex : lastSelectedIndex; 
		int newval = -1;
		if (direction == 0)
		{
			// Mirror of findNextSelectable: an index is included after a cleared selection,
			// otherwise the search starts just before the selection.
			int i = selectedIndex == -1 ? maxv : maxv - 1; 
			for ( ; i >= 0; i--)
			{
				Widget item = (Widget) items.elementAt (i);
				if (item.isSelectable ()) 
				{
					newval = i;					
					break;
				}
			}
		}
		else
		{
			int delta = 0;
			for (int i = 0; i < items.size(); i++)
			{
				int idx = (maxv - i - 1) % items.size();
				// Java's % keeps the sign, e.g. (0 - 0 - 1) % 5 is -1, so the size is added back
				// to get 4.
				if (idx < 0) idx += items.size();								
				Widget item = (Widget) items.elementAt (idx);
				if (item.isSelectable ()) 
				{
					newval = idx;					
					break;
				}
			}
		}
		if (selectedIndex != -1 && newval == maxv) return -1;
		return newval; 	
	}
	
	/**
	 * Internal sub-routine for determining focused state of this container (and it's parent menu)
	 * 
	 * @param index new selection index
	 */
	public final void setSelectedIndex (int index)
	{
		Widget item = null;
		// The new item is focused before the old one is unfocused; both may raise this container's
		// repaint state.
		if (index != -1)
		{
			item = (Widget) this.items.elementAt (index);
			item.setFocused (true);
			raiseState (item.getState());
		}
		if (selectedIndex != -1 && selectedIndex != index)
		{
			item = (Widget) this.items.elementAt (selectedIndex);
			item.setFocused (false);
			raiseState (item.getState());
			// Remembering the item whose selection is cleared lets the next/previous search resume
			// from it.
			if (index == -1) lastSelectedIndex = selectedIndex;
		}
		selectedIndex = index;
	}
	
	/**
	 * Updates state of this control depending on the state of selected sub-items
	 * 
	 * @param st new state of the active child item
	 */
	public final void raiseState (int st)
	{
		// State only rises here, never falls; an invisible child contributes nothing.
		if (st == Widget.STATE_INVISIBLE) return;
		if (st > state)
		{
			int result = 0;
			switch (st)
			{
				// A child needing a highlight-level repaint only requires the container to repaint
				// its children.
				case Widget.STATE_VISIBLE:
				case Widget.STATE_HIGHLIGHT:
				result = Widget.STATE_VISIBLE;
				break;
				case Widget.STATE_REPAINT:
				if (background != null && background.getLevel () == Widget.SELECTION_HIGHLIGHT) result = Widget.STATE_HIGHLIGHT;
				else result = Widget.STATE_REPAINT;
				break;
			}
			if (result > state) setState (result);
		}
	}
	
	/**
	 * Propagates state into child components as long as the paint chain tells to do so
	 * 
	 * @param st state to propagate
	 */
	public void propagateState (int st)
	{
		for (int i = 0; i < items.size(); i++)
		{
			Widget item = (Widget) items.elementAt (i);
			item.propagateState (st);
		}
	}
}
