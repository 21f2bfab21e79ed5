import javax.microedition.lcdui.Graphics;

/**
 * Link in a chain of painters; by default each link defers to its parent.
 */
public abstract class PaintChain  
{
	/**
	 * Parent link of this element in the paint chain
	 */
	public PaintChain parent = null;
	
	/**
	 * Creates a paint chain link
	 * 
	 * @param parent parent link
	 */
	public PaintChain (PaintChain parent)
	{
		this.parent = parent;
	}
	
	/**
	 * Returns paint chain level for this object
	 * 
	 * @return paint chain highlight level
	 */
	public int getLevel ()
	{
		// The chain root reports a full-repaint level.
		if (parent != null) return parent.getLevel();
		else return Widget.STATE_REPAINT;		
	}
	
	/**
	 * Draws a specified element on the specified graphic object by first calling previous element in the chain
	 * 
	 * @param g target graphic object to be painted
	 * @param x element's horizontal location on the screen
	 * @param y element's vertical location on the screen 
	 * @param wd element drawing width
	 * @param ht element drawing height
	 * @param anchor element alignment
	 * @param focused element' focused state (true for focused)
	 */
	public void draw (Graphics g, int x, int y, int wd, int ht, int anchor, boolean focused)
	{
		// by default the call is passed on to the parent link
		if (parent != null) parent.draw (g, x, y, wd, ht, anchor, focused);
	}	
}
