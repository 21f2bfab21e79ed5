/*
 * Builds and caches the game's GUI pieces: images (optionally recoloured by rewriting their
 * palette), frame sprites, fonts, strings, sounds, and the menu, message and help forms made from
 * them. Each form builder starts from createForm, which attaches the shared HUD layer, its padding
 * and a bordered content frame. Builders then usually add a scroll list from createScrollFrame and
 * items framed through addItemToList. Most visuals read GameConfig.layoutIndex to pick a row of
 * layouts, so a layout change must happen before a form is built for it to take effect. The
 * opponent, two-player and gallery builders also leave their form, list and image strip in the
 * public static activeForm, activeList and animationStrip fields, replacing whatever an earlier
 * build put there.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class GuiFactory implements GameConstants {

	/**
	 * Indexed by string id; it must be assigned before getString runs, since getString reads its
	 * length.
	 */
	public static String[] languageStrings;

	/**
	 * Created on the first getHud call and reused afterwards; each getHud call reloads its image
	 * for the current layout.
	 */
	public static TileLayer hud = null;
	/**
	 * Filled once by getHud with a twentieth of the HUD image height on each side, then passed to
	 * every form built by createForm.
	 */
	private static Margins hudPadding = new Margins(0, 0, 0, 0);
	private static Margins frameMargin = new Margins(0, 0, 0, 0);

	/**
	 * One cached handle per sound index 0..3; -1 means not loaded yet, so getSound loads each
	 * sound only on first use.
	 */
	public static int[] soundCache = { -1, -1, -1, -1 };

	public static ImageItem animationStrip = null;
	public static ScrollableMenu activeList = null;
	public static MessageBox activeForm = null;

	public static void initGui() {
		ToggleItem.setColors(0x0, 0xFFFFFF, 0x999999, 4);

		BorderPanel.loadFrames(getSuperSprite(0));

		MessageBox.setStyle(getFont(1),createMargins());

	}

	/**
	 * Indexes outside 0..3 skip the load, but soundCache is still indexed, so they throw
	 * ArrayIndexOutOfBoundsException. A load that returns a negative handle is retried on the next
	 * call.
	 */
	public static int getSound(int index) {
		if (index >= 0 && index < 4 && soundCache[index] < 0) {
			soundCache[index] = SoundPlayer.load(GameConstants.soundFiles[index], (byte) 4);
		}
		return soundCache[index];
	}

	
	public static Image getImage(int id,
			int inColour) {
		
		// Ids 4..8 and 11..15 map to GameConfig.unlocked[0..4]. Locked images in the first range
		// are grayed unless inColour is 1, and locked images in the second range are blacked out.
		if ((id >= 4) && (id <= 8)) {
			// For example id 6 checks GameConfig.unlocked[2].
			if (GameConfig.unlocked[id - 4]
					|| (inColour == 1)) {
				return loadImage(imagePaths[id], 0, null, null);
			} else {
				return loadImage(imagePaths[id], 2, null, null);
			}
		} else if ((id >= 11) && (id <= 15)) {
			if (GameConfig.unlocked[id - 11]) {
				return loadImage(imagePaths[id], 0, null, null);
			} else {
				return loadImage(imagePaths[id], 3, null, null);
			}
		} else if (id == 21) {
			// The gradient colours come from the current layout's row, so the result
			// depends on GameConfig.layoutIndex. The gradient arrays are passed in the parameter order
			// that loadImage declares.
			return loadImage(
					imagePaths[id],
					1,
					gradientLevels,
					gradientColors[layouts[GameConfig.layoutIndex][2]]);
		} else if ((id >= 0) && (id < 30)) {
			// Any other id in 0..29 loads unchanged; ids outside 0..29 fall through and return
			// null.
			return loadImage(
					imagePaths[id],
					0,
					null,
					null);
		}
		new IllegalArgumentException("GUIFactory.getImage() called with invalid id");
		return null;
	}

	/**
	 * Returns the decoded pixel data of image index 0..29 from GraphicsUtil.loadImageData. The
	 * stream is closed on both the success and the failure path, and any exception or invalid
	 * index yields null.
	 */
	public static int[][] getImageRgb(int index) {
		if ((index >= 0) && (index < 30)) {
			InputStream in = null;

			try {
				int[][] ar = GraphicsUtil.loadImageData(in = BillardMidlet.instance
						.getClass().getResourceAsStream(imagePaths[index]));

				try {
					in.close();
				} catch (IOException e) {
				}
				return ar;
			} catch (Exception e) {
				if (in != null)
					try {
						in.close();
					} catch (IOException e2) {
						new StringBuffer()
								.append(
										"GUIFactory.getImageRGB(")
								.append(imagePaths[index])
								.append(") error closing stream");
					}
				new StringBuffer()
						.append("GUIFactory.getImageRGB(")
						.append(imagePaths[index])
						.append(") error loading image");
			}
		} else {
			new IllegalArgumentException(new StringBuffer()
					.append("GUIFactory.getImageRGB(")
					.append(index)
					.append(") called with invalid id").toString());
		}
		return null;
	}


	/**
	 * Loads an image resource. Modifier 0 loads it unchanged, 1 recolours its
	 * gray palette entries along the given gradient, 2 turns the palette to
	 * grayscale and 3 blacks out the whole palette.
	 */
	public static Image loadImage(
			String resourceName,
			int modifier,
			int[] gradStops,
			int[] gradColors) {
		
		// A null resource name yields null for every modifier.
		if (resourceName == null) {
			return null;
		}
		
		try {
			int i;

			// There is no default case, so a modifier outside 0..3 returns null; modifier 1 with a
			// missing gradient, fewer than two stops, or a colour count that differs from the stop
			// count also ends here with null.
			switch (modifier) {
			case 0:
				return Image.createImage(resourceName);
			case 2:
			case 3:
			case 1:
				if (modifier != 1
						|| (gradColors != null
						&& gradStops != null
						&& ((gradStops.length >= 2) & (gradStops.length == gradColors.length)) != false)) {
					// Palette entries are read from the raw resource bytes, edited, written back
					// into the same bytes, and the image is then decoded from the edited bytes.
					byte[] data = StreamUtil.readBytes(
							BillardMidlet.instance.getClass()
									.getResourceAsStream(resourceName), 256);

					int[] palette = GraphicsUtil.readPalette(data);

					int v, h, t;
					if (modifier == 3) {
						for (i = 0; i < palette.length; i++) {
							palette[i] = 0;
						}
					} else if (modifier == 2) {
						for (i = 0; i < palette.length; i++) {
							// Each channel is replaced by the integer average of the three, e.g.
							// 0x306090 gives (48+96+144)/3 = 96 and becomes 0x606060.
							v = (((palette[i] >> 16) & 0xff)
									+ ((palette[i] >> 8) & 0xff) + (palette[i] & 0xff)) / 3;
							palette[i] = ((v & 0xff) << 16)
									| ((v & 0xff) << 8)
									| ((v & 0xff));
						}
					} else {
						h = 0;
						// The first and last stops must differ when interior stops exist, since v
						// divides each interior stop. Once an earlier call has pinned the ends to
						// 0 and 255, v is 255 and the interior stops stay as they are.
						v = (gradStops[gradStops.length - 1] & 0xff)
								- (gradStops[0] & 0xff);
						for (i = 1; i < gradStops.length - 1; i++) {
							// Interior stops are rescaled by the span between the first and last
							// stop, so that 0..255 covers that span. For example, stops {0, 64,
							// 128} give v=128 and an interior stop of 64*255/128=127.
							gradStops[i] = ((gradStops[i] & 0xff) * 255) / v;
						}
						// The ends are pinned to 0 and 255 after the interior is rescaled, because
						// the rescale reads the original first and last stops through v. This
						// writes into the caller's array, so the shared gradientLevels array keeps the
						// rescaled values on later calls.
						gradStops[0] = 0;
						gradStops[gradStops.length - 1] = 255;
						for (i = 0; i < palette.length; i++) {
							// Only gray entries, whose red, green and blue match, are recoloured;
							// coloured entries keep their value.
							if ((((palette[i] >> 16) & 0xff) == (palette[i] & 0xff))
									&& (((palette[i] >> 8) & 0xff) == (palette[i] & 0xff))) {
								v = palette[i] & 0xff;
								h = 0;
								t = gradStops.length - 1;
								// After this loop h is the last stop at or below the gray level
								// and t the first stop above it. At the top stop both end on the
								// last index.
								for (int e = 0; e < gradStops.length; e++) {
									if (v >= gradStops[e]) {
										h = e;
									}
									if (v < gradStops[e]) {
										t = e;
										break;
									}
								}
								// The weight is the gray level's position between stops h and t,
								// scaled to 0..100. For example, stops {0, 127, 255} and gray 200
								// give h=1, t=2 and 100*(200-127)/(255-127) = 7300/128 = 57. The
								// else branch covers a level exactly on stop h, including the top
								// stop where h equals t and dividing would be by zero.
								if ((v = 100 * (v - gradStops[h])) > 0) {
									palette[i] = GraphicsUtil
											.blendColors(
													gradColors[t],
													gradColors[h],
													v
															/ (gradStops[t] - gradStops[h]));
								} else {
									palette[i] = GraphicsUtil
											.blendColors(
													gradColors[t],
													gradColors[h],
													0);
								}
							}
						}
					}
					GraphicsUtil.writePalette(palette, data);

					return Image.createImage(data, 0, data.length);
				}
			}
		} catch (IOException io) {
			new StringBuffer().append(
					"GUIFactory.loadImage() error loading image with name: ")
					.append(resourceName);
		}
		return null;
	}

	/**
	 * Ids 2 and 5 recolour their sheet with the current layout's gradient, like image 21. Id 4 has
	 * no .ssd data and is cut into frames half the image wide and full height. Other ids in 0..10
	 * load the .png unchanged together with its .ssd frame data. An IOException or any other id
	 * returns null.
	 */
	public static FrameSprite getSuperSprite(int id) {
		try {
			if (id == 2) {
				Image image = loadImage(new StringBuffer()
						.append(resourceFolders[id])
						.append(".png")
						.toString(), 1,
						gradientLevels,
						gradientColors[layouts[GameConfig.layoutIndex][2]]);

				return new FrameSprite(image,BillardMidlet.instance
						.getClass().getResourceAsStream(
								new StringBuffer().append(
										resourceFolders[id])
										.append(".ssd").toString()));
			} else if (id == 4) {
				Image image = loadImage(new StringBuffer()
						.append(resourceFolders[id])
						.append(".png")
						.toString(), 0,
						null,
						null);
				return new FrameSprite(image,image.getWidth() / 2, image
						.getHeight());
			} else if (id == 5) {
				Image image = loadImage(new StringBuffer()
						.append(resourceFolders[id])
						.append(".png")
						.toString(), 1,
						gradientLevels,
						gradientColors[layouts[GameConfig.layoutIndex][2]]);

				return new FrameSprite(image,BillardMidlet.instance
						.getClass().getResourceAsStream(
								new StringBuffer().append(
										resourceFolders[id])
										.append(".ssd").toString()));
			} else if ((id >= 0) && (id <= 10)) {
				return new FrameSprite(loadImage(new StringBuffer()
						.append(resourceFolders[id])
						.append(".png")
						.toString(), 0,
						null,
						null), BillardMidlet.instance.getClass()
						.getResourceAsStream(
								new StringBuffer().append(
										resourceFolders[id])
										.append(".ssd").toString()));
			}
		} catch (IOException iox) {
			new StringBuffer()
					.append("GUIFactory.getSuperSprite() error loading super sprite with id: ").append(
							id);
		}
		new IllegalArgumentException("GUIFactory.getSuperSprite() called with invalid id");

		return null;
	}

	public static String getString(int id) {
		// Negative ids are not checked here; ids at or past the end return a text naming the id
		// instead of null.
		if (id < languageStrings.length) {
			return languageStrings[id];
		}
		new StringBuffer()
				.append("String nbr ").append(id).append(" not defined in language file");
		return new StringBuffer().append("String ").append(id).append(" not defined").toString();
	}

	public static TextFont getFont(int type) {
		// All types use the same font file; types 1 and default draw in white, type 2 in gray.
		switch (type) {
		case 1:
			return BitmapFont.getFont("/font.bff", 0, 0xFFFFFF);
		case 2:
			return BitmapFont.getFont("/font.bff", 0, 0x999999);
		default:
			return BitmapFont.getFont("/font.bff", 0, 0xFFFFFF);
		}
	}

	/*
	 * Utility methods
	 */

	public static void setLayoutIndex(int index) {
		// Out-of-range indexes are ignored and the previous layout stays.
		if ((index >= 0) && (index < layouts.length)) {
			GameConfig.layoutIndex = index;
		}
	}


	public static TileLayer getHud() {
		if (hud == null) {
			hud = new TileLayer(0);
		}
		// Reloaded on every call so a layout change reaches the shared layer.
		hud.loadImage(layouts[GameConfig.layoutIndex][0]);
		// The padding is set only while left is still 0 or less. An image under 20 pixels tall
		// gives 0 and is retried on the next call, while a 320-pixel image gives 16 on every side,
		// kept even after later layout changes.
		if ((hudPadding.left <= 0)
				&& (hud.image != null)) {
			int pad = hud.image.getHeight() / 20;
			hudPadding.left = pad;
			hudPadding.right = pad;
			hudPadding.top = pad;
			hudPadding.bottom = pad;
		}
		return hud;
	}

	/**
	 * Gives the item a BorderPanel background from the current layout's frame set plus margins
	 * matching its edge; a null item is skipped.
	 */
	public static void addItemToList(Widget item, int border,
			int edge, ScrollableMenu list, boolean hasStatusBar) {
		if (item != null) {
			item.setBackground(new BorderPanel(GuiFactory.layouts[GameConfig.layoutIndex][1],
					border, edge, list, hasStatusBar));
			item.setStyle(BorderPanel.marginsFor(edge));
		}
	}

	public static void setContentFrame(MessageBox form) {
		if (form != null) {
			// The frame uses the current layout, so setLayoutIndex must run before this to change
			// it.
			form.setContent(new BorderPanel(layouts[GameConfig.layoutIndex][1], 0, 1, null, false));
		}
	}

	/**
	 * Starts from the edge-1 border margins and widens them by 2 on the left and right and by 1 on
	 * the top and bottom.
	 */
	private static Margins createMargins() {
		Margins style = BorderPanel.marginsFor(1);
		style.left += 2;
		style.right += 2;
		style.bottom++;
		++style.top;
		return style;
	}

	/**
	 * Resolves the label through getString and delegates to the String overload.
	 */
	private static SelectItem createSelectItem(int id, int target, int stringId, int iconAlign) {
		return createSelectItem(id, target, getString(stringId), iconAlign);
	}

	private static SelectItem createSelectItem(int id, int target,
			String textValue, int iconAlign) {
		// The label uses white font 1 and the value uses gray font 2; events go to the midlet
		// instance.
		SelectItem lbl = new SelectItem(id, target, textValue,
				getFont(1), iconAlign);
		lbl.setValueRenderer(getFont(2));
		lbl.listener = BillardMidlet.instance;
		return lbl;
	}

	private static void addSingleButton(MessageBox form, String middleText) {
		// Uses the form's own id for both ids of the first action and leaves the second action
		// empty.
		int pivot = form.id;
		form.setActions(pivot, pivot, middleText, 2147483644, -1, -1,
				null, -1);
	}

	private static void addDualButtons(MessageBox form, String leftText,
			String rightText, int pivot) {
		int pivotMove = form.id;
		form.setActions(pivotMove, pivotMove, leftText, 2147483644,
				pivotMove, pivot, rightText, 2147483646);
	}

	private static void addRightButton(MessageBox form, String rightText,
			int pivot) {
		// Fills only the second action, leaving the first as -1 and null.
		form.setActions(-1, -1, null, -1, form.id, pivot,
				rightText, 2147483646);
	}

	private static ScrollableMenu createScrollFrame(int id, boolean drawBackground) {
		// The status bar uses super sprite 0 and the shared frameMargin, and the list is framed
		// like any item with border 2 and edge 0.
		ScrollableMenu list = new ScrollableMenu(id, -1, true,
				drawBackground);
		StatusBar bar = new StatusBar(list, getSuperSprite(0),
				14, 13, 12, 4, frameMargin);
		list.listener = BillardMidlet.instance;
		list.scrollBar = bar;
		addItemToList(list, 2, 0, list, false);
		return list;
	}

	public static MessageBox createForm(int id,
			int right) {
		// getHud runs before setStyle(hudPadding), so on the first form the padding is already
		// computed from the HUD image when it is applied.
		MessageBox form = new MessageBox(id, right, getHud());
		form.listener = BillardMidlet.instance;
		form.setStyle(hudPadding);
		setContentFrame(form);
		return form;
	}

	/**
	 * The text goes in a scroll list without a background, and buttonText and target become the
	 * second action.
	 */
	private static MessageBox createMessageForm(int id, String text, String buttonText, int target) {
		MessageBox form = createForm(id, -1);
		form.listener = BillardMidlet.instance;
		ScrollableMenu list = createScrollFrame(id, false);
		list.addItem(new WrappedTextItem(-1, -1, text,
				getFont(0),
				1) , 100);
		form.addItem(list, 1);
		addRightButton(form, buttonText, target);
		return form;
	}

	public static GameForm createLanguageList(int id, int target) {
		MessageBox form = createForm(id, id);
		ScrollableMenu list = createScrollFrame(id, true);
		// The language is reset to 0 before the list is built, so the OK label below is always
		// langOkWords[0].
		GameConfig.getInstance().language = 0;
		FrameSprite flags = getSuperSprite(1);
		for (int i = 0; i < GameView.langNames.length; i++) {
			SelectItem item = createSelectItem(i, target, GameView.langNames[i], 4);
			addItemToList(item, 2, 2, list, true);
			// Compares codes case-insensitively; the matching index j selects the flag frame.
			// countryCodes needs at least as many entries as langNames.
			for (int j = 0; j < GameView.langNames.length; j++) {
				if (countryCodes[j].toLowerCase().equals(GameView.langCodes[i].toLowerCase())) {
					item.setCursor(flags, j, j, 3);
				}
			}
			list.addItem(item, 100);
		}
		form.addItem(list, 1);
		addSingleButton(form,
				GameView.langOkWords[GameConfig.getInstance().language]);
		return form;
	}

	public static GameForm createSoundQuestion() {
		// Built with an empty right button, then setActions is called with the two answer labels.
		MessageBox form = createMessageForm(1,
				getString(15), "", 0);
		form.setActions(1, 4, getString(0), 2147483646,
				1, 3, getString(1), 2147483646);
		return form;
	}

	public static GameForm createSplashForm() {
		MessageBox form = createForm(2, 2);
		form.setImage(getImage(
						1,
						0),
				5);
		return form;
	}

	
	public static GameForm createTitleForm() {
		MessageBox form = createForm(5,
				5);
		form.setStyle(new Margins(hudPadding.top, 0, hudPadding.left, hudPadding.right));

		ImageItem logo = new ImageItem(-1, -1,
				getImage(3, 0));
		// The logo gets a margin of a tenth of its first frame's height.
		logo.setStyle(new Margins(0, logo.frames[0].getHeight() / 10, 0, 0));

		ImageItem picture = new ImageItem(-1, -1, getImage(
				2, 0));
		form.addItem(logo, 0);
		form.addItem(picture, 2);

		form.value = 6;
		form.showMessage(getString(5),6);
		return form;
	}

	public static MessageBox createPlaceholderForm() {
		MessageBox form = createMessageForm(25,
				"TODO: display highscore or other stuff", getString(2), 6);
		form.setActions(6, 6, getString(2),
				2147483646, -1, -1, null, -1);
		return form;
	}

	public static GameForm createMainMenu() {
		MessageBox form = createForm(6,
				6);
		ScrollableMenu list = createScrollFrame(6,true);
		ImageItem logo = new ImageItem(-1, -1, getImage(3,
				0));
		logo.setStyle(new Margins(0, logo.frames[0].getHeight() / 10, 0, 0));
		form.addItem(logo, 0);
		// Entry 0 is shown only when a saved game exists; otherwise the list starts at entry 1.
		int i = GameConfig.getInstance().hasSavedGame ? 0 : 1;
		for (; i < mainMenuTexts.length; i++) {
			SelectItem item = createSelectItem(6,
					mainMenuTargets[i], mainMenuTexts[i], 1);
			addItemToList(item, 2, 2, list, true);
			list.addItem(item, 100);
		}
		form.addItem(list, 1);
		addSingleButton(form, getString(2));
		return form;
	}

	/**
	 * Items 0..4 use images 4..8, greyed while locked, and strings 81..85; all items target 19.
	 */
	public static MessageBox createOpponentMenu() {
		activeForm = createForm(7,
				7);
		activeList = createScrollFrame(7,true);
		Image[] demoImages = new Image[5];
		for (int i = 0; i < 5; i++) {
			demoImages[i] = getImage(4 + i, 0);
			SelectItem item = createSelectItem(i, 19,
					getString(81 + i), 1);
			addItemToList(item, 2, 2, activeList, true);
			activeList.addItem(item, 100);
		}
		animationStrip = new ImageItem(7,7,
				demoImages);
		addItemToList(animationStrip, 0, 0, null, false);
		activeForm.addItem(animationStrip, 0);
		activeForm.addItem(activeList, 1);
		activeForm.setActions(7,
				19, getString(2),
				2147483646, 7,
				6, getString(3),
				2147483646);
		return activeForm;
	}

	/**
	 * Items 0 and 1 use images 9 and 10 and strings 125 and 126.
	 */
	public static MessageBox createTwoPlayerMenu() {
		activeForm = createForm(8,8);
		activeList = createScrollFrame(8,true);
		Image[] demoImages = new Image[2];
		for (int i = 0; i < 2; i++) {
			demoImages[i] = getImage(9 + i, 0);
			SelectItem item = createSelectItem(i,19,
					getString(125 + i), 1);
			addItemToList(item, 2, 2, activeList, true);
			activeList.addItem(item, 100);
		}
		animationStrip = new ImageItem(8,
				8, demoImages);
		addItemToList(animationStrip, 0, 0, null, false);
		activeForm.addItem(animationStrip, 0);
		activeForm.addItem(activeList, 1);
		activeForm.setActions(8,
				19,
				getString(2), 2147483646, 8,
				6,
				getString(3), 2147483646);
		return activeForm;
	}

	/**
	 * Uses the same images and labels as the opponent menu, but its items target 10.
	 */
	public static GameForm createGalleryMenu() {
		activeForm = createForm(9,9);
		activeList = createScrollFrame(9,true);
		Image[] demoImages = new Image[5];
		for (int i = 0; i < 5; i++) {
			demoImages[i] = getImage(4 + i, 0);
			SelectItem item = createSelectItem(i, 10,
					getString(81 + i), 1);
			addItemToList(item, 2, 2, activeList, true);
			activeList.addItem(item, 100);
		}
		animationStrip = new ImageItem(9,
				9, demoImages);
		addItemToList(animationStrip, 0, 0, null, false);
		activeForm.addItem(animationStrip, 0);
		activeForm.addItem(activeList, 1);
		addDualButtons(activeForm, getString(2),getString(3), 6);
		return activeForm;
	}

	public static GameForm createImageForm(int id, boolean onlyOkButton) {

		// Sets the layout first, so the HUD and frames built below use layout id. Out-of-range ids
		// keep the previous layout but still pick image 11 + id.
		setLayoutIndex(id);
		MessageBox form = createForm(-1, -1);

		
		ImageItem lbl = null;

		// For id 0..4 this is one of the images blacked out while locked.
		Image img = getImage(
				11 + id,0);

		lbl = new ImageItem(-1, -1, img);
		addItemToList(lbl, 0, 0, null, false);
		form.addItem(lbl, 1);
		if (onlyOkButton) {
			form.setActions(-1, 6, getString(2),2147483646, -1, -1, null, -1);
		} else {
			addRightButton(form, getString(3), 9);
		}
		return form;
	}

	public static GameForm createSettingsForm() {
		MessageBox form = createForm(12,12);
		ScrollableMenu list = createScrollFrame(12,true);

		GameConfig settings = GameConfig.getInstance();

		// The first toggle shows the current language's label; the music toggle starts at 1 when
		// music is on and the volume toggle at the stored volume.
		ToggleItem flag = new ToggleItem(12,21,
				2, GameView.langLabels[GameConfig.getInstance().language],
				getFont(1), getFont(2));

		flag.listener = BillardMidlet.instance;
		addItemToList(flag, 2, 2, list, true);
		list.addItem(flag, 100);

		ToggleItem toggle = new ToggleItem(1000,settings.musicOn ? 1 : 0, 3,
				getString(19), getFont(1), getFont(2));
		toggle.listener = BillardMidlet.instance;
		addItemToList(toggle, 2, 2, list, true);
		list.addItem(toggle, 100);

		toggle = new ToggleItem(1001,settings.volume,4, getString(20),
				getFont(1), getFont(2));
		toggle.listener = BillardMidlet.instance;
		addItemToList(toggle, 2, 2, list, true);
		list.addItem(toggle, 100);

		toggle = new ToggleItem(12,17, 5,
				getString(21), getFont(1), getFont(2));
		toggle.listener = BillardMidlet.instance;
		addItemToList(toggle, 2, 2, list, true);
		list.addItem(toggle, 100);

		form.addItem(list, 1);
		addDualButtons(form, getString(2), getString(3), 6);
		return form;
	}

	

	


	/**
	 * The message form's right button is set and then setActions is called with the two answer
	 * labels.
	 */
	public static GameForm createResetQuestion() {
		MessageBox form = createMessageForm(17,
				getString(14), getString(3), 17);
		form.setActions(-1, 18, getString(0), 2147483646, -1, 12,
				getString(1), 2147483646);
		return form;
	}


	
	public static GameForm createHelpListForm() {
		MessageBox form = createForm(13,13);
		ScrollableMenu list = createScrollFrame(13,true);
		for (int i = 0; i < helpPageSizes.length; i++) {
			// Each item's target is its page index, and its label is string 23 plus that index.
			SelectItem item = createSelectItem(13,i,
					getString(23 + i), 1);
			addItemToList(item, 2, 2, list, true);
			list.addItem(item, 100);
		}
		form.addItem(list, 1);
		addDualButtons(form, getString(2), getString(3), 6);
		return form;
	}

	/**
	 * Help strings follow the list titles (23 up to 23 + pages - 1): each page has pageSizes
	 * headings, then the same number of info texts. For example, with sizes {2, 3}, page 1 starts
	 * at 23 + 2 + 2*2 = 29, with headings 29..31 and info texts 32..34. Indexes outside the range
	 * return null.
	 */
	public static GameForm createHelpPage(int index) {
		if ((index >= 0) && (index < helpPageSizes.length)) {
			int nameIndex = 23 + helpPageSizes.length;
			int pageStrings = helpPageSizes[index];
			for (int i = 0; i < index; i++) {
				nameIndex += 2 * helpPageSizes[i];
			}
			MessageBox form = createForm(14,-1);
			addRightButton(form, getString(3), 13);
			ScrollableMenu list = createScrollFrame(14,false);
			Margins indent = new Margins(0, getFont(0).ascent, 0, 0);
			for (int i = 0; i < pageStrings; i++) {
				SelectItem textItem = new SelectItem(-1, -1, getString(nameIndex
						+ i), getFont(0),
						1);
				addItemToList(textItem, 1, 2, list, true);
				list.addItem(textItem, 100);
				String info = null;
				// Page 3, entry 1 shows a version line built from the MIDlet-Version property
				// instead of a language string.
				if ((index == 3) && (i == 1)) {
					StringBuffer sb = new StringBuffer();
					sb.append('V').append(
							BillardMidlet.instance.getAppProperty("MIDlet-Version")).append('¬').append(
							"Sagem").append(' ').append("MyC3_2");
					info = sb.toString();
				} else {
					info = getString(nameIndex + i + pageStrings);
				}
				WrappedTextItem infoItem = new WrappedTextItem(-1, -1, info,
						getFont(0), 1);
				infoItem.setStyle(indent);
				list.addItem(infoItem, 100);
			}
			form.addItem(list, 1);
			form.listener = BillardMidlet.instance;
			return form;
		}
		return null;
	}

	public static GameForm createExitQuestion() {
		// The message form's right button is set and then setActions is called with the two answer
		// labels.
		MessageBox form = createMessageForm(15,
				getString(16), getString(3), 15);
		form
				.setActions(-1, 16, getString(0), 2147483646, -1, 6,
						getString(1), 2147483646);
		return form;
	}
}
