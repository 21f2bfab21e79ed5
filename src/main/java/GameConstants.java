/**
 * Holds static tables the game reads by index: resource paths, menu entries and colour schemes.
 * Each hudGradientColors row has as many values as hudGradientLevels, three, and each
 * gradientColors row as many as gradientLevels, seven. Every layouts value stays within the five
 * colour rows.
 */
public interface GameConstants {
	/**
	 * Seven two-letter codes.
	 */
	static final String[] countryCodes = { "de", "uk", "fr", "it", "es", "pg", "cz", };
	static final int[] helpPageSizes = { 2, 3, 11, 11, };
	/**
	 * Same length as mainMenuTargets, seven entries each, so an index valid in one is valid in the
	 * other.
	 */
	static final int[] mainMenuTexts = { 11, 9, 10, 6, 8, 22, 13, };
	static final int[] mainMenuTargets = { 20, 7, 8, 9, 12, 13, 15, };
	/**
	 * Thirty paths, each starting with a slash; resourceFolders names folders without a trailing
	 * slash.
	 */
	static final String[] imagePaths = { "/background.png", "/fdglogo.png", "/title.png", "/logo.png", "/girlhead0.png", "/girlhead1.png", "/girlhead2.png", "/girlhead3.png", "/girlhead4.png", "/multihead0.png", "/multihead1.png", "/girl0.png", "/girl1.png", "/girl2.png", "/girl3.png", "/girl4.png", "/tablegirl0.png", "/tablegirl1.png", "/tablegirl2.png", "/tablegirl3.png", "/tablegirl4.png", "/shadow.png", "/cue.png", "/minihead0.png", "/minihead1.png", "/minihead2.png", "/minihead3.png", "/minihead4.png", "/miniplayer0.png", "/miniplayer1.png", };
	static final String[] resourceFolders = { "/textfield", "/flags", "/table", "/tableborder", "/hand", "/cueball", "/balls", "/powerbar", "/coin", "/border", };
	static final String[] soundFiles = { "/title.bfs", "/lose.bfs", "/win.bfs", "/ingame.bfs", };
	/**
	 * Each layout holds three row indices: of hudGradientColors, of borderColors and of gradientColors.
	 */
	static final int[][] layouts = { { 0, 1, 1, }, { 4, 3, 3, }, { 1, 0, 0, }, { 3, 2, 2, }, { 2, 0, 0, },  };
	static final int[] hudGradientLevels = { 0, 128, 255, };
	/**
	 * Five rows of three packed RGB values each, parallel to the five rows of gradientColors and
	 * borderColors.
	 */
	static final int[][] hudGradientColors = { { 1, 1002370, 5478876, }, { 65536, 7739707, 13328517, }, { 65793, 6946817, 15664131, }, { 65793, 27160, 257851, }, { 65537, 6557570, 12011218, },  };
	/**
	 * Ascending from 0 to 16777215 (0xffffff); every gradientColors row also starts at 0 and ends
	 * at 16777215.
	 */
	static final int[] gradientLevels = { 0, 723723, 5263440, 7105644, 10132122, 12369084, 16777215,  };
	static final int[][] gradientColors = { { 0, 3592, 411220, 1793388, 3179670, 5412517, 16777215, }, { 0, 1311251, 7672403, 9316460, 12730259, 13526437, 16777215, }, { 0, 1114121, 7012608, 8851985, 12068131, 12931407, 16777215, }, { 0, 134656, 545569, 1862454, 3249492, 5941881, 16777215, }, { 0, 2576, 4722277, 6300287, 8927662, 10510526, 16777215, },  };
	/**
	 * Two colours per row, with five rows like the other colour tables.
	 */
	static final int[][] borderColors = { { 3112648, 16220, }, { 10832984, 5701915, }, { 15206682, 5767189, }, { 5879106, 2251776, }, { 10501811, 3932248, },  };
}
