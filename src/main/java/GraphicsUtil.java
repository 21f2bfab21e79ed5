import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
   // The byte arrays corresponding to various chunk names in ASCII
  public static final byte[] TRNS_CHUNK = {116, 82, 78, 83}, PLTE_CHUNK = {80, 76, 84, 69};

  /**
   * Draws an image region positioned by an anchor instead of always by its top-left corner.  No
   * transform is applied.  RIGHT and HCENTER move the region horizontally, BOTTOM and VCENTER
   * vertically.  An anchor of 0 or TOP | LEFT draws the region at the given location.
   */
  public static final void drawRegionAnchored(Graphics g, Image image,
          int x, int y, int width, int height, int xLoc, int yLoc, int anchor) {
      // If we have no anchor, or exactly TOP | LEFT...
    if (anchor == 0 || anchor == 20)
    {
        // With no offset needed the region is drawn at the given point, and the anchor passed on
        // is always 0.
        g.drawRegion(image, x, y, width, height, 0, xLoc, yLoc, 0);
    }
    else
    {
      // These next two conditionals fall back to TOP and LEFT for anything else.
      if ((anchor & Graphics.RIGHT) != 0)
      {
        // RIGHT wins over HCENTER when both bits are set; the region's right edge lands on xLoc.
        xLoc -= width;
      }
      else if ((anchor & Graphics.HCENTER) != 0)
      {
        // Integer halving, so an odd width of 7 moves the region 3 pixels left.
        xLoc -= width / 2;
      }
      // BOTTOM wins over VCENTER when both bits are set; the region's bottom edge lands on yLoc.
      if ((anchor & Graphics.BOTTOM) != 0)
      {
        yLoc -= height;
      }
      else if ((anchor & Graphics.VCENTER) != 0)
      {
        yLoc -= height / 2;
      }

      g.drawRegion(image, x, y, width, height, 0, xLoc, yLoc, 0);
    }
  }

  /**
   * Finds the location of the PNG palette chunk in a PNG file.
   * @param png The contents of a PNG file
   * @return The index for the start of the palette chunk, or -1 if none exists
 */
  private static int findPlteChunk(byte[] png) {
    return findChunk(png, PLTE_CHUNK);
  }

  /**
   * Finds the location of a PNG chunk with the indicated name.
   * @param png       The contents of a PNG file
   * @param chunkName The chunk name
   * @return The index for the start of the chunk, or -1 if none exists
   */
  private static int findChunk(byte[] png, byte[] chunkName)
  {
    // Skips the 8-byte PNG signature, so the first length field is at index 8. Each chunk is 4
    // bytes length, 4 bytes type, the data, then a 4-byte CRC.
    int index = 8, last = png.length; // Start and endpoints of the search

    // Search through the chunks to find either the matching chunk or the end
    while (index + 8 < last)
    {
      int start = index;
      // Chunk length is a big-endian 32-bit value, read byte by byte with sign bits masked off.
      int length = ((png[index++] & 0xFF) << 24) | ((png[index++] & 0xFF) << 16) |
        ((png[index++] & 0xFF) << 8) | (png[index++] & 0xFF); // Grab chunk length

      // If this chunk matches, return
      boolean found = true;
      for (int i = 0; found && i < chunkName.length; ++i)
      {
        // Stops at the first byte that differs; index is then past the mismatch, which does not
        // matter because it is reset from start below.
        if (!found || png[index++] != chunkName[i])
          {found = false;}
      }
      // The returned index points at the chunk's length field, not at its type or data.
      if (found) {return start;}

      // 12 covers the length, type and CRC fields around the data.
      index = start + 12 + length; // Skip to the next chunk
    }

    return -1;
  }

  /**
   * Reads the color palette from a PNG image byte array.
   * @param png A byte array of a PNG file
   * @return A color palette, or null if there is no PLTE chunk
   */
  public static final int[] readPalette(byte[] png) {
    int index, length, colorIndex; // Index and length of the palette chunk
    // A missing PLTE chunk gives null instead of an empty palette.
    if ((index = findPlteChunk(png)) < 0) {return null;}

    // Create the palette
    int[] palette = new int[(length = ((png[index++] & 0xFF) << 24) |
      ((png[index++] & 0xFF) << 16) | ((png[index++] & 0xFF) << 8) | (png[index++] & 0xFF)) / 3];

    // Skips the four type bytes so index points at the first RGB triple.
    index += 4;

    // For each color
    for (colorIndex = 0; colorIndex < palette.length; ++colorIndex)
    {
      // Read a color
      palette[colorIndex] = ((png[index++] & 0xFF) << 16) | ((png[index++] & 0xFF) << 8) | (png[index++] & 0xFF); // Read a color
    }

    return palette;
  }

  /**
   * Write a palette to a PNG file.  The CRC is updated.  This requires a byte array PNG, not an
   * immutable image, and it also requires that the palette be the right length.
   * @param palette The palette
   * @param png     A byte array of a PNG file, assumed to have a valid PLTE chunk
   * @return True if successful, false if not
   */
  public static final boolean writePalette(int[] palette, byte[] png) {
    int start, index, crc;
    if ((start = findPlteChunk(png)) < 0) {return false;}
    index = start;
    int length = ((png[index++] & 0xFF) << 24) | ((png[index++] & 0xFF) << 16) |
        ((png[index++] & 0xFF) << 8) | (png[index++] & 0xFF);
    // The palette must have exactly as many entries as the chunk holds triples; otherwise nothing
    // is written and the bytes stay as they were.
    if (length / 3 != palette.length) {return false;}

    // For each color
    index += 4;
    for (int colorIndex = 0; colorIndex < palette.length; ++colorIndex)
    {
      int color = palette[colorIndex];
      png[index++] = (byte) ((color >>> 16) & 0xFF);
      png[index++] = (byte) ((color >>> 8) & 0xFF);
      png[index++] = (byte) (color & 0xFF);
    }

    // PNG CRCs cover the type and the data but not the length, so this starts at start + 4 and
    // spans length + 4 bytes.
    crc = Crc32.crc32(png, start + 4, length + 4); // Update the CRC over chunk type and data

    // The CRC sits right after the data: 8 header bytes plus the data length.
    index = start + 8 + length;
    // Written big-endian as PNG requires.
    png[index++] = (byte) ((crc >> 24) & 0xFF);
    png[index++] = (byte) ((crc >> 16) & 0xFF);
    png[index++] = (byte) ((crc >> 8) & 0xFF);
    png[index++] = (byte) (crc & 0xFF);
    return true;
  }

  /**
   * Replaces the data of the tRNS chunk of a PNG file.  A palette color that becomes fully
   * transparent and duplicates another palette color is decreased by one first, so it is always
   * possible the RGB data is off by a tiny amount.
   * @param png The PNG file
   * @param pal The new chunk data
   * @return The resulting PNG file, or null if there is no tRNS chunk
   */
  public final static byte[] replaceChunk(byte[] png, byte[] pal) {
    int index, oldLength;

    // Check and correct palette for duplicates
    int[] oldPal = readPalette(png);
    boolean independentPalette = false;
    for (int i = 0; i < pal.length; ++i)
    {
      if (pal[i] == 0)
      {
        // Assumes png has a PLTE chunk with at least as many entries as pal has bytes; if not,
        // oldPal is null or too short and this throws.
        int color = oldPal[i];

        for (int j = 0; j < oldPal.length; ++j)
        {
          // A fully transparent entry that matches another color is changed so the two stay
          // separate colors.
          if (j != i && color == oldPal[j])
          {
            independentPalette = true;

            // Decrease the duplicate color by 1, wrapping around to white
            --color;
            // Subtracting 1 from black gives -1, which wraps to white.
            if (color < 0) {color = 0xFFFFFF;}

            oldPal[i] = color;
            // Restarts the scan because the new color could match an entry already checked; at -1
            // the loop's ++j brings it back to 0.
            j = -1; // restart the iteration
          }
        }
      }
    }

    // If we made changes to the palette, update the image
    if (independentPalette) {writePalette(oldPal, png);}

    // Find the chunk and return null if a chunk isn't found
    if ((index = findChunk(png, TRNS_CHUNK)) < 0)
      {return null;}

    // Load the length and chunk data
    oldLength = ((png[index++ + 0] & 0xFF) << 24) | ((png[index++] & 0xFF) << 16) |
      ((png[index++] & 0xFF) << 8) | (png[index++] & 0xFF);
    // After this index points at the tRNS data; the length field is at index - 8 and the type at
    // index - 4.
    index += 4; // Skip the chunk type

    // Create the new byte array with references to old data
    byte[] newPng = new byte[png.length + pal.length - oldLength];

    // Copies the signature and every chunk before the tRNS data, including the old length and
    // type.
    System.arraycopy(png, 0, newPng, 0, index);

    // Overwrites the copied length with the new data length, big-endian.
    newPng[index - 8] = (byte) ((pal.length >>> 24) & 0xFF);
    newPng[index - 7] = (byte) ((pal.length >>> 16) & 0xFF);
    newPng[index - 6] = (byte) ((pal.length >>> 8) & 0xFF);
    newPng[index - 5] = (byte) (pal.length & 0xFF);

    for (int i = 0; i < pal.length; ++i)
    {
      newPng[index + i] = pal[i];
    }

    // Recalculate the CRC
    int crc = Crc32.crc32(newPng, index - 4, 4 + pal.length);
    newPng[index + pal.length] = (byte) ((crc >>> 24) & 0xFF);
    newPng[index + pal.length + 1] = (byte) ((crc >>> 16) & 0xFF);
    newPng[index + pal.length + 2] = (byte) ((crc >>> 8) & 0xFF);
    newPng[index + pal.length + 3] = (byte) (crc & 0xFF);

    // Skips the old data and old CRC (oldLength + 4) and copies the rest of the file after the new
    // CRC.
    System.arraycopy(png, index + oldLength + 4, newPng, index + pal.length + 4, png.length - (index + oldLength + 4));
    return newPng;
  }

  /**
   * Scales a color by a percentage value.
   */
  public static final int scaleColor(int color, int percent) {
    // Each channel is scaled on its own and rounds down, e.g. 0xFF at 50% gives 127. A percent
    // above 100 can overflow a channel into the next one.
    return ((percent * ((color >> 16) & 0xFF) / 100) << 16) + ((percent * ((color >> 8) & 0xFF) / 100) << 8) + (percent * (color & 0xFF) / 100);
  }

  /**
   * Blends two colors, percent being the weight of the first one, clamped to 0..100.
   */
  public static final int blendColors(int ca, int cb, int percent) {
    if (percent < 0) {percent = 0;}
    if (percent > 100) {percent = 100;}
    // Per-channel weighted mean; with percent 25, channels 200 and 100 give (200*25 + 100*75)/100
    // = 125.
    return (((((ca >> 16) & 0xFF) * percent + ((cb >> 16) & 0xFF) * (100 - percent)) / 100) << 16) +
        (((((ca >> 8) & 0xFF) * percent + ((cb >> 8) & 0xFF) * (100 - percent)) / 100) << 8) +
        ((((ca) & 0xFF) * percent + ((cb) & 0xFF) * (100 - percent)) / 100);
  }

  /**
   * Draws a gradient fill of some color with another color at the specified bounds.  This is
   * basically a fixed function gradient, no transparency, etc.
   * @param g The graphics object to draw this with
   * @param x The left-most X coordinate
   * @param y The top-most Y coordinate
   * @param width The width in pixels of the sprite
   * @param height The height in pixels of the sprite
   * @param color The starting color
   * @param target The ending color
   * @param granularity The size in pixels of each solid band
   * @param dimension TOP or BOTTOM for a vertical gradient, otherwise LEFT or RIGHT for a
   *                  horizontal one.  BOTTOM and RIGHT start from the target color.
 */
  public static final void fillGradient(Graphics g, int x, int y, int width, int height, int color, int target, int granularity, int dimension) {
    int dim = 0, end = 0, j;
    boolean swapColors;

    // A vertical direction takes precedence over a horizontal one
    if ((dimension & Graphics.TOP) == Graphics.TOP ||
        (dimension & Graphics.BOTTOM) == Graphics.BOTTOM)
    {
      // dim 1 steps along y, dim 2 along x; end is how far it steps along that axis.
      dim = 1; end = height;
      swapColors = (dimension & Graphics.BOTTOM) == Graphics.BOTTOM;
    }
    else if ((dimension & Graphics.LEFT) == Graphics.LEFT ||
        (dimension & Graphics.RIGHT) == Graphics.RIGHT)
    {
      dim = 2; end = width;
      swapColors = (dimension & Graphics.RIGHT) == Graphics.RIGHT;
    }
    else {return;}

    // BOTTOM or RIGHT makes the gradient run from target to color.
    int startColor = swapColors ? target : color, endColor = swapColors ? color : target;

    // Draw the gradient
    for (j = 0; j < end; j += granularity)
    {
      // Interpolates by band offset j, so the last band does not quite reach endColor. A
      // granularity of 0 never advances and loops forever.
      g.setColor(((((endColor >> 16) & 0xFF) * j + ((startColor >> 16) & 0xFF) * (end - j)) / end << 16) +
          ((((endColor >> 8) & 0xFF) * j + ((startColor >> 8) & 0xFF) * (end - j)) / end << 8) +
          ((endColor & 0xFF) * j + (startColor & 0xFF) * (end - j)) / end);
      // The last band is cut short so nothing is drawn past the bounds.
      if (j + granularity <= end) {
        if (dim == 1) {g.fillRect(x, y + j, width, granularity);}
        else {g.fillRect(x + j, y, granularity, height);}
      } else {
        if (dim == 1) {g.fillRect(x, y + j, width, end - j);}
        else {g.fillRect(x + j, y, end - j, height);}
      }
    }
  }

  //Image Util
  public static int[][] loadImageData(InputStream is)throws IllegalArgumentException, IOException{
    Image img = Image.createImage(is);
    int[] rgb = new int[img.getWidth()*img.getHeight()];
    img.getRGB(rgb, 0, img.getWidth(), 0, 0 , img.getWidth(), img.getHeight());
    // Returns {{width, height}, ARGB pixels in rows}.
    return new int[][] {new int[]{img.getWidth(),img.getHeight()}, rgb};
  }
  //LW image util
  public static int[][] getImageRgb(Image img, int[] rgbData, int offset , int scanlength, int x, int y , int width, int height)throws IllegalArgumentException{
    img.getRGB(rgbData, offset ,scanlength, x, y , width, height);
    return new int[][] {new int[]{img.getWidth(),img.getHeight()}, rgbData};

  }
  public static void drawRgbClipped(Graphics g, int[] rgbData, int offset, int scanlength, int x , int y , int width , int height, boolean processAlpha){
    // drawRGB is called with the translation removed, so coordinates are first made absolute.
    int transX = g.getTranslateX();
    int transY = g.getTranslateY();
    x+=transX;
    y+=transY;
    // Returns when the block lies fully left of or above the origin.
    if (x <= -width || y <= -height) {return;}
    // Cutting left columns moves the start offset forward and narrows the block; negative
    // coordinates are cut here, the right and bottom at the clip below.
    if (x < 0) {offset -= x; width += x; x = 0;}
    // Each row above the origin skips one scanlength in the source.
    if (y < 0) {offset -= y * scanlength; height += y; y = 0;}
    // Some hosts (MicroEmulator) draw past the clip or throw at the image edge.
    width = Math.min(width, g.getClipX() + g.getClipWidth() + transX - x);
    height = Math.min(height, g.getClipY() + g.getClipHeight() + transY - y);
    if (width <= 0 || height <= 0) {return;}
    g.translate(-transX, -transY);
    g.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
    // Restores the caller's translation.
    g.translate(transX, transY);
  }
  // Draws a region of RGB data rotated by theta and scaled by the fixed-point factors,
  // using bufferCache as scratch space for the transformed pixels.
  public static void drawRotatedRgb(Graphics g, int[] rgbData, int scanlength, int xSrc, int ySrc,
      int wSrc, int hSrc, int wDes, int hDes, int x , int y, long theta, long xFactor, long yFactor , int[] bufferCache){
    // A zero scale would divide by zero in the inverse factors below.
    if (xFactor == 0 || yFactor == 0) {return;}
    // The negated angle gives the inverse rotation used to map each destination pixel back to a
    // source pixel.
    theta = -theta;
    // The matrix below turns a quarter turn past an angle given in textbook sin and cos, so it
    // takes them swapped: the region is then drawn turned by -theta about the pivot.
    long sin = FixedMath.cos(theta);
    long cos = FixedMath.sin(theta);
    long a = FixedMath.div(cos, xFactor);
    long b = FixedMath.div(sin, xFactor);
    long c = FixedMath.div(cos, yFactor);
    long d = FixedMath.div(sin, yFactor);
    // Pivot in source coordinates, fixed point.
    long cx = FixedMath.toFixed(xSrc + wDes);
    long cy = FixedMath.toFixed(ySrc + hDes);
    long a_ = FixedMath.mul(cos, xFactor);
    long b_ = FixedMath.mul(sin, xFactor);
    long c_ = FixedMath.mul(cos, yFactor);
    long d_ = FixedMath.mul(sin, yFactor);
    int[] xBounds = {0, wSrc, 0, wSrc}, yBounds = {0, hSrc, hSrc, 0};
    int x_ = xSrc, y_ = ySrc, r_ = xSrc + wSrc, bottom = ySrc + hSrc;
    int xMin = 0, xMax = 0, yMin = 0, yMax = 0;
    for (int i = 0; i < 4; ++i)
    {
      // Corners are taken relative to the pivot before rotating.
      xBounds[i] -= wDes;
      yBounds[i] -= hDes;

      // The int bounds coordinates for this rotated point
      int xRot = x + FixedMath.toInt(b_ * xBounds[i] - c_ * yBounds[i]), yRot = y + FixedMath.toInt(d_ * yBounds[i] + a_ * xBounds[i]);

      // Update the actual bounds
      if (i == 0) {xMin = xMax = xRot; yMin = yMax = yRot;}
      else
      {
        if (xRot > xMax) {xMax = xRot;}
        else if (xRot < xMin) {xMin = xRot;}
        if (yRot > yMax) {yMax = yRot;}
        else if (yRot < yMin) {yMin = yRot;}
      }
    }
    // Widens the bounds by one pixel on each side so rounding does not cut off edge pixels.
    xMin--;
    yMin--;
    xMax++;
    yMax++;
    long xStart = b * (xMin - x), yStart = c * (xMin - x);
    int w = xMax - xMin, h = yMax - yMin;
    int index = -1;
    for (int j = 0; j < h; ++j)
    {
      long xVal = xStart + a * (j + yMin - y) + cx, yVal = d * (j + yMin - y) - yStart + cy;
      for (int i = 0; i < w; ++i)
      {
        int xInt, yInt;
        // bufferCache must hold at least w * h ints. Destination pixels whose source falls outside
        // the region become 0, which is fully transparent.
        bufferCache[++index] = ((xInt = (int)(xVal >> 16)) >= x_ && xInt < r_ &&
            (yInt = (int)(yVal >> 16)) >= y_ && yInt < bottom ? rgbData[yInt * scanlength + xInt] : 0);
        xVal += b;
        yVal -= c;
      }
    }

    // The buffer rows are w long, so scanlength is w.
    drawRgbClipped(g, bufferCache, 0, w, xMin, yMin, w, h, true);
  }
}
