import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A first start on an empty record store walks from the language list to the main menu.
 */
public class StartTest {

	@Test
	public void firstStartReachesTheMainMenu() throws Exception {
		// true starts on an empty record store, so the language list comes first.
		Emulator.start(true);
		Emulator.waitForForm(0);
		String[] names = (String[]) Emulator.get("GameView", "langNames");
		assertEquals("English", names[0]);
		assertEquals("Deutsch", names[1]);
		// Picks Deutsch, the second name, which loads the German texts.
		Emulator.open(1, 1);
		assertEquals("Ton einschalten?", ((String[]) Emulator.get("GuiFactory", "languageStrings"))[15]);
		// SOFT_RIGHT answers no to the sound question.
		Emulator.press(Emulator.SOFT_RIGHT);
		// the splash hands over to the title on its own
		Emulator.waitForForm(2);
		Emulator.waitForForm(5);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForForm(6);
		// the language is stored: a second start asks about sound at once
		Emulator.stop();
		Emulator.start(false);
		Emulator.waitForForm(1);
		assertEquals("Ton einschalten?", ((String[]) Emulator.get("GuiFactory", "languageStrings"))[15]);
	}
}
