/*
 * Draws one race entry in a career list as a card: a short title block when not selected, and when
 * selected either a track map with route, flags, race details and a rotating opponent car, or a
 * results view listing the finishers. layout() must run before getHeight() or paint(), because it
 * wraps the text blocks and computes the three card heights that getHeight() picks between. The
 * opponent sprite sheet loads lazily on first paint, update() steps its rotation frame, and
 * dispose() releases the images when focus is lost.
 */
package unnamed;

import dare.mobile.Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceCard extends Widget {

	public boolean selected;
	private EntryRecord raceInfo;

	private Image trackImage;
	private Image trackImageAlt;

	/**
	 * Sprite sheet holding every rotation frame side by side; stays null until getCarImage() first
	 * runs.
	 */
	private CachedImage carSprites;

	private int normalHeight;
	private int finishedHeight;
	private int summaryHeight;

	private int position;
	private TextWrapper infoBlock;

	private short[] lineXs;
	private short[] lineYs;
	private int offsetX;
	private int offsetY;

	private CareerScreen localizer;

	private BitmapFont menuFont = Midlet.getMenuFont();
	private BitmapFont smallFont = Midlet.getSmallFont();

	private CachedImage[] carFrames;

	private int frameWidth;
	/**
	 * Stays 1 until the sprite sheet is sliced, so update() yields frame 0 before loading.
	 */
	private int frameCount = 1;
	private int angle = 0;
	private int frameIndex = 0;

	private Point startPoint;
	private Point finishPoint;
	private TextLabel titleLabel;
	private TextLabel prizeLabel;
	private TextLabel lapsLabel;
	private TextLabel timeTrialLabel;
	private TextLabel timeLimitLabel;
	private TextLabel limitValueLabel;
	/**
	 * Static, so both flag images are shared by every RaceCard and are also released by each
	 * card's dispose().
	 */
	private static CachedImage startFlagImage = new CachedImage("/imgs/start.gpf");
	private static CachedImage finishFlagImage = new CachedImage("/imgs/finish.gpf");
	private TextWrapper trackBlock;
	private boolean finished;
	private TextLabel[] finishers;
	private boolean expanded;
	private CachedImage cupImage = new CachedImage("/imgs/cup.gpf");

	public RaceCard(CareerScreen careerScreen, int position, EntryRecord raceInfo, ResourceDescriptor trackInfo,
			Image trackImage, Image trackImageAlt, boolean selected, short[] trackLinesX, short[] trackLinesY,
			int trackOffsetX, int trackOffsetY, Point startPosition,
			Point finishPosition, boolean finished, TextLabel[] finishers,
			boolean expanded) {
		super(4, 4);

		this.position = position;
		this.expanded = expanded;
		this.raceInfo = raceInfo;
		this.finishers = finishers;
		this.trackImage = trackImage;
		this.trackImageAlt = trackImageAlt;
		this.selected = selected;
		this.finished = finished;
		this.startPoint = startPosition;
		this.finishPoint = finishPosition;
		// Scales the sheet's frame width to the current layout scale, so slicing in getCarImage()
		// matches the scaled image.
		this.frameWidth = MathUtil.round(raceInfo.frameWidth * Layout.getScale()
				.doubleValue());
		this.offsetX = trackOffsetX;
		this.offsetY = trackOffsetY;
		this.lineXs = trackLinesX;
		this.lineYs = trackLinesY;

		this.localizer = careerScreen;
		this.trackBlock = new TextWrapper(
				new TextLabel(localizer.localize("race.track", "Track") + ": "
						+ trackInfo.name), super.paddingX);

		TextLabel betLabel = new TextLabel(localizer.localize("race.bet",
				"Bet")
				+ ": "
				+ "$"
				+ raceInfo.bet);

		this.prizeLabel = new TextLabel(localizer.localize("race.price",
				"Prize")
				+ ": "
				+ (raceInfo.prize > 0 ? "$" + raceInfo.prize : ""));

		TextLabel trackLabel = new TextLabel(localizer.localize("race.track",
				"Track")
				+ ": ");

		TextLabel trackNameLabel = new TextLabel(trackInfo.name);
		this.lapsLabel = new TextLabel(localizer.localize("race.laps", "Laps")
				+ ": " + raceInfo.laps);
		TextLabel opponentCarLabel = new TextLabel(localizer.localize(
				"race.car", "Opponent car")
				+ ":");
		this.timeTrialLabel = new TextLabel(position + " "
				+ localizer.localize("race.timetrial", "Time trial"));
		this.timeLimitLabel = new TextLabel(localizer.localize("race.timelimit",
				"Time limit"));
	}

	public final void onShow() {

	}

	/**
	 * Slices the sheet into frameCount = sheet width / frameWidth frames by integer division (a
	 * 240-pixel sheet with 40-pixel frames gives 6) and resets the rotation to frame 0. It then
	 * returns the current frame in the opponent's colour variant. A load failure is only logged.
	 */
	public final Image getCarImage() {
		if (carSprites == null) {
			carSprites = new CachedImage("/pkgs/imgs/" + raceInfo.opponentImage
					+ ".gpf");

			try {
				this.frameCount = this.carSprites.getImage().getWidth()
						/ this.frameWidth;
				this.carFrames = new CachedImage[this.frameCount];
				for (int i = 0; i < this.frameCount; i++) {
					this.carFrames[i] = new ImageSlice(this.carSprites,
							this.frameWidth, i);
				}
				int n = this.carSprites.getImage().getHeight();

				this.frameIndex = 0;
				this.angle = 0;
			} catch (Exception e) {
				System.out.println("WARNING: Can't load car image ("
						+ carSprites + ")");
				e.printStackTrace();
			}
		}
		return this.carFrames[this.frameIndex]
				.getImage(raceInfo.opponentVariant);
	}

	/**
	 * Heights come from layout(), so they are zero until it has run.
	 */
	public final int getHeight() {
		if (selected)
			return finished ? finishedHeight : normalHeight;
		else
			return summaryHeight;
	}

	/**
	 * Losing focus frees the car images, which the next paint reloads through getCarImage(). On
	 * gaining focus the card grows, so the screen is re-laid out starting up to two items before
	 * this one, clamped at zero (index 5 gives 3, index 1 gives 0).
	 */
	public final void onFocusChanged(boolean focused) {
		this.selected = focused;
		if (!focused)
			dispose();

		int index = localizer.indexOfItem(this);
		if (index > 0)
			index--;
		if (index > 0)
			index--;
		if (focused) {
			localizer.relayoutFrom(index);
		}
	}

	public final void setFocused(boolean focused) {
		if (focused)
			onFocusGained();
		super.setFocused(focused);
	}

	/**
	 * Builds the title from position and race name, omitting the position when it is -1. Each
	 * summary line costs cellHeight + 2*paddingY, plus one trailing paddingY: two lines with
	 * cellHeight 12 and paddingY 4 give 2*20+4 = 44.
	 */
	public final void layout() {
		String nameLabel = (position != -1 ? position + " " : "")
				+ raceInfo.name;

		this.titleLabel = new TextLabel(nameLabel);
		// Race kind 0 shows the title, any other kind shows the time-trial label.
		this.infoBlock = new TextWrapper(raceInfo.kind == 0 ? new TextLabel(
				titleLabel.toString()) : timeTrialLabel, paddingX);

		this.infoBlock.wrap(localizer.getWidth(), menuFont);

		summaryHeight = infoBlock.lines.length
				* (font.cellHeight + 2 * paddingY) + paddingY;

		normalHeight = trackImage.getHeight() + 2 * paddingY;
		finishedHeight = trackImageAlt.getHeight() + 2 * paddingY;

		// Track name wraps to half the screen width, leaving the right half for the car sprite.
		trackBlock.wrap(screen.getWidth() / 2, smallFont);

		// Only time-limited races (kind 1) get a limit row, which paint() draws at row
		// textRows.length + 1.
		if (raceInfo.kind == 1) {
			limitValueLabel = new TextLabel(timeLimitLabel.toString() + ": "
					+ MathUtil.formatTime((long) raceInfo.timeLimit));
		}
	}

	public final void paint(Graphics g, int yOffset) {

		if (selected) {

			BitmapFont font;
			// Results view: finisher rows start one small-font cell plus paddingY below the top,
			// spaced cellHeight + paddingY/2 apart.
			if (finished) {
				int h = 0;
				g.drawImage(trackImageAlt, paddingX, y + paddingY + yOffset,
						Graphics.TOP | Graphics.LEFT);
				int h2 = smallFont.cellHeight + paddingY / 2;
				int offs_y = y + yOffset + paddingY;

				offs_y += smallFont.cellHeight;
				for (int i = 0; i < finishers.length; i++) {
					TextDrawer.drawRow(finishers[i], smallFont, g,
							paddingX * 2, h2*i + offs_y + paddingY, 0);
				}
			} else {
				font = expanded ? smallFont : menuFont;
				g.drawImage(trackImage, paddingX, y + paddingY + yOffset,
						Graphics.TOP | Graphics.LEFT);

				// draw each track segment nine times, shifted by one pixel, for a thick line
				g.setColor(0x97B8C1);
				// Coordinates are read in pairs, so entries i and i+1 form one separate segment
				// rather than a continuous polyline.
				for (int i = 0; i < lineXs.length; i += 2) {
					for (int dx = -1; dx < 2; dx++) {
						for (int dy = -1; dy < 2; dy++) {
							g.drawLine(offsetX + lineXs[i] + dx, y + offsetY
									+ lineYs[i] + yOffset + dy, offsetX
									+ lineXs[i + 1] + dx, y + offsetY
									+ lineYs[i + 1] + yOffset + dy);
						}
					}
				}
				g.setColor(0x888888);
				// Start and finish markers are 12x6 ovals centred on the point, filled grey and
				// then outlined light grey.
				g.fillArc(offsetX + startPoint.x - 6, y + yOffset + offsetY
						+ startPoint.y - 3, 12, 6, 0, 360);

				g.setColor(0xcccccc);
				g.drawArc(offsetX + startPoint.x - 6, y + yOffset + offsetY
						+ startPoint.y - 3, 12, 6, 0, 360);

				g.setColor(0x888888);
				g.fillArc(offsetX + finishPoint.x - 6, y + yOffset + offsetY
						+ finishPoint.y - 3, 12, 6, 0, 360);

				g.setColor(0xcccccc);
				g.drawArc(offsetX + finishPoint.x - 6, y + yOffset + offsetY
						+ finishPoint.y - 3, 12, 6, 0, 360);
				g.drawImage(finishFlagImage.getImage(), offsetX
						+ finishPoint.x, y + yOffset + offsetY + finishPoint.y,
						Graphics.BOTTOM | Graphics.LEFT);

				// With a shared start and finish point only the finish flag is drawn, so the two
				// flags do not overlap.
				if (!startPoint.equals(finishPoint)) {

					g.drawImage(startFlagImage.getImage(), offsetX
							+ startPoint.x, y + yOffset + offsetY
							+ startPoint.y, Graphics.BOTTOM | Graphics.HCENTER);
				}

				if (raceInfo.kind == 0) {
					// Car sprite is anchored bottom-right, inset from the right edge by the corner
					// arc width so it stays inside the rounded border.
					g.drawImage(getCarImage(), screen.getWidth()
							- CareerScreen.arcWidth, y + yOffset
							+ getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
				}

				int ty = y + yOffset + menuFont.cellHeight + paddingY;
				// Evaluates to 2*paddingX.
				int tx = 2 * paddingX * 2 / 2;

				TextLabel[] textRows = trackBlock.lines;
				// Splits the free height into 4 + rows slots: height 120, cellHeight 12 and
				// paddingY 4 with two track rows give (120-12-8)/6 = 16.
				int step = (getHeight() - menuFont.cellHeight - 2 * paddingY)
						/ (4 + textRows.length);

				if (expanded) {

					for (int i = 0; i < textRows.length; i++) {
						TextDrawer.drawRow(textRows[i], font, g, tx, ty + i
								* step, 0);
					}
				}

				// When collapsed only the laps row is shown, half a step below the top text line.
				TextDrawer.drawRow(lapsLabel, font, g, tx, expanded ? ty
						+ step * textRows.length : ty + step / 2,
						0);

				if (position != -1 && expanded) {
					TextDrawer.drawRow(prizeLabel, font, g, tx, ty + step
							* (textRows.length + 2),
							0);

					// With no cash prize a cup icon sits right after the prize text, centred
					// vertically in the font cell.
					if (raceInfo.prize <=0) {
					  Image cupImg = this.cupImage.getImage();
					  int prizeLabelTextWidth = font.labelWidth(prizeLabel);
					  g.drawImage(cupImg, tx + prizeLabelTextWidth, ty +
					      step * (textRows.length + 2) +
					      (font.cellHeight - cupImg.getHeight()) / 2,
					      Graphics.TOP | Graphics.LEFT);
					}

					if (raceInfo.kind == 1) {
						TextDrawer.drawRow(limitValueLabel, font, g, tx, ty
								+ step * (textRows.length + 1),
								0);
					}
				}

			}
		}

		// From here on `font` is the inherited field, since the local declared inside the selected
		// branch is out of scope.
		int xOffset = 0;
		int yStep = font.cellHeight + paddingY;

		TextLabel[] textRows = infoBlock.lines;

		for (int i = 0; i < textRows.length; i++) {
			TextDrawer.drawRow(textRows[i], menuFont, g, xOffset + paddingX * 3
					/ 2, (y + yOffset + paddingY) + i * yStep, 2);
		}
		g.setColor(focused ? 0x333333 : 0x999999);
		g.drawRoundRect(paddingX, y + yOffset + paddingY, screen.getWidth()
				- 2 * paddingX - 1, getHeight() - 2 * paddingY - 1,
				CareerScreen.arcWidth, CareerScreen.arcHeight);
	}

	// advances the car's rotation and picks the matching sprite frame
	public final void update() {
		// Ten degrees per call, so 36 updates make one full turn; with 6 frames, angle 130 picks
		// frame 780/360 = 2.
		this.angle += 10;
		this.angle %= 360;
		this.frameIndex = this.angle * this.frameCount / 360;
	}

	public void onFocusGained() {

	}

	public final void dispose() {
		if (carSprites != null)
			this.carSprites.release();
		if (this.carFrames != null) {
			for (int i = 0; i < this.carFrames.length; i++) {
				CachedImage image = carFrames[i];
				if (image != null)
					image.release();
			}
		}
		if (startFlagImage != null)
			startFlagImage.release();
		if (finishFlagImage != null)
			finishFlagImage.release();
	}

}
