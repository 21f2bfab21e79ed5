import javax.microedition.lcdui.Graphics;

/**
 * Bitmap-style font with metrics; baseline plus ascent and descent form the item height used by
 * TextItem.
 */
public abstract class TextFont
{
	/**
	 * Height of the glyphs above the baseline
	 */
	public int ascent = 0;
	
	/**
	 * Depth of the glyphs below the baseline
	 */
	public int descent = 0;

	/**
	 * Distance between the tops of two lines
	 */
	public int lineHeight = 0;	

	/**
	 * Line height left over after ascent and descent
	 */
	public int leading = 0;

	/**
	 * Character spacing in pixels
	 */
	public int charSpacing = 0;

	/**
	 * Line spacing in pixels (in addition to font height)
	 */
	public int lineSpacing = 0;

	/**
	 * Font baseline offset from top of its bounding box
	 */
	public int baseline = 0;

	/**
	 * Draws given text on specified graphic object using specified font, location and dimensions
	 * 
	 * @param g graphic object to draw on
	 * @param text input line of text
	 * @param x horizontal location
	 * @param y vertical location
	 * @param anchor anchor specification (passed to Graphics object)
	 * @param overflow line overflow (cut/wrap)
	 * @return true if all the text fits into the available area and the line length is positive; false otherwise
	 */
	public abstract boolean drawText (Graphics g, String text, int x, int y, int anchor, int overflow);

	/**
	 * Calculates rendering dimensions for the given text
	 * 
	 * @param str text to be measured
	 * @return width of the line in pixels
	 */
	public abstract int measureText (String str);
}
