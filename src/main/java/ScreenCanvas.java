/*
 * Runs one pool match as a state machine. updateScreen adds the frame time to its timers, drains
 * the queued keys through processInput and then steps the current state. paintScreen draws the
 * counter, side panel, spin cursor, power bar, table and message panel from the same fields. Every
 * state change goes through setState, which clears ticks and the key queue and prepares the new
 * state; state 10 shows a message and enters nextState once it is confirmed. BilliardTable runs
 * the ball physics: this class feeds it the angle, power and spin, then maps the event simulate
 * returns to turn changes, messages and end forms. The constructor loads assets and builds the
 * table, and setScreenSize lays out the boxes that showMessage and painting read, so it must run
 * before start.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game screen - handles rendering and input for the pool game.
 */
public final class ScreenCanvas implements Screen, GameConstants {
	// Game states
	private int state = 10;
	/**
	 * Milliseconds since the last setState, which zeroes it; state 1 waits for 1200 of them and
	 * state 8 times its ring phases against phaseStart with it.
	 */
	private int ticks = 0;
	/**
	 * Read only by start, which then restores the stored match with loadGame instead of showing
	 * the opening message.
	 */
	private boolean loadSaved = false;// Load saved game state flag
	/**
	 * State entered once the message panel of state 10 is confirmed; the outcome handling in
	 * updateScreen sets it together with menuIndex.
	 */
	private int nextState = 0;
	/**
	 * Chooses the text in showMessage; drawPanel also hides the player image while state 10 shows
	 * message 0, 1, 2 or 11.
	 */
	private int menuIndex = 0;
	/**
	 * Counts event-3 results in a row against the computer: the first picks message 5 or 9, any
	 * later one 6 or 10; events 0, 1 and 2 reset it.
	 */
	private int pressCount = 0;
	private TextFont font = null;// Game font
	private BilliardTable table = null;
	private boolean vsComputer = true;
	private boolean eightBall = true;
	/**
	 * True while the second player, or the computer, is to shoot; outcome events 0, 1 and 2 flip
	 * it, and the message and image choices read it.
	 */
	private boolean secondPlayerTurn = true;
	/**
	 * Handed to table.shoot for each computer shot; set once in the constructor from the opponent
	 * level and kept in the save.
	 */
	private long startSpeed = 0L;
	/**
	 * Length of the last frame as fixed-point seconds, so per-second rates can be scaled to one
	 * frame; it holds 1L until the first update.
	 */
	private long deltaSeconds = 1L;

	/**
	 * Frame of cursorSprite that drawHand shows; it advances one per paint until it equals
	 * aimFrame, and without stopping while state 1 runs.
	 */
	private int frameIndex = 0;
	/**
	 * Frame the hand animation settles on: 0 or 4, following aimMode in state 0 and the random
	 * side in state 1.
	 */
	private int aimFrame = 0;
	/**
	 * Side chosen with the direction keys in state 0; setState(1) compares it with the random
	 * aimToggle to decide who breaks.
	 */
	private boolean aimMode = false;
	private boolean aimToggle = false;
	/**
	 * Ascending values from getSortedDistances, compared with angle by keys 6 and 34 to jump to
	 * the previous or next one; refreshed on each entry to state 5.
	 */
	private long[] positions = null;
	/**
	 * Values from getBallDistances; keys 68 and 96 find the one nearest to angle and step to its
	 * neighbour in array order.
	 */
	private long[] altPositions = null;
	/**
	 * Aim direction in the fixed-point units of FixedMath.rotate; processInput keeps it between 0
	 * and 411784 and hands every change to the table.
	 */
	private long angle = 0L;
	/**
	 * Spin cursor offset in pixels from the centre of the cue sprite; moveCursor keeps it inside a
	 * circle whose radius is a quarter of the sprite width.
	 */
	private int cursorX = 0;
	private int cursorY = 0;
	/**
	 * Shot strength from 0 to 65536; state 7 ramps it back and forth and drawPowerBar fills the
	 * bar in proportion to it.
	 */
	private long power = 0L;
	/**
	 * Change of power per second; its sign flips at either end of the range and resetShot makes it
	 * positive again, so each ramp starts upward.
	 */
	private long powerStep = FixedMath.ratio(100L, 100L);
	/**
	 * Value animated in state 8: the aim line keeps being drawn while it is below 200, and
	 * drawAimLine pushes the line texture outward by it.
	 */
	private int ringSize = 15;
	/**
	 * Value of ticks when the shot phase began; the ring timings in state 8 are measured from it.
	 */
	private int phaseStart = 0;
	/**
	 * Shot power as a whole percentage, 0 to 100, set in setState(8); it scales how far the ring
	 * grows.
	 */
	private int powerScale = 0;
	/**
	 * Screen position of the cue ball captured when the aim locks, so the aim line stays at the
	 * striking point while the balls move.
	 */
	private int bestX = 0;
	private int bestY = 0;
	/**
	 * Set once the 410 ms ring phase ends; the table is simulated only after that.
	 */
	private boolean aimLocked = false;
	/**
	 * Triangle wave for the spin cursor glow in state 6; highlight is its non-negative part.
	 */
	private int swing = 0;
	private int highlight = 0;
	/**
	 * Speed of swing in units per second; its sign holds the direction, and setState(6) makes it
	 * positive.
	 */
	private int swingSpeed = 150;
	/**
	 * Colour the spin cursor glow blends toward as highlight rises.
	 */
	private int guideColor = 15458497;
	/**
	 * Power level at which drawPowerBar switches from one gradient to two.
	 */
	private final long powerFull = FixedMath.ratio(50L, 100L);
	/**
	 * Factor of 12 applied to table speeds to get the per-update advance of the ball rolling
	 * frames.
	 */
	private final long friction = FixedMath.toFixed(12L);
	/**
	 * Half a frame: striped balls whose rolling advance in one update exceeds it use frame offset
	 * 1, slower ones offset 4.
	 */
	private final long maxDelta = FixedMath.ratio(1L, 2L);
	/**
	 * Rate of 40 per second, used both for how fast balls fall into the counter and for their
	 * rolling frames there.
	 */
	private final long pocketRate = FixedMath.ratio(40L, 1L);
	/**
	 * Per-ball rolling animation offset in fixed point; its whole part is added to the sprite
	 * index, where each ball's frames start at ball times 7.
	 */
	private long[] ballPositions = new long[16];
	/**
	 * Frame offset added next to the rolling offset: 1 for balls 0 to 8, and 1 or 4 for balls 9 to
	 * 15 depending on their speed.
	 */
	private byte[] ballStates = new byte[16];
	/**
	 * Sprites queued by addSprite since the last paint; drawBalls draws them and resets
	 * spriteCount.
	 */
	private int[] spriteTypes = new int[16];
	private int[] spriteXs = new int[16];
	private int[] spriteYs = new int[16];
	/**
	 * Counter entries in arrival order: a negative id is a ball still falling into the counter, a
	 * positive id one resting in its slot.
	 */
	private int[] trailIds = new int[16];
	/**
	 * Vertical offset of each falling entry from the top of the counter; entries with negative
	 * values wait hidden above it.
	 */
	private int[] trailOffsets = new int[16];
	private int spriteCount = 0;
	private int trailCount = 0;
	/**
	 * Set when a message panel opens. After state 10 is left, drawBottomPanel slides the panel
	 * away and clears this flag; until then the HUD is not drawn.
	 */
	private boolean panelRising = false;
	/**
	 * Milliseconds used for the panel slide; zeroed when a message opens and again when state 10
	 * is left.
	 */
	private int panelTime = 0;
	/**
	 * Set on entering state 2; once the state is past 2, drawHand slides the hand panel out and
	 * clears this flag when the panel is fully off screen.
	 */
	private boolean slideIn = false;
	/**
	 * Milliseconds used for the hand panel slide; reset on entering states 0 and 2.
	 */
	private int elapsed = 0;
	/**
	 * Paints left for which placement shows the moving hint frame; each cue move sets it back to
	 * 5.
	 */
	private byte hintTimer = 0;

	/**
	 * Pixels of the aim line texture, tileW by tileH, loaded from image path 22; drawAimLine cuts
	 * its slices from it.
	 */
	private int[] tileData;
	private int tileW;
	private int tileH;
	/**
	 * Scratch pixels for drawRotatedRgb, sized in loadAssets for one rotated slice of the texture.
	 */
	private int[] buffer;
	/**
	 * Toggled by key 8192 in any state; when set, drawBalls prints the number of each ball.
	 */
	private boolean showDebug = false;
	private int width = 0;
	private int height = 0;
	/**
	 * Layout rectangles; setScreenSize creates and places all of them except playfield, which
	 * buildTable sets.
	 */
	private Rect viewport = null;
	private Rect counterBox = null;
	private Rect targetBox = null;
	private Rect cueBox = null;
	private Rect handBox = null;
	private Rect powerBarBox = null;
	private Rect panelBox = null;
	private Rect hintBox = null;
	private Rect pocketBox = null;
	private Rect tableBox = null;
	/**
	 * Cloth area inside the cushions in table coordinates, taken from the cushion segments; it
	 * clips the shadows and sets the cue step size.
	 */
	private Rect playfield = null;
	/**
	 * Count of middle segments in the counter; setScreenSize adds one for each extra segment
	 * needed to hold 15 balls.
	 */
	private int rows = 1;
	/**
	 * Width and height of the outer frame; table coordinates start inside it.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Keys queued by queueKey since the last update, at most four; processInput handles them in
	 * order.
	 */
	private int pendingKeys = 0;
	private int[] keyQueue = new int[4];
	/**
	 * Time of the last queued key; held keys in states 5 and 6 act only 300 ms after it, so a tap
	 * is not also read as a hold.
	 */
	private long lastInput = 0L;
	private boolean showLabels = false;
	private boolean shotReady = false;
	private Image tableImage = null;
	private Image ballImage = null;
	/**
	 * Player images for the side panel; drawPanel picks one by turn.
	 */
	private Image imageOn = null;
	private Image imageOff = null;
	private ImageItem titleBar = null;
	private WrappedTextItem message = null;
	private FrameSprite powerBar = null;
	private FrameSprite spriteSet = null;
	private FrameSprite cueSprite = null;
	private FrameSprite cursorSprite = null;
	private FrameSprite ballSprite = null;
	private FrameSprite panelSprite = null;
	/**
	 * Border panel shared with the title bar or the message, also drawn as the hand panel.
	 */
	private BorderPanel hand = null;

	/**
	 * Main game update loop - called every frame to update game state and handle input
	 */
	public final void updateScreen(long delta, long time) {
		// ticks, elapsed and panelTime all grow by the frame time in milliseconds; the long sums
		// are cast back to int.
		this.ticks = (int) ((long) this.ticks + delta);
		this.elapsed = (int) ((long) this.elapsed + delta);
		this.panelTime = (int) ((long) this.panelTime + delta);
		// For example a 40 ms frame gives ratio(40, 1000), about 0.04 in fixed point.
		this.deltaSeconds = FixedMath.ratio(delta, 1000L);

		// Keys go first so that any state they enter this frame is also stepped below.
		this.processInput();

		// States 0, 2, 3, 4 and 5 have no timed work here; input handling drives them.
		switch (this.state) {
		case 0:
			return;
		case 1:
			// The side draw of state 1 is shown for 1200 ms before state 2.
			if (this.ticks >= 1200) {
				this.setState(2);
			}

			return;
		case 2:
			return;
		case 3:
			return;
		case 4:
			return;
		case 5:
			return;
		case 6:
			// At speed 150 a 40 ms frame adds 6. Past 100 the value is reflected, so 104 becomes
			// 96 and the direction turns; below -200 only the direction turns. The glow therefore
			// rises to 100, falls back, and stays dark during the negative stretch.
			this.swing = (int) ((long) this.swing + delta * (long) this.swingSpeed / 1000L);
			if (this.swing > 100) {
				this.swing = 200 - this.swing;
				this.swingSpeed = -this.swingSpeed;
			} else if (this.swing < -200) {
				this.swingSpeed = -this.swingSpeed;
			}

			if (this.swing >= 0) {
				this.highlight = this.swing;
			} else {
				this.highlight = 0;
			}

			return;
		case 7:
			// With powerStep at its initial 1.0, power crosses the whole range in one second; at
			// either end it is clamped and the step reversed, so it bounces until fire is pressed.
			this.power += FixedMath.mul(FixedMath.ratio(delta, 1000L), this.powerStep);
			if (this.power > 65536L) {
				this.power = 65536L;
				this.powerStep = -this.powerStep;
			} else if (this.power < 0L) {
				this.power = 0L;
				this.powerStep = -this.powerStep;
			}
			break;
		case 8:
			if (!this.aimLocked) {
				int i;
				// The ring grows for 350 ms from 15 to 15 plus powerScale, shrinks back to 15 over
				// the next 60 ms, and then the cue position is captured and the aim locked. With
				// powerScale 50, 175 ms in gives 15 + 25 = 40.
				if (this.ticks < this.phaseStart + 350) {
					i = this.ticks - this.phaseStart;
					this.ringSize = 15 + i * this.powerScale / 350;
				} else if (this.ticks < this.phaseStart + 350 + 60) {
					i = this.ticks - this.phaseStart - 350;
					this.ringSize = 15 + this.powerScale - i * this.powerScale / 60;
				} else {
					this.bestX = this.table.getCueScreenX();
					this.bestY = this.table.getCueScreenY();
					this.aimLocked = true;
				}
			}

			// After the lock the ring restarts from 0 and grows by powerScale every 350 ms. At
			// powerScale 100 it reaches 200, and the aim line stops, 700 ms after the lock; at
			// zero power it stays at 0.
			if (this.aimLocked) {
				if (this.ringSize < 200) {
					this.ringSize = this.ticks - this.phaseStart - 350 - 60;
					this.ringSize = this.ringSize * this.powerScale / 350;
				}

				int event;
				// A negative result means the balls are still moving; a non-negative one is the
				// outcome of the shot, handled once.
				if ((event = this.table.simulate(delta)) >= 0) {
					// Shot inputs are cleared so the next turn starts from zero power and centred
					// spin.
					this.power = 0L;
					this.cursorX = 0;
					this.cursorY = 0;
					System.gc();
					// Each handled event either calls setState(5) directly or stores a message in
					// menuIndex and a follow-up in nextState and falls through to setState(10)
					// below; other values return and leave the state unchanged.
					switch (event) {
					case 0:
						this.pressCount = 0;
						this.secondPlayerTurn = !this.secondPlayerTurn;
						if (this.vsComputer) {
							this.setState(5);
							return;
						}

						if (!this.secondPlayerTurn) {
							this.menuIndex = 14;
						} else {
							this.menuIndex = 15;
						}

						this.nextState = 5;
						break;
					// Events 1 and 2 pass the turn and lead to cue ball placement in state 9.
					// Against the computer, one of two messages is picked at random, and the pair
					// depends on whose turn it was before the flip.
					case 1:
					case 2:
						if (this.vsComputer) {
							int coin = LcgRandom.nextRaw() & 1;
							if (this.secondPlayerTurn) {
								this.menuIndex = coin == 0 ? 8 : 7;
							} else {
								this.menuIndex = coin == 0 ? 4 : 3;
							}
						} else if (!this.secondPlayerTurn) {
							this.menuIndex = 12;
						} else {
							this.menuIndex = 13;
						}

						this.pressCount = 0;
						this.secondPlayerTurn = !this.secondPlayerTurn;
						this.nextState = 9;
						break;
					// Event 3 keeps the turn: against the computer a message comes first, while
					// two players go back to aiming at once.
					case 3:
						if (this.vsComputer) {
							++this.pressCount;
							if (this.pressCount == 1) {
								if (this.secondPlayerTurn) {
									this.menuIndex = 9;
								} else {
									this.menuIndex = 5;
								}
							} else if (this.secondPlayerTurn) {
								this.menuIndex = 10;
							} else {
								this.menuIndex = 6;
							}

							this.nextState = 5;
							break;
						}

						this.setState(5);
						return;
					// Events 4 and 5 end the match.
					case 4:
					case 5:
						if (this.vsComputer) {
							int idx = -1;
							// Which ending leads to state 12, and so unlocks GameConfig.opponent,
							// depends on both the event and whose turn it is.
							if (event == 4 && !this.secondPlayerTurn || event == 5 && this.secondPlayerTurn) {
								// A win against the computer leads to state 12 and marks this
								// opponent unlocked; the win sound replaces any music.
								this.menuIndex = 1;
								this.nextState = 12;
								GameConfig.unlocked[GameConfig.opponent] = true;
								if (GameConfig.getInstance().musicOn) {
									idx = GuiFactory.getSound(2);
									SoundPlayer.stopAll();
									SoundPlayer.play(idx, 1);
								}
							} else {
								// Otherwise the loss message leads to state 11, with sound 1 if
								// music is on.
								this.menuIndex = 2;
								this.nextState = 11;
								if (GameConfig.getInstance().musicOn) {
									SoundPlayer.stopAll();
									SoundPlayer.play(GuiFactory.getSound(1), 1);
								}
							}
						} else {
							// For two players both endings lead to state 11. Event 4 on the first
							// player's turn and event 5 on the second player's turn both give
							// message 16; the other two cases give 17.
							this.nextState = 11;
							if (event == 4) {
								if (!secondPlayerTurn) {
									menuIndex = 16;
								} else {
									menuIndex = 17;
								}
							} else if (secondPlayerTurn) {
								menuIndex = 16;
							} else {
								menuIndex = 17;
							}

							if (GameConfig.getInstance().musicOn) {
								SoundPlayer.stopAll();
								SoundPlayer.play(GuiFactory.getSound(2), 1);
							}
						}
						break;
					default:
						return;
					}

					// The message state shows the chosen text and enters nextState once it is
					// confirmed.
					this.setState(10);
					return;
				} else {
					// While balls move, each ball's rolling offset advances with its table speed,
					// clamped to plus or minus 1.0 so that at most one frame is passed per update.
					for (int ball = 0; ball < 16; ++ball) {
						long oldPos = this.ballPositions[ball];
						long speed;
						if ((speed = FixedMath.mul(
								FixedMath.mul(this.table.getSpeed(ball), delta), this.friction)) != 0L) {
							if (speed > 65536L) {
								speed = 65536L;
							} else if (speed < -65536L) {
								speed = -65536L;
							}

							long newPos = oldPos + speed;
							// Balls 0 to 8 drop their whole part at 131072 and balls 9 to 15 at
							// 196608; negative results are wrapped back upward.
							if (ball < 9) {
								if (newPos >= 131072L) {
									newPos -= FixedMath.wholePart(newPos);
								}

								if (newPos < 0L) {
									newPos = 65536L + (newPos - FixedMath.wholePart(newPos));
								}
							} else if (ball >= 9) {
								if (newPos >= 196608L) {
									newPos -= FixedMath.wholePart(newPos);
								}

								if (newPos < 0L) {
									newPos = 131072L + (newPos - FixedMath.wholePart(newPos));
								}

								// Stripes show offset 1 when the advance exceeds half a frame in
								// either direction and 4 when it is slower; a stripe with zero
								// advance also gets 4.
								if (speed >= 0L) {
									if (speed > this.maxDelta) {
										this.ballStates[ball] = 1;
									} else {
										this.ballStates[ball] = 4;
									}
								} else if (-speed > this.maxDelta) {
									this.ballStates[ball] = 1;
								} else {
									this.ballStates[ball] = 4;
								}
							}

							this.ballPositions[ball] = newPos;
						} else if (ball >= 9) {
							this.ballStates[ball] = 4;
						}
					}
				}
			}
		}

	}

	/**
	 * Change game state and perform state-specific initialization
	 */
	private void setState(int newState) {
		// Zeroing pendingKeys also ends the loop in processInput, so keys queued after one that
		// changed state are dropped; ticks then restarts for the new state.
		this.pendingKeys = 0;
		this.ticks = 0;
		// Leaving state 10 restarts panelTime, so drawBottomPanel slides the panel away over 500
		// ms from this point.
		if (this.state == 10) {
			this.panelTime = 0;
		}

		switch (newState) {
		case 0:
			// elapsed restarts so drawHand slides the hand panel in from the left.
			this.elapsed = this.ticks;
			this.state = 0;
			return;
		case 1:
			// Randomly determine which side starts
			if ((LcgRandom.nextRaw() & 1) == 0) {
				// aimFrame 0 or 4 is the frame the hand animation stops on after spinning through
				// state 1.
				this.aimToggle = false;
				this.aimFrame = 0;
			} else {
				this.aimToggle = true;
				this.aimFrame = 4;
			}

			// The second player, or the computer, starts only when the random side differs from the
			// side picked with aimMode in state 0.
			if (this.aimToggle == this.aimMode) {
				this.secondPlayerTurn = false;
			} else {
				this.secondPlayerTurn = true;
			}

			this.state = 1;
			return;
		case 2:
			// Entering state 2 only arms the slide-out; drawHand moves the panel only once the
			// state passes 2, so it stays until fire is pressed.
			this.elapsed = this.ticks;
			this.slideIn = true;
			this.state = 2;
			return;
		case 3:
			return;
		case 4:
		case 9:
			// When vsComputer and secondPlayerTurn are both set, the shot is aimed and played without
			// input. This recursive call skips the placement state.
			if (this.secondPlayerTurn && this.vsComputer) {
				// Let the table calculate the optimal shot
				this.table.aimAutomatically();
				// The computer shot starts from cleared power and spin before setState(8) calls
				// table.shoot.
				this.resetShot();
				this.setState(8);
				return;
			}

			this.state = newState;
			return;
		case 5:
			// Power, spin, ring and lock are cleared for the new aim.
			this.resetShot();
			// On the computer's turn there is no aiming input: phaseStart takes the just-zeroed
			// ticks and the shot is played at once.
			if (this.secondPlayerTurn && this.vsComputer) {
				this.phaseStart = this.ticks;
				this.setState(8);
				return;
			}

			// Both jump lists are rebuilt each time a player starts aiming, from the balls as they
			// now lie.
			this.positions = this.table.getSortedDistances();
			this.altPositions = this.table.getBallDistances();
			this.state = 5;
			return;
		case 6:
			this.highlight = 0;
			this.swing = 0;
			if (this.swingSpeed < 0) {
				this.swingSpeed = -this.swingSpeed;
			}

			this.state = 6;
			return;
		case 7:
			this.state = 7;
			return;
		case 8:
			// The table picks the computer's shot from startSpeed; its power and angle are copied
			// back so the power bar, ring and aim line show that shot.
			if (this.secondPlayerTurn && this.vsComputer) {
				this.table.shoot(this.startSpeed);
				this.power = this.table.powerScale;
				this.angle = this.table.aimAngle;
			} else {
				// Spin goes to the table as twice the cursor offset over the cue sprite width: an
				// offset of 5 on a width of 40 gives ratio(10, 40) = 0.25.
				this.table.strike(this.angle, this.power,
						FixedMath.ratio((long) (2 * this.cursorX), (long) this.cueBox.width),
						FixedMath.ratio((long) (2 * this.cursorY), (long) this.cueBox.width));
			}

			// For example, power 0.5 gives powerScale 50.
			this.powerScale = FixedMath.toInt(100L * this.power);
			this.state = newState;
			return;
		case 10:
			// panelTime restarts so drawBottomPanel slides the new panel up over 500 ms.
			this.panelTime = 0;
			boolean shown;
			// If menuIndex has no text, no panel opens and nextState is assigned directly, so
			// setState's setup for that state does not run.
			if (shown = this.showMessage()) {
				this.panelRising = true;
				this.state = 10;
				return;
			}

			this.state = this.nextState;
			return;
		case 11:
			// The loss, or the end of a two-player match, opens form 6 and plays sound 0 if music
			// is on; the state field itself is left unchanged.
			GameForm.showForm(6, 1);
			if (GameConfig.getInstance().musicOn) {
				SoundPlayer.stopAll();
				SoundPlayer.play(GuiFactory.getSound(0), 1);
				return;
			}
			break;
		case 12:
			// The unlocked opponent is recorded before form 11 opens.
			GameConfig.picture = GameConfig.opponent;
			GameForm.showForm(11, 1);
			if (GameConfig.getInstance().musicOn) {
				SoundPlayer.stopAll();
				SoundPlayer.play(GuiFactory.getSound(0), 1);
				return;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Handles one-shot keys from the queue first, then held keys from GameView.keyState. Key
	 * values are bit masks: 256 is fire, and 2, 4, 32 and 64 move up, left, right and down. While
	 * aiming, it ends by wrapping angle and passing it to the table.
	 */
	private void processInput() {
		for (int i = 0; i < this.pendingKeys; ++i) {
			int key;
			// Key 16384 saves, leaves to form 6 and empties the queue, which ends this loop.
			if ((key = this.keyQueue[i]) == 16384) {
				this.saveGame();
				GameForm.showForm(6, 1);
				this.pendingKeys = 0;
			}

			// Key 8192 toggles the ball numbers in any state and is not passed on.
			if (key == 8192) {
				this.showDebug = !this.showDebug;
			} else {
				switch (this.state) {
				case 0:
					// Mask 102 covers all four direction bits, so any of them flips the side and
					// the frame the hand animation settles on.
					if ((key & 102) != 0) {
						this.aimMode = !this.aimMode;
						if (this.aimMode) {
							this.aimFrame = 4;
						} else {
							this.aimFrame = 0;
						}
					}

					// Fire draws who breaks.
					if ((key & 256) != 0) {
						this.setState(1);
					}
					break;
				case 2:
					if ((key & 256) != 0) {
						// Against the computer, placement follows at once; two players first see
						// message 14 or 15, chosen by whose turn it is.
						if (this.vsComputer) {
							this.setState(4);
						} else {
							if (!this.secondPlayerTurn) {
								this.menuIndex = 14;
							} else {
								this.menuIndex = 15;
							}

							this.nextState = 4;
							this.setState(10);
						}
					}
					break;
				case 4:
				case 9:
					// isValidPosition with a zero move checks the current cue ball spot; fire does
					// nothing until that check passes.
					if ((key & 256) != 0 && this.table.isValidPosition(0L, 0L)) {
						this.setState(5);
					}
					break;
				case 5:
					if ((key & 256) != 0) {
						if (this.shotReady) {
							this.setState(7);
						} else {
							this.setState(6);
						}
					} else if (key == 2) {
						// Exact key values 2 and 64 turn by 102946, a quarter of 411784, and 4 and
						// 32 nudge by 285; a negative remainder is wrapped after the switch.
						this.angle = (this.angle - 102946L) % 411784L;
					} else if (key == 64) {
						this.angle = (this.angle + 102946L) % 411784L;
					} else if (key == 4) {
						this.angle -= 285L;
					} else if (key == 32) {
						this.angle += 285L;
					} else if (key == 6) {
						// Key 6 (bits 2 and 4) jumps to the largest value below angle, wrapping to
						// the last. With positions {10, 20, 30}, angle 25 stops the scan at index
						// 2 and gives 20; angle 5 gives index -1, wrapped to 30. A value equal to
						// angle is skipped.
						int idx;
						for (idx = 0; idx < this.positions.length
								&& this.positions[idx] < this.angle; ++idx) {
						}

						if (--idx < 0) {
							idx += this.positions.length;
						}

						this.angle = this.positions[idx];
					} else if (key == 34) {
						int idx = this.positions.length;

						while (--idx >= 0 && this.positions[idx] > this.angle) {
						}

						++idx;
						if (idx >= this.positions.length) {
							idx -= this.positions.length;
						}

						this.angle = this.positions[idx];
					} else if (key == 68 || key == 96) {
						int dir = -1;
						if (key == 96) {
							dir = 1;
						}

						long d = Math.abs(this.altPositions[0] - this.angle);
						int idx = 0;

						for (int j = 0; j < this.altPositions.length; ++j) {
							long d2;
							if ((d2 = Math.abs(this.altPositions[j] - this.angle)) < d) {
								d = d2;
								idx = j;
							}
						}

						this.angle = this.altPositions[(idx + this.altPositions.length + dir)
								% this.altPositions.length];
					}
					break;
				// In state 6 the direction bits move the spin cursor one pixel per key; fire goes
				// on to the power stage.
				case 6:
					if ((key & 256) != 0) {
						this.setState(7);
					} else {
						if ((key & 4) != 0) {
							this.moveCursor(this.cursorX - 1, this.cursorY);
						} else if ((key & 32) != 0) {
							this.moveCursor(this.cursorX + 1, this.cursorY);
						}

						if ((key & 2) != 0) {
							this.moveCursor(this.cursorX, this.cursorY - 1);
						} else if ((key & 64) != 0) {
							this.moveCursor(this.cursorX, this.cursorY + 1);
						}
					}
					break;
				case 7:
					// Fire freezes the current power and starts the shot.
					if ((key & 256) != 0) {
						this.setState(8);
					}
					break;
				case 10:
					if ((key & 256) != 0) {
						// Fire on a message enters nextState through setState, so that state's
						// setup runs.
						this.setState(this.nextState);
					}
				}
			}
		}

		// Held keys are read from the current key bits rather than from queued presses, so
		// movement continues while a key is held.
		this.pendingKeys = 0;
		int keys = GameView.keyState;
		switch (this.state) {
		case 4:
		case 9:
			// Placement moves the cue ball every frame while a direction is held and keeps the
			// moving hint shown.
			if ((keys & 2) != 0) {
				this.moveCue(0, -1);
				this.hintTimer = 5;
			} else if ((keys & 64) != 0) {
				this.moveCue(0, 1);
				this.hintTimer = 5;
			}

			if ((keys & 4) != 0) {
				this.moveCue(-1, 0);
				this.hintTimer = 5;
			} else if ((keys & 32) != 0) {
				this.moveCue(1, 0);
				this.hintTimer = 5;
			}
			break;
		case 5:
			// Held left or right rotates the aim by 14298 units per second once 300 ms have passed
			// since the last press. Nothing turns while up or down is also held, leaving those
			// combinations to the jump keys.
			if (this.lastInput + 300L < System.currentTimeMillis() && (keys & 2) == 0 && (keys & 64) == 0) {
				if ((keys & 4) != 0) {
					this.angle -= FixedMath.mul(14298L, this.deltaSeconds);
				} else if ((keys & 32) != 0) {
					this.angle += FixedMath.mul(14298L, this.deltaSeconds);
				}
			}
			break;
		case 6:
			// The spin cursor moves one pixel per frame while a key is held, after the same 300 ms
			// pause.
			if (this.lastInput + 300L < System.currentTimeMillis()) {
				if ((keys & 4) != 0) {
					this.moveCursor(this.cursorX - 1, this.cursorY);
				} else if ((keys & 32) != 0) {
					this.moveCursor(this.cursorX + 1, this.cursorY);
				}

				if ((keys & 2) != 0) {
					this.moveCursor(this.cursorX, this.cursorY - 1);
				} else if ((keys & 64) != 0) {
					this.moveCursor(this.cursorX, this.cursorY + 1);
				}
			}
		}

		// The remainder above keeps angle within one range of zero, so a single add or subtract
		// brings it back; the table gets the angle on every frame of states 5 to 7.
		if (this.state == 5 || this.state == 6 || this.state == 7) {
			if (this.angle < 0L) {
				this.angle += 411784L;
			} else if (this.angle > 411784L) {
				this.angle -= 411784L;
			}

			this.table.setCueVelocity(this.angle);
		}

		this.shotReady = false;
	}

	/**
	 * Moves the cue ball by half the playfield width per second: a playfield 200 wide and a 40 ms
	 * frame give 100 times 0.04, about 4 pixels. The result of isValidPosition is not used here.
	 */
	private void moveCue(int dx, int dy) {
		long step = FixedMath.mul(FixedMath.ratio((long) this.playfield.width, 2L), this.deltaSeconds);
		this.table.isValidPosition(dx * step, dy * step);
		this.hintTimer = 5;
	}

	/**
	 * Takes the new absolute cursor position. The limit is the squared radius width squared over
	 * 16: a width of 40 gives 100, so distances below 10 pass. If the full move would leave the
	 * circle, the x part alone and then the y part alone are tried, so the cursor slides along the
	 * edge.
	 */
	private void moveCursor(int dx, int dy) {
		int i = this.cueBox.width * this.cueBox.width / 16;
		if (dx * dx + dy * dy < i) {
			this.cursorX = dx;
			this.cursorY = dy;
		} else if (dx * dx + this.cursorY * this.cursorY < i) {
			this.cursorX = dx;
		} else if (this.cursorX * this.cursorX + dy * dy < i) {
			this.cursorY = dy;
		}

	}

	/**
	 * Prepares a new aim: powerStep turns positive so power rises first, power and spin go to
	 * zero, the ring goes back to 15 and the aim is unlocked.
	 */
	private void resetShot() {
		if (this.powerStep < 0L) {
			this.powerStep = -this.powerStep;
		}

		this.power = 0L;
		this.cursorX = 0;
		this.cursorY = 0;
		this.ringSize = 15;
		this.aimLocked = false;
	}

	/**
	 * Add a sprite to the scene at the given position
	 */
	public final void addSprite(int type, int x, int y) {
		// The arrays hold 16 entries, so at most 16 sprites may be added between two paints;
		// drawBalls draws them and clears the count.
		this.spriteTypes[this.spriteCount] = type;
		this.spriteXs[this.spriteCount] = x;
		this.spriteYs[this.spriteCount] = y;
		this.spriteCount++;
	}

	/**
	 * Render the complete game screen UI
	 */
	public final void paintScreen(Graphics g) {
		// The drawing order sets the overlap. The background comes first, then the counter, side
		// panel, spin cursor, power bar and table inside the viewport. The hand panel goes on top
		// in states 0 to 2 or while it slides out, and the HUD or the message panel comes last.
		this.drawBackground(g);
		g.translate(this.viewport.x, this.viewport.y);
		this.drawCounter(g);
		this.drawPanel(g);
		this.drawCursor(g);
		this.drawPowerBar(g);
		this.drawBalls(g);
		g.translate(-this.viewport.x, -this.viewport.y);
		if (this.slideIn || this.state >= 0 && this.state <= 2) {
			this.drawHand(g);
		}

		// Draw appropriate UI panels based on game state
		if (this.state != 10 && !this.panelRising) {
			this.drawHud(g);
		} else {
			this.drawBottomPanel(g);
		}

	}

	private void drawBackground(Graphics g) {
		GuiFactory.hud.draw(g, 0, 0, this.width, this.height, 0, false);
	}

	/**
	 * Draws the table image, then works in table coordinates offset by the frame border: queued
	 * sprites, shadows, balls, placement hint, numbers and aim line.
	 */
	private void drawBalls(Graphics g) {
		if (this.tableImage != null) {
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			GraphicsUtil.drawRegionAnchored(g, this.tableImage, 0, 0, this.tableImage.getWidth(), this.tableImage.getHeight(),
					this.tableBox.x, this.tableBox.y, 20);
		}

		g.translate(this.tableBox.x + this.offsetX, this.tableBox.y + this.offsetY);

		// Sprites added during this frame; pocketed balls start rolling into the counter
		for (int i = 0; i < this.spriteCount; ++i) {
			// Each queued sprite is drawn at its centre, and any type other than 0 also starts a
			// falling counter entry with a negative id. If the entry before is still falling and
			// has not dropped one ball height, the new one starts one ball height above it: a
			// previous offset of 5 and a height of 12 give -7.
			this.spriteSet.setSequenceIndex(this.spriteTypes[i] * 7);
			this.spriteSet.setPosition(this.spriteXs[i] - this.spriteSet.width / 2,
					this.spriteYs[i] - this.spriteSet.height / 2);
			this.spriteSet.draw(g);
			if (this.spriteTypes[i] != 0) {
				this.trailIds[this.trailCount] = -this.spriteTypes[i];
				this.trailOffsets[this.trailCount] = 0;
				if (this.trailCount > 0 && this.trailIds[this.trailCount - 1] < 0) {
					this.spriteSet.setSequenceIndex(1);
					if (this.trailOffsets[this.trailCount - 1] < this.spriteSet.height) {
						this.trailOffsets[this.trailCount] = this.trailOffsets[this.trailCount - 1]
								- this.spriteSet.height;
					}
				}

				this.trailCount++;
			}
		}

		this.spriteCount = 0;
		if (this.spriteSet != null) {
			// A screen x of Integer.MIN_VALUE marks a ball that is not drawn.
			int[] xs = this.table.getScreenX();
			int[] ys = this.table.getScreenY();
			this.spriteSet.setSequenceIndex(1);
			// The current clip is kept so the shadows can be clipped to the playfield and the clip
			// restored before the balls are drawn.
			Rect clip = Rect.fromClip(g);
			this.playfield.applyClip(g);
			this.spriteSet.setSequenceIndex(1);
			// Margins of 3.9% and 4.5% of the playfield mark an inner area; a playfield 200 wide
			// gives a 7 pixel margin. Inside that area the shadow is cut from ballImage at offset
			// hintBox.height, and near the cushions at offset 0.
			int marginX = 39 * this.playfield.width / 1000;
			int right = this.playfield.x + (this.playfield.width - marginX - this.spriteSet.width);
			int marginY = 45 * this.playfield.height / 1000;
			int bottom = this.playfield.y + (this.playfield.height - marginY - this.spriteSet.height);
			int left = marginX + this.playfield.x;
			int top = marginY + this.playfield.y;

			// Shadows first, clipped to the playfield
			for (int ball = 0; ball < xs.length; ++ball) {
				if (xs[ball] != Integer.MIN_VALUE) {
					int bx = xs[ball];
					int by = ys[ball];
					int shadowX;
					if (bx >= left && bx <= right && by >= top && by <= bottom) {
						shadowX = this.hintBox.height;
					} else {
						shadowX = 0;
					}

					GraphicsUtil.drawRegionAnchored(g, this.ballImage, shadowX, 0, this.hintBox.width, this.hintBox.height,
							bx + this.hintBox.x, by + this.hintBox.y, 20);
				}
			}

			clip.applyClip(g);

			for (int ball = 0; ball < xs.length; ++ball) {
				if (xs[ball] != Integer.MIN_VALUE) {
					// The frame index is the ball times 7, plus the whole part of its rolling
					// offset, plus its state offset.
					this.spriteSet.setSequenceIndex(ball * 7 + FixedMath.toInt(this.ballPositions[ball]) + this.ballStates[ball]);
					this.spriteSet.setPosition(xs[ball], ys[ball]);
					this.spriteSet.draw(g);
				}
			}

			// During placement the hint sprite sits on the cue ball. For five paints after a move
			// it is centred on the ball; otherwise the point 58% across its width lines up with
			// the ball centre.
			if (this.state == 4 || this.state == 9) {
				this.spriteSet.setSequenceIndex(1);
				int hx;
				int hy;
				if (this.hintTimer > 0) {
					this.ballSprite.setSequenceIndex(1);
					hx = xs[0] - (this.ballSprite.width - this.spriteSet.width) / 2;
					hy = ys[0] - (this.ballSprite.height - this.spriteSet.height) / 2;
					this.hintTimer--;
				} else {
					this.ballSprite.setSequenceIndex(0);
					hx = xs[0] + this.spriteSet.width / 2 - 58 * this.ballSprite.width / 100;
					hy = ys[0] - (this.ballSprite.height - this.spriteSet.height) / 2;
				}

				this.ballSprite.setPosition(hx, hy);
				this.ballSprite.draw(g);
			}

			// Numbers start at ball 1 and are drawn at the ball centre, using half the sprite
			// width for both axes.
			if (this.showDebug || this.showLabels) {
				this.spriteSet.setSequenceIndex(1);
				int half = this.spriteSet.width / 2;
				for (int ball = 1; ball < xs.length; ++ball) {
					if (xs[ball] != Integer.MIN_VALUE) {
						int lx = xs[ball] + half;
						int ly = ys[ball] + half;
						this.font.drawText(g, String.valueOf(ball), lx, ly, 3, 0);
					}
				}
			}
		}

		// The aim line is shown while aiming, while choosing spin or power, and during the shot
		// until the ring reaches 200.
		if (this.state == 5 || this.state == 6 || this.state == 7 || this.state == 8 && this.ringSize < 200) {
			this.drawAimLine(g);
		}

		g.translate(-this.tableBox.x - this.offsetX, -this.tableBox.y - this.offsetY);
	}

	/**
	 * Draws the aim line as slices of the texture, each rotated around the cue ball, and cuts the
	 * line short where it would leave the screen.
	 */
	private void drawAimLine(Graphics g) {
		int cueX = this.table.getCueScreenX();
		int cueY = this.table.getCueScreenY();
		// After the lock the line stays where the cue ball was struck.
		if (this.aimLocked) {
			cueX = this.bestX;
			cueY = this.bestY;
		}

		// Pushes the texture outward as the ring grows: ringSize 50 and tileW 100 give 4 × 50 ×
		// 100 / 1000 = 20 pixels.
		long shift = 4 * this.ringSize * FixedMath.toFixed(this.tileW) / 1000L;
		int length = this.tileW;
		// Unit direction for angle; the probe segment reaches twice tileW, so it can cross any
		// screen edge within the texture length.
		long[] dir = FixedMath.rotate(this.angle, 0L, 65536L);
		long startX = FixedMath.toFixed(cueX);
		long startY = FixedMath.toFixed(cueY);
		long endX = startX + dir[0] * this.tileW * 2L;
		long endY = startY + dir[1] * this.tileW * 2L;
		// The screen edges are converted into the table-local coordinates used by the ball
		// positions by undoing the two translations applied in paintScreen and drawBalls.
		long screenLeft = FixedMath.toFixed(-this.tableBox.x - this.offsetX - this.viewport.x);
		long screenTop = FixedMath.toFixed(-this.tableBox.y - this.offsetY - this.viewport.y);
		long screenH = FixedMath.toFixed(GameView.instance.getHeight());
		long screenW = FixedMath.toFixed(GameView.instance.getWidth());

		// Shorten the line where it leaves the screen
		if (dir[0] > 0L) {
			// Only the vertical edge the line heads toward is tested, then the horizontal one. A
			// crossing shortens the line only when it is nearer than the current length and more
			// than zero.
			long[] hit;
			int dist;
			if ((hit = FixedMath.intersectSegments(startX, startY, endX, endY, screenLeft + screenW, screenTop,
					screenLeft + screenW, screenTop + screenH)) != null
					&& (dist = FixedMath.roundToInt(FixedMath.length(hit[0] - startX, hit[1] - startY))) < length
					&& dist > 0) {
				length = dist;
			}
		} else {
			long[] hit;
			int dist;
			if (dir[0] < 0L
					&& (hit = FixedMath.intersectSegments(startX, startY, endX, endY, screenLeft, screenTop, screenLeft,
							screenTop + screenH)) != null
					&& (dist = FixedMath.roundToInt(FixedMath.length(hit[0] - startX, hit[1] - startY))) < length
					&& dist > 0) {
				length = dist;
			}
		}

		if (dir[1] > 0L) {
			long[] hit;
			int dist;
			if ((hit = FixedMath.intersectSegments(startX, startY, endX, endY, screenLeft, screenTop + screenH,
					screenLeft + screenW, screenTop + screenH)) != null
					&& (dist = FixedMath.roundToInt(FixedMath.length(hit[0] - startX, hit[1] - startY))) < length
					&& dist > 0) {
				length = dist;
			}
		} else {
			long[] hit;
			int dist;
			if (dir[1] < 0L
					&& (hit = FixedMath.intersectSegments(startX, startY, endX, endY, screenLeft, screenTop,
							screenLeft + screenW, screenTop)) != null
					&& (dist = FixedMath.roundToInt(FixedMath.length(hit[0] - startX, hit[1] - startY))) < length
					&& dist > 0) {
				length = dist;
			}
		}

		// Slices step = tileW / 5 + 1 pixels wide are cut from the right end of the texture
		// backwards, each placed further out. With tileW 100, step is 21, and a full-length line
		// draws columns 79, 58, 37 and 16, leaving column at -5.
		int step = this.tileW / 5 + 1;
		int offset = step + FixedMath.roundToInt(shift);
		int centerY = this.tileH / 2;
		int column;
		for (column = this.tileW - step; column >= 0 && column >= this.tileW - length; column -= step) {
			GraphicsUtil.drawRotatedRgb(g, this.tileData, this.tileW, column, 0, step, this.tileH, offset, centerY, cueX,
					cueY, -this.angle + 102946L, 65536L, 65536L, this.buffer);
			offset += step;
		}

		// The remainder, shorter than one step, is drawn on its own. In that example column -5
		// exceeds 100 - 100 - 21 = -21 by 16, so columns 0 to 15 are drawn and all 100 are
		// covered.
		if (column > this.tileW - length - step && column - (this.tileW - length - step) > 0) {
			GraphicsUtil.drawRotatedRgb(g, this.tileData, this.tileW, this.tileW - length > 0 ? this.tileW - length : 0,
					0, column - (this.tileW - length - step), this.tileH,
					offset + (column - (this.tileW - length - step)) - step, centerY, cueX, cueY,
					-this.angle + 102946L, 65536L, 65536L, this.buffer);
		}

		// The table draws its own overlay with the ball sprites only while the player aims.
		if (this.state == 5 || this.state == 6 || this.state == 7) {
			this.table.paint(g, this.spriteSet);
		}
	}

	/**
	 * Draws the counter from a top piece, rows middle pieces and a bottom piece, then its balls.
	 * Resting entries stack upward from the bottom slot. Falling entries move down by fallStep
	 * each paint and turn resting once they reach the top of the stack.
	 */
	private void drawCounter(Graphics g) {
		int startY = this.counterBox.y;
		this.panelSprite.setSequenceIndex(0);
		this.panelSprite.setPosition(this.counterBox.x, startY);
		this.panelSprite.draw(g);
		int y = startY + this.panelSprite.height;
		this.panelSprite.setSequenceIndex(3);
		for (int i = 0; i < this.rows; ++i) {
			this.panelSprite.setPosition(this.counterBox.x, y);
			this.panelSprite.draw(g);
			y += this.panelSprite.height;
		}

		this.panelSprite.setPosition(this.counterBox.x, y);
		this.panelSprite.setSequenceIndex(6);
		this.panelSprite.draw(g);
		this.spriteSet.setSequenceIndex(1);
		int margin = (this.counterBox.width - this.spriteSet.width) / 2;
		int ballH = this.spriteSet.height;
		int slotY = this.counterBox.y + this.counterBox.height - margin - ballH;
		// The fall per paint scales with table height and frame time: a table 160 high and a 40 ms
		// frame give 1.0 × 0.04 × 40 = 1.6 before toInt.
		int fallStep = FixedMath.toInt(FixedMath.mul(FixedMath.ratio(this.tableBox.height, 160L),
				FixedMath.mul(this.deltaSeconds, this.pocketRate)));

		for (int i = 0; i < this.trailCount; ++i) {
			int id = this.trailIds[i];
			// In 9-ball, resting balls with ids 10 to 15 are skipped. Falling entries
			// (negative ids) always pass this test.
			if (this.eightBall || id < 10) {
				if (id > 0) {
					// Ball already resting in the counter
					this.spriteSet.setSequenceIndex(id * 7 + FixedMath.toInt(this.ballPositions[id]) + this.ballStates[id]);
					this.spriteSet.setPosition(this.counterBox.x + margin, slotY);
					this.spriteSet.draw(g);
					slotY -= ballH;
				} else {
					// Falling entries with a negative offset are still queued above the counter
					// and are not drawn, though they keep falling.
					if (this.trailOffsets[i] >= 0) {
						long pos = this.ballPositions[-id];
						this.spriteSet.setSequenceIndex(-id * 7 + FixedMath.toInt(pos) + this.ballStates[-id]);
						long roll;
						// The rolling frame advance is capped at one frame per tick, as in
						// updateScreen, so the animation never skips a frame.
						if ((roll = FixedMath.mul(
								FixedMath.mul(this.pocketRate, FixedMath.toInt(600L * this.deltaSeconds)),
								this.friction)) > 65536L) {
							roll = 65536L;
						}

						// The rolling offset drops its whole part at the same bounds as in
						// updateScreen.
						long next = pos + roll;
						if (-id < 9) {
							if (next >= 131072L) {
								next -= FixedMath.wholePart(next);
							}
						} else if (-id >= 9 && next >= 196608L) {
							next -= FixedMath.wholePart(next);
						}

						this.ballPositions[-id] = next;
						this.spriteSet.setPosition(this.counterBox.x + margin,
								this.counterBox.y + margin + this.trailOffsets[i]);
						this.spriteSet.draw(g);
					}

					this.trailOffsets[i] += fallStep;
					// The id turns positive once the ball reaches the top of the stack, so from
					// then on it is drawn in the next free slot.
					if (this.counterBox.y + margin + this.trailOffsets[i] > slotY) {
						this.trailIds[i] = -this.trailIds[i];
					}
				}
			}
		}
	}

	private void drawPanel(Graphics g) {
		// The player image is hidden in states 0 and 1, and while state 10 shows the opening or
		// ending message 0, 1, 2 or 11.
		if (this.state != 0 && this.state != 1 && (this.state != 10 || this.menuIndex != 11 && this.menuIndex != 0
				&& this.menuIndex != 1 && this.menuIndex != 2)) {
			Image image;
			// Against the computer, imageOn is shown on the computer's turn; between two players
			// it is shown on the first player's turn.
			if (this.vsComputer) {
				if (this.secondPlayerTurn) {
					image = this.imageOn;
				} else {
					image = this.imageOff;
				}
			} else if (!this.secondPlayerTurn) {
				image = this.imageOn;
			} else {
				image = this.imageOff;
			}

			int imageW = image.getWidth();
			int imageH = image.getHeight();
			GraphicsUtil.drawRegionAnchored(g, image, 0, 0, imageW, imageH, this.pocketBox.x + (this.pocketBox.width - imageW) / 2,
					this.pocketBox.y + (this.pocketBox.height - imageH) / 2, 20);
		}

		// The frame pieces are all placed at the same point; the sprite anchors set where each one
		// appears.
		this.panelSprite.setPosition(this.pocketBox.x, this.pocketBox.y);
		this.panelSprite.setSequenceIndex(1);
		this.panelSprite.draw(g);
		this.panelSprite.setSequenceIndex(2);
		this.panelSprite.draw(g);
		this.panelSprite.setSequenceIndex(4);
		this.panelSprite.draw(g);
		this.panelSprite.setSequenceIndex(5);
		this.panelSprite.draw(g);
		this.panelSprite.setSequenceIndex(7);
		this.panelSprite.draw(g);
		boolean hasBall = false;
		// In 8-ball the group ball is shown once the table has assigned groups. By the
		// ball-times-7 layout, 22 and 81 are frame 1 of ball 3 and frame 4 of ball 11. Group 0 on
		// the first player's turn, with aimToggle equal to aimMode, shows 22; changing any one of
		// group, turn or side match switches to 81.
		if (this.eightBall) {
			if (this.table.playerGroup != -1) {
				if (this.aimToggle == this.aimMode) {
					if (this.table.playerGroup == 0) {
						if (!this.secondPlayerTurn) {
							this.spriteSet.setSequenceIndex(22);
						} else {
							this.spriteSet.setSequenceIndex(81);
						}
					} else if (this.secondPlayerTurn) {
						this.spriteSet.setSequenceIndex(22);
					} else {
						this.spriteSet.setSequenceIndex(81);
					}
				} else if (this.table.playerGroup == 0) {
					if (this.secondPlayerTurn) {
						this.spriteSet.setSequenceIndex(22);
					} else {
						this.spriteSet.setSequenceIndex(81);
					}
				} else if (!this.secondPlayerTurn) {
					this.spriteSet.setSequenceIndex(22);
				} else {
					this.spriteSet.setSequenceIndex(81);
				}

				hasBall = true;
			}
		} else {
			// In 9-ball the first entry of getTargetBalls is shown with frame offset 1, if it is
			// between 0 and 15.
			int[] pocketed;
			int first;
			if ((pocketed = this.table.getTargetBalls()) != null && pocketed.length > 0
					&& (first = pocketed[0]) >= 0 && first < 16) {
				this.spriteSet.setSequenceIndex(1 + first * 7);
				hasBall = true;
			}
		}

		if (hasBall) {
			// The ball is centred on the panel sprite, with the sprite's anchor taken back off the
			// y position.
			this.spriteSet.setPosition(this.pocketBox.x + (this.panelSprite.width - this.spriteSet.width) / 2,
					this.pocketBox.y - this.panelSprite.getAnchorY()
							+ (this.panelSprite.height - this.spriteSet.height) / 2);
			this.spriteSet.draw(g);
		}
	}

	/**
	 * Draws the bar over a black well: filled is the bar height times power, measured from the
	 * bottom, and frame 0's height is the top cap.
	 */
	private void drawPowerBar(Graphics g) {
		this.powerBar.setSequenceIndex(0);
		int top = this.powerBar.height;
		this.powerBar.setSequenceIndex(1);
		int barH = this.powerBar.height;
		int filled = FixedMath.toInt(barH * this.power);
		g.setColor(0);
		g.fillRect(this.powerBarBox.x, this.powerBarBox.y + top, this.powerBarBox.width, barH);
		// Up to half power one gradient covers the filled part, its top colour blended by the
		// weight toInt(200 × power): power 0.25 gives 50. Above half the lower half is filled in
		// full and a second gradient covers the rest; with barH 60 and power 0.75, filled is 45
		// and the second gradient covers 15 pixels.
		if (this.power <= this.powerFull) {
			int color = GraphicsUtil.blendColors(16776960, 65280, FixedMath.toInt(200L * this.power));
			GraphicsUtil.fillGradient(g, this.powerBarBox.x, this.powerBarBox.y + top + (barH - filled),
					this.powerBarBox.width, filled, color, 65280, 2, 16);
		} else {
			GraphicsUtil.fillGradient(g, this.powerBarBox.x, this.powerBarBox.y + top + barH / 2,
					this.powerBarBox.width, barH / 2 + 1, 16776960, 65280, 2, 16);
			int color = GraphicsUtil.blendColors(16711680, 16776960, FixedMath.toInt(200L * this.power));
			GraphicsUtil.fillGradient(g, this.powerBarBox.x, this.powerBarBox.y + top + (barH - filled),
					this.powerBarBox.width, filled - barH / 2, color, 16776960, 2, 16);
		}

		// The four frames are drawn over the fill at the same position.
		this.powerBar.setPosition(this.powerBarBox.x, this.powerBarBox.y);
		for (int i = 0; i < 4; ++i) {
			this.powerBar.setSequenceIndex(i);
			this.powerBar.draw(g);
		}
	}

	private void drawCursor(Graphics g) {
		if (this.cueSprite != null) {
			this.cueSprite.setPosition(this.targetBox.x, this.targetBox.y);
			this.cueSprite.setSequenceIndex(0);
			this.cueSprite.draw(g);
			this.cueSprite.setSequenceIndex(1);
			this.cueSprite.draw(g);
			// Centre of the spin cursor: the target box plus the cue sprite's centre, offset by
			// cursorX and cursorY.
			int cx = this.targetBox.x + this.cueBox.x + this.cueBox.width / 2 + this.cursorX;
			int cy = this.targetBox.y + this.cueBox.y + this.cueBox.height / 2 + this.cursorY;
			// Screens wider than 132 pixels get a larger cross; in state 6 a glow blended by
			// highlight is drawn under it.
			if (this.width > 132) {
				if (this.state == 6) {
					g.setColor(GraphicsUtil.blendColors(
							GameConstants.gradientColors[GameConstants.layouts[GameConfig.layoutIndex][2]][5], this.guideColor,
							this.highlight));
					g.fillRect(cx - 1, cy - 3, 3, 7);
					g.fillRect(cx - 3, cy - 1, 7, 3);
				}

				g.setColor(0);
				g.drawLine(cx - 2, cy, cx + 2, cy);
				g.drawLine(cx, cy - 2, cx, cy + 2);
				return;
			}

			if (this.state == 6) {
				g.setColor(GraphicsUtil.blendColors(
						GameConstants.gradientColors[GameConstants.layouts[GameConfig.layoutIndex][2]][5], this.guideColor,
						this.highlight));
				g.fillRect(cx - 1, cy - 2, 2, 4);
				g.fillRect(cx - 2, cy - 1, 4, 2);
			}

			g.setColor(0);
			g.fillRect(cx - 1, cy - 1, 2, 2);
		}
	}

	private void drawBottomPanel(Graphics g) {
		int px = this.panelBox.x;
		int shown = 0;
		// In state 10 the panel rises over 500 ms: a height of 60 at 250 ms shows 30. After state
		// 10 it sinks over the same time, and once hidden panelRising is cleared so the HUD
		// returns.
		if (this.state == 10) {
			if ((shown = this.panelBox.height * this.panelTime / 500) > this.panelBox.height) {
				shown = this.panelBox.height;
			}
		} else if (this.panelRising
				&& (shown = this.panelBox.height - this.panelBox.height * this.panelTime / 500) < 0) {
			shown = 0;
			this.panelRising = false;
		}

		int py = this.panelBox.y + this.panelBox.height - shown;
		g.translate(px, py);
		Rect clip = Rect.fromClip(g);
		// Against the computer the title bar is drawn above the message; the message sits at the
		// bottom of the panel.
		if (this.vsComputer) {
			this.titleBar.paint(g);
			clip.applyClip(g);
		}

		int textOffset = this.panelBox.height - this.message.bounds.height;
		int totalY = py + textOffset;
		g.translate(0, textOffset);
		this.message.paint(g);
		clip.applyClip(g);
		// One translate back undoes both the panel position and the text offset.
		g.translate(-px, -totalY);
	}

	private void drawHand(Graphics g) {
		// The hand panel is centred on the table.
		int hx = this.viewport.x + this.tableBox.x + (this.tableBox.width - this.handBox.width) / 2;
		int hy = this.viewport.y + this.tableBox.y + (this.tableBox.height - this.handBox.height) / 2;
		// In state 0 the panel slides in from the left until it reaches the centre: a centre of
		// 100, a width of 40 and 250 ms give 100 × 250 / 500 - 40 = 10.
		if (this.state == 0) {
			int slideX;
			if ((slideX = hx * this.elapsed / 500 - this.handBox.width) < hx) {
				hx = slideX;
			}
		} else if (this.slideIn && (this.state < 0 || this.state > 2)) {
			// Once the state is past 2 the panel slides back left; when it is fully off screen,
			// slideIn is cleared and the panel is no longer drawn.
			int slideX;
			if ((slideX = hx - hx * this.elapsed / 500) + this.handBox.width > 0) {
				hx = slideX;
			} else {
				hx = -this.handBox.width;
				this.slideIn = false;
			}
		}

		this.hand.draw(g, hx, hy, this.handBox.width, this.handBox.height, this.state == 0 ? 1 : 0, true);
		// The hand animation advances one frame per paint, wrapping at the frame count, until it
		// matches aimFrame; in state 1 it keeps turning.
		if (this.aimFrame != this.frameIndex || this.state == 1) {
			this.frameIndex++;
			if (this.frameIndex >= this.cursorSprite.frames.length) {
				this.frameIndex = 0;
			}
		}

		this.cursorSprite.setSequenceIndex(this.frameIndex);
		this.cursorSprite.setPosition(hx + this.handBox.x, hy + this.handBox.y);
		this.cursorSprite.draw(g);
	}

	/**
	 * Draws two corner sprites: frame 4 at bottom left and frame 5 at bottom right.
	 */
	private void drawHud(Graphics g) {
		this.spriteSet.setSequenceIndex(4);
		this.spriteSet.setPosition(0, this.height - this.spriteSet.height);
		this.spriteSet.draw(g);
		this.spriteSet.setSequenceIndex(5);
		this.spriteSet.setPosition(this.width - this.spriteSet.width, this.height - this.spriteSet.height);
		this.spriteSet.draw(g);
	}

	/**
	 * Records the press time for the hold delay and queues the key; presses beyond four per update
	 * are dropped.
	 */
	public final void queueKey(int key, int keyCode) {
		this.lastInput = System.currentTimeMillis();
		if (this.pendingKeys < 4) {
			this.keyQueue[this.pendingKeys] = key;
			++this.pendingKeys;
		}

	}

	/**
	 * Creates a new game screen
	 * @param loadSave True to load a saved game state
	 */
	public ScreenCanvas(boolean loadSave) {
		// Game mode and opponent come from GameConfig and must be set before loadAssets, which
		// picks images and builds the table from them.
		this.vsComputer = !GameConfig.twoPlayers;
		if (this.vsComputer) {
			// For example, GameConfig.opponent 2 gives 1.0 - 0.5 = 32768.
			this.startSpeed = 65536L - FixedMath.ratio(GameConfig.opponent, 4L);
		}

		this.eightBall = GameConfig.eightBall;
		this.loadSaved = loadSave;
		this.loadAssets();
	}

	/**
	 * Loads the font, images and sprites and builds the table. Against the computer the message
	 * shares the title bar's border panel; with two players it uses its own. Either way that panel
	 * becomes hand.
	 */
	private void loadAssets() {
		this.font = GuiFactory.getFont(1);
		this.message = new WrappedTextItem(-1, -1, "", this.font, 1);
		if (this.vsComputer) {
			this.imageOn = GuiFactory.getImage(23 + GameConfig.opponent, 0);
			this.imageOff = GuiFactory.getImage(28, 0);
			this.titleBar = new ImageItem(-1, -1, GuiFactory.getImage(4 + GameConfig.opponent, 1));
			GuiFactory.addItemToList(this.titleBar, 0, 0, null, false);
			this.hand = (BorderPanel) this.titleBar.background;
			this.message.background = this.hand;
			this.message.style = BorderPanel.marginsFor(0);
		} else {
			this.imageOn = GuiFactory.getImage(28, 0);
			this.imageOff = GuiFactory.getImage(29, 0);
			GuiFactory.addItemToList(this.message, 0, 0, null, false);
			this.hand = (BorderPanel) this.message.background;
		}

		try {
			this.buildTable();
		} catch (OutOfMemoryError e) {
			// the table stays unbuilt when memory runs out
		}

		try {
			this.cueSprite = GuiFactory.getSuperSprite(5);
			this.ballImage = GuiFactory.getImage(21, 0);
			this.powerBar = GuiFactory.getSuperSprite(7);
			this.cursorSprite = GuiFactory.getSuperSprite(8);
			this.ballSprite = GuiFactory.getSuperSprite(4);
			this.panelSprite = GuiFactory.getSuperSprite(9);
		} catch (OutOfMemoryError e) {
			// sprites stay unloaded when memory runs out
		}

		try {
			// The image data comes back as a [width, height] pair and a pixel array.
			int[][] data = GraphicsUtil.loadImageData(
					BillardMidlet.instance.getClass().getResourceAsStream(GameConstants.imagePaths[22]));
			this.tileW = data[0][0];
			this.tileH = data[0][1];
			this.tileData = data[1];
			// One rotated slice needs a square buffer 1.5 slices plus 3 wide: tileW 100 gives step
			// 21 and a 34 × 34 buffer of 1156 ints.
			int step = this.tileW / 5 + 1;
			this.buffer = new int[(step * 3 / 2 + 3) * (step * 3 / 2 + 3)];
		} catch (Throwable e) {
			// the aim line is not drawn without its texture
		}
	}

	/**
	 * Renders the table image and builds the cushion segments for the physics
	 */
	private void buildTable() {
		// Builds 18 cushion segments, each from (x1, y1) to (x2, y2): 0 to 5 run down the left
		// side, 6 to 8 along the bottom, 9 to 14 up the right side and 15 to 17 back along the
		// top. Most segments start where the one before ends; segments 3, 6, 9, 12 and 15 start
		// away from that point.
		long[] x1 = new long[18];
		long[] y1 = new long[18];
		long[] x2 = new long[18];
		long[] y2 = new long[18];
		int innerW = 0;
		int innerH = 0;
		FrameSprite inner = GuiFactory.getSuperSprite(2);
		FrameSprite outer = GuiFactory.getSuperSprite(3);
		// innerW is the width of the inner sprite's top row of six frames; outer frames 0 and 5
		// add the two sides of the frame.
		for (int i = 0; i < 6; ++i) {
			inner.setSequenceIndex(i);
			innerW += inner.width;
		}

		outer.setSequenceIndex(0);
		int fullW = innerW + outer.width;
		int borderX = outer.width;
		outer.setSequenceIndex(5);
		fullW += outer.width;
		// innerH sums the heights of frames 0, 6 and so on up to 60, the left column of an 11-row
		// grid.
		for (int i = 0; i < 61; i += 6) {
			inner.setSequenceIndex(i);
			innerH += inner.height;
		}

		outer.setSequenceIndex(2);
		int fullH = innerH + outer.height;
		int borderY = outer.height;
		outer.setSequenceIndex(38);
		fullH += outer.height;
		this.offsetX = borderX;
		this.offsetY = borderY;
		// Entries 2 and 3 of the inner frame records give the segment extents along x and y.
		int[][] frames = inner.frames;
		x1[0] = 0L;
		y1[0] = frames[0][3];
		x2[0] = frames[6][2] + 1;
		y2[0] = frames[0][3] + frames[6][3];
		x1[1] = x2[0];
		y1[1] = y2[0];
		x2[1] = x2[0];
		y2[1] = y2[0] + frames[12][3] + frames[18][3] + 1L;
		x1[2] = x2[1];
		y1[2] = y2[1];
		x2[2] = 0L;
		y2[2] = y2[1] + frames[24][3];
		x1[3] = x2[2];
		y1[3] = y2[2] - 1L + frames[30][3];
		x2[3] = frames[36][2] + 1;
		y2[3] = y1[3] + frames[36][3];
		x1[4] = x2[3];
		y1[4] = y2[3];
		x2[4] = x2[3];
		y2[4] = y2[3] + frames[42][3] + frames[48][3] + 1L;
		x1[5] = x2[4];
		y1[5] = y2[4];
		x2[5] = 0L;
		y2[5] = y2[4] + frames[54][3];
		x1[6] = x2[5] + frames[60][2];
		y1[6] = y2[5] - 1L + frames[60][3];
		x2[6] = x1[6] + frames[61][2];
		y2[6] = y1[6] - frames[61][3];
		x1[7] = x2[6];
		y1[7] = y2[6];
		x2[7] = x2[6] + frames[62][2] + frames[63][2] + 1L;
		y2[7] = y2[6];
		x1[8] = x2[7];
		y1[8] = y2[7];
		x2[8] = x2[7] + frames[64][2];
		y2[8] = y1[6];
		x1[9] = x2[8] - 1L + frames[65][2] + 1L;
		y1[9] = y2[8] - frames[65][3] + 1L;
		x2[9] = x1[9] - 1L - frames[59][2];
		y2[9] = y1[9] - frames[59][3];
		x1[10] = x2[9];
		y1[10] = y2[9];
		x2[10] = x2[9];
		y2[10] = y2[9] - 1L - frames[53][3] - frames[47][3];
		x1[11] = x2[10];
		y1[11] = y2[10];
		x2[11] = x1[9];
		y2[11] = y1[11] - frames[41][3];
		x1[12] = x2[11];
		y1[12] = y2[11] - frames[35][3] + 1L;
		x2[12] = x1[12] - frames[29][2] - 1L;
		y2[12] = y1[12] - frames[29][3];
		x1[13] = x2[12];
		y1[13] = y2[12];
		x2[13] = x2[12];
		y2[13] = y1[13] - 1L - frames[23][3] - frames[17][3];
		x1[14] = x2[13];
		y1[14] = y2[13];
		x2[14] = x1[12];
		y2[14] = y2[13] - frames[11][3];
		x1[15] = x2[14] - frames[5][2];
		y1[15] = 0L;
		x2[15] = x1[15] - frames[4][2];
		y2[15] = y1[15] + frames[4][3] + 1L;
		x1[16] = x2[15];
		y1[16] = y2[15];
		x2[16] = x1[16] - 1L - frames[3][2] - frames[2][2];
		y2[16] = y1[16];
		x1[17] = x2[16];
		y1[17] = y2[16];
		x2[17] = x1[17] - frames[1][2];
		y2[17] = 0L;
		// The playfield spans from the end of segment 0 to the start of segment 14 across, and
		// from the start of segment 17 to the start of segment 7 down.
		this.playfield = new Rect();
		this.playfield.x = (int) x2[0];
		this.playfield.y = (int) y1[17];
		this.playfield.width = (int) x1[14] - this.playfield.x;
		this.playfield.height = (int) y1[7] - this.playfield.y;
		// baulkY lies two inner frame heights above the bottom of the playfield and is passed to
		// the table.
		int baulkY = this.playfield.y + this.playfield.height - frames[31][3] - frames[37][3];
		this.tableImage = Image.createImage(fullW, fullH);
		Graphics g = this.tableImage.getGraphics();
		GuiFactory.hud.draw(g, 0, 0, fullW, fullH, 0, false);
		FrameSprite sprite = null;

		// First pass draws the outer frame, second the inner cushions
		for (int pass = 0; pass < 2; ++pass) {
			// Sprites are laid out in rows of six frames: the outer sprite has 7 rows and the
			// inner 11. Only the border is drawn: the top row, the bottom row, the left column
			// (multiples of 6) and the right column (5 plus multiples of 6).
			int columns;
			int areaW;
			int areaH;
			if (pass == 0) {
				columns = 7;
				areaW = fullW;
				areaH = fullH;
				sprite = outer;
			} else {
				columns = 11;
				areaW = innerW;
				areaH = innerH;
				sprite = inner;
				g.translate(borderX, borderY);
			}

			int count = 6 * columns;
			int topX = 0;
			for (int i = 0; i < 6; ++i) {
				sprite.setSequenceIndex(i);
				sprite.setPosition(topX, 0);
				sprite.draw(g);
				topX += sprite.width;
			}

			int bottomX = 0;
			for (int i = count - 6; i < count; ++i) {
				sprite.setSequenceIndex(i);
				sprite.setPosition(bottomX, areaH - sprite.height);
				sprite.draw(g);
				bottomX += sprite.width;
			}

			sprite.setSequenceIndex(0);
			int leftY = sprite.height;
			for (int i = 6; i < count - 6 - 1; i += 6) {
				sprite.setSequenceIndex(i);
				sprite.setPosition(0, leftY);
				sprite.draw(g);
				leftY += sprite.height;
			}

			sprite.setSequenceIndex(5);
			int rightY = sprite.height;
			for (int i = 11; i < count - 1; i += 6) {
				sprite.setSequenceIndex(i);
				sprite.setPosition(areaW - sprite.width, rightY);
				sprite.draw(g);
				rightY += sprite.height;
			}
		}

		g.translate(-borderX, -borderY);
		inner.setSequenceIndex(6);
		int fieldX = borderX + inner.width;
		inner.setSequenceIndex(1);
		int fieldY = borderY + inner.height;
		g.translate(fieldX, fieldY);
		int rowH = 0;
		int cellX = 0;
		int cellY = 0;
		// Fills the cloth with inner frames 7 to 58, leaving out each row's first and last frame.
		// At a last frame (i % 6 == 5) a new row starts, and ++i also skips the next row's first
		// frame. sprite is still the inner sprite from the second pass.
		for (int i = 7; i <= 58; ++i) {
			if (i % 6 != 5) {
				sprite.setSequenceIndex(i);
				sprite.setPosition(cellX, cellY);
				sprite.draw(g);
				cellX += sprite.width;
				if (sprite.height > rowH) {
					rowH = sprite.height;
				}
			} else {
				cellY += rowH;
				rowH = 0;
				cellX = 0;
				++i;
			}
		}

		g.translate(-fieldX, -fieldY);
		System.gc();
		int[][] logo;
		if (this.vsComputer) {
			logo = GuiFactory.getImageRgb(16 + GameConfig.opponent);
		} else {
			// Rotate the logo by a quarter turn
			logo = GuiFactory.getImageRgb(1);
			// Quarter-turn rotation: source pixel (col, row) goes to row srcW - 1 - col and column
			// row of the rotated image, which is srcH wide. In a 3 × 2 logo, col 0 row 1 lands at
			// index (3 - 0 - 1) × 2 + 1 = 5.
			int srcW = logo[0][0];
			int srcH = logo[0][1];
			int[] rotated = new int[srcH * srcW];
			for (int col = 0; col < srcW; ++col) {
				for (int row = 0; row < srcH; ++row) {
					rotated[(srcW - col - 1) * srcH + row] = logo[1][row * srcW + col];
				}
			}

			logo[1] = rotated;
			logo[0][0] = srcH;
			logo[0][1] = srcW;
		}

		int logoW = logo[0][0];
		int logoH = logo[0][1];
		int logoX = (this.tableImage.getWidth() - logoW) / 2;
		int logoY = (this.tableImage.getHeight() - logoH) / 2;
		int[] mask = logo[1];
		System.gc();
		// The cloth under the logo is read out, darkened and drawn back.
		int[] pixels = new int[logoW * logoH];
		GraphicsUtil.getImageRgb(this.tableImage, pixels, 0, logoW, logoX, logoY, logoW, logoH);
		int alphaMask = -16777216;
		int edgeShade = 90;
		int innerShade = 80;
		if (!this.vsComputer) {
			edgeShade = 80;
			innerShade = 70;
		}

		// Darken the cloth under the logo, edges less than the inside
		for (int row = 0; row < logoH; ++row) {
			for (int col = 0; col < logoW; ++col) {
				int idx = row * logoW + col;
				// A logo pixel with a transparent left or right neighbour, or one on the image's
				// side, counts as edge and gets edgeShade; the others get innerShade.
				int left = col != 0 ? mask[idx - 1] & alphaMask : 0;
				int pixel = mask[idx];
				int right = col < logoW - 1 ? mask[idx + 1] & alphaMask : 0;
				if ((pixel & alphaMask) != 0) {
					if (left != 0 && right != 0) {
						pixels[idx] = GraphicsUtil.blendColors(pixels[idx], 0, innerShade);
					} else {
						pixels[idx] = GraphicsUtil.blendColors(pixels[idx], 0, edgeShade);
					}
				}
			}
		}

		GraphicsUtil.drawRgbClipped(g, pixels, 0, logoW, logoX, logoY, logoW, logoH, false);
		// Every ball starts at rolling offset 1.0. Balls 9 to 15 start in state 4 and the others
		// in state 1, matching updateScreen.
		for (int i = 0; i < 16; ++i) {
			this.ballPositions[i] = 65536L;
			this.ballStates[i] = (byte) (i >= 9 ? 4 : 1);
		}

		System.gc();
		this.spriteSet = GuiFactory.getSuperSprite(6);
		this.spriteSet.setSequenceIndex(1);
		// The table gets the segments, baulkY, the ball sprite width, and 1 for 8-ball or 2 for
		// 9-ball; the initial angle is passed right away.
		this.table = new BilliardTable(this, x1, y1, x2, y2, baulkY, this.spriteSet.width, this.eightBall ? 1 : 2);
		this.table.setCueVelocity(this.angle);
	}

	/**
	 * Sizes each box from sprite frames, then places three columns across the screen: the counter,
	 * the table, and a right column holding the side panel, spin target and power bar.
	 */
	public final void setScreenSize(int width, int height) {
		this.viewport = new Rect();
		this.tableBox = new Rect();
		this.counterBox = new Rect();
		this.targetBox = new Rect();
		this.cueBox = new Rect();
		this.handBox = new Rect();
		this.powerBarBox = new Rect();
		this.panelBox = new Rect();
		this.hintBox = new Rect();
		this.pocketBox = new Rect();
		this.width = width;
		this.height = height;
		this.viewport.x = 0;
		this.viewport.y = 0;
		this.tableBox.width = this.tableImage.getWidth();
		this.tableBox.height = this.tableImage.getHeight();
		// The power bar height sums frames 0, 1 and 3.
		this.powerBar.setSequenceIndex(0);
		this.powerBarBox.width = this.powerBar.width;
		this.powerBarBox.height = this.powerBar.height;
		this.powerBar.setSequenceIndex(1);
		this.powerBarBox.height += this.powerBar.height;
		this.powerBar.setSequenceIndex(3);
		this.powerBarBox.height += this.powerBar.height;
		this.cueSprite.setSequenceIndex(0);
		this.targetBox.width = this.cueSprite.width;
		this.targetBox.height = this.cueSprite.height - this.cueSprite.getAnchorY();
		this.cueSprite.setSequenceIndex(1);
		// cueBox places frame 1 relative to the sprite position through its anchor.
		this.cueBox.x = -this.cueSprite.getAnchorX();
		this.cueBox.y = -this.cueSprite.getAnchorY();
		this.cueBox.width = this.cueSprite.width;
		this.cueBox.height = this.cueSprite.height;
		this.panelSprite.setSequenceIndex(1);
		this.pocketBox.width = this.panelSprite.width;
		this.pocketBox.height = this.panelSprite.height;
		this.panelSprite.setSequenceIndex(2);
		this.pocketBox.height += this.panelSprite.height;
		this.panelSprite.setSequenceIndex(5);
		this.pocketBox.height += this.panelSprite.height;
		this.panelSprite.setSequenceIndex(0);
		this.counterBox.width = this.panelSprite.width;
		this.counterBox.height = this.panelSprite.height;
		this.panelSprite.setSequenceIndex(6);
		this.counterBox.height += this.panelSprite.height;
		this.panelSprite.setSequenceIndex(3);
		this.counterBox.height += this.panelSprite.height;
		this.spriteSet.setSequenceIndex(1);
		int margin = (this.counterBox.width - this.spriteSet.width) / 2;
		// Grow the counter until it holds 15 balls
		while (this.counterBox.height - 2 * margin < 15 * this.spriteSet.height) {
			// Grows the counter one middle segment at a time until 15 ball heights fit between the
			// margins; a margin of 4 and 10-pixel balls need a height of at least 158.
			this.counterBox.height += this.panelSprite.height;
			this.rows++;
		}

		this.viewport.width = this.width;
		this.viewport.height = this.tableBox.height;
		this.viewport.x = (this.width - this.viewport.width) / 2;
		this.viewport.y = (this.height - this.viewport.height) / 2;
		// The spare width is split into four equal gaps: a width of 240 with boxes of 20, 160 and
		// 40 gives gap 5, the counter at 5, the table at 30 and the right column at 195.
		int gap = (this.width - this.counterBox.width - this.tableBox.width - this.pocketBox.width) / 4;
		this.counterBox.x = gap;
		this.counterBox.y = (this.viewport.height - this.counterBox.height) / 2;
		this.tableBox.x = this.counterBox.x + this.counterBox.width + gap;
		this.tableBox.y = (this.viewport.height - this.tableBox.height) / 2;
		this.pocketBox.x = this.tableBox.x + this.tableBox.width + gap;
		int spacing;
		// The right column spaces its three boxes by half a gap, at least 2 pixels, and is centred
		// vertically.
		if ((spacing = gap / 2) <= 1) {
			spacing = 2;
		}

		this.pocketBox.y = (this.viewport.height - this.pocketBox.height - spacing - this.targetBox.height - spacing
				- this.powerBarBox.height) / 2;
		this.targetBox.x = this.pocketBox.x;
		this.targetBox.y = this.pocketBox.y + this.pocketBox.height + spacing;
		this.powerBarBox.x = this.pocketBox.x;
		this.powerBarBox.y = this.targetBox.y + this.targetBox.height + spacing;
		// The shadow is half of ballImage wide; its offset centres it on the ball sprite, nudged
		// one pixel left and one down.
		this.hintBox.width = this.ballImage.getWidth() / 2;
		this.hintBox.height = this.ballImage.getHeight();
		this.spriteSet.setSequenceIndex(1);
		if (this.hintBox.width - this.spriteSet.width > 2) {
			this.hintBox.x = -((this.hintBox.width - this.spriteSet.width) / 2) - 1;
		} else {
			this.hintBox.x = -1;
		}

		if (this.hintBox.height - this.spriteSet.height > 2) {
			this.hintBox.y = -((this.hintBox.height - this.spriteSet.height) / 2) + 1;
		} else {
			this.hintBox.y = 1;
		}

		// The hand panel fits the cursor sprite plus twice the border insets on each side.
		this.cursorSprite.setSequenceIndex(0);
		Margins insets = BorderPanel.marginsFor(0);
		this.handBox.width = this.cursorSprite.width + 2 * (insets.left + insets.right);
		this.handBox.height = this.cursorSprite.height + 2 * (insets.top + insets.bottom);
		this.handBox.x = 2 * insets.left;
		this.handBox.y = 2 * insets.top;
		if (this.vsComputer) {
			this.titleBar.setSize(this.width, this.height);
		}
	}

	/**
	 * Either restores the saved match or queues the opening message, 0 against the computer or 11
	 * for two players, which leads to state 0.
	 */
	public final void start() {
		if (this.loadSaved) {
			this.loadGame();
		} else {
			if (this.vsComputer) {
				this.menuIndex = 0;
			} else {
				this.menuIndex = 11;
			}

			this.nextState = 0;
			this.setState(10);
		}

		// hasSavedGame is cleared in both cases, so a save is used only once.
		GameConfig.getInstance().hasSavedGame = false;
	}

	/**
	 * Maps menuIndex to a string id, fills the message and sizes the panel at the bottom of the
	 * screen; returns false when menuIndex has no text. Indexes 0 to 2 depend on the opponent, 3
	 * to 10 pick one of three strings at random, and 12 and 13 append the strings used for 15 and
	 * 14.
	 */
	private boolean showMessage() {
		int textId = -1;
		switch (this.menuIndex) {
		case 0:
			textId = 86 + GameConfig.opponent;
			break;
		case 1:
			textId = 91 + GameConfig.opponent;
			break;
		case 2:
			textId = 96 + GameConfig.opponent;
			break;
		case 3:
			textId = 110 + LcgRandom.nextInt(3);
			break;
		case 4:
			textId = 101 + LcgRandom.nextInt(3);
			break;
		case 5:
			textId = 104 + LcgRandom.nextInt(3);
			break;
		case 6:
			textId = 107 + LcgRandom.nextInt(3);
			break;
		case 7:
			textId = 122 + LcgRandom.nextInt(3);
			break;
		case 8:
			textId = 113 + LcgRandom.nextInt(3);
			break;
		case 9:
			textId = 116 + LcgRandom.nextInt(3);
			break;
		case 10:
			textId = 119 + LcgRandom.nextInt(3);
			break;
		case 11:
			textId = 127;
			break;
		case 12:
			textId = 128;
			break;
		case 13:
			textId = 129;
			break;
		case 14:
			textId = 130;
			break;
		case 15:
			textId = 131;
			break;
		case 16:
			textId = 132;
			break;
		case 17:
			textId = 133;
			break;
		default:
			break;
		}

		if (textId > -1) {
			this.message.text = GuiFactory.getString(textId);
			if (this.menuIndex == 12) {
				this.message.text = this.message.text + " " + GuiFactory.getString(131);
			} else if (this.menuIndex == 13) {
				this.message.text = this.message.text + " " + GuiFactory.getString(130);
			}

			this.message.setSize(this.width, this.height);
			this.panelBox.x = 0;
			this.panelBox.width = this.width;
			// Against the computer the panel also holds the title bar.
			if (this.vsComputer) {
				this.panelBox.height = this.titleBar.bounds.height + this.message.bounds.height;
			} else {
				this.panelBox.height = this.message.bounds.height;
			}

			this.panelBox.y = this.height - this.panelBox.height;
			return true;
		}

		return false;
	}

	/**
	 * Reads the fields in exactly the order saveGame writes them, so the two must change together.
	 * trailOffsets are not stored and stay zero, and the stored ids are positive, so every counter
	 * ball comes back resting.
	 */
	private void loadGame() {
		DataInputStream stream = RecordStoreStream.createInputStream("BILLAR_SAVEGAME");
		try {
			this.state = stream.readInt();
			this.ticks = stream.readInt();
			this.nextState = stream.readInt();
			this.menuIndex = stream.readInt();
			this.vsComputer = stream.readBoolean();
			this.eightBall = stream.readBoolean();
			this.secondPlayerTurn = stream.readBoolean();
			this.startSpeed = stream.readLong();
			this.frameIndex = stream.readInt();
			this.aimFrame = stream.readInt();
			this.aimMode = stream.readBoolean();
			this.aimToggle = stream.readBoolean();
			this.angle = stream.readLong();
			this.ringSize = stream.readInt();
			this.phaseStart = stream.readInt();
			this.powerScale = stream.readInt();
			this.bestX = stream.readInt();
			this.bestY = stream.readInt();
			this.aimLocked = stream.readBoolean();
			this.panelRising = stream.readBoolean();
			this.slideIn = stream.readBoolean();
			this.hintTimer = stream.readByte();
			for (int i = 0; i < 16; ++i) {
				this.ballPositions[i] = stream.readLong();
				this.ballStates[i] = stream.readByte();
				this.trailIds[i] = stream.readInt();
			}

			this.trailCount = stream.readInt();
			// The table restores its own part after these fields.
			this.table.readState(stream);
			// The jump lists are rebuilt for the states that show the aim.
			if (this.state == 5 || this.state == 6) {
				this.positions = this.table.getSortedDistances();
				this.altPositions = this.table.getBallDistances();
			}

			stream.close();
			// Refreshes the panel text for the restored menuIndex; a random choice may come out
			// different.
			this.showMessage();
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Writes to the record store BILLAR_SAVEGAME; hasSavedGame is set only when every write
	 * succeeds.
	 */
	private void saveGame() {
		DataOutputStream stream = RecordStoreStream.createOutputStream("BILLAR_SAVEGAME");
		try {
			stream.writeInt(this.state);
			stream.writeInt(this.ticks);
			stream.writeInt(this.nextState);
			stream.writeInt(this.menuIndex);
			stream.writeBoolean(this.vsComputer);
			stream.writeBoolean(this.eightBall);
			stream.writeBoolean(this.secondPlayerTurn);
			stream.writeLong(this.startSpeed);
			stream.writeInt(this.frameIndex);
			stream.writeInt(this.aimFrame);
			stream.writeBoolean(this.aimMode);
			stream.writeBoolean(this.aimToggle);
			stream.writeLong(this.angle);
			stream.writeInt(this.ringSize);
			stream.writeInt(this.phaseStart);
			stream.writeInt(this.powerScale);
			stream.writeInt(this.bestX);
			stream.writeInt(this.bestY);
			stream.writeBoolean(this.aimLocked);
			stream.writeBoolean(this.panelRising);
			stream.writeBoolean(this.slideIn);
			stream.writeByte(this.hintTimer);
			for (int i = 0; i < 16; ++i) {
				stream.writeLong(this.ballPositions[i]);
				stream.writeByte(this.ballStates[i]);
				// Balls still rolling are stored as already resting
				if (this.trailIds[i] < 0) {
					stream.writeInt(-this.trailIds[i]);
				} else {
					stream.writeInt(this.trailIds[i]);
				}
			}

			stream.writeInt(this.trailCount);
			this.table.writeState(stream);
			stream.close();
		} catch (IOException e) {
			return;
		}

		GameConfig.getInstance().hasSavedGame = true;
	}

	public final void resume() {
	}

	/**
	 * Same exit as key 16384: sound stops, the match is saved, form 6 is shown and queued keys are
	 * dropped.
	 */
	public final void suspend() {
		SoundPlayer.stopAll();
		this.saveGame();
		GameForm.showForm(6, 1);
		this.pendingKeys = 0;
	}

	public final boolean isAnimated() {
		return true;
	}

	public final int getMaxFrameStep() {
		return 125;
	}

	public final int getFrameInterval() {
		return 40;
	}
}
