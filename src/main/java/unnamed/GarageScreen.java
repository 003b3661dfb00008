/*
 * Garage menu screen where the player steps through the cars listed in a packaged config, sees
 * their stats and description, and buys, sells or picks one. onLoad reads the car table and builds
 * the labels and four stat bars. selectCar fills the name, description, soft-key labels and target
 * ratings for one car index. drawContent draws the chosen car, money, price and sell prompt, and
 * onAnimate eases the bars toward their targets and carries out a sale started with the star key.
 * Ownership, money and the selected car live in SaveStorage.
 */
package unnamed;

import dare.mobile.CarController;
import dare.mobile.Midlet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Garage screen
 */
public class GarageScreen extends MenuScreen {

    /**
     * Values the bars show now; onAnimate moves them toward targetStats.
     */
    private int[] currentStats = new int[4];
    /**
     * Ratings set by loadStats that the bars ease toward.
     */
    private int[] targetStats = new int[4];
    /**
     * Raw controller figures for the selected car, copied into each bar's bufferValue.
     */
    private int[] statValues = new int[4];
    private String[] statNames = new String[4];
    private ProgressBar[] statBars = new ProgressBar[4];

    /** CAR DATA */
    private CachedImage[] carImages;
    private CachedImage selectedCarImage;
    /**
     * Parsed per car from the config. Its indices match carIds, carImages and the size arrays.
     */
    private CarController[] carControllers;
    private BitmapFont menuFont = Midlet.getMenuFont();
    /**
     * Top-left of the car picture; layoutContent sets it to the offset that centers the
     * background.
     */
    private int carX;
    private int carY;
    private int padding = 4;
    private int spacing = 4;

    /* GUI LABELS */
    private CachedImage arrowImage, moneyImage;
    /**
     * Set by layoutContent. Cost, price and the sell prompt are drawn above this line, and the
     * arrows at half its height.
     */
    private int priceY;
    private TextLabel      ownedLabel, canBuyLabel, cantBuyLabel,
                           buyLabel, sellLabel,
                           continueLabel, carNameLabel, costLabel,
                           backLabel;

    /**
     * Fixed-size buffer that drawContent rewrites each frame with the formatted price.
     */
    private TextLabel priceText = new TextLabel(7);
    private TextLabel moneyText = new TextLabel(6);
    private int[] carWidths;
    private int[] carTopOffsets;
    private int[] carHeights;
    private int[] carBottomOffsets;
    /**
     * Car ids in config order; their count is the number of cars and bounds the selection.
     */
    private int[] carIds;

    private NetworkMenu parentMenu;

    /**
     * Set by the star key on an owned car; onAnimate performs the sale and clears it.
     */
    private boolean buying = false;

    /**
     * An index into the per-car arrays, not a car id.
     */
    private int selectedCar;

    private CachedImage starButton = new CachedImage("/imgs/star_btn.gpf"),
                        starButtonPushed = new CachedImage("/imgs/star_btn_push.gpf");

    /**
     * Description from the last selectCar, reused for the hints after buying or selling.
     */
    private String carDescription = "";


    /**
     * parentMenu may be null, in which case Back returns to parent instead.
     */
    public GarageScreen(Midlet applet, MenuScreen parent, int x, int y, boolean backEvent, NetworkMenu menu) {
        
        super(applet, parent, null, null, null, null, 
        		new CachedImage("/pkgs/imgs/garage_bg.gpf"), 
        		"garage.", 
        		false, 
        		true
        );
        
        parentMenu = menu;
        reload();
        show();
    }

    public final void onReload() {
    }

    public final void onLoad() {
        // -------------------------------------------------------------------------
		try {
			DataInputStream dis = null;
			try {
				// Config layout: an int car count; per car an int id, four shorts for width,
				// height, top and bottom offsets, a UTF controller description and one more int;
				// then a final byte.
				dis = new DataInputStream(this.getClass()
						.getResourceAsStream("/pkgs/imgs/cars/config"));
				
				// ---------------------------------------------------------------------
				int carsCount = dis.readInt();
				carIds = new int[carsCount];
				carWidths = new int[carsCount];
				carTopOffsets = new int[carsCount];
				carHeights = new int[carsCount];
				carBottomOffsets = new int[carsCount];
				carImages = new CachedImage[carsCount];
				carControllers = new CarController[carsCount];

				for (int i = 0; i < carsCount; i++) {
					carIds[i] = dis.readInt();

					carWidths[i] = dis.readShort();
					carHeights[i] = dis.readShort();
					carTopOffsets[i] = dis.readShort();
					carBottomOffsets[i] = dis.readShort();
					carControllers[i] = new CarController();
					carControllers[i].parse(dis.readUTF());
					// Images are named by list position, not by car id.
					carImages[i] = new CachedImage("/pkgs/imgs/cars/" + i
							+ ".gpf");
					// Skip an unused value
					dis.readInt();
				}
				dis.readByte();
			} finally {
				// Closed on every path, including a failed read.
				if (dis != null) {
					dis.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception from opening, reading or parsing the config ends here in a fatal
			// error.
			Midlet.fatalError("Can't load cars config");
		}

		// Sets up per-car save data for the count just read when the store is new or holds no
		// cars.
		if (SaveStorage.getFreshStore() || SaveStorage.getCarCount() == 0) {
            SaveStorage.initCars(carIds.length);
        }
        selectedCar = SaveStorage.getSelectedCar();

        new TextLabel(localize("garage.selectcar.ticker",
                "Please select car for the race"));
        ownedLabel = new TextLabel(localize("garage.owned",
                "This car is owned by you and you can sell it"));
        canBuyLabel = new TextLabel(localize("garage.canbuy",
                "You can buy this car"));
        cantBuyLabel = new TextLabel(
                localize("garage.cantbuy",
                "You can't buy this car because you haven't money for it"));
        buyLabel = new TextLabel(localize("garage.buy", "Buy"));
        sellLabel = new TextLabel(localize("garage.sale", "Sell car - "));

        backLabel = new TextLabel(localize(".back", "Back"));
        continueLabel = new TextLabel(localize(".continue", "Continue"));
        costLabel = new TextLabel(localize("garage.cost", "Cost"));

        if (SaveStorage.getFreshStore()) {
            SaveStorage.initCars(carIds.length);
        }
        statNames[0] = localize("garage.accel", "Acceleration");
        statNames[1] = localize("garage.maxspd", "Maximum speed");
        statNames[2] = localize("garage.brakes", "Brakes");
        statNames[3] = localize("garage.handling", "Handling");

        BitmapFont font = Midlet.getSmallFont();
        // minLen fits the text "100 %" with padding on both sides.
        int len = 0, maxLen = 0, currLen, minLen = font.stringWidth("100 %") + 2 * padding;

        for (int i = 0; i < statNames.length; i++) {
            if ((currLen = font.stringWidth(statNames[i])) > len) {
                len = currLen;
            }
        }
        // Bar width is the room left beside the widest stat name after three paddings, clamped
        // between minLen and half the screen. Example: width 176, a widest name of 90 and padding
        // 4 give 74, which is kept unless minLen exceeds it.
        len = getWidth() - len - 3 * padding;
        if (len > getWidth() / 2) {
            len = getWidth() / 2;
        } else if (len < minLen) {
            len = minLen;
        }

        // ---------------------------------------------------------------------
        for (int i = 0; i < statBars.length; i++) {
            // Bars start from currentStats, all zero on first load, so they animate up to the
            // first car's ratings.
            statBars[i] = new ProgressBar(statNames[i], currentStats[i],
                    statValues[i], len);
        }

        // ---------------------------------------------------------------------
        setFont(Midlet.getMenuFont(), true, false);

		try {
			arrowImage = new CachedImage("/imgs/arrow2.gpf");
			moneyImage = new CachedImage("/imgs/money.gpf");
			maxLen = arrowImage.getImage().getWidth();
			int maxHeight = arrowImage.getImage().getHeight();
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("WARNING: Can't load garage images");
		}

		setAnchors(2, 2);

		for (int i = 0; i < statBars.length; i++) {
			addItem(statBars[i]);
		}

		// Runs last because selectCar needs the labels, bars and controllers built above.
		selectCar(SaveStorage.getSelectedCar());
	}

	/**
	 * carTopOffsets and the other tables are nulled here, so layoutContent and drawContent need
	 * onLoad to run again before use.
	 */
	public final void onUnload() {
		if (background != null) {
			background.release();
		}
		for (int i = 0; i < statBars.length; i++) {
			statBars[i].dispose();
		}
		if (arrowImage != null) {
			arrowImage.release();
			arrowImage = null;
		}
		if (moneyImage != null) {
			moneyImage.release();
			moneyImage = null;
		}
		if (selectedCarImage != null) {
			selectedCarImage.release();
			selectedCarImage = null;
		}
		priceText = null;
		costLabel = null;
		continueLabel = null;
		buyLabel = null;
		sellLabel = null;
		moneyText = null;
		carNameLabel = null;
		ownedLabel = null;
		cantBuyLabel = null;
		canBuyLabel = null;

		carWidths = null;
		carTopOffsets = null;
		carHeights = null;
		carBottomOffsets = null;
		carIds = null;

		carControllers = null;
	}

	/**
	 * Example: a 176x208 screen and a 176x150 background give carX 0 and carY 29. With top and
	 * bottom offsets of 10 and 60 and spacing 4, priceY is 103.
	 */
	public final int layoutContent() {
		carX = (getWidth() - super.background.getImage().getWidth()) / 2;
		carY = (getHeight() - super.background.getImage().getHeight()) / 2;
		priceY = carY + carTopOffsets[selectedCar] + carBottomOffsets[selectedCar] + spacing;
		return priceY;
	}

	public final void drawContent(Graphics g) {
		// ready comes from the base screen; nothing is drawn until it is set.
		if (!ready) {
			return;
		}
		g.drawImage(selectedCarImage.getImage(), carX, carY,
				Graphics.LEFT | Graphics.TOP);

		TextDrawer.drawRow(carNameLabel, menuFont, g, (getWidth() - menuFont
				.labelWidth(carNameLabel)) / 2, spacing,
				2);

		// Arrows are drawn only when there is another car to switch to. The right one is drawn as
		// is at the right edge and the left one mirrored at the left, both centred at half of
		// priceY.
		if (carIds.length > 1) {
			g.drawRegion(arrowImage.getImage(), 0, 0, arrowImage.getImage()
					.getWidth(), arrowImage.getImage().getHeight(),
					Sprite.TRANS_NONE, getWidth() - 2 * padding, priceY / 2,
					Graphics.VCENTER | Graphics.RIGHT);
			g.drawRegion(arrowImage.getImage(), 0, 0, arrowImage.getImage()
					.getWidth(), arrowImage.getImage().getHeight(),
					Sprite.TRANS_MIRROR, 2 * padding, priceY / 2,
					Graphics.VCENTER | Graphics.LEFT);
		}

		// computePrice also gives the amount charged on buying and credited on selling.
		int price = SaveStorage.computePrice(selectedCar, carControllers[selectedCar]);
		BitmapFont f = Midlet.getMenuFont();
		// The money row sits one menu-font line plus spacing below the top, under the car name.
		int row = menuFont.cellHeight + spacing;
		g.drawImage(moneyImage.getImage(), padding, row
				+ (f.cellHeight - moneyImage.getImage().getHeight()) / 2,
				Graphics.LEFT | Graphics.TOP);

		moneyText.writeNumber(SaveStorage.getMoney(), -1, 0, 6);
		TextDrawer.drawRow(moneyText, f, g, padding + moneyImage.getImage().getWidth() + padding / 2,
				row, 2);

		BitmapFont bf = Midlet.getSmallFont();
		// Colour index 1 marks a price the player can't afford; otherwise index 0 is used.
		int c = 0;
		if (price > SaveStorage.getMoney()) {
			c = 1;
		}
		priceText.writeNumber(price, -1, 1, 6);
		// Scans back from the end to the last space, or to index 0 if there is none. That
		// character becomes '$' and everything before it is blanked, so only the '$' and what
		// follows stay visible.
		int i = priceText.length() - 1;
		while (i > 0 && priceText.charAt(i) != ' ') {
			i--;
		}
		priceText.setCharAt(i, '$');
		i--;
		while (i >= 0) {
			priceText.setCharAt(i, ' ');
			i--;
		}

		// Any NUL characters left in the buffer are shown as spaces.
		for (int j = 0; j < priceText.length(); j++)
			if (priceText.charAt(j) == '\0') {
				priceText.setCharAt(j, ' ');
			}

		// Cost sits two small-font rows above priceY and the price one row above. Both are
		// right-aligned 2 * padding from the edge.
		TextDrawer.drawRow(costLabel, bf, g, getWidth() - 2 * padding
				- bf.labelWidth(costLabel), priceY - 2 * (bf.cellHeight + spacing) - spacing, c);
		TextDrawer.drawRow(priceText, bf, g, getWidth() - 2 * padding
				- bf.labelWidth(priceText), priceY - (bf.cellHeight + spacing) - spacing, c);

		// The sell prompt and star button appear only for an owned car; the pushed image shows
		// while a sale is pending.
		if (!SaveStorage.isCarForSale(selectedCar)) {
			Image mask = buying ? starButtonPushed.getImage() : starButton.getImage();

			TextDrawer.drawRow(sellLabel, bf, g, padding, priceY - (bf.cellHeight + spacing) - spacing, 0);
			g.drawImage(mask, padding + bf.labelWidth(sellLabel) + padding / 2, priceY - mask.getHeight() / 2 - bf.cellHeight - spacing / 2, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * idx is passed only to computeRating; the car used is always selectedCar. onAnimate then
	 * eases the bars toward the new targets.
	 */
	public final void loadStats(int idx) {
		carNameLabel = new TextLabel(carControllers[selectedCar].name);

		targetStats[0] = SaveStorage.computeRating(carControllers[selectedCar].acceleration, idx);
		targetStats[1] = SaveStorage.computeRating(carControllers[selectedCar].maxSpeed, idx);
		targetStats[2] = SaveStorage.computeRating(carControllers[selectedCar].brakes, idx);
		targetStats[3] = SaveStorage.computeRating(carControllers[selectedCar].getHandling(), idx);

	}

	/**
	 * Updates everything shown for the new index: raw stat values, the description built from the
	 * localized template, target ratings, soft-key labels, hint and image.
	 */
	public final void selectCar(int selected) {
		selectedCar = selected;
		carNameLabel = new TextLabel(carControllers[selectedCar].name);
		
		statValues[0] = carControllers[selectedCar].acceleration;
		statValues[1] = carControllers[selectedCar].maxSpeed;
		statValues[2] = carControllers[selectedCar].brakes;
		statValues[3] = carControllers[selectedCar].getHandling();
		
		/**
		 * Label rebuilding section
		 */
		StringBuffer template = new StringBuffer(localize("garage.cardescr", "Mass $MASS kg, power $POWER hps, acceleration 0-100 kmh $ACC s, motor type $MOTOR."));
        Layout.replaceAll(template, "$MASS", carControllers[selectedCar].mass + "");

		Layout.replaceAll(template, "$ACC", carControllers[selectedCar].accelerationTime);
		Layout.replaceAll(template, "$MOTOR", carControllers[selectedCar].motorType);
		Layout.replaceAll(template, "$POWER", carControllers[selectedCar].power + "");

		carDescription = template.toString();

		for (int i = 0; i < statValues.length; i++) {
			statBars[i].bufferValue = statValues[i];
		}
		loadStats(0);

		// For a car still for sale, Buy is offered only when money covers the controller's listed
		// price; otherwise the left label stays empty.
		if (SaveStorage.isCarForSale(selectedCar)) {
			setLeftLabel("");
			if (SaveStorage.getMoney() >= carControllers[selectedCar].price) {
				setLeftLabel(buyLabel.toString());
				setDefaultHint(template + " " + canBuyLabel);
				setHintLabel(null, true);
			} else {
				setDefaultHint(template + " " + cantBuyLabel);
				setHintLabel(null, true);
			}
		} else {
			// Owned cars offer Continue, which onLeftSoftKey turns into choosing this car.
			setLeftLabel(continueLabel.toString());
			setDefaultHint(template + " " + ownedLabel);
			setHintLabel(null, true);
		}

		setRightLabel(backLabel.toString());

		selectedCarImage = carImages[selectedCar];
	}

	/**
	 * Star starts a sale of an owned car. Left and Right wrap around: with 5 cars, Left from 0
	 * goes to 4 and Right from 4 goes to 0. Other keys go to the base menu.
	 */
	public void keyPressed(int keyCode) {
		switch (keyCode) {
		case KEY_STAR:
			if (!SaveStorage.isCarForSale(selectedCar)) {
				buying = true;
				repaint();
			}
			break;
		default:
			switch (getGameAction(keyCode)) {
			case LEFT:
				if (selectedCar > 0) {
					selectCar(selectedCar - 1);
				} else {
					selectCar(carIds.length - 1);
				}
				repaint();
				break;
			case RIGHT:
				if (selectedCar < carIds.length - 1) {
					selectCar(selectedCar + 1);
				} else {
					selectCar(0);
				}
				repaint();
				break;
			default:
				super.keyPressed(keyCode);
				break;
			}
		}
	}

	/**
	 * A car for sale is bought. An owned car is saved as the choice, resources are unloaded, and
	 * its id goes to onSelect, which is empty in this class.
	 */
	public final void onLeftSoftKey() {
		System.out.println("OnLeftSoftPressed");
		if (SaveStorage.isCarForSale(selectedCar)) {
			// Charges computePrice and flips the car to owned.
			SaveStorage.setMoney(SaveStorage.getMoney() - SaveStorage.computePrice(selectedCar, carControllers[selectedCar]));
			SaveStorage.toggleCarForSale(selectedCar);

			setDefaultHint(carDescription + " " + ownedLabel);
			setHintLabel(null, true);
			setLeftLabel(continueLabel.toString());
		} else {
			SaveStorage.setSelectedCar(selectedCar);
			int nextId = carIds[selectedCar];

			unloadResources();

			// Variant and tint are always 0 from here.
			onSelect(nextId, 0, 0);
		}
	}

	/**
	 * Back from a network menu closes its connections and the shared connector before showing it;
	 * otherwise the parent screen is shown.
	 */
	public final void onRightSoftKey() {
		if (parentMenu != null) {
			parentMenu.closeConnections();
			NetworkMenu.closeConnector();
			parentMenu.show();
		} else {
			parent.show();
		}
	}

	public void onSelect(int carType, int variant, int tint) {
	}

	/**
	 * Moves the stat bars toward their target values and handles a pending sale.
	 */
	public final void onAnimate() {
		// Each step covers 1 plus a fifth of the remaining gap, which never overshoots. Example:
		// going from 0 toward 50 gives 11, 19, 26, 31 and so on.
		for (int i = 0; i < currentStats.length; i++) {
			int dif;
			if (currentStats[i] != targetStats[i]) {
				dif = targetStats[i] - currentStats[i];
				currentStats[i] += MathUtil.sign(dif) * (1 + Math.abs(dif) / 5);
				statBars[i].setValue(currentStats[i]);
			}
		}
		if (buying) {
			// The sale credits computePrice, marks the car for sale and resets its save data. The
			// screen is then repainted at once and this thread is held for at least 500 ms before
			// buying is cleared.
			long start = System.currentTimeMillis();
			SaveStorage.setMoney(SaveStorage.getMoney() + SaveStorage.computePrice(selectedCar, carControllers[selectedCar]));
			SaveStorage.setCarForSale(selectedCar);
			SaveStorage.resetCar(selectedCar);

			setDefaultHint(carDescription + " " + canBuyLabel);
			setHintLabel(null, true);
			setLeftLabel(buyLabel.toString());
			repaint();
			serviceRepaints();
			// Sleeps in 50 ms steps until 500 ms have passed since start; an interrupt doesn't end
			// the wait.
			while (System.currentTimeMillis() - start < 500) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
			buying = false;
		}
	}

	/**
	 * Cancel acts like a press of the key code stored as the right soft key.
	 */
	public final void onCancel() {
		keyPressed(SaveStorage.rightSoftKey);
	}
}
