/**
 * Receives widget callbacks for activation on select keys and menu selection changes, where the
 * new item may be null.
 */
public interface ItemListener
{
	public void onItemActivated (Widget trigger);
	public void onSelectionChanged (Widget elem, Widget trigger);
	public void onItemBlurred (Widget trigger);
	public void onScroll (int x, int y);
}
