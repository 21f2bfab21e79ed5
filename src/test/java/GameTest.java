import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A game against the computer, started from the menus: the break that touches no ball is a foul,
 * and the computer takes the cue ball in hand and plays.
 */
public class GameTest {

	static int canvas(String field) throws Exception {
		Object value = Emulator.get("GameView", "currentScreen", field);
		return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Integer) value).intValue();
	}

	static void waitForState(final int state) throws Exception {
		Emulator.waitFor("game state " + state, new Emulator.Condition() {
			public boolean holds() throws Exception {
				Object screen = Emulator.get("GameView", "currentScreen");
				return screen != null && screen.getClass().getName().equals("ScreenCanvas") && canvas("state") == state;
			}
		});
	}

	@Test
	public void aFoulBreakGivesTheComputerBallInHand() throws Exception {
		Emulator.start(true);
		Emulator.waitForForm(0);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForForm(1);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForForm(5);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForForm(6);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForForm(7);
		Emulator.press(Emulator.FIRE);
		waitForState(10);
		assertEquals("Anna: Let us play 8-ball. Toss the coin!", Emulator.get("GameView", "currentScreen", "message", "text"));
		Emulator.press(Emulator.FIRE);
		waitForState(0);
		// the coin shows the side guessed; this seed makes it land on that side, so the player breaks
		Emulator.game("LcgRandom").getMethod("setSeed", long.class).invoke(null, Long.valueOf(0));
		Emulator.press(Emulator.FIRE);
		waitForState(2);
		assertEquals(0, canvas("isPlayerTurn"));
		Emulator.press(Emulator.FIRE);
		waitForState(4);
		Emulator.press(Emulator.FIRE);
		waitForState(5);
		// a quarter turn: along the head string to the right, away from the rack
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		waitForState(6);
		Emulator.press(Emulator.FIRE);
		waitForState(7);
		Emulator.press(Emulator.FIRE);
		waitForState(8);
		waitForState(10);
		assertEquals("the computer's turn", 1, canvas("isPlayerTurn"));
		assertEquals("with the cue ball in hand", 9, canvas("nextState"));
		String said = (String) Emulator.get("GameView", "currentScreen", "message", "text");
		String[] texts = (String[]) Emulator.get("GuiFactory", "languageStrings");
		assertTrue(said, said.equals(texts[101]) || said.equals(texts[102]) || said.equals(texts[103])
				|| said.equals(texts[110]) || said.equals(texts[111]) || said.equals(texts[112]));
		Emulator.press(Emulator.FIRE);
		waitForState(8);
		assertEquals("the computer placed the cue ball and shoots", 1, canvas("isPlayerTurn"));
	}
}
