/*
 * Plays the opening of a two-player 9-ball game in the emulator. At each step it compares the
 * on-screen message with the loaded language strings, then follows a foul through to the second
 * player's turn.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A two-player 9-ball game: player 1 breaks, fouls, and player 2 takes the cue ball in hand.
 */
public class TwoPlayerTest {

	@Test
	public void aFoulPassesTheTurnToPlayerTwo() throws Exception {
		Emulator.startToMainMenu();
		Emulator.open(1, 8);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		// State 10 shows a message, here text 127.
		Emulator.waitForState(10);
		String[] texts = (String[]) Emulator.get("GuiFactory", "languageStrings");
		assertEquals(texts[127], Emulator.get("GameView", "currentScreen", "message", "text"));
		// Game mode 2 is the 9-ball game, as the assert message says.
		assertEquals("9-ball", 2, ((Integer) Emulator.get("GameView", "currentScreen", "table", "gameMode")).intValue());
		Emulator.press(Emulator.FIRE);
		Emulator.tossForTheBreak();
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(10);
		assertEquals(texts[130], Emulator.get("GameView", "currentScreen", "message", "text"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(4);
		Emulator.shootPastTheRack();
		// The foul message joins texts 128 and 131 with one space.
		assertEquals(texts[128] + " " + texts[131], Emulator.get("GameView", "currentScreen", "message", "text"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(9);
		// A secondPlayerTurn value of 1 on the canvas means player 2 places the cue ball.
		assertEquals("player 2 places the cue ball", 1, Emulator.canvas("secondPlayerTurn"));
	}
}
