import javax.microedition.lcdui.Graphics;

/**
 * Base UI element with bounds, a paint state and focus handling.
 */
public abstract class Widget
{
	/**
	 * Listener notified of item activation and selection changes
	 */
	public ItemListener listener = null;

	/**
	 * Bounding rectangle for this object
	 */
	public Rect bounds = new Rect ();
	
	/**
	 * Interior bounding rectangle for this object (re-calculated when the style is changed)
	 */
	public Rect innerBounds = null;

	/**
	 * Background term in the paint chain
	 */
	public PaintChain background = null;

	/**
	 * Current UI state
	 */
	public int state = STATE_INVISIBLE;
	   
	/**
	 * Enum indicating different element paint states
	 */
	/**
	 * Element is not painted
	 */
	public static final int STATE_INVISIBLE =		0;
	/**
	 * Only child elements of the element need painting
	 */
	public static final int STATE_VISIBLE =			1;
	/**
	 * Element is repainted at the selection highlight level
	 */
	public static final int STATE_HIGHLIGHT =		2;
	/**
	 * Element is repainted fully
	 */
	public static final int STATE_REPAINT =		3;
	
	/**
	 * Paint chain level indicating a selection highlight
	 */
	public static final int SELECTION_HIGHLIGHT =		2;
	
	/**
	 * Indicates if this widget can be selected
	 */
	public boolean selectable = false;
	
	/**
	 * Id of this widget: a form's id, or an entry's index in its list
	 */
	public int id = -1;

	/**
	 * Value of this widget: the form or canvas it opens, or a setting's value
	 */
	public int value = -1;
	
	/**
	 * Indicates focused state
	 */	
	public boolean focused = false;
	
	/**
	 * Position of the widget in the containing widget
	 */
	public int position = 0;
	
	/**
	 * Constructs a widget with given id and value
	 * 
	 * @param id id of the widget
	 * @param value value of the widget
	 */
	public Widget (int id, int value)
	{
		this.id = id;
		this.value = value;
	}
		
	/**
	 * Getter method for `id' property
	 * @return `id' property value
	 */
	public final int getId ()
	{
	   return id;
	}
	
	/**
	* Getter method for `value' property
	* @return `value' property value
	*/
	public final int getValue()
	{
	   return value;
	}

	/**
	 * Getter method for `position' property
	 * @return `position' property value
	 */
	public final int getPosition ()
	{
		return position;
	}
	
	/**
	 * Setter method for `position' property
	 * 
	 * @param position `position' property new value
	 */
	public final void setPosition (int position)
	{
		this.position = position;
	}
	 
	/**
	 * Setter method for `background' property
	 * 
	 * @param background `background' property new value
	 */
	public final void setBackground (PaintChain background)
	{
	   this.background = background;
	   // The paint state follows the background's chain level, or a full repaint without a
	   // background.
	   if (this.background != null) setState (this.background.getLevel ());
	   else setState (Widget.STATE_REPAINT);
	}

	/**
	 * Default margins used when laying out elements
	 */
	public static final Margins DEFAULT_THEME = new Margins ();
	
	/**
	 * Style to be applied when laying out this element
	 */
	public Margins style = Widget.DEFAULT_THEME;

	/**
	 * Setter method for style property
	 * 
	 * @param style new style for children layout
	 */
	public final void setStyle (Margins style)
	{
		// A null style is ignored, keeping the current one.
		if (style != null) this.style = style;
	}
	
	/**
	 * Changes state for this object
	 * 
	 * @param st new object state
	 */
	public void setState (int st)
	{
		state = st;
		// The state is clamped to STATE_INVISIBLE..STATE_REPAINT.
		if (state < 0) state = 0;
		if (state > Widget.STATE_REPAINT) state = Widget.STATE_REPAINT;
	}
	
	/**
	 * Returns current state for this object
	 */
	public final int getState ()
	{
		return state;
	}
	
	/**
	 * Getter for selectable property - indicates if there are any selectable items (linear menus) or sub-items (linear and hierarchical menus)
	 * 
	 * @return true if this item or any of it's sub-items can be selected
	 */
	public final boolean isSelectable ()
	{
		return selectable;
	}
	
	/**
	 * Sets `focused' property to specified value 
	 * 
	 * @param focused new `focused' property value
	 */
	public void setFocused (boolean focused)
	{		
		// Non-selectable widgets never become focused.
		if (selectable) this.focused = focused;
	}
	
	/**
	 * Draws the contents of the widget together with decorations
	 */
	public void paint (Graphics g)
	{
		if (this.background != null)
		{
			this.background.draw (g, 0, 0, bounds.width, bounds.height, 0, focused);
		}
	}
	
	/**
	 * Updates animation within the widget
	 * 
	 * @param period timer period
	 * @param total total timer execution time
	 */
	public void update (long period, long total) {}

	/**
	 * Default handling of commands on this widget
	 * Performs activation of the handle if widget is selectable, has a listener and select/fire key was pressed
	 * 
	 * @param key pressed keys
	 * @param type event type
	 * @return 0 if the key has been handled, 1 otherwise
	 */
	public int handleKey (int key, int type)
	{
		if (selectable && listener != null)
		{
			// Both 0x100 and 0x2000 activate the widget.
			if ((key & 0x100) != 0 || (key & 0x2000) != 0)
			{
				listener.onItemActivated (this);
				return 0;
			}
		}
		return 1;
	}	
	
	/**
	 * Sets location for this element
	 * 
	 * @param x horizontal location
	 * @param y vertical location
	 */
	public final void setLocation (int x, int y)
	{
		bounds.x = x;
		bounds.y = y;
	}

	/**
	 * Returns bounds rectangle for this item
	 */
	public final Rect getBounds ()
	{
		return bounds;
	}

	/**
	 * Propagates state into child components as long as the paint chain tells to do so
	 * 
	 * @param st state to propagate
	 */
	public void propagateState (int st)
	{
		return;
	}
	
	/**
	 * Sets size for this widget
	 * 
	 * @param w width of the context available for this widget
	 * @param h height of the context available for this widget
	 */
	public abstract void setSize (int w, int h);	   
}
