/*
 * Simulates a pool table in fixed-point arithmetic and scores each finished shot. The constructor
 * converts pixel cushion segments into table units, derives pocket centres and radii, insets the
 * cushions by the ball radius and racks the balls. A caller aims with setCueVelocity, paint or the
 * automatic players, fires with strike, then calls simulate with the elapsed milliseconds each
 * frame until it returns a turn code instead of -1. Each simulate pass finds the earliest ball,
 * cushion or pocket event, resolves it, advances everything else to that moment and repeats. Ball
 * arrays, spin and per-shot counters are shared by all these steps, and writeState/readState save
 * and restore them in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Coordinates are 16.16 fixed-point table units with a constant 0x640000 added on input and
 * subtracted before every conversion to pixels. Ball id 0 is the cue ball. A ballX of
 * Long.MIN_VALUE (0x8000000000000000) marks a ball that is off the table entirely; any other
 * negative ballX marks a ball still rolling into a pocket, whose true x is the negated value.
 */
public final class BilliardTable
{
	/**
	 * Rack order for game mode 1: the 15 ids fill a triangle row by row, one ball in the first row
	 * up to five in the last.
	 */
	public static final int[] rackOrderA = {9, 7, 12, 15, 8, 1, 6, 10, 3, 14, 11, 2, 13, 4, 5};
	/**
	 * Rack order for every other mode: the 9 ids fill diamond rows of 1, 2, 3, 2 and 1 balls.
	 */
	public static final int[] rackOrderB = {1, 2, 3, 4, 9, 5, 6, 7, 8};
	/**
	 * One vector per pocket, a unit direction (diagonal for pockets 0, 2, 3 and 5, horizontal for
	 * 1 and 4) scaled by that pocket's radius; dropping balls roll along it and the automatic
	 * players aim at pocket centre plus this vector.
	 */
	public long cushions[][];
	/**
	 * Pixels per table unit, set in the constructor; unitsPerPixel is its reciprocal and converts
	 * pixels to units.
	 */
	private long pixelsPerUnit = 0x10000L;
	private long unitsPerPixel = 0x10000L;
	/**
	 * Only feeds stopThreshold.
	 */
	private final long rollingResistance = FixedMath.mul(FixedMath.toFixed(54L), FixedMath.ratio(28349L, 1000000L));
	/**
	 * The factor (1 - cushionDamping) is a decay rate applied to every moving ball per second of
	 * motion, not only at cushions: a ball at speed 1.0 loses 0.4 × t, so a 50 ms step slows it by
	 * 2 percent.
	 */
	private final long cushionDamping = FixedMath.ratio(600L, 1000L);
	/**
	 * A cushion rebound keeps this fraction, 0.8, of the reflected velocity.
	 */
	private final long collisionRestitution = FixedMath.ratio(8L, 10L);
	/**
	 * Balls whose speed has fallen to or below this are stopped outright by simulate.
	 */
	private final long stopThreshold = FixedMath.mul(FixedMath.ratio(50L, 1000L), FixedMath.mul(rollingResistance, cushionDamping * 100L));
	/**
	 * Starting values only; the constructor replaces diameter, radius and collisionDistanceSq from
	 * ballSize.
	 */
	private long ballDiameter = FixedMath.ratio(FixedMath.mul(FixedMath.toFixed(240L), FixedMath.ratio(4L, 5L)), FixedMath.toFixed(20L));
	private long ballRadius = ballDiameter / 2L;
	/**
	 * Squared centre distance at which two balls touch; pair collision times and the overlap
	 * fix-up both compare against it.
	 */
	private long collisionDistanceSq = FixedMath.mul(ballDiameter, ballDiameter);
	public long clock = 0L;
	/**
	 * Length of the current simulate call in seconds, from its elapsed milliseconds.
	 */
	public long frameSeconds = FixedMath.ratio(1L, 1000L);
	/**
	 * 1 selects the 15-ball rack, group targets and decideNineBallOutcome; any other value selects
	 * the 9-ball rack and decideEightBallOutcome.
	 */
	private int gameMode = -1;
	/**
	 * Segments run from (X1, Y1) to (X2, Y2), and each array holds two copies of the input. The
	 * first half is inset a full ball radius and the second half 0.9 radius; simulate, paint and
	 * the automatic aimer test hits against every entry of both halves.
	 */
	private long cushionX1[] = null;
	private long cushionY1[] = null;
	private long cushionX2[] = null;
	private long cushionY2[] = null;
	/**
	 * Rectangle for ball centres, from inset segments 1 and 10 in x and 16 and 7 in y, pulled a
	 * further radius inward. Simulate skips cushion tests for paths inside it, and placement and
	 * automatic aiming use it too.
	 */
	private long leftBound = 0L;
	private long rightBound = 0L;
	private long topBound = 0L;
	private long bottomBound = 0L;
	/**
	 * The pair in the last resolved collision. The next event search and the overlap fix-up skip
	 * this pair so the contact just handled is not found again at time zero, and the free advance
	 * skips both because resolveBallCollision already moved them.
	 */
	private int lastHitBallA = -1;
	private int lastHitBallB = -1;
	/**
	 * Pocket centres and radii, indexed 0 to 5.
	 */
	private long pocketCenterX[] = new long[6];
	private long pocketCenterY[] = new long[6];
	private long pocketRadius[] = new long[6];
	/**
	 * Per-ball state indexed by id 0 to 15. For a dropping ball, ballVelX holds its speed and
	 * ballVelY its pocket index.
	 */
	private long ballX[] = new long[16];
	private long ballY[] = new long[16];
	private long ballVelX[] = new long[16];
	private long ballVelY[] = new long[16];
	/**
	 * Buffers reused by getScreenX and getScreenY; each call overwrites what the previous one
	 * returned.
	 */
	private int screenX[] = new int[16];
	private int screenY[] = new int[16];
	/**
	 * Ids in the order they dropped during the current shot, -1 after the last; strike clears it
	 * and the outcome deciders read it.
	 */
	private int pocketedOrder[] = new int[16];
	/**
	 * Unit aim direction captured by strike before power scaling; the cue spin pushes the ball
	 * along it.
	 */
	private long savedVelX = 0L;
	private long savedVelY = 0L;
	/**
	 * cueSpinX is the forward or backward spin added along savedVel while spinPending is set;
	 * cueSpinY is side spin, spent at the cue ball's next cushion hit.
	 */
	private long cueSpinX = 0L;
	private boolean spinPending = true;
	private long cueSpinY = 0L;
	/**
	 * Scratch list of moving ball ids, rebuilt at each event step.
	 */
	private int activeBallIds[] = new int[16];
	/**
	 * Time still to simulate in the current call; each event subtracts its time.
	 */
	private long remainingTime = 0L;
	private int shotCount = 0;
	private int subStepCount = 0;
	private int stepCount = 0;
	private int cushionHitCount = 0;
	/**
	 * Ball and segment index of the last cushion hit, skipped for one event search as
	 * lastHitBallA/B are.
	 */
	private int lastCushionBall = -1;
	private int lastCushionPocket = -1;
	/**
	 * cushionHitTime writes aimPoint for every in-range hit it finds; pendingAimPoint copies it at
	 * the moment that hit becomes the earliest, because later candidates would overwrite aimPoint.
	 */
	private long pendingAimPoint[] = new long[2];
	private long aimPoint[] = new long[2];
	/**
	 * First ball the cue ball touched this shot, -1 while none.
	 */
	private int firstContactBall = -1;
	/**
	 * Set when any ball reaches a cushion or a pocket during the shot; when false, both deciders
	 * rule against the shooter.
	 */
	private boolean hadContact = false;
	/**
	 * Table y of the head string, offset like all table coordinates; while ballInHand the cue ball
	 * cannot be placed at a smaller y.
	 */
	private long headStringY = 0L;
	/**
	 * Index 0 or 1 of the player about to shoot.
	 */
	private int currentPlayer = 0;
	/**
	 * Index of the player who owns balls 1 to 7, the other player owning 9 to 15; -1 while groups
	 * are unassigned.
	 */
	public int playerGroup = -1;
	/**
	 * Set at construction. While set it limits cue placement to y ≥ headStringY, makes shoot aim
	 * at ball 9 and turns turn-ending results into code 2 instead of 1; every outcome with code 0
	 * to 3 leaves it false.
	 */
	private boolean ballInHand = true;
	/**
	 * Receives a sprite and pixel position whenever a ball leaves play.
	 */
	private ScreenCanvas listener;
	/**
	 * Power and angle of the last strike.
	 */
	public long powerScale = 0L;
	public long aimAngle = 0L;
	/**
	 * Half of ballSize in pixels, added to sprite-corner positions in paint to reach ball centres.
	 */
	private int screenOffset = 0;

	/**
	 * The four arrays are pixel segment endpoints, three segments per pocket. Each needs at least
	 * 18 entries, because the loops below touch first-half indices up to 17 and yBottomRight[8].
	 */
	public BilliardTable(ScreenCanvas listener, long xTopLeft[], long yTopLeft[], long xBottomRight[], long yBottomRight[], long headStringY, int ballSize, int gameMode)
	{
		cushionX1 = new long[xTopLeft.length * 2];
		cushionX2 = new long[xBottomRight.length * 2];
		cushionY1 = new long[yTopLeft.length * 2];
		cushionY2 = new long[yBottomRight.length * 2];
		this.gameMode = gameMode;
		this.listener = listener;
		// The pixel span from segment 0's start y to segment 8's end y, divided by a fixed
		// constant, gives pixels per table unit.
		pixelsPerUnit = FixedMath.div(FixedMath.toFixed(yBottomRight[8] - yTopLeft[0]), 16646144L);
		unitsPerPixel = FixedMath.div(0x10000L, pixelsPerUnit);
		this.headStringY = FixedMath.mul(FixedMath.toFixed(headStringY), unitsPerPixel) + 0x640000L;
		for(int i = 0;i < xTopLeft.length;i++)
		{
			// Each input segment goes into both halves, converted to units and shifted by the
			// table offset.
			cushionX1[i] = cushionX1[i + xTopLeft.length] = FixedMath.mul(FixedMath.toFixed(xTopLeft[i]),      unitsPerPixel) + 0x640000L;
			cushionY1[i] = cushionY1[i + xTopLeft.length] = FixedMath.mul(FixedMath.toFixed(yTopLeft[i]),      unitsPerPixel) + 0x640000L;
			cushionX2[i] = cushionX2[i + xTopLeft.length] = FixedMath.mul(FixedMath.toFixed(xBottomRight[i]), unitsPerPixel) + 0x640000L;
			cushionY2[i] = cushionY2[i + xTopLeft.length] = FixedMath.mul(FixedMath.toFixed(yBottomRight[i]), unitsPerPixel) + 0x640000L;
		}
		for(int i = 0;i < 6;i++)
		{
			// With 18 segments per half, pocket 1 takes a = 21 and b = (21 + 17) % 36 = 2; both
			// halves are still identical, so the centre is the midpoint of the gap between segment
			// 2's end and segment 3's start.
			int a = cushionX1.length / 2 + i * 3;
			int b = (a + (18 - 1)) % cushionX1.length;
			pocketCenterX[i] = (cushionX1[a] + cushionX2[b]) / 2L;
			pocketCenterY[i] = (cushionY1[a] + cushionY2[b]) / 2L;
		}
		screenOffset = ballSize / 2;
		ballDiameter = FixedMath.mul(FixedMath.toFixed(ballSize), unitsPerPixel);
		ballRadius = ballDiameter / 2L;
		collisionDistanceSq = FixedMath.mul(ballDiameter, ballDiameter);
		for(int i = 0;i < 6;i++)
		{
			int a = i * 3;
			// Normal (dy, -dx) of the middle segment of pocket i's three, scaled to one radius; it
			// moves those three first-half segments a full radius and their second-half copies 0.9
			// radius.
			long pocketNormal[] = FixedMath.scale(FixedMath.normalize(cushionY2[a + 1] - cushionY1[a + 1], -(cushionX2[a + 1] - cushionX1[a + 1])), ballRadius);
			int b = a + xTopLeft.length;
			long bottomNormal[] = FixedMath.scale(pocketNormal, FixedMath.ratio(9L, 10L));
			for(int j = 0;j < 3;j++)
			{
				cushionX1[a + j] += pocketNormal[0];
				cushionX2[a + j] += pocketNormal[0];
				cushionY1[a + j] += pocketNormal[1];
				cushionY2[a + j] += pocketNormal[1];
				cushionX1[b + j] += bottomNormal[0];
				cushionX2[b + j] += bottomNormal[0];
				cushionY1[b + j] += bottomNormal[1];
				cushionY2[b + j] += bottomNormal[1];
			}
		}
		for(int i = 0;i < 6;i++)
		{
			int a = cushionX1.length / 2 + i * 3;
			int b = (a + (18 - 1)) % cushionX1.length;
			// Measured after the inset: half the gap between second-half segment 3i's start and
			// the end of the first-half segment before it.
			pocketRadius[i] = FixedMath.length(cushionX1[a] - cushionX2[b], cushionY1[a] - cushionY2[b]) / 2L;
		}
		// Four pairs, (2,1), (3,4), (11,10) and (12,13), are reshaped in both halves: sideA moves
		// a further half radius along its normal, then the two segments are cut at their
		// intersection so they meet there.
		for(int i = 0;i < 4;i++)
		{
			boolean inward = true;
			int sideA = 2;
			int sideB = 1;
			switch(i)
			{
			default:
				break;

			case 1:
				sideA = 3;
				sideB = 4;
				break;

			case 0:
				sideA = 2;
				sideB = 1;
				inward = false;
				break;

			case 2:
				sideA = 11;
				sideB = 10;
				inward = false;
				break;

			case 3:
				sideA = 12;
				sideB = 13;
				break;
			}
			long sideNormal[] = FixedMath.scale(FixedMath.normalize(cushionY2[sideA] - cushionY1[sideA], -(cushionX2[sideA] - cushionX1[sideA])), ballRadius / 2L);
			for(int j = 0;j < 2;j++)
			{
				// j = 0 works on the first half and j = 1 on the second; a and b are sideA and
				// sideB within that half.
				int a = j * cushionX1.length / 2 + sideA;
				cushionX1[a] += sideNormal[0];
				cushionX2[a] += sideNormal[0];
				cushionY1[a] += sideNormal[1];
				cushionY2[a] += sideNormal[1];
				int b = j * cushionX1.length / 2 + sideB;
				long intersection[] = FixedMath.intersectLines(cushionX1[a], cushionY1[a], cushionX2[a], cushionY2[a], cushionX1[b], cushionY1[b], cushionX2[b], cushionY2[b]);
				if(inward)
				{
					cushionX1[b] = intersection[0];
					cushionY1[b] = intersection[1];
					cushionX2[a] = intersection[0];
					cushionY2[a] = intersection[1];
					cushionX1[a] += cushionX1[a] - intersection[0];
					cushionY1[a] += cushionY1[a] - intersection[1];
					continue;
				}
				cushionX2[b] = intersection[0];
				cushionY2[b] = intersection[1];
				cushionX1[a] = intersection[0];
				cushionY1[a] = intersection[1];
				cushionX2[a] += cushionX2[a] - intersection[0];
				cushionY2[a] += cushionY2[a] - intersection[1];
			}
		}
		leftBound = cushionX1[1] + ballRadius;
		rightBound = cushionX2[10] - ballRadius;
		topBound = cushionY1[16] + ballRadius;
		bottomBound = cushionY2[7] - ballRadius;
		cushions = (new long[][] {
				FixedMath.scale(FixedMath.normalize(0x10000L, 0x10000L), pocketRadius[0]), FixedMath.scale(new long[] {
					0x10000L, 0L
				}, pocketRadius[1]), FixedMath.scale(FixedMath.normalize(0x10000L, -0x10000L), pocketRadius[2]), FixedMath.scale(FixedMath.normalize(-0x10000L, -0x10000L), pocketRadius[3]), FixedMath.scale(new long[] {
					-0x10000L, 0L
				}, pocketRadius[4]), FixedMath.scale(FixedMath.normalize(-0x10000L, 0x10000L), pocketRadius[5])
		});
		// Racking reads the bounds, headStringY and ballDiameter, so it must run after all of them
		// are set.
		rackBalls();
	}

	/**
	 * Writes clock, rules state, ball arrays and shot counters in the exact order readState reads
	 * them, arrays with a length prefix. Geometry, scale, the listener, powerScale and aimAngle
	 * are not written, so the reading table must be built with the same layout.
	 */
	public final void writeState(DataOutputStream stream) throws IOException
	{
		stream.writeLong(clock);
		stream.writeInt(gameMode);
		stream.writeInt(lastHitBallA);
		stream.writeInt(lastHitBallB);
		writeLongs(stream, ballX);
		writeLongs(stream, ballY);
		writeLongs(stream, ballVelX);
		writeLongs(stream, ballVelY);
		writeInts(stream, pocketedOrder);
		stream.writeLong(savedVelX);
		stream.writeLong(savedVelY);
		stream.writeLong(cueSpinX);
		stream.writeBoolean(spinPending);
		stream.writeLong(cueSpinY);
		writeInts(stream, activeBallIds);
		stream.writeLong(remainingTime);
		stream.writeInt(shotCount);
		stream.writeInt(subStepCount);
		stream.writeInt(stepCount);
		stream.writeInt(cushionHitCount);
		stream.writeInt(lastCushionBall);
		stream.writeInt(lastCushionPocket);
		stream.writeInt(firstContactBall);
		stream.writeBoolean(hadContact);
		stream.writeInt(currentPlayer);
		stream.writeInt(playerGroup);
		stream.writeBoolean(ballInHand);
	}

	private static void writeInts(DataOutputStream stream, int values[]) throws IOException
	{
		// Length as an int, then each element; readInts reads the same form.
		stream.writeInt(values.length);
		for(int i = 0;i < values.length;i++)
			stream.writeInt(values[i]);

	}

	private static int[] readInts(DataInputStream stream) throws IOException
	{
		// A negative stored count makes the allocation throw NegativeArraySizeException; the array
		// gets whatever length was stored.
		int count = stream.readInt();
		int values[] = new int[count];
		for(int i = 0;i < count;i++)
			values[i] = stream.readInt();

		return values;
	}

	private static void writeLongs(DataOutputStream stream, long values[]) throws IOException
	{
		stream.writeInt(values.length);
		for(int i = 0;i < values.length;i++)
			stream.writeLong(values[i]);

	}

	private static long[] readLongs(DataInputStream stream) throws IOException
	{
		int count = stream.readInt();
		long values[] = new long[count];
		for(int i = 0;i < count;i++)
			values[i] = stream.readLong();

		return values;
	}

	/**
	 * Mirrors writeState field for field; a change to the order in one method must be made in the
	 * other. Array fields are replaced by newly read arrays.
	 */
	public final void readState(DataInputStream stream) throws IOException
	{
		clock = stream.readLong();
		gameMode = stream.readInt();
		lastHitBallA = stream.readInt();
		lastHitBallB = stream.readInt();
		ballX = readLongs(stream);
		ballY = readLongs(stream);
		ballVelX = readLongs(stream);
		ballVelY = readLongs(stream);
		pocketedOrder = readInts(stream);
		savedVelX = stream.readLong();
		savedVelY = stream.readLong();
		cueSpinX = stream.readLong();
		spinPending = stream.readBoolean();
		cueSpinY = stream.readLong();
		activeBallIds = readInts(stream);
		remainingTime = stream.readLong();
		shotCount = stream.readInt();
		subStepCount = stream.readInt();
		stepCount = stream.readInt();
		cushionHitCount = stream.readInt();
		lastCushionBall = stream.readInt();
		lastCushionPocket = stream.readInt();
		firstContactBall = stream.readInt();
		hadContact = stream.readBoolean();
		currentPlayer = stream.readInt();
		playerGroup = stream.readInt();
		ballInHand = stream.readBoolean();
	}

	private void rackBalls()
	{
		// The first row starts at the table's x centre, a quarter of the way down from the top
		// bound.
		long startX = (leftBound + rightBound) / 2L;
		long startY = topBound + (bottomBound - topBound) / 4L;
		// Half a pixel in table units, left as a gap between neighbouring balls.
		long spacing = FixedMath.mul(0x10000L, unitsPerPixel) / 2L;
		// Each row shifts left by a radius plus the gap and up by sqrt(d² − r²) = r·√3 plus the
		// gap, the row height of touching balls in a triangle.
		long rowDX = -ballRadius - spacing;
		long rowDY = -FixedMath.sqrt(collisionDistanceSq - FixedMath.mul(ballRadius, ballRadius)) - spacing;
		ballX[0] = startX;
		// The cue ball starts at the x centre on the head string.
		ballY[0] = headStringY;
		if(gameMode == 1)
		{
			int r = -1;
			for(int y = 0;y < 5;y++)
			{
				for(int x = 0;x <= y;x++)
				{
					int i = rackOrderA[++r];
					// Balls in a row step one diameter plus gap apart. Java's % keeps the
					// dividend's sign, so the jitter on each axis stays strictly between
					// −spacing/5 and spacing/5.
					ballX[i] = startX + x * (ballDiameter + spacing) + LcgRandom.nextLong() % (spacing / 5L);
					ballY[i] = startY + LcgRandom.nextLong() % (spacing / 5L);
				}

				startX += rowDX;
				startY += rowDY;
			}

			return;
		}
		// diamond rack: rows of 1, 2, 3, 2, 1 balls
		int r = -1;
		int w = 0;
		int dir = 1;
		for(int y = 0;y < 5;y++)
		{
			// w runs 1, 2, 3, then exceeds 3 and turns into 2 and 1. Row starts trace as S, S+R,
			// S+2R, then S+3R−2R = S+R, then S, with R = rowDX, which centres the diamond.
			if((w += dir) > 3)
			{
				dir = -1;
				w -= 2;
				startX -= rowDX * 2L;
			}
			for(int x = 0;x < w;x++)
			{
				int i = rackOrderB[++r];
				ballX[i] = startX + x * (ballDiameter + spacing) + LcgRandom.nextLong() % (spacing / 5L);
				ballY[i] = startY + LcgRandom.nextLong() % (spacing / 5L);
			}

			startX += rowDX * dir;
			startY += rowDY;
		}

		// Ids 10 to 15 are unused in this mode and marked off the table.
		for(int j = 10;j < ballX.length;j++)
			ballX[j] = 0x8000000000000000L;

	}

	private boolean isPlaceable(int screenX, int screenY)
	{
		// Turns an absolute pixel position into a pixel offset from the cue ball's current centre,
		// so isValidPosition moves the cue ball to that position.
		return isValidPosition(screenX - FixedMath.toInt(FixedMath.mul(ballX[0] - 0x640000L, pixelsPerUnit)), screenY - FixedMath.toInt(FixedMath.mul(ballY[0] - 0x640000L, pixelsPerUnit)));
	}

	public final boolean isValidPosition(int dx, int dy)
	{
		return isValidPosition(FixedMath.toFixed(dx), FixedMath.toFixed(dy));
	}

	/**
	 * Moves the cue ball by (dx, dy) pixels, converted to units and pulled back when outside the
	 * bounds widened by a radius. The move is kept even when false is returned, which callers rely
	 * on to place the ball. False means a live object ball lies within one diameter or on the same
	 * point.
	 */
	public final boolean isValidPosition(long dx, long dy)
	{
		dx = FixedMath.mul(dx, unitsPerPixel);
		dy = FixedMath.mul(dy, unitsPerPixel);
		long ax = ballX[0] + dx;
		long ay = ballY[0] + dy;
		if(ax < leftBound - ballRadius)
			ax = (leftBound - ballRadius) - 10L;
		else
		if(ax > rightBound + ballRadius)
			ax = (rightBound + ballRadius) - 10L;
		// While ballInHand a y smaller than headStringY is raised to it, and the top and bottom
		// checks are then skipped.
		if(ballInHand && ay < headStringY)
			ay = headStringY;
		else
		if(ay < topBound - ballRadius)
			ay = (topBound - ballRadius) - 10L;
		else
		if(ay > bottomBound + ballRadius)
			ay = (bottomBound + ballRadius) - 10L;
		ballX[0] = ax;
		ballY[0] = ay;
		for(int i = 1;i < ballX.length;i++)
			if(ballX[i] >= 0L && ((ballX[i] == ax && ballY[i] == ay) || FixedMath.length(ballX[i] - ax, ballY[i] - ay) < ballDiameter))
				return false;

		return true;
	}

	public final int[] getScreenX()
	{
		// Pixel x of each sprite's corner, centre minus radius. Off-table balls report
		// Integer.MIN_VALUE; dropping balls use the absolute x so they are drawn while rolling in.
		for(int i = 16;--i >= 0;)
			if(ballX[i] == 0x8000000000000000L)
				screenX[i] = 0x80000000;
			else
				screenX[i] = FixedMath.toInt(FixedMath.mul(FixedMath.abs(ballX[i]) - 0x640000L - ballRadius, pixelsPerUnit));

		return screenX;
	}

	public final int[] getScreenY()
	{
		// Same conversion for y, with no off-table check.
		for(int i = 16;--i >= 0;)
			screenY[i] = FixedMath.toInt(FixedMath.mul(ballY[i] - 0x640000L - ballRadius, pixelsPerUnit));

		return screenY;
	}

	public final int getCueScreenX()
	{
		// Pixel centre of the cue ball, with no radius subtracted.
		if(ballX[0] == 0x8000000000000000L)
			return 0x80000000;
		else
			return FixedMath.toInt(FixedMath.mul(FixedMath.abs(ballX[0]) - 0x640000L, pixelsPerUnit));
	}

	public final int getCueScreenY()
	{
		return FixedMath.toInt(FixedMath.mul(ballY[0] - 0x640000L, pixelsPerUnit));
	}

	public final long getSpeed(int i)
	{
		// Ids beyond the arrays and balls with negative x report zero.
		if(i >= ballVelX.length || ballX[i] < 0L)
			return 0L;
		long vx = ballVelX[i];
		long vy = ballVelY[i];
		long ox = vx >= 0L ? vx : -vx;
		long oy = vy >= 0L ? vy : -vy;
		if(ox > oy)
			return vx + oy;
		else
			return ox + vy;
	}

	/**
	 * Starts a shot: clears pocketedOrder and the contact flags, sets the cue direction from
	 * angle, keeps that unit direction in savedVel, then derives spin from the tip offsets and
	 * scales velocity and spin by power. offsetY becomes cueSpinX with its sign flipped, offsetX
	 * becomes side spin cueSpinY.
	 */
	public final void strike(long angle, long power, long offsetX, long offsetY)
	{
		powerScale = power;
		aimAngle = angle;
		for(int i = 0;i < 16;i++)
			pocketedOrder[i] = -1;

		hadContact = false;
		firstContactBall = -1;
		setCueVelocity(angle);
		savedVelX = ballVelX[0];
		savedVelY = ballVelY[0];
		cueSpinX = -FixedMath.mul(5L * offsetY, power * 313L) / 2L;
		cueSpinY = FixedMath.mul(5L * offsetX, power * 313L) / 2L;
		ballVelX[0] = FixedMath.mul(ballVelX[0], power * 313L);
		ballVelY[0] = FixedMath.mul(ballVelY[0], power * 313L);
		spinPending = true;
	}

	public final void setCueVelocity(long angle)
	{
		// Rotates the unit vector (0, −1) by angle, so angle 0 points toward smaller y; paint
		// draws the guide along this velocity.
		long dir[] = FixedMath.rotate(angle, 0L, -0x10000L);
		ballVelX[0] = dir[0];
		ballVelY[0] = dir[1];
	}

	private int[] listLiveBallsOrNull()
	{
		// Mode 1 gives the shooter's group; other modes give only the lowest-numbered live object
		// ball, or null once none is left.
		if(gameMode == 1)
			return listBallsInGroup();
		else
			return findFirstLiveBall();
	}

	public final int[] getTargetBalls()
	{
		// Mode 1 gives the shooter's group; other modes give every live object ball.
		if(gameMode == 1)
			return listBallsInGroup();
		else
			return listLiveBalls();
	}

	private int[] listLiveBalls()
	{
		// Counts live object balls first, then fills from the top id down so the result comes out
		// in ascending order.
		int n = 0;
		for(int i = 1;i < ballX.length;i++)
			if(ballX[i] >= 0L)
				n++;

		int a[] = new int[n];
		for(int i = ballX.length;--i > 0;)
			if(ballX[i] >= 0L)
				a[--n] = i;

		return a;
	}

	private int[] findFirstLiveBall()
	{
		for(int i = 1;i < ballX.length;i++)
			if(ballX[i] >= 0L)
				return (new int[] {
					i
				});

		return null;
	}

	private int[] listBallsInGroup()
	{
		int n = 0;
		int a[];
		// Unassigned groups give every live object ball except 8. Otherwise the shooter's group is
		// listed: 1 to 7 when playerGroup equals currentPlayer, 9 to 15 when not, falling back to
		// {8} once that group has no live ball.
		if(playerGroup < 0)
		{
			for(int i = 1;i < 16;i++)
				if(ballX[i] >= 0L)
					n++;

			// Ball 8 was counted above when live, so it is taken back out.
			if(ballX[8] >= 0L)
				n--;
			a = new int[n];
			n = -1;
			for(int i = 1;i < 16;i++)
				if(ballX[i] >= 0L && i != 8)
					a[++n] = i;

		} else
		if(playerGroup == currentPlayer)
		{
			for(int i = 1;i < 8;i++)
				if(ballX[i] >= 0L)
					n++;

			if(n == 0)
			{
				a = (new int[] {
					8
				});
			} else
			{
				a = new int[n];
				n = -1;
				for(int i = 1;i < 8;i++)
					if(ballX[i] >= 0L)
						a[++n] = i;

			}
		} else
		{
			for(int i = 9;i < 16;i++)
				if(ballX[i] >= 0L)
					n++;

			if(n == 0)
			{
				a = (new int[] {
					8
				});
			} else
			{
				a = new int[n];
				n = -1;
				for(int i = 9;i < 16;i++)
					if(ballX[i] >= 0L)
						a[++n] = i;

			}
		}
		return a;
	}

	public final long[] getBallDistances()
	{
		// The angle from the cue ball to each target, in getTargetBalls order.
		int a[] = getTargetBalls();
		long n[] = new long[a.length];
		for(int i = 0;i < a.length;i++)
			n[i] = distanceFromCue(a[i]);

		return n;
	}

	public final long[] getSortedDistances()
	{
		int a[] = getTargetBalls();
		long r[] = new long[a.length];
		// Unfilled slots hold 0x7fffffff, so each value is inserted before the first larger entry.
		// Values 5, 3, 7 give [5,M,M], then [3,5,M], then [3,5,7], with M the filler.
		for(int i = 0;i < r.length;i++)
			r[i] = 0x7fffffffL;

		for(int i = 0;i < a.length;i++)
		{
			long d = distanceFromCue(a[i]);
			for(int j = 0;j <= i;j++)
				if(r[j] > d)
				{
					System.arraycopy(r, j, r, j + 1, r.length - j - 1);
					r[j] = d;
					break;
				}

		}

		return r;
	}

	private long distanceFromCue(int i)
	{
		// Returns the fixed-point direction angle from the cue ball to ball i, as computeAngle
		// measures it, not a length.
		return computeAngle(ballX[i] - ballX[0], ballY[i] - ballY[0]);
	}

	// Advances the simulation event by event; once all balls are at rest the turn outcome is returned, otherwise -1.
	public final int simulate(long elapsedMs)
	{
		// A zero interval does nothing and reports that play is still in progress.
		if(elapsedMs == 0L)
			return -1;
		frameSeconds = FixedMath.ratio(elapsedMs, 1000L);
		shotCount++;
		subStepCount = 0;
		cushionHitCount = 0;
		++subStepCount;
		stepCount = 0;
		// Each pass handles one event. It returns the outcome once nothing moves and no spin is
		// pending, or -1 once the interval is used up.
		for(remainingTime = frameSeconds;remainingTime > 0L;)
		{
			++stepCount;
			int activeCount = 0;
			for(int i = 0;i < 16;i++)
			{
				if(ballX[i] != 0x8000000000000000L && (ballVelX[i] != 0L || ballVelY[i] != 0L))
				{
					activeBallIds[activeCount] = i;
					++activeCount;
				}
			}

			// spinPending keeps the shot open while the cue spin is unresolved, even with every
			// ball at rest.
			if(activeCount == 0 && !spinPending)
				return decideTurnOutcome();
			long nextEventTime = remainingTime;
			int firstBall = -1;
			int secondBall = -1;
			int firstCushionBall = -1;
			int firstCushionPocket = -1;
			// 0: two balls collide, 1: ball hits a cushion, 2: ball drops into a pocket
			int eventType = -1;
			int secondCushionPocket = -1;
			int wasReprocessed = 1;
			// The search restarts from scratch whenever a contact is found at time zero, because
			// resolving it on the spot changes velocities every other candidate was computed from.
			while(wasReprocessed != 0) 
			{
				wasReprocessed = 0;
				nextEventTime = remainingTime;
				firstBall = -1;
				secondBall = -1;
				firstCushionBall = -1;
				eventType = -1;
				secondCushionPocket = -1;
				label0:
				for(int i = 0;i < activeCount && wasReprocessed == 0;i++)
				{
					int ballId = activeBallIds[i];
					long t;
					long move1x = ballX[ballId];
					// Bounding box of the ball's path over remainingTime, endpoints sorted and
					// grown by a diameter, used to skip distant pockets, balls and cushions
					// cheaply.
					long move2x = move1x + FixedMath.mul(ballVelX[ballId], remainingTime);
					long move1y = ballY[ballId];
					long move2y = move1y + FixedMath.mul(ballVelY[ballId], remainingTime);
					if(move2x < move1x)
					{
						long tmp = move1x;
						move1x = move2x;
						move2x = tmp;
					}
					if(move1y > move2y)
					{
						long tmp = move1y;
						move1y = move2y;
						move2y = tmp;
					}
					long sweep1x = move1x - ballDiameter;
					long sweep2x = move2x + ballDiameter;
					long sweep1y = move1y - ballDiameter;
					long sweep2y = move2y + ballDiameter;
					for(int pocketIndex = 0;pocketIndex < pocketCenterX.length;pocketIndex++)
					{
						long focx = pocketCenterX[pocketIndex];
						long focy = pocketCenterY[pocketIndex];
						long frad = pocketRadius[pocketIndex];
						// A pocket outside the box grown by its radius cannot be reached this
						// step.
						if(focx <= sweep1x - frad || focx >= sweep2x + frad || focy <= sweep1y - frad || focy >= sweep2y + frad)
							continue;
						// The ball drops when its centre comes within sqrt(r² + R²) of the pocket
						// centre, r the ball radius and R the pocket radius. Because of <=, a
						// pocket wins a tie with the current earliest candidate.
						long prt = FixedMath.mul(ballRadius, ballRadius) + FixedMath.mul(frad, frad);
						if((t = ballCollisionTime(remainingTime, ballX[ballId], ballY[ballId], ballVelX[ballId], ballVelY[ballId], focx, focy, 0L, 0L, prt)) <= nextEventTime)
						{
							eventType = 2;
							nextEventTime = t;
							firstBall = ballId;
							secondCushionPocket = pocketIndex;
						}
					}

					for(int otherBallId = 0;otherBallId < 16 && wasReprocessed == 0;otherBallId++)
					{
						// Skips the ball itself, the pair just resolved and balls not on the
						// table.
						if(otherBallId == ballId || (otherBallId == lastHitBallA && ballId == lastHitBallB) || (otherBallId == lastHitBallB && ballId == lastHitBallA) || ballX[otherBallId] < 0L)
							continue;
						// A moving partner with a lower id is also in activeBallIds and already
						// tested this pair as the outer ball; still balls are tested from every
						// mover.
						if((ballVelX[otherBallId] != 0L || ballVelY[otherBallId] != 0L) && otherBallId <= ballId)
							continue;
						long vm1y = ballY[otherBallId];
						long vm2y = vm1y + FixedMath.mul(ballVelY[otherBallId], remainingTime);
						if(vm1y > vm2y)
						{
							long tmp = vm1y;
							vm1y = vm2y;
							vm2y = tmp;
						}
						vm1y -= ballDiameter;
						vm2y += ballDiameter;
						// The partner's own sweep box must overlap this ball's in y, then in x
						// below, before the exact time is solved.
						if(sweep2y <= vm1y || sweep1y >= vm2y)
							continue;
						long vm1x = ballX[otherBallId];
						long vm2x = vm1x + FixedMath.mul(ballVelX[otherBallId], remainingTime);
						if(vm2x < vm1x)
						{
							long tmp = vm1x;
							vm1x = vm2x;
							vm2x = tmp;
						}
						vm1x -= ballDiameter;
						vm2x += ballDiameter;
						if(sweep1x >= vm2x || sweep2x <= vm1x || (t = ballPairTime(remainingTime, ballId, otherBallId)) >= nextEventTime)
							continue;
						// A positive time becomes the candidate. A zero time means the balls touch
						// now, so the collision is resolved on the spot and the search restarts.
						if(t > 0L)
						{
							eventType = 0;
							nextEventTime = t;
							firstBall = ballId;
							secondBall = otherBallId;
							continue;
						}
						resolveBallCollision(0L, ballId, otherBallId);
						wasReprocessed = 1;
						continue label0;
					}

					// A path that stays inside the inner rectangle cannot reach any cushion
					// segment.
					if(sweep1x > leftBound && sweep2x < rightBound && sweep1y > topBound && sweep2y < bottomBound)
						continue;
					for(int cushionId = 0;cushionId < cushionX1.length && wasReprocessed == 0;cushionId++)
					{
						// Skips the segment this ball has just bounced off.
						if(ballId == lastCushionBall && cushionId == lastCushionPocket)
							continue;
						if((t = cushionHitTime(remainingTime, ballId, cushionId)) >= nextEventTime)
							continue;
						if(t > 0L)
						{
							eventType = 1;
							nextEventTime = t;
							firstCushionBall = ballId;
							firstCushionPocket = cushionId;
							// The contact point is saved now, since cushionHitTime overwrites
							// aimPoint for every later hit it finds.
							pendingAimPoint[0] = aimPoint[0];
							pendingAimPoint[1] = aimPoint[1];
							continue;
						}
						// A zero-time cushion hit is reflected in place, without moving the ball,
						// and the search restarts.
						resolveCushionHit(0L, ballId, cushionId, null);
						wasReprocessed = 1;
						break;
					}

				}

			}

			if(eventType == 0)
			{
				resolveBallCollision(nextEventTime, firstBall, secondBall);
				firstCushionBall = -1;
				// The cue ball is id 0, so OR yields the other id: 0 | 5 = 5.
				if((firstBall == 0 || secondBall == 0) && firstContactBall < 0)
					firstContactBall = firstBall | secondBall;
			} else
			if(eventType == 1)
			{
				resolveCushionHit(nextEventTime, firstCushionBall, firstCushionPocket, pendingAimPoint);
				firstBall = -1;
				secondBall = -1;
				// Reaching a cushion counts as contact for the outcome rules.
				hadContact = true;
			} else
			if(eventType == 2)
			{
				// Appends the ball to the first free pocketedOrder slot and turns it into a
				// dropping ball: x negated, speed in ballVelX, pocket index in ballVelY.
				int slot = 0;
				do
				{
					if(slot >= 16)
						break;
					if(pocketedOrder[slot] < 0)
					{
						pocketedOrder[slot] = firstBall;
						ballX[firstBall] *= -1L;
						ballVelX[firstBall] = FixedMath.length(ballVelX[firstBall], ballVelY[firstBall]);
						ballVelY[firstBall] = secondCushionPocket;
						hadContact = true;
						firstBall = -1;
						secondBall = -1;
						break;
					}
					slot++;
				} while(true);
			} else
			{
				// With no event, the whole remaining interval is spent moving balls.
				nextEventTime = remainingTime;
			}
			remainingTime -= nextEventTime;
			// Records this event's participants so the next search and the free advance skip them;
			// after a pocket drop both ball slots are -1.
			lastHitBallA = firstBall;
			lastHitBallB = secondBall;
			lastCushionBall = firstCushionBall;
			lastCushionPocket = firstCushionPocket;
			if(nextEventTime > 0L)
			{
				// Advances every uninvolved moving ball in a straight line by the event time, then
				// decays its velocity by v·(1 − cushionDamping)·t; a ball at or under
				// stopThreshold is stopped without moving.
				for(int i = 0;i < 16;i++)
				{
					if(i == lastHitBallA || i == lastHitBallB || i == lastCushionBall)
						continue;
					if(ballX[i] >= 0L && (ballVelX[i] != 0L || ballVelY[i] != 0L))
					{
						if(FixedMath.length(ballVelX[i], ballVelY[i]) <= stopThreshold)
						{
							ballVelX[i] = 0L;
							ballVelY[i] = 0L;
							continue;
						}
						ballX[i] += FixedMath.mul(ballVelX[i], nextEventTime);
						ballY[i] += FixedMath.mul(ballVelY[i], nextEventTime);
						ballVelX[i] -= FixedMath.mul(FixedMath.mul(ballVelX[i], 0x10000L - cushionDamping), nextEventTime);
						ballVelY[i] -= FixedMath.mul(FixedMath.mul(ballVelY[i], 0x10000L - cushionDamping), nextEventTime);
						continue;
					}
					// Only dropping balls go on from here; removed and resting balls are skipped.
					if(ballX[i] == 0x8000000000000000L || ballX[i] >= 0L)
						continue;
					// a pocketed ball keeps its pocket index in its y velocity and rolls into the pocket
					int pocketIndex = (int)ballVelY[i];
					long aa[] = FixedMath.scale(FixedMath.normalize(cushions[pocketIndex][0], cushions[pocketIndex][1]), FixedMath.mul(ballVelX[i], nextEventTime));
					// The ball moves its speed times the time along the negated pocket vector;
					// since ballX is stored negated, adding aa[0] lowers its true x.
					ballX[i] += aa[0];
					ballY[i] -= aa[1];
					// Keeps the stored x negative so the ball stays marked as dropping.
					if(ballX[i] >= 0L)
						ballX[i] = -1L;
					// Once the dot product shows the ball has passed the pocket centre, it is
					// handed to the listener as a sprite at the pocket and removed from play.
					if(FixedMath.dot(cushions[pocketIndex][0], cushions[pocketIndex][1], pocketCenterX[pocketIndex] + ballX[i], pocketCenterY[pocketIndex] - ballY[i]) > 0L)
					{
						listener.addSprite(i, FixedMath.toInt(FixedMath.mul(pocketCenterX[pocketIndex] - 0x640000L, pixelsPerUnit)), FixedMath.toInt(FixedMath.mul(pocketCenterY[pocketIndex] - 0x640000L, pixelsPerUnit)));
						ballX[i] = 0x8000000000000000L;
					}
				}

				// Cue spin only acts while the cue ball was not in the collision just resolved.
				if(lastHitBallA != 0 && lastHitBallB != 0)
					updateCueSpin(nextEventTime);
			}
			for(int i = 0;i < ballX.length;i++)
			{
				// A ball more than two pocket radii beyond the pocket centres (1 and 4 in x, 0 and
				// 3 in y) has left the table; it is removed and reported at pixel (0, 0).
				if(ballX[i] > 0L && (ballX[i] < pocketCenterX[1] - pocketRadius[1] * 2L || ballX[i] > pocketCenterX[4] + pocketRadius[4] * 2L || ballY[i] < pocketCenterY[0] - pocketRadius[0] * 2L || ballY[i] > pocketCenterY[3] + pocketRadius[3] * 2L))
				{
					ballX[i] = 0x8000000000000000L;
					listener.addSprite(i, 0, 0);
				}
				// Pushes overlapping live balls apart along their centre line, each by half the
				// overlap: diameter 1.0 and distance 0.8 move each ball 0.1. The pair just
				// collided is left alone.
				for(int j = i + 1;j < ballX.length;j++)
					if(ballX[i] >= 0L && ballX[j] >= 0L && FixedMath.mul(ballX[i] - ballX[j], ballX[i] - ballX[j]) + FixedMath.mul(ballY[i] - ballY[j], ballY[i] - ballY[j]) < collisionDistanceSq && (i != lastHitBallA || j != lastHitBallB) && (i != lastHitBallB || j != lastHitBallA))
					{
						long dx = ballX[j] - ballX[i];
						long dy = ballY[j] - ballY[i];
						long aa[] = FixedMath.scale(FixedMath.normalize(dx, dy), (ballDiameter - FixedMath.length(dx, dy)) / 2L);
						ballX[i] -= aa[0];
						ballY[i] -= aa[1];
						ballX[j] += aa[0];
						ballY[j] += aa[1];
					}

			}

		}
		return -1;
	}

	private void updateCueSpin(long dt)
	{
		// A cue ball off the table or dropping ends any pending spin.
		if(ballX[0] < 0L)
			spinPending = false;
		if(spinPending)
		{
			// a is the length of the velocity's projection on the aim direction, negated when the
			// ball still moves along the aim.
			long a = FixedMath.magnitude(FixedMath.project(ballVelX[0], ballVelY[0], savedVelX, savedVelY));
			if(FixedMath.dot(ballVelX[0], ballVelY[0], savedVelX, savedVelY) > 0L)
				a = -a;
			// The spin pushes along savedVel by cueSpinX times the time; cueSpinX then moves a
			// fixed rate times dt toward a.
			ballVelX[0] += FixedMath.mul(FixedMath.mul(savedVelX, cueSpinX), dt);
			ballVelY[0] += FixedMath.mul(FixedMath.mul(savedVelY, cueSpinX), dt);
			long prev = cueSpinX;
			cueSpinX += FixedMath.mul((a > cueSpinX ? 1 : -1) * (5L * FixedMath.ratio(1962L, 10L)) / 2L, dt);
			// Spin ends once cueSpinX changes sign or reaches zero, since then prev · cueSpinX is
			// not positive.
			spinPending = prev * cueSpinX > 0L;
		}
	}

	/**
	 * Runs when the cue ball hits a cushion. Remaining cueSpinX is applied in one step and
	 * cleared, then side spin adds a push proportional to cueSpinY and current speed along the
	 * cushion normal turned a quarter turn, (−ny, nx) after normalising, and is cleared so it acts
	 * once.
	 */
	private void applyCueFriction(long dt, long smx, long smy)
	{
		if(spinPending)
		{
			ballVelX[0] += FixedMath.mul(FixedMath.mul(savedVelX, cueSpinX), dt);
			ballVelY[0] += FixedMath.mul(FixedMath.mul(savedVelY, cueSpinX), dt);
			cueSpinX = 0L;
			spinPending = false;
		}
		if(cueSpinY != 0L)
		{
			long aa[] = FixedMath.normalize(smx, smy);
			long a = FixedMath.length(ballVelX[0], ballVelY[0]);
			long b = FixedMath.mul(FixedMath.mul(cueSpinY, a), 313L) / 6L;
			long cx = FixedMath.mul(aa[0], b);
			long cy = FixedMath.mul(aa[1], b);
			ballVelX[0] -= cy;
			ballVelY[0] += cx;
			cueSpinY = 0L;
		}
	}

	private int decideTurnOutcome()
	{
		if(gameMode == 1)
			return decideNineBallOutcome();
		else
			return decideEightBallOutcome();
	}

	/**
	 * Scores a finished shot in mode 1. Codes 4 and 5 come only from cases where ball 8 dropped; 3
	 * keeps currentPlayer; 0, 1 and 2 switch it, 1 and 2 after a turn-ending condition, 2 while
	 * ballInHand was set.
	 */
	private int decideNineBallOutcome()
	{
		boolean inGroupContact = false;
		int lowPotted = 0;
		int highPotted = 0;
		int eightPotted = 0;
		boolean allInGroupCleared = true;
		boolean scratch = false;
		// Tallies this shot's drops up to the first -1: cue ball, balls 1 to 7, 9 to 15 and ball
		// 8.
		for(int i = 0;i < pocketedOrder.length;i++)
		{
			int b = pocketedOrder[i];
			if(b < 0)
				break;
			if(b == 0)
			{
				scratch = true;
				inGroupContact = true;
			} else
			if(b < 8)
				lowPotted++;
			else
			if(b > 8)
				highPotted++;
			else
			if(b == 8)
				eightPotted = 1;
		}

		if(scratch)
		{
			if(eightPotted != 0)
				return 5;
			currentPlayer = (currentPlayer + 1) % 2;
			// With ballInHand still set the cue ball returns to the head string and groups stay
			// unassigned; otherwise it goes to the table centre.
			if(ballInHand)
			{
				ballX[0] = (leftBound + rightBound) / 2L;
				ballY[0] = headStringY;
				ballInHand = false;
				return 2;
			}
			// currentPlayer has already switched, so (currentPlayer + 1) % 2 is the shooter, who
			// takes balls 1 to 7 when the first ball dropped is below 8.
			if(playerGroup < 0 && pocketedOrder[0] > 0)
				if(pocketedOrder[0] < 8)
					playerGroup = (currentPlayer + 1) % 2;
				else
					playerGroup = currentPlayer;
			ballX[0] = (leftBound + rightBound) / 2L;
			ballY[0] = (bottomBound + topBound) / 2L;
			ballInHand = false;
			return 1;
		}
		// allInGroupCleared stays true only when groups are assigned, the shooter's group has no
		// live ball and none of it dropped this shot.
		if(playerGroup < 0)
			allInGroupCleared = false;
		if(playerGroup == currentPlayer)
		{
			if(lowPotted > 0)
			{
				allInGroupCleared = false;
			} else
			{
				for(int j = 1;j < 8;j++)
					if(ballX[j] >= 0L)
					{
						allInGroupCleared = false;
						break;
					}

			}
		} else
		if(highPotted > 0)
			allInGroupCleared = false;
		else
			for(int j = 9;j < 16;j++)
				if(ballX[j] >= 0L)
				{
					allInGroupCleared = false;
					break;
				}

		// inGroupContact collects the turn-ending conditions: cue ball dropped, no cushion or
		// pocket reached, no ball touched, first touch other than 8 once the group is cleared, or
		// first touch on the other group or 8 before then.
		if(!hadContact)
			inGroupContact = true;
		if(firstContactBall < 0)
			inGroupContact = true;
		else
		if(allInGroupCleared)
		{
			if(firstContactBall != 8)
				inGroupContact = true;
		} else
		{
			int a = playerGroup;
			boolean foul = currentPlayer == playerGroup ? firstContactBall >= 8 : firstContactBall <= 8;
			if(a >= 0 && foul)
				inGroupContact = true;
			if(firstContactBall <= 0)
				inGroupContact = true;
		}
		// Ball 8 dropped before the group was cleared. With the shooter's group now empty and 8
		// the last drop, the result is 4; a live ball of the group or a later drop from it gives
		// 5. Example: order {3, 8} with no ball 1 to 7 left returns 4, while {8, 3} returns 5.
		if(!allInGroupCleared && eightPotted != 0)
		{
			if(currentPlayer == playerGroup)
			{
				for(int j = 1;j < 8;j++)
					if(ballX[j] >= 0L)
						return 5;

				boolean i = false;
				// Once 8 is found, the next entry decides: -1 means 8 dropped last.
				for(int j = 0;j < pocketedOrder.length;j++)
					if(i)
					{
						if(pocketedOrder[j] < 0)
							return 4;
						if(pocketedOrder[j] < 8)
							return 5;
					} else
					{
						i = pocketedOrder[j] == 8;
					}

			} else
			if(currentPlayer >= 0)
			{
				for(int j = 9;j < ballX.length;j++)
					if(ballX[j] >= 0L)
						return 5;

				boolean i = false;
				for(int j = 0;j < pocketedOrder.length;j++)
					if(i)
					{
						if(pocketedOrder[j] < 0)
							return 4;
						if(pocketedOrder[j] > 8)
							return 5;
					} else
					{
						i = pocketedOrder[j] == 8;
					}

			}
			return 5;
		}
		if(inGroupContact)
		{
			if(allInGroupCleared && eightPotted != 0)
				return 5;
			// Groups are assigned on this turn-ending shot before the switch, so currentPlayer is
			// still the shooter here.
			if(!ballInHand && playerGroup < 0 && pocketedOrder[0] > 0)
				if(pocketedOrder[0] < 8)
					playerGroup = currentPlayer;
				else
					playerGroup = (currentPlayer + 1) % 2;
			currentPlayer = (currentPlayer + 1) % 2;
			if(ballInHand)
			{
				ballInHand = false;
				return 2;
			}
			ballInHand = false;
			return 1;
		}
		if(!ballInHand)
		{
			if(allInGroupCleared && eightPotted != 0)
				return 4;
			// Unassigned groups follow the first ball dropped: the shooter takes 1 to 7 when it is
			// below 8 and keeps the turn.
			if(playerGroup < 0)
				if(lowPotted > 0 || highPotted > 0)
				{
					if(pocketedOrder[0] < 8)
						playerGroup = currentPlayer;
					else
						playerGroup = (currentPlayer + 1) % 2;
					return 3;
				} else
				{
					currentPlayer = (currentPlayer + 1) % 2;
					return 0;
				}
			if(currentPlayer == playerGroup)
			{
				if(lowPotted > 0)
					return 3;
			} else
			if(highPotted > 0)
				return 3;
			currentPlayer = (currentPlayer + 1) % 2;
			return 0;
		}
		// With ballInHand still set, dropping any object ball keeps the turn and groups stay
		// unassigned.
		if(lowPotted > 0 || highPotted > 0)
		{
			ballInHand = false;
			return 3;
		} else
		{
			ballInHand = false;
			currentPlayer = (currentPlayer + 1) % 2;
			return 0;
		}
	}

	/**
	 * Scores a finished shot outside mode 1. The shot breaks the rule when the cue ball drops (it
	 * is respotted at the head string), touches nothing, reaches no cushion or pocket, or first
	 * touches a ball other than lowestBallId. Then 5 if 9 was that ball or dropped, otherwise 2 or
	 * 1 with the turn passed; a kept rule gives 4 when 9 drops, 3 for another drop, else 0 with
	 * the turn passed.
	 */
	private int decideEightBallOutcome()
	{
		boolean illegal = false;
		int nineInPockets = 0;
		boolean otherPotted = false;
		for(int i = 0;i < pocketedOrder.length;i++)
		{
			if(pocketedOrder[i] < 0)
				break;
			if(pocketedOrder[i] == 9)
				nineInPockets = 1;
			else
			if(pocketedOrder[i] == 0)
			{
				ballX[0] = (leftBound + rightBound) / 2L;
				ballY[0] = headStringY;
				illegal = true;
			} else
			{
				otherPotted = true;
			}
		}

		if(firstContactBall < 0)
			illegal = true;
		if(!hadContact)
			illegal = true;
		// Lowest id live on the table, lowered by any ball dropped this shot; the scan over drops
		// stops at -1 or a cue-ball entry. With balls 3 to 9 on the table and 2 dropped this shot,
		// the cue ball must have touched 2 first.
		int lowestBallId = Integer.MAX_VALUE;
		for(int i = 1;i < ballX.length;i++)
			if(ballX[i] >= 0L)
			{
				lowestBallId = i;
				break;
			}

		for(int i = 0;i < pocketedOrder.length && pocketedOrder[i] > 0;i++)
			if(pocketedOrder[i] < lowestBallId)
				lowestBallId = pocketedOrder[i];

		if(firstContactBall != lowestBallId)
			illegal = true;
		if(illegal)
		{
			if(lowestBallId == 9 || nineInPockets != 0)
				return 5;
			if(ballInHand)
			{
				ballInHand = false;
				currentPlayer = (currentPlayer + 1) % 2;
				return 2;
			} else
			{
				currentPlayer = (currentPlayer + 1) % 2;
				ballInHand = false;
				return 1;
			}
		}
		if(nineInPockets != 0)
		{
			ballInHand = false;
			return 4;
		}
		if(otherPotted)
		{
			ballInHand = false;
			return 3;
		} else
		{
			currentPlayer = (currentPlayer + 1) % 2;
			ballInHand = false;
			return 0;
		}
	}

	/**
	 * Time within dt at which the ball centre crosses segment cushionId, or Long.MAX_VALUE for
	 * none. Only motion against the segment normal (dy, −dx) counts, so each segment is hit from
	 * one side.
	 */
	private long cushionHitTime(long dt, int ballId, int cushionId)
	{
		long sx1 = cushionX1[cushionId];
		long sy1 = cushionY1[cushionId];
		long sx2 = cushionX2[cushionId];
		long sy2 = cushionY2[cushionId];
		long dx = sx2 - sx1;
		long dy = sy2 - sy1;
		long vx = ballVelX[ballId];
		long vy = ballVelY[ballId];
		long dt2 = FixedMath.dot(dy, -dx, vx, vy);
		if(dt2 >= 0L)
			return 0x7fffffffffffffffL;
		long px = ballX[ballId];
		long py = ballY[ballId];
		long ox = vx <= 0L ? -vx : vx;
		long oy = vy <= 0L ? -vy : vy;
		long ddotv = FixedMath.mul(dx, vy) - FixedMath.mul(dy, vx);
		if(ddotv == 0L)
			return 0x7fffffffffffffffL;
		// u is where the ball's path meets the segment's line, as a fraction from (sx1, sy1)
		// toward (sx2, sy2).
		long u = FixedMath.div(FixedMath.mul(vx, sy1 - py) - FixedMath.mul(vy, sx1 - px), ddotv);
		long ix = FixedMath.mul(dx, u) + sx1;
		long iy = FixedMath.mul(dy, u) + sy1;
		long time;
		// Time comes from whichever velocity component is larger in magnitude; that one cannot be
		// zero, since a zero velocity already returned above.
		if(ox > oy)
			time = FixedMath.div(ix - px, vx);
		else
			time = FixedMath.div(iy - py, vy);
		// The point must lie on the segment: its offset from the start must sit between 0 and the
		// segment's extent on each axis, after flipping signs so the extents are positive.
		if(time >= 0L && time <= dt)
		{
			long a1 = dx;
			long a2 = dy;
			long a3 = ix - sx1;
			long a4 = iy - sy1;
			if(a1 < 0L)
			{
				a1 = -a1;
				a3 = -a3;
			}
			if(a2 < 0L)
			{
				a2 = -a2;
				a4 = -a4;
			}
			if(a4 >= 0L && a4 <= a2 && a3 >= 0L && a3 <= a1)
			{
				// The hit point nudged 100 raw units along the normal becomes aimPoint; simulate
				// later moves the ball there, on the side it came from.
				long cushionNormal[] = FixedMath.scale(FixedMath.normalize(dy, -dx), 100L);
				aimPoint[0] = FixedMath.mul(dx, u) + sx1 + cushionNormal[0];
				aimPoint[1] = FixedMath.mul(dy, u) + sy1 + cushionNormal[1];
				return time;
			}
		}
		return 0x7fffffffffffffffL;
	}

	/**
	 * Places the ball at the stored contact when one is given, reflects the velocity by removing
	 * twice its component along the normal (−dy, dx), decays it over dt and keeps 80 percent. With
	 * dt 0, segment (0,0)→(1,0) and velocity (1, −2) give (1, 2), then (0.8, 1.6).
	 */
	private void resolveCushionHit(long dt, int ballId, int cushionId, long intersectionPoint[])
	{
		if(intersectionPoint != null)
		{
			ballX[ballId] = intersectionPoint[0];
			ballY[ballId] = intersectionPoint[1];
		}
		long nx = -(cushionY2[cushionId] - cushionY1[cushionId]);
		long ny = cushionX2[cushionId] - cushionX1[cushionId];
		// Raw products divided by |n|² shifted down 16 bits give the projection scale in 16.16.
		long dp = (ballVelX[ballId] * nx + ballVelY[ballId] * ny) / ((nx * nx + ny * ny) >> 16);
		long vx = (nx * dp) >> 16;
		long vy = (ny * dp) >> 16;
		ballVelX[ballId] -= vx + vx;
		ballVelY[ballId] -= vy + vy;
		ballVelX[ballId] -= FixedMath.mul(FixedMath.mul(ballVelX[ballId], 0x10000L - cushionDamping), dt);
		ballVelY[ballId] -= FixedMath.mul(FixedMath.mul(ballVelY[ballId], 0x10000L - cushionDamping), dt);
		ballVelX[ballId] = FixedMath.mul(ballVelX[ballId], collisionRestitution);
		ballVelY[ballId] = FixedMath.mul(ballVelY[ballId], collisionRestitution);
		if(ballId == 0)
			applyCueFriction(dt, nx, ny);
	}

	private long ballPairTime(long dt, int ballA, int ballB)
	{
		// Uses both balls' current positions and velocities and the touching distance.
		return ballCollisionTime(dt, ballX[ballA], ballY[ballA], ballVelX[ballA], ballVelY[ballA], ballX[ballB], ballY[ballB], ballVelX[ballB], ballVelY[ballB], collisionDistanceSq);
	}

	// Earliest time within maxTime at which the two moving points come within sqrt(distSq), from the quadratic in t.
	private long ballCollisionTime(long maxTime, long sx, long sy, long svx, long svy, long ox, long oy, long ovx, long ovy, long distSq)
	{
		long dx = sx - ox;
		long dy = sy - oy;
		long dvx = svx - ovx;
		long dvy = svy - ovy;
		// Solves |d + v·t|² = distSq with d the relative position and v the relative velocity: a =
		// |v|², b = 2·v·d (0x20000 is 2.0), c = |d|² − distSq. For d = (3, 0), v = (−1, 0), distSq
		// = 1: a = 1, b = −6, c = 8, D = 4, roots 4 and 2, so 2 is returned.
		long av = FixedMath.mul(dvx, dvx) + FixedMath.mul(dvy, dvy);
		long bv = FixedMath.mul(FixedMath.mul(dvx, dx) + FixedMath.mul(dvy, dy), 0x20000L);
		long cv = FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy) - distSq;
		long ac = FixedMath.mul(av, cv);
		if((av & 0x8000000000000000L) == (cv & 0x8000000000000000L) && ac < 0L)
			return 0x7fffffffffffffffL;
		long D = FixedMath.mul(bv, bv) - ac - ac - ac - ac;
		bv = -bv;
		// Negating b and doubling a set up (−b ± sqrt D) / 2a.
		av = FixedMath.mul(av, 0x20000L);
		if(D >= 0L && av != 0L)
		{
			long sqrtD = FixedMath.sqrt(D);
			long t1 = FixedMath.div(bv + sqrtD, av);
			long t2;
			// The smaller root is the first moment of contact; when it is negative, as when the
			// points already overlap, no hit is reported.
			if((t2 = FixedMath.div(bv - sqrtD, av)) < t1)
				t1 = t2;
			if(t1 >= 0L && t1 <= maxTime)
				return t1;
		}
		return 0x7fffffffffffffffL;
	}

	/**
	 * Advances both balls by dt to the contact, swaps their velocity components along the centre
	 * line as for equal masses, then decays both over dt; simulate's free advance skips the pair
	 * because of this move.
	 */
	private void resolveBallCollision(long dt, int idA, int idB)
	{
		long vxA = ballVelX[idA];
		long vyA = ballVelY[idA];
		long vxB = ballVelX[idB];
		long vyB = ballVelY[idB];
		ballX[idA] += FixedMath.mul(vxA, dt);
		ballY[idA] += FixedMath.mul(vyA, dt);
		ballX[idB] += FixedMath.mul(vxB, dt);
		ballY[idB] += FixedMath.mul(vyB, dt);
		// The centre difference is scaled by 100 before the raw products below, which divide by
		// its squared length shifted down 16 bits.
		long one = FixedMath.toFixed(100L);
		long nx = FixedMath.mul(ballX[idA] - ballX[idB], one);
		long ny = FixedMath.mul(ballY[idA] - ballY[idB], one);
		long nsq = (nx * nx + ny * ny) >> 16;
		long dp = (vxA * nx + vyA * ny) / nsq;
		long pax = FixedMath.mul(nx, dp);
		long pay = FixedMath.mul(ny, dp);
		dp = (vxB * nx + vyB * ny) / nsq;
		long pbx = FixedMath.mul(nx, dp);
		long pby = FixedMath.mul(ny, dp);
		ballVelX[idA] = vxA - pax + pbx;
		ballVelY[idA] = vyA - pay + pby;
		ballVelX[idB] = vxB - pbx + pax;
		ballVelY[idB] = vyB - pby + pay;
		ballVelX[idA] -= FixedMath.mul(FixedMath.mul(ballVelX[idA], 0x10000L - cushionDamping), dt);
		ballVelY[idA] -= FixedMath.mul(FixedMath.mul(ballVelY[idA], 0x10000L - cushionDamping), dt);
		ballVelX[idB] -= FixedMath.mul(FixedMath.mul(ballVelX[idB], 0x10000L - cushionDamping), dt);
		ballVelY[idB] -= FixedMath.mul(FixedMath.mul(ballVelY[idB], 0x10000L - cushionDamping), dt);
	}

	/**
	 * Draws the aiming guide from the cue ball's current velocity, which while aiming is the unit
	 * direction from setCueVelocity; nothing is drawn when it is zero. Other balls are treated as
	 * still and every cushion segment is tested over a very long time limit, keeping the earliest
	 * hit.
	 */
	public final void paint(Graphics g, FrameSprite ms)
	{
		if(ballVelX[0] == 0L && ballVelY[0] == 0L)
			return;
		long ct;
		long minTime = 0x7fffffffffffffffL;
		int minIsCushion = 0;
		int minBall = 0;
		for(int i = 1;i < ballX.length;i++)
			if((ct = ballCollisionTime(65536000000000L, ballX[0], ballY[0], ballVelX[0], ballVelY[0], ballX[i], ballY[i], 0L, 0L, collisionDistanceSq)) < minTime && ct >= 0L)
			{
				minTime = ct;
				minBall = i;
			}

		for(int i = 0;i < cushionX1.length;i++)
			if((ct = cushionHitTime(0x7fffffffffffffffL, 0, i)) < minTime && ct >= 0L)
			{
				minTime = ct;
				minIsCushion = 1;
				minBall = i;
			}

		if(minTime != 0x7fffffffffffffffL)
		{
			// The cue ball's position at contact; a line runs to it and sprite frame 10 is drawn
			// there.
			long hx0 = ballX[0] + FixedMath.mul(ballVelX[0], minTime);
			long hy0 = ballY[0] + FixedMath.mul(ballVelY[0], minTime);
			int hitX0 = FixedMath.toInt(FixedMath.mul(hx0 - 0x640000L - ballRadius, pixelsPerUnit)) + screenOffset;
			int hitY0 = FixedMath.toInt(FixedMath.mul(hy0 - 0x640000L - ballRadius, pixelsPerUnit)) + screenOffset;
			int sx = FixedMath.toInt(FixedMath.mul(ballX[0] - 0x640000L - ballRadius, pixelsPerUnit)) + screenOffset;
			int sy = FixedMath.toInt(FixedMath.mul(ballY[0] - 0x640000L - ballRadius, pixelsPerUnit)) + screenOffset;
			g.setColor(0xffffff);
			g.drawLine(sx, sy, hitX0, hitY0);
			ms.setSequenceIndex(10);
			ms.setPosition(hitX0 - screenOffset, hitY0 - screenOffset);
			ms.render(g);
			if(minIsCushion == 0)
			{
				long hx = ballX[minBall];
				long hy = ballY[minBall];
				int hitX = FixedMath.toInt(FixedMath.mul(hx - 0x640000L - ballRadius, pixelsPerUnit)) + screenOffset;
				int hitY = FixedMath.toInt(FixedMath.mul(hy - 0x640000L - ballRadius, pixelsPerUnit)) + screenOffset;
				// The cue direction is split at contact: the part along the centre line gives the
				// object ball's departure, the remainder the cue ball's deflection, each drawn two
				// diameters long.
				long pp[] = FixedMath.project(ballVelX[0], ballVelY[0], (hx - hx0) * 100L, (hy - hy0) * 100L);
				long vxp = (ballVelX[0] - pp[0]) * 1000L;
				long vyp = (ballVelY[0] - pp[1]) * 1000L;
				if(pp[0] != 0L || pp[1] != 0L)
					pp = FixedMath.unit(pp);
				g.setColor(0xffffff);
				g.drawLine(hitX, hitY, hitX + FixedMath.toInt(FixedMath.mul(FixedMath.mul(pp[0], 2L * ballDiameter), pixelsPerUnit)), hitY + FixedMath.toInt(FixedMath.mul(FixedMath.mul(pp[1], 2L * ballDiameter), pixelsPerUnit)));
				if(vxp != 0L || vyp != 0L)
					pp = FixedMath.normalize(vxp, vyp);
				g.drawLine(hitX0, hitY0, hitX0 + FixedMath.toInt(FixedMath.mul(FixedMath.mul(pp[0], 2L * ballDiameter), pixelsPerUnit)), hitY0 + FixedMath.toInt(FixedMath.mul(FixedMath.mul(pp[1], 2L * ballDiameter), pixelsPerUnit)));
			} else
			{
				// For a cushion, the rebound direction is built from the projection of the
				// reversed velocity on the segment normal and drawn from the contact point.
				long cx = cushionY2[minBall] - cushionY1[minBall];
				long cy = -(cushionX2[minBall] - cushionX1[minBall]);
				long pp[] = FixedMath.project(-ballVelX[0], -ballVelY[0], cx, cy);
				if(pp[0] == 0L && pp[1] == 0L)
				{
					pp[0] = ballX[0];
					pp[1] = ballY[0];
				}
				long sx_ = (-ballVelX[0] + 2L * (pp[0] + ballVelX[0])) * 1000L;
				long sy_ = (-ballVelY[0] + 2L * (pp[1] + ballVelY[0])) * 1000L;
				if(sx_ != 0L || sy_ != 0L)
					pp = FixedMath.normalize(sx_, sy_);
				else
					pp = (new long[] {
						sx_, sy_
					});
				g.drawLine(hitX0, hitY0, hitX0 + FixedMath.toInt(FixedMath.mul(FixedMath.mul(pp[0], 2L * ballDiameter), pixelsPerUnit)), hitY0 + FixedMath.toInt(FixedMath.mul(FixedMath.mul(pp[1], 2L * ballDiameter), pixelsPerUnit)));
			}
		} else
		{
			// No hit: the aim ray, stretched 1000 times, is intersected with four lines just
			// outside the bounds and the guide is drawn to the selected intersection.
			long minCross = 0x7fffffffffffffffL;
			long best[];
			long p[] = best = FixedMath.intersectSegments(leftBound - 2L * ballDiameter, topBound - ballDiameter, rightBound + 2L * ballDiameter, topBound - ballDiameter, ballX[0], ballY[0], ballX[0] + ballVelX[0] * 1000L, ballY[0] + ballVelY[0] * 1000L);
			if(p != null)
			{
				long c = FixedMath.mul(p[0], p[0]) + FixedMath.mul(p[0], p[0]);
				if(c < minCross)
					minCross = c;
			}
			p = FixedMath.intersectSegments(leftBound - 2L * ballDiameter, bottomBound + ballDiameter, rightBound + 2L * ballDiameter, bottomBound + ballDiameter, ballX[0], ballY[0], ballX[0] + ballVelX[0] * 1000L, ballY[0] + ballVelY[0] * 1000L);
			if(p != null)
			{
				long c = FixedMath.mul(p[0], p[0]) + FixedMath.mul(p[0], p[0]);
				if(c < minCross)
				{
					minCross = c;
					best = p;
				}
			}
			p = FixedMath.intersectSegments(leftBound - ballDiameter, bottomBound + 2L * ballDiameter, leftBound - ballDiameter, topBound - 2L * ballDiameter, ballX[0], ballY[0], ballX[0] + ballVelX[0] * 1000L, ballY[0] + ballVelY[0] * 1000L);
			if(p != null)
			{
				long c = FixedMath.mul(p[0], p[0]) + FixedMath.mul(p[0], p[0]);
				if(c < minCross)
				{
					minCross = c;
					best = p;
				}
			}
			p = FixedMath.intersectSegments(rightBound + ballDiameter, bottomBound + 2L * ballDiameter, rightBound + ballDiameter, topBound - 2L * ballDiameter, ballX[0], ballY[0], ballX[0] + ballVelX[0] * 1000L, ballY[0] + ballVelY[0] * 1000L);
			if(p != null)
			{
				long c = FixedMath.mul(p[0], p[0]) + FixedMath.mul(p[0], p[0]);
				if(c < minCross)
					best = p;
			}
			int p1[] = new int[2];
			int p2[] = new int[2];
			p1[0] = FixedMath.toInt(FixedMath.mul(ballX[0] - 0x640000L - ballRadius, pixelsPerUnit)) + screenOffset;
			p1[1] = FixedMath.toInt(FixedMath.mul(ballY[0] - 0x640000L - ballRadius, pixelsPerUnit)) + screenOffset;
			p2[0] = FixedMath.toInt(FixedMath.mul(best[0] - 0x640000L, pixelsPerUnit));
			p2[1] = FixedMath.toInt(FixedMath.mul(best[1] - 0x640000L, pixelsPerUnit));
			g.setColor(0xffffff);
			g.drawLine(p1[0], p1[1], p2[0], p2[1]);
		}
	}

	/**
	 * Picks and plays a shot for the automatic player; maxSeconds is the random spread passed to
	 * shootWithOffset. Balls must be at rest, because candidate and cue velocities are overwritten
	 * during the search before strike replaces them.
	 */
	public final void shoot(long maxSeconds)
	{
		int targets[] = listLiveBallsOrNull();
		long sx = ballX[0];
		long sy = ballY[0];
		if(ballInHand)
		{
			// While ballInHand it drives straight at ball 9 at full power.
			shootWithOffset(computeAngle(ballX[9] - sx, ballY[9] - sy), 0x10000L, maxSeconds, 0L);
			return;
		}
		long bestHitTimes[][] = new long[ballX.length][6];
		long bestAimAngles[][][] = new long[ballX.length][6][2];
		for(int i = 0;i < ballX.length;i++)
		{
			for(int j = 0;j < 6;j++)
				bestHitTimes[i][j] = 0x8000000000000000L;

		}

		for(int i = 0;i < targets.length;i++)
		{
			int ball = targets[i];
			if(ballX[ball] < 0L)
				continue;
			long origX = ballX[ball];
			long origY = ballY[ball];
			for(int pocket = 0;pocket < pocketCenterX.length;pocket++)
			{
				bestHitTimes[ball][pocket] = 0L;
				// The target is aimed at pocket centre plus that pocket's vector; with that offset
				// as its velocity, any live ball met within t = 1.0 (0x10000) rules the pocket
				// out.
				long targetX = pocketCenterX[pocket] + cushions[pocket][0];
				long targetY = pocketCenterY[pocket] + cushions[pocket][1];
				ballVelX[ball] = targetX - origX;
				ballVelY[ball] = targetY - origY;
				int hasObstruction = 0;
				for(int other = 0;other < ballX.length;other++)
				{
					if(ballX[other] < 0L || ball == other)
						continue;
					if(ballPairTime(0x10000L, ball, other) != 0x7fffffffffffffffL)
					{
						hasObstruction = 1;
						break;
					}
				}

				if(hasObstruction != 0)
				{
					bestHitTimes[ball][pocket] = 0x8000000000000000L;
					continue;
				}
				// Ghost position one diameter behind the target on the pot line, where the cue
				// ball must arrive.
				long potvec[] = FixedMath.normalize(targetX - origX, targetY - origY);
				long ghostX = origX - FixedMath.mul(potvec[0], ballDiameter);
				long ghostY = origY - FixedMath.mul(potvec[1], ballDiameter);
				long hitTime;
				// hitTime is the cosine of the cut angle, the dot of the unit cue-to-ghost and pot
				// directions; a negative value rules the pocket out.
				if((hitTime = FixedMath.dot(FixedMath.normalize(ghostX - sx, ghostY - sy), potvec)) < 0L)
				{
					bestHitTimes[ball][pocket] = 0x8000000000000000L;
				} else
				{
					ballVelX[0] = ghostX - sx;
					ballVelY[0] = ghostY - sy;
					ballVelX[ball] = 0L;
					ballVelY[ball] = 0L;
					// Any object ball other than the target that the cue ball meets before t = 1.0
					// on its way to the ghost rules the pocket out.
					for(int p2 = 1;p2 < ballX.length;p2++)
					{
						if(p2 == ball)
							continue;
						if(ballPairTime(0x10000L, 0, p2) >= 0x10000L)
							continue;
						bestHitTimes[ball][pocket] = 0x8000000000000000L;
						break;
					}

					if(bestHitTimes[ball][pocket] != 0L)
						continue;
					// Score is the cut angle plus the angle between the pocket vector and the
					// direction from the pocket aim point to the target; the lowest score is
					// played below.
					long bias = FixedMath.acos(FixedMath.dot(FixedMath.unit(cushions[pocket]), FixedMath.normalize(origX - targetX, origY - targetY)));
					bestHitTimes[ball][pocket] = FixedMath.acos(hitTime) + bias;
					bestAimAngles[ball][pocket][0] = ghostX - sx;
					bestAimAngles[ball][pocket][1] = ghostY - sy;
				}
			}

			ballVelX[ball] = 0L;
			ballVelY[ball] = 0L;
		}

		int bestBall = 0;
		int bestPocket = 0;
		long bestScore = 0x7fffffffffffffffL;
		for(int i = 1;i < bestHitTimes.length;i++)
		{
			for(int j = 0;j < bestHitTimes[i].length;j++)
				if(bestHitTimes[i][j] != 0x8000000000000000L && bestHitTimes[i][j] < bestScore)
				{
					bestBall = i;
					bestPocket = j;
					bestScore = bestHitTimes[i][j];
				}

		}

		if(bestBall != 0)
		{
			// Power is 0x4000 plus 0xc000 × score / 102946, and 102946 is a quarter of
			// computeAngle's 411784 full turn, so a score of a quarter turn gives full power
			// 0x10000.
			long power = 0x4000L + FixedMath.div(FixedMath.mul(0xc000L, bestScore), 102946L);
			shootWithOffset(computeAngle(bestAimAngles[bestBall][bestPocket][0], bestAimAngles[bestBall][bestPocket][1]), power, maxSeconds, 0L);
			return;
		}
		int freeBall = 0;
		boolean needsSafety = false;
		if(!ballInHand)
		{
			for(int j = 0;j < targets.length;j++)
			{
				freeBall = targets[j];
				long bx = ballX[freeBall];
				long by = ballY[freeBall];
				// With no pot found, the first target whose contact along the straight line from
				// the cue ball comes before t = 1.0 is hit at half power.
				long distBall = ballCollisionTime(0x10000L, bx, by, 0L, 0L, sx, sy, bx - sx, by - sy, collisionDistanceSq);
				if(distBall < 0x10000L)
				{
					needsSafety = true;
					break;
				}
			}

		} else
		{
			freeBall = 9;
			needsSafety = true;
		}
		if(needsSafety)
		{
			shootWithOffset(computeAngle(ballX[freeBall] - sx, ballY[freeBall] - sy), 0x8000L, maxSeconds, 0L);
			return;
		}
		// Otherwise a random target is hit at half power.
		int n = targets[LcgRandom.nextInt(targets.length)];
		shootWithOffset(computeAngle(ballX[n] - sx, ballY[n] - sy), 0x8000L, maxSeconds, 0L);
	}

	/**
	 * Adds random noise scaled by magnitude to angle and power, caps power at 0x10000 with no
	 * lower limit, and strikes with no side spin.
	 */
	private void shootWithOffset(long angle, long power, long magnitude, long offsetY)
	{
		if(magnitude != 0L)
		{
			angle += LcgRandom.nextLong() % FixedMath.mul(2287L, magnitude);
			power += LcgRandom.nextLong() % FixedMath.mul(6553L, magnitude);
		}
		if(power > 0x10000L)
			power = 0x10000L;
		strike(angle, power, 0L, offsetY);
	}

	/**
	 * Places the cue ball for the automatic player. Each isPlaceable call moves the ball, so the
	 * last call decides where it stays.
	 */
	public final void aimAutomatically()
	{
		if(ballInHand)
		{
			long rx, ry;
			int cx, cy;
			// nextLong() % 0x10000 is a fraction strictly between −1 and 1, so x lands across the
			// bounds and y between headStringY and the bottom bound.
			rx = (rightBound + leftBound) / 2L + FixedMath.mul((rightBound - leftBound) / 2L, LcgRandom.nextLong() % 0x10000L);
			ry = (bottomBound + headStringY) / 2L + FixedMath.mul((bottomBound - headStringY) / 2L, LcgRandom.nextLong() % 0x10000L);
			cx = FixedMath.toInt(FixedMath.mul(rx - 0x640000L, pixelsPerUnit));
			cy = FixedMath.toInt(FixedMath.mul(ry - 0x640000L, pixelsPerUnit));
			isPlaceable(cx, cy);
			return;
		}
		int targets[] = listLiveBallsOrNull();
		long scores[][] = new long[targets.length][6];
		long obstructions[][][] = new long[targets.length][6][2];
		for(int i = 0;i < targets.length;i++)
		{
			for(int j = 0;j < 6;j++)
				scores[i][j] = 0x7fffffffffffffffL;

		}

		for(int i = 0;i < targets.length;i++)
		{
			int target = targets[i];
			long targetX = ballX[target];
			long targetY = ballY[target];
			for(int pocket = 0;pocket < pocketCenterX.length;pocket++)
			{
				long potX = pocketCenterX[pocket] - ballX[target];
				long potY = pocketCenterY[pocket] - ballY[target];
				boolean obstructed = false;
				// A target and pocket pair is dropped when the target, moving its whole pot vector
				// in one time unit, would meet a live ball or cross any cushion segment.
				for(int n = 1;n < ballX.length;n++)
				{
					if(target == n || ballX[n] < 0L)
						continue;
					long st = ballCollisionTime(0x10000L, targetX, targetY, potX, potY, ballX[n], ballY[n], 0L, 0L, collisionDistanceSq);
					if(st < 0x10000L)
					{
						obstructed = true;
						break;
					}
				}

				if(!obstructed)
				{
					for(int cushion = 0;cushion < cushionX1.length;cushion++)
					{
						if(cushionHitTime(0x7fffffffffffffffL, target, cushion) != 0x7fffffffffffffffL)
						{
							obstructed = true;
							break;
						}
					}

				}
				if(obstructed)
					continue;
				long minTime = 0x7fffffffffffffffL;
				// Looks back from the target, away from the pocket, for the nearest live ball.
				for(int n = 1;n < ballX.length;n++)
				{
					if(target == n || ballX[n] < 0L)
						continue;
					long ax = ballCollisionTime(0x640000L, targetX, targetY, -potX, -potY, ballX[n], ballY[n], 0L, 0L, collisionDistanceSq);
					if(minTime > ax)
						minTime = ax;
				}

				long hx;
				long hy;
				// The cue spot is halfway to that ball, or four diameters back when none is found.
				if(minTime < 0x7fffffffffffffffL)
				{
					hx = targetX + FixedMath.mul(-potX, minTime / 2L) - ballX[0];
					hy = targetY + FixedMath.mul(-potY, minTime / 2L) - ballY[0];
					obstructions[i][pocket][0] = targetX + FixedMath.mul(-potX, minTime / 2L);
					obstructions[i][pocket][1] = targetY + FixedMath.mul(-potY, minTime / 2L);
				} else
				{
					long vec[] = FixedMath.normalize(-potX, -potY);
					hx = targetX + FixedMath.mul(vec[0], ballDiameter * 4L) - ballX[0];
					hy = targetY + FixedMath.mul(vec[1], ballDiameter * 4L) - ballY[0];
					obstructions[i][pocket][0] = targetX + FixedMath.mul(vec[0], ballDiameter * 4L);
					obstructions[i][pocket][1] = targetY + FixedMath.mul(vec[1], ballDiameter * 4L);
				}
				// hx and hy are relative to the cue ball, so ballX[0] + hx is the spot itself; it
				// must lie inside the bounds and be placeable.
				if(ballX[0] + hx <= leftBound || ballX[0] + hx >= rightBound || ballY[0] + hy <= topBound || ballY[0] + hy >= bottomBound || !isPlaceable(FixedMath.toInt(FixedMath.mul((ballX[0] + hx) - 0x640000L, pixelsPerUnit)), FixedMath.toInt(FixedMath.mul((ballY[0] + hy) - 0x640000L, pixelsPerUnit))))
					continue;
				// Score is the angle between the shot line (reversed pot direction) and the pocket
				// vector; the lowest wins below.
				long dist = FixedMath.acos(FixedMath.dot(FixedMath.normalize(-potX, -potY), FixedMath.normalize(cushions[pocket][0], cushions[pocket][1])));
				scores[i][pocket] = dist;
			}

		}

		long minK = 0x7fffffffffffffffL;
		int bestI = -1;
		int bestJ = -1;
		for(int i = 0;i < scores.length;i++)
		{
			for(int j = 0;j < 6;j++)
				if(scores[i][j] < minK)
				{
					minK = scores[i][j];
					bestI = i;
					bestJ = j;
				}

		}

		// With no usable pair, random spots around the table centre are tried until one is
		// placeable.
		if(bestI < 0)
		{
			do
			{
				long px = (leftBound + rightBound) / 2L - 0x640000L + LcgRandom.nextLong() % ((rightBound - leftBound) / 2L);
				int iX = FixedMath.toInt(FixedMath.mul(px, pixelsPerUnit));
				long py = (topBound + bottomBound) / 2L - 0x640000L + LcgRandom.nextLong() % ((bottomBound - topBound) / 2L);
				int iY = FixedMath.toInt(FixedMath.mul(py, pixelsPerUnit));
				if(isPlaceable(iX, iY))
					break;
			} while(true);
		} else
		{
			long fx = obstructions[bestI][bestJ][0];
			long fy = obstructions[bestI][bestJ][1];
			isPlaceable(FixedMath.toInt(FixedMath.mul(fx - 0x640000L, pixelsPerUnit)), FixedMath.toInt(FixedMath.mul(fy - 0x640000L, pixelsPerUnit)));
		}
	}

	// Fixed-point angle of the vector (x, y), wrapped into one full turn.
	private static long computeAngle(long x, long y)
	{
		long a[] = {
			0L, -0x10000L
		};
		int quadrant = 0;
		// The reference is (0, −1) when |x| ≥ |y| and (1, 0) otherwise; acos of the dot with it
		// gives an unsigned angle.
		if(FixedMath.abs(x) < FixedMath.abs(y))
		{
			a = (new long[] {
				0x10000L, 0L
			});
			quadrant = 1;
		}
		long aa[] = FixedMath.normalize(x, y);
		long n = FixedMath.acos(FixedMath.dot(a, aa));
		switch(quadrant)
		{
		// Against (0, −1) the sign comes from x; against (1, 0) it comes from y and 102946, a
		// quarter of 411784, is added to measure from (1, 0).
		case 0:
			if(aa[0] < 0L)
				n = -n;
			break;

		case 1:
			if(aa[1] < 0L)
				n = -n;
			n += 102946L;
			break;
		}
		// Wraps the result into 0 to 411784.
		if(n > 411784L)
			n -= 411784L;
		else
		if(n < 0L)
			n += 411784L;
		return n;
	}
}
