/**
 * 16.16 fixed point arithmetic in a long: 0x10000 is 1.0. Angles are radians times 65536 (pi is
 * 205892); angle 0 points up the screen (-y) and angles grow clockwise.
 */
public final class FixedMath
{
	/**
	 * Values beyond 2^47 in magnitude overflow the shift.
	 */
	public static final long toFixed(long n)
	{
		return n << 16;
	}

	public static final int toInt(long f)
	{
		// The arithmetic shift floors, so -0x8000 (-0.5) gives -1, not 0.
		return (int)(f >> 16);
	}

	/**
	 * Rounds to the nearest integer, halves upward.
	 */
	public static final int roundToInt(long f)
	{
		// 0x18000 (1.5) gives 2, and -0x18000 (-1.5) gives -1.
		return (int)((f + 0x8000L) >> 16);
	}

	/**
	 * The integer part, rounded toward minus infinity.
	 */
	public static final long wholePart(long f)
	{
		// Clearing the fraction bits of -0x18000 (-1.5) gives -0x20000 (-2.0).
		return f & ~0xFFFFL;
	}

	public static final long abs(long f)
	{
		return f < 0L ? -f : f;
	}

	/**
	 * No overflow guard: the product of both raw values must fit in a long.
	 */
	public static final long mul(long a, long b)
	{
		return (a * b) >> 16;
	}

	public static final long div(long a, long b)
	{
		// The shift comes first so the quotient keeps 16 fraction bits; a must fit in 47 bits, and
		// a zero b throws ArithmeticException.
		return (a << 16) / b;
	}

	/**
	 * a / b as a fixed point value, for whole numbers as well as fixed point ones.
	 */
	public static final long ratio(long a, long b)
	{
		// Both arguments carry the same scale, so it cancels: 40 and 1000 give (40 << 16) / 1000 =
		// 2621.
		return div(a, b);
	}

	/**
	 * Square root of a fixed point value; a negative value gives 0.
	 */
	public static final long sqrt(long f)
	{
		// sqrt(f / 65536) * 65536 is sqrt(f) * 256; a double keeps large values exact enough.
		return f <= 0L ? 0L : (long)(Math.sqrt((double)f) * 256.0);
	}

	public static final long length(long dx, long dy)
	{
		// Inputs and result share one scale, so fixed point in gives fixed point out; the root is
		// truncated toward zero.
		return (long)Math.sqrt((double)dx * dx + (double)dy * dy);
	}

	public static final long magnitude(long v[])
	{
		return length(v[0], v[1]);
	}

	/**
	 * The vector scaled to length 1.0; a zero vector stays {0, 0}.
	 */
	public static final long[] normalize(long x, long y)
	{
		double len = Math.sqrt((double)x * x + (double)y * y);
		if(len == 0.0)
			return new long[] {0L, 0L};
		// The casts truncate toward zero, so a component can fall one raw unit short.
		return new long[] {(long)(x * 65536.0 / len), (long)(y * 65536.0 / len)};
	}

	public static final long[] unit(long v[])
	{
		return normalize(v[0], v[1]);
	}

	public static final long[] scale(long v[], long s)
	{
		return new long[] {mul(v[0], s), mul(v[1], s)};
	}

	public static final long dot(long ax, long ay, long bx, long by)
	{
		return mul(ax, bx) + mul(ay, by);
	}

	public static final long dot(long v[], long w[])
	{
		return dot(v[0], v[1], w[0], w[1]);
	}

	/**
	 * The projection of a onto b; {0, 0} when b is a zero vector.
	 */
	public static final long[] project(long ax, long ay, long bx, long by)
	{
		long bb = dot(bx, by, bx, by);
		if(bb == 0L)
			return new long[] {0L, 0L};
		// k is (a.b) / (b.b) in fixed point; it scales b to the projection.
		long k = div(dot(ax, ay, bx, by), bb);
		return new long[] {mul(bx, k), mul(by, k)};
	}

	public static final long sin(long angle)
	{
		return (long)(Math.sin(angle / 65536.0) * 65536.0);
	}

	public static final long cos(long angle)
	{
		return (long)(Math.cos(angle / 65536.0) * 65536.0);
	}

	/**
	 * Arc cosine from 0 to pi; the input is clamped to -1.0..1.0. CLDC has no Math.acos, so this
	 * uses the polynomial of Abramowitz and Stegun 4.4.45 (error below 0.0001).
	 */
	public static final long acos(long c)
	{
		double x = c / 65536.0;
		if(x > 1.0)
			x = 1.0;
		else
		if(x < -1.0)
			x = -1.0;
		double ax = x < 0.0 ? -x : x;
		// The polynomial holds for 0..1; negative inputs use acos(-x) = pi - acos(x).
		double r = Math.sqrt(1.0 - ax) * (1.5707288 + ax * (-0.2121144 + ax * (0.0742610 - 0.0187293 * ax)));
		if(x < 0.0)
			r = Math.PI - r;
		return (long)(r * 65536.0);
	}

	/**
	 * Rotates (x, y) by angle: {x cos - y sin, x sin + y cos}.
	 */
	public static final long[] rotate(long angle, long x, long y)
	{
		long s = sin(angle);
		long c = cos(angle);
		// With y growing down the screen, a positive angle turns clockwise: (0, -1.0) at pi/2
		// becomes (1.0, 0).
		return new long[] {mul(x, c) - mul(y, s), mul(x, s) + mul(y, c)};
	}

	/**
	 * The crossing of the line through (x1, y1) and (x2, y2) with the line through (x3, y3) and
	 * (x4, y4); null when they are parallel.
	 */
	public static final long[] intersectLines(long x1, long y1, long x2, long y2, long x3, long y3, long x4, long y4)
	{
		double t = crossingOnFirst(x1, y1, x2, y2, x3, y3, x4, y4);
		if(Double.isNaN(t))
			return null;
		return new long[] {x1 + (long)((x2 - x1) * t), y1 + (long)((y2 - y1) * t)};
	}

	/**
	 * The crossing of the two segments, or null when they do not meet.
	 */
	public static final long[] intersectSegments(long x1, long y1, long x2, long y2, long x3, long y3, long x4, long y4)
	{
		double t = crossingOnFirst(x1, y1, x2, y2, x3, y3, x4, y4);
		// With the arguments swapped, the same formula gives the position along the second
		// segment.
		double u = crossingOnFirst(x3, y3, x4, y4, x1, y1, x2, y2);
		// Parallel segments give null even where they overlap.
		if(Double.isNaN(t) || t < 0.0 || t > 1.0 || u < 0.0 || u > 1.0)
			return null;
		return new long[] {x1 + (long)((x2 - x1) * t), y1 + (long)((y2 - y1) * t)};
	}

	/**
	 * Where the second line crosses the first: 0 at the first line's start, 1 at its end; NaN when
	 * the lines are parallel.
	 */
	private static double crossingOnFirst(long x1, long y1, long x2, long y2, long x3, long y3, long x4, long y4)
	{
		double dx1 = x2 - x1, dy1 = y2 - y1, dx2 = x4 - x3, dy2 = y4 - y3;
		double d = dx1 * dy2 - dy1 * dx2;
		if(d == 0.0)
			return Double.NaN;
		// Cramer's rule on the two direction vectors; d is their cross product.
		return ((x3 - x1) * dy2 - (y3 - y1) * dx2) / d;
	}
}
