/*
 * A Metal theme that gives Swing a dark blue-grey base colour, light blue-grey secondary colours,
 * 11-point Dialog fonts, and borders and icons built from images. A static block builds the shared
 * border objects once, when the class loads, by decoding XML descriptions into BorderHelper
 * objects and asking them for borders by image path. When the theme is installed, Metal asks its
 * getters for palette colours and fonts and calls addCustomEntriesToTable, which puts those
 * borders, button icons, and scrollbar, text, list and option pane settings into the UIDefaults
 * table. Many getters return getWhite, getBlack or another palette getter, so changing one palette
 * field shifts every colour derived from it.
 */
package milerex;

import de.melrotec.plaf.rp6loader.BorderHelper;

import java.awt.Color;
import java.awt.Font;
import java.beans.XMLDecoder;
import java.io.InputStream;

import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.IconUIResource;
import javax.swing.plaf.basic.BasicBorders;

public final class UiStyles extends javax.swing.plaf.metal.DefaultMetalTheme
{
    /**
     * The dark base colour. The primary palette, scroll thumbs, text field backgrounds, list
     * selections and option pane title bars all resolve to this value.
     */
    private final javax.swing.plaf.ColorUIResource baseColor = new javax.swing.plaf.ColorUIResource(17, 24, 32);
    /**
     * These are separate resources with the same colour as the base. The focus and primary colours
     * start identical to it but can be changed one at a time.
     */
    private final javax.swing.plaf.ColorUIResource focusColor = new javax.swing.plaf.ColorUIResource(baseColor);
    private final javax.swing.plaf.ColorUIResource primary2Color = new javax.swing.plaf.ColorUIResource(baseColor);
    private final javax.swing.plaf.ColorUIResource primary3Color = new javax.swing.plaf.ColorUIResource(baseColor);
    /**
     * Shares the base instance itself, so the secondary 1 colour is always equal to the base
     * colour.
     */
    private final javax.swing.plaf.ColorUIResource secondary1Color = this.baseColor;
    /**
     * Secondary 2, secondary 3 and the text highlight hold the same light colour as three separate
     * objects.
     */
    private final javax.swing.plaf.ColorUIResource secondary2Color = new javax.swing.plaf.ColorUIResource(130, 160, 190);
    private final javax.swing.plaf.ColorUIResource secondary3Color = new javax.swing.plaf.ColorUIResource(130, 160, 190);
    private final javax.swing.plaf.ColorUIResource textHighlightColor = new javax.swing.plaf.ColorUIResource(130, 160, 190);
    /**
     * Used only as the list background in addCustomEntriesToTable.
     */
    private final javax.swing.plaf.ColorUIResource listBackgroundColor = new javax.swing.plaf.ColorUIResource(225, 235, 240);
    private final javax.swing.plaf.FontUIResource controlFont = new javax.swing.plaf.FontUIResource("Dialog", Font.BOLD, 11);
    private final javax.swing.plaf.FontUIResource systemFont = new javax.swing.plaf.FontUIResource("Dialog", Font.PLAIN, 11);
    private final javax.swing.plaf.FontUIResource windowTitleFont = new javax.swing.plaf.FontUIResource("Dialog", Font.BOLD, 11);
    private final javax.swing.plaf.FontUIResource userFont = new javax.swing.plaf.FontUIResource("SansSerif", Font.PLAIN, 11);
    private final javax.swing.plaf.FontUIResource subTextFont = new javax.swing.plaf.FontUIResource("Dialog", Font.PLAIN, 10);
    /**
     * Static, so every instance and any class reading them shares one set. Each stays null if the
     * loading block below fails before reaching it.
     */
    public static Border dialogBorder;
    public static Border innerBorder;
    public static Border panelBorder;
    public static Border textBorder;

    static {
        // Both loads share one try. A failure while reading the first XML resource leaves all four
        // borders null, and a failure in the second leaves only the last three null.
        try {
            // Resources are looked up on the system class path. XMLDecoder.readObject returns the
            // first object in the document, which must be a BorderHelper or the cast throws.
            InputStream in = java.lang.ClassLoader.getSystemResourceAsStream("themes/metal/border/frame_border.xml");
            XMLDecoder xd = new XMLDecoder(in);
            BorderHelper bh = (BorderHelper) xd.readObject();
            xd.close();
            UiStyles.dialogBorder = bh.getBorder("themes/metal/border/frame_border.gif");

            InputStream in2 = java.lang.ClassLoader.getSystemResourceAsStream("themes/metal/border/innerborder.xml");
            XMLDecoder xd2 = new XMLDecoder(in2);
            BorderHelper bh2 = (BorderHelper) xd2.readObject();
            xd2.close();
            // One helper decoded from the inner border description yields three borders, one per
            // image.
            UiStyles.innerBorder = bh2.getBorder("themes/metal/border/innerborder.png");
            UiStyles.panelBorder = bh2.getBorder("themes/metal/border/innerborder2.png");
            UiStyles.textBorder = bh2.getBorder("themes/metal/border/innerborder3.png");
        }
        catch (Exception e) {
            // The error is only printed, so class loading carries on and the theme works with
            // whatever borders were set.
            System.err.println("RP6LnF Error #2");
            e.printStackTrace();
        }
    }

    public final String getName() {
        return "RP6 Theme";
    }

    /**
     * Runs when Metal installs the theme. The super call comes first so every put below replaces
     * any entry it may have added.
     */
    public final void addCustomEntriesToTable(javax.swing.UIDefaults table) {
        super.addCustomEntriesToTable(table);
        // Two equal one-pixel black line borders. The first serves tooltips and titled borders,
        // the second the text components.
        javax.swing.plaf.BorderUIResource toolTipBorder = new javax.swing.plaf.BorderUIResource(new MatteBorder(1, 1, 1, 1, java.awt.Color.black));
        javax.swing.plaf.BorderUIResource toolTipEntryFieldBorder = new javax.swing.plaf.BorderUIResource(new MatteBorder(1, 1, 1, 1, java.awt.Color.black));
        // A lowered bevel drawn from the light secondary 3 colour, the base colour and black, used
        // for scroll panes.
        javax.swing.plaf.BorderUIResource scrollPaneBorder = new javax.swing.plaf.BorderUIResource(new javax.swing.border.BevelBorder(BevelBorder.LOWERED, this.secondary3Color, this.baseColor, Color.black, this.baseColor));
        javax.swing.plaf.BorderUIResource controlButtonBorder = new javax.swing.plaf.BorderUIResource(new javax.swing.border.BevelBorder(BevelBorder.RAISED, Color.white, Color.lightGray, Color.darkGray, Color.gray));
        controlButtonBorder = new javax.swing.plaf.BorderUIResource(new javax.swing.border.SoftBevelBorder(BevelBorder.RAISED, Color.white, Color.lightGray, Color.black, Color.gray));
        // A raised bevel wrapped around the component's margin, used as the tabbed pane border.
        javax.swing.plaf.BorderUIResource.CompoundBorderUIResource titledBorder = new javax.swing.plaf.BorderUIResource.CompoundBorderUIResource(new javax.swing.border.BevelBorder(BevelBorder.RAISED), new BasicBorders.MarginBorder());

        // UIDefaults.put with a null value removes the key, so if the static block failed, these
        // border keys disappear from the table instead of holding null.
        table.put("InternalFrame.border", UiStyles.dialogBorder);
        table.put("RootPane.frameBorder", UiStyles.dialogBorder);

        // The four title bar icons differ only in the number handed to ButtonIcon.
        table.put("InternalFrame.closeIcon", new ButtonIcon(1));
        table.put("InternalFrame.maximizeIcon", new ButtonIcon(2));
        table.put("InternalFrame.iconifyIcon", new ButtonIcon(4));
        table.put("InternalFrame.minimizeIcon", new ButtonIcon(3));

        // Scrollbar thumbs use the dark base colour with light grey and dark grey edges.
        table.put("ScrollBar.highlight", Color.white);
        table.put("ScrollBar.shadow", Color.gray);
        table.put("ScrollBar.darkShadow", Color.darkGray);
        table.put("ScrollBar.thumb", this.baseColor);
        table.put("ScrollBar.thumbHighlight", Color.lightGray);
        table.put("ScrollBar.thumbShadow", Color.darkGray);

        table.put("Button.focus", this.baseColor);

        table.put("ToolTip.border", toolTipBorder);
        table.put("ToolTip.foreground", this.getWhite());

        // Text fields get the dark base background with white text, the reverse of the black user
        // text colour that getUserTextColor gives.
        table.put("TextField.background", this.baseColor);
        table.put("TextField.foreground", this.getWhite());
        table.put("TitledBorder.border", toolTipBorder);
        table.put("TextField.border", toolTipEntryFieldBorder);
        table.put("PasswordField.border", toolTipEntryFieldBorder);
        table.put("TextArea.border", toolTipEntryFieldBorder);
        table.put("TabbedPane.border", titledBorder);
        table.put("TextPane.border", toolTipEntryFieldBorder);
        table.put("ScrollPane.border", scrollPaneBorder);
        // An Integer value read as the scrollbar width in pixels.
        table.put("ScrollBar.width", new Integer(14));
        table.put("ComboBox.selectionForeground", this.getWhite());
        table.put("List.selectionForeground", this.getWhite());
        table.put("List.selectionBackground", this.baseColor);
        table.put("List.background", this.listBackgroundColor);
        table.put("OptionPane.errorDialog.titlePane.background", this.baseColor);
        table.put("OptionPane.errorDialog.titlePane.foreground", this.getWhite());
        table.put("OptionPane.errorDialog.titlePane.shadow", Color.GRAY);
        table.put("OptionPane.questionDialog.titlePane.background", this.baseColor);
        table.put("OptionPane.questionDialog.titlePane.foreground", this.getWhite());
        table.put("OptionPane.questionDialog.titlePane.shadow", Color.GRAY);
        table.put("OptionPane.warningDialog.titlePane.background", this.baseColor);
        table.put("OptionPane.warningDialog.titlePane.foreground", this.getWhite());
        table.put("OptionPane.warningDialog.titlePane.shadow", Color.GRAY);
        table.put("RootPane.plainDialogBorder", UiStyles.dialogBorder);
        table.put("RootPane.informationDialogBorder", UiStyles.dialogBorder);
        table.put("RootPane.errorDialogBorder", UiStyles.dialogBorder);


        // An exception on one of these lines skips the puts after it, while the icons already put
        // stay in the table.
        try {
            table.put("OptionPane.errorIcon", new IconUIResource(new javax.swing.ImageIcon(ClassLoader.getSystemResource("themes/metal/icons/x.png"))));
            table.put("OptionPane.informationIcon", new IconUIResource(new javax.swing.ImageIcon(ClassLoader.getSystemResource("themes/metal/icons/info.png"))));
            table.put("OptionPane.warningIcon", new IconUIResource(new javax.swing.ImageIcon(ClassLoader.getSystemResource("themes/metal/icons/exclamation.png"))));
            table.put("OptionPane.questionIcon", new IconUIResource(new javax.swing.ImageIcon(ClassLoader.getSystemResource("themes/metal/icons/question.png"))));
            // Given this theme, the icon paints with its getPrimaryControl and
            // getControlDarkShadow colours, so it follows the palette below.
            table.put("FileChooser.upFolderIcon", new UpFolderIcon(this));
        }
        catch (Exception e) {
            System.err.println("RP6LnF Error #3");
            e.printStackTrace();
        }

    }

    public final ColorUIResource getPrimaryControlHighlight() {
        return getWhite();
    }

    public final ColorUIResource getControlHighlight() {
        return getWhite();
    }

    public final ColorUIResource getFocusColor() {
        return this.focusColor;
    }

    /**
     * Primary 1 and the focus colour are the same object, so the system text colour also resolves
     * to it.
     */
    public final ColorUIResource getPrimary1() {
        return this.focusColor;
    }

    public final ColorUIResource getPrimary2() {
        return this.primary2Color;
    }

    public final ColorUIResource getPrimary3() {
        return this.primary3Color;
    }

    public final ColorUIResource getSecondary1() {
        return this.secondary1Color;
    }

    public final ColorUIResource getSecondary2() {
        return this.secondary2Color;
    }

    public final ColorUIResource getSecondary3() {
        return this.secondary3Color;
    }

    public final FontUIResource getControlTextFont() {
        return this.controlFont;
    }

    public final FontUIResource getSystemTextFont() {
        return this.systemFont;
    }

    public final FontUIResource getUserTextFont() {
        return this.userFont;
    }

    /**
     * Menus reuse the bold control font rather than having their own.
     */
    public final FontUIResource getMenuTextFont() {
        return this.controlFont;
    }

    public final FontUIResource getWindowTitleFont() {
        return this.windowTitleFont;
    }

    public final FontUIResource getSubTextFont() {
        return this.subTextFont;
    }

    /**
     * Resolves through getPrimary1 to the focus colour, which equals the dark base.
     */
    public final ColorUIResource getSystemTextColor() {
        return this.getPrimary1();
    }

    public final ColorUIResource getControlTextColor() {
        return this.getControlInfo();
    }

    public final ColorUIResource getControlInfo() {
        return super.getControlInfo();
    }

    /**
     * Resolves through getControlDisabled. In MetalTheme that reads getSecondary2, giving the
     * light secondary colour.
     */
    public final ColorUIResource getInactiveControlTextColor() {
        return this.getControlDisabled();
    }

    public final ColorUIResource getInactiveSystemTextColor() {
        return this.getSecondary2();
    }

    public final ColorUIResource getUserTextColor() {
        return this.getBlack();
    }

    public final ColorUIResource getTextHighlightColor() {
        return this.textHighlightColor;
    }

    public final ColorUIResource getHighlightedTextColor() {
        return this.getBlack();
    }

    public final ColorUIResource getWindowBackground() {
        return this.getWhite();
    }

    /**
     * Active title bars are the dark primary 3 with white text. Inactive ones below use the light
     * secondary 3 with black text.
     */
    public final ColorUIResource getWindowTitleBackground() {
        return this.getPrimary3();
    }

    public final ColorUIResource getWindowTitleForeground() {
        return this.getWhite();
    }

    public final ColorUIResource getWindowTitleInactiveBackground() {
        return this.getSecondary3();
    }

    public final ColorUIResource getWindowTitleInactiveForeground() {
        return this.getBlack();
    }

    public final ColorUIResource getMenuBackground() {
        return this.getSecondary3();
    }

    public final ColorUIResource getMenuForeground() {
        return this.getBlack();
    }

    /**
     * Selected menu items invert to white on black, while normal items are black on the light
     * secondary 3.
     */
    public final ColorUIResource getMenuSelectedBackground() {
        return this.getBlack();
    }

    public final ColorUIResource getMenuSelectedForeground() {
        return this.getWhite();
    }

    public final ColorUIResource getMenuDisabledForeground() {
        return this.getSecondary2();
    }

    public final ColorUIResource getSeparatorBackground() {
        return this.getWhite();
    }

    public final ColorUIResource getSeparatorForeground() {
        return this.getBlack();
    }

    public final ColorUIResource getAcceleratorForeground() {
        return this.getWhite();
    }

    public final ColorUIResource getAcceleratorSelectedForeground() {
        return this.getBlack();
    }


    /**
     * These overrides only call super, but MetalTheme's versions read the palette getters above.
     * For example, getControl yields secondary3Color and getPrimaryControl yields primary3Color.
     */
    public final ColorUIResource getControl() {
        return super.getControl();
    }

    public final ColorUIResource getControlDarkShadow() {
        return super.getControlDarkShadow();
    }

    public final ColorUIResource getControlDisabled() {
        return super.getControlDisabled();
    }

    public final ColorUIResource getControlShadow() {
        return super.getControlShadow();
    }

    public final ColorUIResource getDesktopColor() {
        return super.getDesktopColor();
    }

    public final ColorUIResource getPrimaryControl() {
        return super.getPrimaryControl();
    }

    public final ColorUIResource getPrimaryControlDarkShadow() {
        return super.getPrimaryControlDarkShadow();
    }

    public final ColorUIResource getPrimaryControlInfo() {
        return super.getPrimaryControlInfo();
    }

    public final ColorUIResource getPrimaryControlShadow() {
        return super.getPrimaryControlShadow();
    }
}
