/*
 * Plays through the emulator from the main menu to the computer's shot after a foul break, reading
 * game state with Emulator's reflection helpers. Also checks that LcgRandom repeats
 * java.util.Random's sequence.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/**
 * A game against the computer, started from the menus: the break that touches no ball is a foul,
 * and the computer takes the cue ball in hand and plays. Its table colours and random numbers.
 */
public class GameTest {

	@Test
	public void aFoulBreakGivesTheComputerBallInHand() throws Exception {
		Emulator.startToMainMenu();
		Emulator.open(0, 7);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(10);
		assertEquals("Anna: Let us play 8-ball. Toss the coin!", Emulator.get("GameView", "currentScreen", "message", "text"));
		// The image belongs to the game's class loader, so its size and pixels are read by
		// reflection; one pure white pixel, ignoring alpha, is enough.
		Object image = Emulator.get("GameView", "currentScreen", "cueSprite", "image");
		int w = ((Integer) image.getClass().getMethod("getWidth").invoke(image)).intValue();
		int h = ((Integer) image.getClass().getMethod("getHeight").invoke(image)).intValue();
		int[] rgb = new int[w * h];
		image.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
				.invoke(image, rgb, 0, w, 0, 0, w, h);
		boolean white = false;
		for (int i = 0; i < rgb.length; i++) {
			white |= (rgb[i] & 0xffffff) == 0xffffff;
		}
		assertTrue("the white of the cue ball sprite stays white in the table colours", white);
		Emulator.press(Emulator.FIRE);
		Emulator.tossForTheBreak();
		// With seed 0 set in tossForTheBreak the guessing side wins the toss, so the player
		// breaks.
		assertEquals(0, Emulator.canvas("secondPlayerTurn"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(4);
		Emulator.shootPastTheRack();
		assertEquals("the computer's turn", 1, Emulator.canvas("secondPlayerTurn"));
		assertEquals("with the cue ball in hand", 9, Emulator.canvas("nextState"));
		String said = (String) Emulator.get("GameView", "currentScreen", "message", "text");
		String[] texts = (String[]) Emulator.get("GuiFactory", "languageStrings");
		// Any of six language strings passes, so the test does not depend on which message
		// appears.
		assertTrue(said, said.equals(texts[101]) || said.equals(texts[102]) || said.equals(texts[103])
				|| said.equals(texts[110]) || said.equals(texts[111]) || said.equals(texts[112]));
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(8);
		assertEquals("the computer placed the cue ball and shoots", 1, Emulator.canvas("secondPlayerTurn"));
	}

	@Test
	public void randomNumbersFollowTheGeneratorWhoseConstantsTheyUse() {
		// java.util.Random(42) starts from 42 XOR 0x5DEECE66D, masked to 48 bits, so LcgRandom
		// gets that same start.
		LcgRandom.setSeed(42 ^ 0x5DEECE66DL);
		Random same = new Random(42);
		// Mixing bounds 8, 3 and the raw value keeps the power-of-two, rejecting and unbounded
		// draws in step over 60 calls.
		for (int i = 0; i < 20; i++) {
			assertEquals(same.nextInt(8), LcgRandom.nextInt(8));
			assertEquals(same.nextInt(3), LcgRandom.nextInt(3));
			assertEquals(same.nextInt(), LcgRandom.nextRaw());
		}
	}
}
