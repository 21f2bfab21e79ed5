import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The fixed point rules that the table physics rests on.
 */
public class FixedMathTest {

	@Test
	public void multipliesAndDividesInSixteenSixteen() {
		// 1.5 times 2.0 is 3.0.
		assertEquals(0x30000L, FixedMath.mul(0x18000L, 0x20000L));
		// -1.0 times 0.5 is -0.5; the arithmetic shift keeps the sign.
		assertEquals(-0x8000L, FixedMath.mul(-0x10000L, 0x8000L));
		assertEquals(0x8000L, FixedMath.div(0x10000L, 0x20000L));
		// whole numbers give a fixed point ratio: 40 ms is 0.04 s
		assertEquals(2621L, FixedMath.ratio(40L, 1000L));
	}

	@Test
	public void sqrtKeepsLargeValues() {
		assertEquals(0x20000L, FixedMath.sqrt(0x40000L));
		// 2^52 is 2^36 in fixed point; its root 2^18 is 2^34 raw
		assertEquals(1L << 34, FixedMath.sqrt(1L << 52));
		assertEquals(0L, FixedMath.sqrt(-5L));
	}

	@Test
	public void normalizeGivesUnitLengthAndZeroForZero() {
		assertArrayEquals(new long[] {0L, 0L}, FixedMath.normalize(0L, 0L));
		long[] n = FixedMath.normalize(3L << 16, 4L << 16);
		// A 3-4-5 triangle: 0.6 and 0.8 times 65536 are 39321.6 and 52428.8, truncated.
		assertEquals(39321L, n[0], 1L);
		assertEquals(52428L, n[1], 1L);
	}

	@Test
	public void acosCoversTheWholeRange() {
		assertEquals(0L, FixedMath.acos(0x10000L), 8L);
		// The tolerance of 8 covers the polynomial error, about 0.0001 times 65536.
		assertEquals(102944L, FixedMath.acos(0L), 8L);
		assertEquals(205887L, FixedMath.acos(-0x10000L), 8L);
		// clamped beyond +-1.0
		assertEquals(FixedMath.acos(-0x10000L), FixedMath.acos(-0x30000L));
	}

	@Test
	public void rotateTurnsClockwiseFromUp() {
		// the aim direction as the table computes it: angle 0 points up the screen
		long[] up = FixedMath.rotate(0L, 0L, -0x10000L);
		assertEquals(0L, up[0]);
		assertEquals(-0x10000L, up[1]);
		long[] right = FixedMath.rotate(102944L, 0L, -0x10000L);
		assertEquals(0x10000L, right[0], 2L);
		assertEquals(0L, right[1], 2L);
	}

	@Test
	public void segmentsCrossOnlyWithinBothEnds() {
		// The first segment runs from 0 to 4.0 along x; the vertical one at x 1.0 crosses it.
		long[] hit = FixedMath.intersectSegments(0L, 0L, 0x40000L, 0L, 0x10000L, -0x10000L, 0x10000L, 0x10000L);
		assertArrayEquals(new long[] {0x10000L, 0L}, hit);
		// The vertical line at x 5.0 lies beyond the first segment's end.
		assertNull(FixedMath.intersectSegments(0L, 0L, 0x40000L, 0L, 0x50000L, -0x10000L, 0x50000L, 0x10000L));
		// lines still cross beyond the segment ends
		assertArrayEquals(new long[] {0x50000L, 0L}, FixedMath.intersectLines(0L, 0L, 0x40000L, 0L, 0x50000L, -0x10000L, 0x50000L, 0x10000L));
	}
}
