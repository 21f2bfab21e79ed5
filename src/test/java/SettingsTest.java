/*
 * Drives the game in the emulator with key presses and reads its live state by reflection through
 * Emulator. The tests check that language, music and volume settings survive a stop and restart,
 * that the reset dialog locks pictures only when confirmed, and that the last help page shows a
 * version. They also check that wrapping splits a word wider than the line, and that confirming
 * exit ends the MIDlet. Each test starts from the main menu, and the @After hook stops the
 * emulator only while the game MIDlet is still current.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Settings, reset, help and exit, each walked from the main menu.
 */
public class SettingsTest {

	@After
	public void stop() throws Exception {
		// The exit test ends the MIDlet itself, so stopping only while the game is still current
		// avoids stopping it a second time.
		if (running()) {
			Emulator.stop();
		}
	}

	static boolean running() {
		// There is no current MIDlet once it is destroyed, so the null check must come before
		// reading its class name.
		return MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("BillardMidlet");
	}

	static Object config(String field) throws Exception {
		// Reads the named field through GameConfig's instance, so asserts see the configuration
		// the game itself uses.
		return Emulator.get("GameConfig", "instance", field);
	}

	@Test
	public void settingsAreStoredAndBackAfterARestart() throws Exception {
		Emulator.startToMainMenu();
		Emulator.open(3, 12);
		// the language row opens the language list; German reloads every text
		Emulator.open(0, 21);
		Emulator.open(1, 12);
		// Entry 19 of the loaded strings reads "Musik" only when the German texts are active.
		assertEquals("Musik", ((String[]) Emulator.get("GuiFactory", "languageStrings"))[19]);
		// music is off after "no" to the sound question
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.RIGHT);
		// RIGHT on the music row leaves musicOn true.
		assertEquals(Boolean.TRUE, config("musicOn"));
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.LEFT);
		// Two LEFT presses bring the stored volume level to 1.
		assertEquals(1, ((Integer) config("volume")).intValue());
		// The sound player keeps its own volume value, 20 for level 1, so both scales are checked.
		assertEquals(20, ((Integer) Emulator.get("SoundPlayer", "volume")).intValue());
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForForm(6);

		Emulator.stop();
		// Passing false, unlike the first start in StartTest, keeps what the game stored before
		// the stop.
		Emulator.start(false);
		// Form 1, the sound question, appears at once because the language was stored.
		Emulator.waitForForm(1);
		assertEquals("Ton einschalten?", ((String[]) Emulator.get("GuiFactory", "languageStrings"))[15]);
		// The restored values must match those set before the stop.
		assertEquals(Boolean.TRUE, config("musicOn"));
		assertEquals(1, ((Integer) config("volume")).intValue());
		assertEquals(20, ((Integer) Emulator.get("SoundPlayer", "volume")).intValue());
	}

	@Test
	public void resetLocksEveryPicture() throws Exception {
		Emulator.startToMainMenu();
		// The later asserts read this same array object.
		boolean[] unlocked = (boolean[]) Emulator.get("GameConfig", "unlocked");
		unlocked[2] = true;
		Emulator.open(3, 12);
		Emulator.open(3, 17);
		// "no" keeps the pictures
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForForm(12);
		assertTrue(unlocked[2]);
		Emulator.open(3, 17);
		// SOFT_LEFT confirms the reset.
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForForm(12);
		assertFalse(unlocked[2]);
	}

	@Test
	public void theLastHelpPageShowsTheVersion() throws Exception {
		Emulator.startToMainMenu();
		Emulator.open(4, 13);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		// UP then FIRE opens the last help page, which is form 14.
		Emulator.waitForForm(14);
		Vector items = Emulator.listItems();
		// Items 2 and 3 are read through their label and text fields.
		assertEquals("Version", Emulator.field(items.elementAt(2).getClass(), "label").get(items.elementAt(2)));
		String version = (String) Emulator.field(items.elementAt(3).getClass(), "text").get(items.elementAt(3));
		// The version is passed as the failure message, so a mismatch shows the actual text.
		assertTrue(version, version.startsWith("V1.0.0"));
	}

	@Test
	public void helpTextWrapsAWordWiderThanTheLine() throws Exception {
		Emulator.startToMainMenu();
		Object font = Emulator.game("GuiFactory").getMethod("getFont", int.class).invoke(null, Integer.valueOf(0));
		// The width of one "W" in font 0 sets the line width below.
		int width = ((Integer) font.getClass().getMethod("measureText", String.class).invoke(font, "W")).intValue();
		// The third bounds entry is one pixel less than a "W". If a "W" measures 8, it is 7, so
		// each letter must go on its own line.
		String[] lines = (String[]) Emulator.game("TextWrapper").getMethod("wrapText", Emulator.game("TextFont"), String.class, int[].class, int.class)
				.invoke(null, font, "WW", new int[] {0, 0, width - 1, 0}, Integer.valueOf(0));
		assertEquals("a line narrower than one letter holds one letter", 2, lines.length);
	}

	@Test
	public void exitEndsTheProgram() throws Exception {
		Emulator.startToMainMenu();
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		// UP then FIRE on the main menu opens the exit question, form 15. SOFT_RIGHT declines it
		// and returns to the menu.
		Emulator.waitForForm(15);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForForm(6);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForForm(15);
		// The static gameThread field is looked up before exit, so the wait below can poll it.
		final java.lang.reflect.Field thread = Emulator.field(Emulator.game("GameView"), "gameThread");
		// SOFT_LEFT confirms exit this time.
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitFor("the MIDlet to end", new Emulator.Condition() {
			public boolean holds() throws Exception {
				// the emulator shows its launcher once the MIDlet is destroyed
				return thread.get(null) == null && !SettingsTest.running();
			}
		});
	}
}
