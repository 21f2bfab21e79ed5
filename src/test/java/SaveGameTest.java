/*
 * Saves a game from play with the right soft key, restarts the emulator without deleting record
 * stores, and continues it. The test then compares ball positions, turn, mode and opponent with
 * the values from before the save. Finally it hides the game behind another Displayable and waits
 * for GameConfig to report a saved game again.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The right soft key saves a game and leaves it; after a restart "continue" brings it back. Hiding
 * the program saves and leaves too.
 */
public class SaveGameTest {


	/**
	 * The label of list widget i on the current form, read by reflection.
	 */
	static String menuEntry(int i) throws Exception {
		Object item = Emulator.listItems().elementAt(i);
		return (String) Emulator.field(item.getClass(), "label").get(item);
	}

	@Test
	public void aSavedGameContinuesAfterARestart() throws Exception {
		Emulator.startToMainMenu();
		String[] texts = (String[]) Emulator.get("GuiFactory", "languageStrings");
		assertEquals("no saved game, no continue", texts[9], menuEntry(0));
		Emulator.open(0, 7);
		// The second entry of form 7 starts the game that is later checked as 9-ball against
		// opponent 1.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(10);
		Emulator.press(Emulator.FIRE);
		Emulator.tossForTheBreak();
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(4);
		Emulator.shootPastTheRack();
		// the computer has the cue ball in hand next
		long[] x = ((long[]) Emulator.get("GameView", "currentScreen", "table", "ballX")).clone();
		long[] y = ((long[]) Emulator.get("GameView", "currentScreen", "table", "ballY")).clone();
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForForm(6);
		assertEquals(texts[11], menuEntry(0));

		// start(false) keeps the record-store files, so only the saved game links the two runs.
		Emulator.stop();
		Emulator.start(false);
		// Unlike startToMainMenu, the restart is awaited at form 1 without first waiting for form
		// 0.
		Emulator.waitForForm(1);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForForm(5);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForForm(6);
		assertEquals(texts[11], menuEntry(0));
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(10);
		assertTrue(Arrays.equals(x, (long[]) Emulator.get("GameView", "currentScreen", "table", "ballX")));
		assertTrue(Arrays.equals(y, (long[]) Emulator.get("GameView", "currentScreen", "table", "ballY")));
		assertEquals("the computer's turn", 1, Emulator.canvas("secondPlayerTurn"));
		assertEquals(9, Emulator.canvas("nextState"));
		assertEquals("against Bea: 9-ball", 2, ((Integer) Emulator.get("GameView", "currentScreen", "table", "gameMode")).intValue());
		assertEquals(1, ((Integer) Emulator.get("GameConfig", "opponent")).intValue());
		// the continued game is used up; hiding the program saves it again, and back it shows the menu
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		Object view = display.getCurrent();
		display.setCurrent(new Form("call"));
		Emulator.waitFor("the game saved", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Boolean.TRUE.equals(Emulator.get("GameConfig", "instance", "hasSavedGame"));
			}
		});
		// Showing the old view again brings up the main menu, whose first entry again offers to
		// continue.
		display.setCurrent((javax.microedition.lcdui.Displayable) view);
		Emulator.waitForForm(6);
		assertEquals(texts[11], menuEntry(0));
	}
}
