/*
 * Loads a bitmap font from a resource and draws or measures strings with it. The stream holds six
 * metric bytes, a counted table of 64-bit glyph codes, a counted index table and a length-prefixed
 * image. The image's pure black and white palette entries are recoloured before the Image is
 * built. getFont caches one font per colour pair and path, and dataCache shares the glyph tables
 * per path. Characters up to 255 index glyphCodes directly, and higher ones go through findGlyph.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont extends TextFont
{

    private static Hashtable fontCache;
    /**
     * Maps a resource path to an Object[2] of {glyphCodes, glyphIndex}, so fonts of the same path
     * in other colours share these arrays.
     */
    private static Hashtable dataCache;
    private String fileName;
    private long glyphCodes[] = null;
    /**
     * Upper 16 bits hold a character and lower 16 bits a glyphCodes index; entries must stay
     * sorted by character for the binary search in findGlyph.
     */
    private int glyphIndex[] = null;
    private Image image = null;

    private void loadImage(InputStream stream, int black, int white, String key, String path)
    {
        // Palette entries that are pure black or pure white are recoloured to the requested
        // colours black and white; a negative colour leaves that entry unchanged.
        byte data[] = readFontData(stream, path);
        int palette[] = GraphicsUtil.readPalette(data);
        int blackIndex = -1;
        int whiteIndex = -1;
        // Every matching entry is recoloured, but only the last index of each colour reaches the
        // transparency table.
        for(int n = 0; n < palette.length; n++)
        {
            int color;
            if((color = palette[n]) == 0)
            {
                blackIndex = n;
                if(black >= 0)
                    palette[n] = black;
            } else
            if(color == 0xffffff)
            {
                whiteIndex = n;
                if(white >= 0)
                    palette[n] = white;
            }
        }

        GraphicsUtil.writePalette(palette, data);
        if(blackIndex >= 0 || whiteIndex >= 0)
        {
            byte alpha[] = {
                0, 0, 0
            };
            // Recoloured entries become opaque and negative-colour ones transparent: blackIndex 0
            // with black 0x202020 and whiteIndex 1 with white -1 give {0xff, 0, 0}.
            for(int n = 0; n < alpha.length; n++)
                if(n == blackIndex)
                    alpha[n] = black < 0 ? ((byte) (0)) : ((byte) (-1));
                else
                if(n == whiteIndex)
                    alpha[n] = white < 0 ? ((byte) (0)) : ((byte) (-1));
                else
                    alpha[n] = 0;

            data = GraphicsUtil.replaceChunk(data, alpha);
        }
        image = Image.createImage(data, 0, data.length);
    }

    private BitmapFont(String path, int black, int white, String key)
    {
        image = null;
        loadImage(getClass().getResourceAsStream(path), black, white, key, path);
    }

    private byte[] readFontData(InputStream stream, String path)
    {
        // Sets fileName, the metric fields and both tables as side effects, and returns the image
        // bytes, or null if any read throws.
        DataInputStream in = new DataInputStream(stream);
        try
        {
            fileName = path;
            ascent = in.readByte();
            descent = in.readByte();
            lineHeight = in.readByte();
            charSpacing = in.readByte();
            lineSpacing = in.readByte();
            baseline = in.readByte();
            // Derived from the header bytes, for example line height 12, descent 3, ascent 9 gives
            // a leading of 0.
            leading = (lineHeight - descent) - ascent;
            // For a path already cached, the tables are skipped by their counts times 8 and 4
            // bytes to reach the image length, and the cached arrays are reused.
            if(dataCache.containsKey(fileName))
            {
                StreamUtil.skipBytes(in, in.readInt() * 8);
                StreamUtil.skipBytes(in, in.readInt() * 4);
                Object tables[] = (Object[])dataCache.get(fileName);
                glyphCodes = (long[])tables[0];
                glyphIndex = (int[])tables[1];
            } else
            {
                glyphCodes = new long[in.readInt()];
                for(int i = 0; i < glyphCodes.length; i++)
                    glyphCodes[i] = in.readLong();

                glyphIndex = new int[in.readInt()];
                for(int k = 0; k < glyphIndex.length; k++)
                    glyphIndex[k] = in.readInt();

                Object tables[] = new Object[2];
                tables[0] = glyphCodes;
                tables[1] = glyphIndex;
                dataCache.put(fileName, tables);
            }
            byte data[] = new byte[in.readInt()];
            StreamUtil.readFully(in, data);
            in.close();
            return data;
        }
        catch(Exception exception)
        {
            new StringBuffer().append("BitmapFont.init(), font(").append(path).append(") couldn't be loaded");
            return null;
        }
    }

    public static BitmapFont getFont(String path, int black, int white)
    {
        BitmapFont font;
        // The key has no separator: black 0, path /a.fnt and white 16777215 give
        // "0/a.fnt16777215".
        if((font = (BitmapFont)fontCache.get((new StringBuffer()).append(black).append(path).append(white).toString())) == null)
        {
            String key = (new StringBuffer()).append(black).append(path).append(white).toString();
            fontCache.put(key, font = new BitmapFont(path, black, white, key));
        }
        return font;
    }

    public final boolean drawText(Graphics g, String text, int x, int y, int align, int ySpacing)
    {
        if(g == null || image == null || text == null || text.length() == 0)
            return false;
        int sign = 1;
        int pos = 0;
        int length = text.length();
        int dx = 0;
        int add = 1;
        // Right alignment walks the text backwards: dx -1 steps x left by the advance before
        // drawing and add 0 keeps it there, so from x 100, advances 6 and then 5 place glyphs at
        // 94 and 89.
        if((align & Graphics.RIGHT) != 0)
        {
            sign = -1;
            pos = length - 1;
            dx = -1;
            add = 0;
        } else
        if((align & Graphics.HCENTER) != 0)
            x -= measureText(text) >> 1;
        // Top alignment needs no shift; bottom lifts by the full height, baseline by ascent, and
        // vertical centre by half the ascent rounded up, so ascent 9 lifts 5.
        if((align & Graphics.BOTTOM) != 0)
            y -= descent + ascent;
        else
        if((align & Graphics.BASELINE) != 0)
            y -= ascent;
        else
        if((align & Graphics.VCENTER) != 0)
            y -= (ascent + 1) >> 1;
        for(int remaining = length; --remaining >= 0; pos += sign)
        {
            char index;
            long glyph;
            if((index = text.charAt(pos)) > 255)
                glyph = findGlyph(index);
            else
            {
                long code;
                // a code with bit 8 set marks a missing glyph
                glyph = (code = glyphCodes[index]) * ((~code & 0x100L) >> 8);
            }
            if(glyph != 0L)
            {
                // high word packs the source region, low word the x offset, signed y offset and advance
                int src = (int)(glyph >>> 32);
                int dst = (int)glyph;
                int gx = x + (dst & 0xff) * dx;
                // Source x, y, width and height are the high word's bytes from the top down.
                // Shifting left 8 and then right 24 sign-extends bits 16 to 23, giving a y offset
                // from -128 to 127.
                GraphicsUtil.drawRegionAnchored(g, image, src >>> 24, src >> 16 & 0xff, src >> 8 & 0xff, src & 0xff, gx + (dst >> 24 & 0xff), y + (dst << 8 >> 24), 0);
                x = gx + (dst & 0xff) * add;
            } else
            {
                new StringBuffer().append("BitmapFont.paintFont(), unknown charakter(0x")
                        .append(Integer.toHexString(index)).append(", '").append(index).append("')");
            }
        }
        return true;
    }

    /**
     * Adds each glyph's low byte, its advance, counting missing glyphs as 0, then adds charSpacing
     * once: advances 5, 6 and 5 with spacing 1 give 17.
     */
    public final int measureText(String s)
    {
        int i = 0;
        int j = s.length();
        while(--j >= 0)
        {
            char c;
            long l;
            if((c = s.charAt(j)) > 255)
                l = findGlyph(c);
            else
            {
                long code;
                l = (code = glyphCodes[c]) * ((~code & 0x100L) >> 8);
            }
            i = (int)(i + (l & 0xffL));
        }
        return i + charSpacing;
    }

    /**
     * Returns the glyphCodes entry at the low 16 bits of the matching index entry, or 0 when none
     * matches or the index is empty. For characters 300, 338 and 400, searching 400 probes 338
     * first, then 400.
     */
    private long findGlyph(char c)
    {
        int i = 0;
        int j = glyphIndex.length - 1;
        do
        {
            if(i > j)
                break;
            int k;
            int l;
            if(c > (l = glyphIndex[k = (j - i) / 2 + i] >>> 16))
                i = k + 1;
            else
            if(c < l)
                j = k - 1;
            else
                return glyphCodes[glyphIndex[k] & 0xffff];
        } while(true);
        return 0L;
    }

    static 
    {
        fontCache = new Hashtable();
        dataCache = new Hashtable();
    }
}
