/*
 * Integer rectangle with a position and size, used to test overlap and containment and to narrow a
 * Graphics clip. The four-int constructor turns a negative width or height into a positive size by
 * moving the origin, so stored sizes are never negative. In methods taking absolute, false places
 * this rectangle at 0,0 so only its size counts, while the other rectangle keeps its own position.
 */
import javax.microedition.lcdui.Graphics;

public final class Rect  {

	public int x = 0, y = 0,  width = 0, height = 0;

	public Rect() {
	}

	/**
	 * For example Rect(10, 5, -4, 3) stores x=6 and width=4.
	 */
	public Rect(int x, int y, int width, int height) {
		if (width > 0) {
			this.x = x;
			this.width = width;
		} else {
			this.x = x + width;
			this.width = -width;
		}
		if (height > 0) {
			this.y = y;
			this.height = height;
		} else {
			this.y = y + height;
			this.height = -height;
		}

	}

	public Rect(Rect rect) {
		this(rect.x, rect.y, rect.width, rect.height);
	}

	public Rect(Graphics g) {
		this(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
	}

	public final boolean intersects(int x, int y, int width, int height,
			boolean absolute) {
		// The comparisons are strict, so rectangles that only share an edge do not intersect.
		return (absolute ? ((this.x < x + width) && (this.x + this.width > x)
				&& (this.y < y + height) && (this.y + this.height > y)) : ((0 < x
				+ width)
				&& (0 + this.width > x)
				&& (0 < y + height) && (0 + this.height > y)));

	}

	public final boolean intersects(Rect other, boolean absolute) {
		return intersects(other.x, other.y, other.width, other.height, absolute);
	}

	/**
	 * Returns the overlap, or null when it has no area. For example 0,0,10,10 with 5,5,10,10 gives
	 * 5,5,5,5.
	 */
	private Rect computeIntersection(int x, int y, int width, int height,
			boolean absolute) {
		int ox = absolute ? this.x : 0;
		int oy = absolute ? this.y : 0;
		int sx = (ox < x ? x : ox);
		int sy = (oy < y ? y : oy);
		int sw = (ox + this.width < x + width ? (ox + this.width) - sx
				: (x + width) - sx);
		int sh = (oy + this.height < y + height ? (oy + this.height) - sy
				: (y + height) - sy);
		return (sw > 0) && (sh > 0) ? new Rect(sx, sy, sw, sh) : null;
	}

	public final Rect computeIntersection(Rect other, boolean absolute) {
		return computeIntersection(other.x, other.y, other.width, other.height,
				absolute);
	}

	public final boolean contains(int x, int y, int width, int height,
			boolean absolute) {
		// Edges are inclusive, so a rectangle equal to this one is contained.
		return (absolute ? (this.x <= x) && (this.x + this.width >= x + width)
				&& (this.y <= y) && (this.y + this.height >= y + height) : (0 <= x)
				&& (0 + this.width >= x + width) && (0 <= y)
				&& (0 + this.height >= y + height));

	}

	public final void applyClip(Graphics g) {
		g.setClip(x, y, width, height);
	}

	/**
	 * Narrows the clip to the overlap of this rectangle with other, or with the current clip when
	 * other is null. It returns false and leaves the clip unchanged when the overlap is empty.
	 */
	public final boolean applyClipWith(Graphics g, Rect other, boolean absolute) {
		int clipX = 0,clipY = 0, clipW = 0,clipH = 0;
		if (other != null) {
			clipX = other.x;
			clipY = other.y;
			clipW = other.width;
			clipH = other.height;
		} else {
			clipX = g.getClipX();
			clipY = g.getClipY();
			clipW = g.getClipWidth();
			clipH = g.getClipHeight();
		}
		int ox = absolute ? this.x : 0;
		int oy = absolute ? this.y : 0;
		int sx = (ox < clipX ? clipX : ox);
		int sy = (oy < clipY ? clipY : oy);
		int sw = (ox + this.width < clipX + clipW ? (ox + this.width) - sx
				: (clipX + clipW) - sx);
		int sh = (oy + this.height < clipY + clipH ? (oy + this.height) - sy
				: (clipY + clipH) - sy);
		if ((sw > 0) && (sh > 0)) {
			g.setClip(sx, sy, sw, sh);
			return true;
		}
		return false;
	}

	/**
	 * Gives the same result as the Graphics constructor.
	 */
	public static final Rect fromClip(Graphics g) {
		return new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g
				.getClipHeight());
	}
}
