/*
 * Checks the turn rules of BilliardTable without the game screen. table() builds a table for a
 * mode (1 for 8-ball, 2 for 9-ball in these cases), and restore() rewrites the table's own
 * writeState output so chosen balls are off and the shot's record is preset. decide() then calls
 * simulate once and returns its outcome code. As the assertions read them, the codes are 0 turn
 * passes, 1 foul, 2 foul on the break, 3 turn kept, 4 shooter wins and 5 shooter loses.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * The turn rules: a shot's result is decided once every ball rests. Each case restores a table
 * state through readState (as a saved game is) and lets simulate decide it.
 */
public class BilliardTableTest {
	/**
	 * An x value that takes a ball off the table; restore writes it for every ball in potted and
	 * in off.
	 */
	static final long GONE = Long.MIN_VALUE;

	/** The game's table for uniform 11 x 10 cushion frames and 5 px balls, as ScreenCanvas builds it. */
	static BilliardTable table(int mode) {
		return new BilliardTable(null,
				new long[] {0, 12, 12, 0, 12, 12, 11, 22, 45, 67, 55, 55, 67, 55, 55, 56, 45, 22},
				new long[] {10, 20, 41, 60, 70, 91, 110, 100, 100, 101, 91, 70, 51, 41, 20, 0, 11, 11},
				new long[] {12, 12, 0, 12, 12, 0, 22, 45, 56, 55, 55, 67, 55, 55, 67, 45, 22, 11},
				new long[] {20, 41, 51, 70, 91, 101, 100, 100, 110, 91, 70, 60, 41, 20, 10, 11, 11, 0}, 80, 5, mode);
	}

	/**
	 * Decides a shot on a racked table: the balls in potted dropped in that order, off lists balls
	 * already gone before the shot, first is the first ball the cue ball touched.
	 */
	static int decide(BilliardTable t, int[] potted, int[] off, int first, int group, boolean breakShot) throws Exception {
		// The shot is decided by a single simulate(40) call on the restored state; its return
		// value is the outcome code.
		restore(t, potted, off, first, group, breakShot);
		return t.simulate(40);
	}

	static void restore(BilliardTable t, int[] potted, int[] off, int first, int group, boolean breakShot) throws Exception {
		// Round-tripping through writeState gives this table's own leading values and ball
		// positions, which restore edits instead of building the whole stream by hand.
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		t.writeState(new DataOutputStream(saved));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved.toByteArray()));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(in.readLong());
		out.writeInt(in.readInt());
		// The two ints the table wrote here are skipped just below and written as -1.
		out.writeInt(-1);
		out.writeInt(-1);
		in.readInt();
		in.readInt();
		long[] x = longs(in);
		long[] y = longs(in);
		// The two arrays after y are read only to move past them; sixteen zeros are written in
		// their place below.
		longs(in);
		longs(in);
		for (int i = 0; i < potted.length; i++) {
			x[potted[i]] = GONE;
		}
		for (int i = 0; i < off.length; i++) {
			x[off[i]] = GONE;
		}
		writeLongs(out, x);
		writeLongs(out, y);
		writeLongs(out, new long[16]);
		writeLongs(out, new long[16]);
		out.writeInt(16);
		// A 16-slot pot order: the potted balls in the order given, then -1 for the rest; for
		// example, potted {12, 3} writes 12, 3 and fourteen -1.
		for (int i = 0; i < 16; i++) {
			out.writeInt(i < potted.length ? potted[i] : -1);
		}
		out.writeLong(0);
		out.writeLong(0);
		out.writeLong(0);
		out.writeBoolean(false);
		out.writeLong(0);
		out.writeInt(16);
		for (int i = 0; i < 16; i++) {
			out.writeInt(0);
		}
		out.writeLong(0);
		for (int i = 0; i < 6; i++) {
			out.writeInt(-1);
		}
		// Every value must be written in the order readState reads it, since the stream carries no
		// field names. first is the first ball touched (-1 for none), and group is -1 while
		// undecided.
		out.writeInt(first);
		out.writeBoolean(true);
		out.writeInt(0);
		out.writeInt(group);
		out.writeBoolean(breakShot);
		t.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}

	static long[] longs(DataInputStream in) throws Exception {
		long[] a = new long[in.readInt()];
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readLong();
		}
		return a;
	}

	static void writeLongs(DataOutputStream out, long[] a) throws Exception {
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeLong(a[i]);
		}
	}

	static final int[] NONE = {};

	@Test
	public void aShotReboundsFromTheCushionsAndEnds() throws Exception {
		BilliardTable t = table(2);
		// With balls 1 to 9 taken off in 9-ball, the cue ball has nothing to hit.
		restore(t, NONE, new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9}, -1, -1, false);
		int startX = t.getCueScreenX();
		// full power to the right, along the head string: from cushion to cushion until it rests
		t.strike(102944L, 0x10000L, 0L, 0L);
		int outcome = -1;
		int minX = startX, maxX = startX;
		// At most 1500 frames of 40 ms, 60 simulated seconds; simulate returns a negative value
		// until every ball rests.
		for (int frame = 0; frame < 1500 && outcome < 0; frame++) {
			outcome = t.simulate(40);
			minX = Math.min(minX, t.getCueScreenX());
			maxX = Math.max(maxX, t.getCueScreenX());
		}
		assertEquals("touching no ball is a foul", 1, outcome);
		assertTrue("it went right and came back: " + minX + ".." + maxX, maxX > startX + 15 && minX < startX - 15);
		// 12 and 55 are the x values that recur in the frame arrays built by table().
		assertTrue("it stayed between the cushions: " + minX + ".." + maxX, minX > 12 && maxX < 55);
		assertEquals(80, t.getCueScreenY(), 1);
	}

	@Test
	public void eightBallGroupGoesToTheFirstLegalPot() throws Exception {
		BilliardTable t = table(1);
		// Ball 12 drops before 3, so the group follows the first pot even though 3 was touched
		// first.
		assertEquals("a legal pot keeps the turn", 3, decide(t, new int[] {12, 3}, NONE, 12, -1, false));
		assertEquals("the shooter (player 0) takes the high group: player 1 owns 1-7", 1, t.playerGroup);
		t = table(1);
		assertEquals(3, decide(t, new int[] {3}, NONE, 3, -1, false));
		assertEquals(0, t.playerGroup);
		t = table(1);
		// On a break a pot keeps the turn but assigns no group.
		assertEquals("no group on the break", 3, decide(t, new int[] {3}, NONE, 3, -1, true));
		assertEquals(-1, t.playerGroup);
	}

	@Test
	public void eightBallFouls() throws Exception {
		assertEquals("touching the other group first", 1, decide(table(1), new int[] {3}, NONE, 12, 0, false));
		assertEquals("touching nothing", 1, decide(table(1), NONE, NONE, -1, 0, false));
		// The same empty shot that gives 1 off the break gives 2 on it.
		assertEquals("a foul on the break", 2, decide(table(1), NONE, NONE, -1, -1, true));
		BilliardTable t = table(1);
		assertEquals("a scratch", 1, decide(t, new int[] {0}, NONE, 3, 0, false));
		// getCueScreenX returns Integer.MIN_VALUE while the cue ball is off the table.
		assertTrue("the cue ball is back on the table", t.getCueScreenX() != Integer.MIN_VALUE);
		assertEquals("no pot passes the turn", 0, decide(table(1), NONE, NONE, 3, 0, false));
	}

	@Test
	public void eightBallDecidesTheGame() throws Exception {
		int[] low = {1, 2, 3, 4, 5, 6, 7};
		assertEquals("the 8 with the group still up", 5, decide(table(1), new int[] {8}, NONE, 3, 0, false));
		// off removes the whole low group beforehand, so touching the 8 first is legal and potting
		// it wins.
		assertEquals("the 8 after clearing the group", 4, decide(table(1), new int[] {8}, low, 8, 0, false));
		assertEquals("the 8 and the cue ball", 5, decide(table(1), new int[] {8, 0}, low, 8, 0, false));
		// Both drop in one shot, and the 7 drops before the 8.
		assertEquals("the last group ball, then the 8", 4, decide(table(1), new int[] {7, 8}, new int[] {1, 2, 3, 4, 5, 6}, 7, 0, false));
	}

	@Test
	public void nineBallRules() throws Exception {
		assertEquals("the lowest ball first and a pot", 3, decide(table(2), new int[] {4}, NONE, 1, -1, false));
		// Ball 1 is still on the table when 2 is touched first, so the shot fouls although 1
		// drops.
		assertEquals("another ball first", 1, decide(table(2), new int[] {1}, NONE, 2, -1, false));
		assertEquals("the 9 on a legal shot wins", 4, decide(table(2), new int[] {9}, NONE, 1, -1, false));
		assertEquals("the 9 on a foul loses", 5, decide(table(2), new int[] {9}, NONE, 2, -1, false));
		assertEquals("a scratch", 1, decide(table(2), new int[] {0}, NONE, 1, -1, false));
	}
}
