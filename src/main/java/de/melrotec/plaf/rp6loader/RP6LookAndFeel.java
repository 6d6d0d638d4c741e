/*
 * Defines a Metal-based look and feel that loads its background and button images once into public
 * static fields, adds itself to UIManager's list on first construction, and points a set of Swing
 * UI keys at delegate classes in this package. Delegates read those static images in their
 * constructors, and touching any of the fields runs the static loader if it has not run yet.
 * Themes go through the static setCurrentTheme, which sets a shared flag that createDefaultTheme
 * checks so that a theme chosen earlier is not replaced. Component defaults add dialog borders and
 * option-pane colors on top of Metal's own.
 */
package de.melrotec.plaf.rp6loader;

import milerex.UiStyles;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;

public class RP6LookAndFeel extends MetalLookAndFeel
{
	private static boolean lnfInstalled = false;
	/**
	 * Shared by setCurrentTheme and createDefaultTheme, and true once any theme has gone through
	 * setCurrentTheme.
	 */
	private static boolean themeInstalled = false;

	/**
	 * Delegates wrap these images in ImageBorder and BorderPainter objects. Each one stays null if
	 * its read did not complete.
	 */
	public static BufferedImage bg3Image, bg4Image, bg5Image, bg7Image, bg8Image, bg9Image, bg10Image, bg11Image, bg12Image, bg13Image, bg15Image;
	public static BufferedImage buttonLeftLowImage, buttonLeftHighImage, buttonLeftDownImage;
	public static BufferedImage buttonMiddleLowImage, buttonMiddleHighImage, buttonMiddleDownImage;
	public static BufferedImage buttonRightLowImage, buttonRightHighImage, buttonRightDownImage;

	public static BufferedImage iconButtonLowImage, iconButtonDownImage, iconButtonLowDarkImage, iconButtonDownDarkImage;

	/**
	 * Runs once, when the class is initialized. ClassLoader.getSystemResource returns null for a
	 * missing path and ImageIO.read then throws, so one missing or unreadable file stops the block
	 * at that point and every field after it stays null; the catch only prints the error.
	 */
	static
	{
		try
		{
			ImageIO.read(ClassLoader.getSystemResource("themes/metal/bg2.jpg"));
			bg3Image = ImageIO.read(ClassLoader.getSystemResource("themes/metal/bg3.jpg"));
			bg4Image = ImageIO.read(ClassLoader.getSystemResource("themes/metal/bg4.jpg"));
			bg5Image = ImageIO.read(ClassLoader.getSystemResource("themes/metal/bg5.jpg"));
			bg7Image = ImageIO.read(ClassLoader.getSystemResource("themes/metal/bg7.jpg"));
			bg8Image = ImageIO.read(ClassLoader.getSystemResource("themes/metal/bg8.jpg"));
			bg9Image = ImageIO.read(ClassLoader.getSystemResource("themes/metal/bg9.jpg"));
			bg10Image = ImageIO.read(ClassLoader.getSystemResource("themes/metal/bg10.jpg"));
			bg11Image = ImageIO.read(ClassLoader.getSystemResource("themes/metal/bg11.jpg"));
			bg12Image = ImageIO.read(ClassLoader.getSystemResource("themes/metal/bg12.jpg"));
			bg13Image = ImageIO.read(ClassLoader.getSystemResource("themes/metal/bg13.jpg"));
			bg15Image = ImageIO.read(ClassLoader.getSystemResource("themes/metal/bg15.png"));

			buttonLeftLowImage = ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/gbutton_left_low.png"));
			buttonMiddleLowImage = ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/gbutton_middle_low.png"));
			buttonRightLowImage = ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/gbutton_right_low.png"));

			buttonLeftHighImage = ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/gbutton_left_high.png"));
			buttonMiddleHighImage = ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/gbutton_middle_high.png"));
			buttonRightHighImage = ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/gbutton_right_high.png"));

			buttonLeftDownImage = ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/gbutton_left_down.png"));
			buttonMiddleDownImage = ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/gbutton_middle_down.png"));
			buttonRightDownImage = ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/gbutton_right_down.png"));

			iconButtonLowImage = ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_low.png"));
			iconButtonDownImage = ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_down.png"));

			iconButtonLowDarkImage = ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_low_dark.png"));
			iconButtonDownDarkImage = ImageIO.read(ClassLoader.getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_down_dark.png"));
		} catch(Exception e)
		{
			System.err.println("RP6LnF Error #1");
			e.printStackTrace();
		}
	}

	public RP6LookAndFeel()
	{
		if (!lnfInstalled)
		{
			// Adds this class's name to UIManager's installed list so that lists of installed look
			// and feels can offer it; the static flag keeps a second construction from adding a
			// duplicate entry.
			UIManager.installLookAndFeel(new UIManager.LookAndFeelInfo("RP6", "de.melrotec.plaf.rp6loader.RP6LookAndFeel"));
			lnfInstalled = true;
		}
	}

	/**
	 * Maps each UI key to the class "de.melrotec.plaf.rp6loader.RP6" plus the key, so every name listed
	 * needs a matching class in this package with a static createUI.
	 */
	protected void initClassDefaults(UIDefaults table)
	{
		// Metal's entries go in first, so each put below replaces the Metal delegate for that key,
		// and keys left out keep Metal's.
		super.initClassDefaults(table);
		registerUIClass(table, "RadioButtonMenuItemUI");
		registerUIClass(table, "MenuItemUI");
		registerUIClass(table, "MenuUI");
		registerUIClass(table, "MenuBarUI");
		registerUIClass(table, "ToolBarUI");
		registerUIClass(table, "ButtonUI");
		registerUIClass(table, "ImageButtonUI");
		registerUIClass(table, "SeparatorUI");
		registerUIClass(table, "PopupMenuUI");
		registerUIClass(table, "ScrollBarUI");
		registerUIClass(table, "ComboBoxUI");
		registerUIClass(table, "ListUI");
		registerUIClass(table, "DesktopIconUI");
		registerUIClass(table, "ComboBoxButtonUI");
		registerUIClass(table, "InternalFrameUI");
		registerUIClass(table, "RootPaneUI");
		registerUIClass(table, "TabbedPaneUI");
		registerUIClass(table, "TextFieldUI");
		registerUIClass(table, "PasswordFieldUI");
		registerUIClass(table, "ToggleButtonUI");
		registerUIClass(table, "TreeUI");
		registerUIClass(table, "TableHeaderUI");
		registerUIClass(table, "OptionPaneUI");
	}

	/**
	 * Prefixes the key to build the class name, so "ButtonUI" maps to RP6ButtonUI in this package;
	 * UIDefaults loads that class by name and calls its static createUI when a component asks for
	 * the key.
	 */
	private static void registerUIClass(UIDefaults table, String uiName)
	{
		try
		{
			table.put(uiName, "de.melrotec.plaf.rp6loader.RP6" + uiName);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Called by MetalLookAndFeel while it builds its defaults. It installs UiStyles only if no
	 * theme came in through setCurrentTheme, so a caller can choose another theme by calling
	 * setCurrentTheme first.
	 */
	protected void createDefaultTheme()
	{
		if (!themeInstalled)
		{
			setCurrentTheme(new UiStyles());
		}
	}

	/**
	 * Being static, this hides Metal's method rather than overriding it. A theme set through
	 * MetalLookAndFeel.setCurrentTheme directly leaves the flag false, and createDefaultTheme then
	 * replaces that theme with UiStyles.
	 */
	public static void setCurrentTheme(MetalTheme theme)
	{
		MetalLookAndFeel.setCurrentTheme(theme);
		themeInstalled = true;
	}

	protected void initSystemColorDefaults(UIDefaults table)
	{
		super.initSystemColorDefaults(table);
	}

	protected void initComponentDefaults(UIDefaults table)
	{
		super.initComponentDefaults(table);
		// Runs after Metal's component defaults, so these keys win; split pane dividers become 8
		// pixels wide.
		table.put("SplitPane.dividerSize", new Integer(8));

		// Plain, information and error dialogs share one border object from UiStyles.
		table.put("RootPane.plainDialogBorder", UiStyles.dialogBorder);
		table.put("RootPane.informationDialogBorder", UiStyles.dialogBorder);
		table.put("RootPane.errorDialogBorder", UiStyles.dialogBorder);

		// ColorUIResource marks these as look-and-feel values, so Swing replaces them when the
		// look and feel changes. Each dialog kind gets a dark border, white title text and a
		// lighter title background and shadow in its own hue, for example red tones for errors.
		table.put("OptionPane.errorDialog.border.background", new ColorUIResource(153, 51, 51));
		table.put("OptionPane.errorDialog.titlePane.foreground", new ColorUIResource(255, 255, 255));
		table.put("OptionPane.errorDialog.titlePane.background", new ColorUIResource(255, 153, 153));
		table.put("OptionPane.errorDialog.titlePane.shadow", new ColorUIResource(204, 102, 102));

		table.put("OptionPane.questionDialog.border.background", new ColorUIResource(51, 102, 51));
		table.put("OptionPane.questionDialog.titlePane.foreground", new ColorUIResource(255, 255, 255));
		table.put("OptionPane.questionDialog.titlePane.background", new ColorUIResource(153, 204, 153));
		table.put("OptionPane.questionDialog.titlePane.shadow", new ColorUIResource(102, 153, 102));

		table.put("OptionPane.warningDialog.border.background", new ColorUIResource(153, 102, 51));
		table.put("OptionPane.warningDialog.titlePane.foreground", new ColorUIResource(255, 255, 255));
		table.put("OptionPane.warningDialog.titlePane.background", new ColorUIResource(255, 204, 153));
		table.put("OptionPane.warningDialog.titlePane.shadow", new ColorUIResource(204, 153, 102));
	}

	public String getID()
	{
		return "RP6";
	}

	public String getName()
	{
		return "RP6";
	}

	public String getDescription()
	{
		return "RP6 LookAndFeel";
	}

	public boolean isNativeLookAndFeel()
	{
		return false;
	}

	/**
	 * Returns true on every platform, so UIManager.setLookAndFeel never rejects this look and feel
	 * as unsupported.
	 */
	public boolean isSupportedLookAndFeel()
	{
		return true;
	}
}
