/*
 * A one-line text field widget drawn on the canvas that is edited through a full-screen TextBox.
 * Pressing FIRE opens the box with the title, current text, length limit and input constraints. OK
 * copies the entered string back, and either command returns to the owning screen. layout() must
 * run before the box is shown, because it creates both commands.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class TextFieldItem extends Widget {

	private TextLabel label;
	private String title;
	private int backgroundColor = 0xEEEEEE;
	private int focusBackgroundColor = 0xFFFFFF;
	private int borderColor = 0x7D7D7D;
	private int focusBorderColor = 0x000000;
	private int height;
	private int width;
	private int preferredWidth;
	private Command okCommand;
	private Command cancelCommand;
	private int inputConstraints;
	private int maxLength;

	public TextFieldItem(String text, String title, int preferredWidth,
			int inputConstraints, int maxLength) {
		super(4, 4);

		this.preferredWidth = preferredWidth;
		setText(text);
		this.title = title;
		this.inputConstraints = inputConstraints;
		this.maxLength = maxLength;
	}

	public final int getHeight() {
		return height;
	}

	public final void layout() {
		okCommand = new Command(screen.localize(".ok", "Ok"), Command.OK, 0);
		cancelCommand = new Command(screen.localize(".cancel", "Cancel"),
				Command.BACK, 0);
		// Uses preferredWidth only when it is positive and fits the screen; otherwise it fills the
		// screen minus padding (a 240-pixel screen with paddingX 4 gives 232).
		width = screen.getWidth() - 2 * paddingX;
		if (preferredWidth > 0 && preferredWidth <= screen.getWidth())
			width = preferredWidth;

		this.height = font.cellHeight + 2 * paddingY;
	}

	public final void setText(String text) {
		label = new TextLabel(text);
	}

	public final void paint(Graphics g, int yOffset) {
		int xOffset = (screen.getWidth() - this.width) / 2;
		int yOff = yOffset + this.y;
		// Clip is one pixel larger than the field because the inner border rectangle is drawn one
		// pixel right and down.
		g.clipRect(xOffset, yOff, this.width + 1, this.height + 1);
		g.setColor(focused ? focusBackgroundColor : backgroundColor);
		g.fillRect(xOffset, yOff, this.width, this.height);
		TextDrawer.drawRow(label, font, g, xOffset + paddingX, yOff + paddingY,
				focused ? 0 : 1);

		// Two rectangles one pixel apart with swapped colours form a bevel whose light and dark
		// sides flip when focus changes.
		g.setColor(!focused ? focusBorderColor : borderColor);
		g.drawRect(xOffset + 1, yOff + 1, this.width - 1, this.height - 1);
		g.setColor(focused ? focusBorderColor : borderColor);
		g.drawRect(xOffset, yOff, this.width - 1, this.height - 1);
	}

	public final boolean handleKey(int keyCode) {
		switch (keyCode) {
		case Canvas.FIRE:
			showTextBox();
			return true;
		}
		return super.handleKey(keyCode);
	}

	private void showTextBox() {
		final TextBox box = new TextBox(title, label.toString(), maxLength,
				this.inputConstraints);
		box.addCommand(okCommand);
		box.addCommand(cancelCommand);
		box.setCommandListener(new CommandListener() {
			private final TextBox textBox = box;
			private final TextFieldItem textFieldItem = TextFieldItem.this;

			public final void commandAction(Command c, Displayable d) {
				// Anything other than OK, that is Cancel, discards the edit and leaves the label
				// unchanged.
				if (c == TextFieldItem.getOkCommand(textFieldItem)) {
					textFieldItem.setText(textBox.getString());
				}
				textFieldItem.screen.show();
			}
		});
		Display.getDisplay(screen.midlet).setCurrent(box);
	}

	/**
	 * Static accessor the anonymous listener uses to compare the pressed command against this
	 * item's OK command.
	 */
	public static Command getOkCommand(TextFieldItem textfielditem1) {
		return textfielditem1.okCommand;
	}



	public final String getText() {
		return label.toString();
	}

}
