package milerex;

import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * IconButton.java
 *
 * Small button painted from three images: low (normal), high (pointer over it) and down (pressed).
 */

public class IconButton extends JButton {

	public IconButton(BufferedImage low, BufferedImage high, BufferedImage down) {
		super(new ImageIcon(low));
		setRolloverIcon(new ImageIcon(high));
		setPressedIcon(new ImageIcon(down));
		setRolloverEnabled(true);
		setMargin(new Insets(0, 0, 0, 0));
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
	}

}// end IconButton
