package milerex;

import javax.swing.JPanel;

/**
 * ButtonBar.java
 *
 * Panel for a row of buttons; RP6ButtonUI paints buttons in it as selection markers (paintActive).
 */

public class ButtonBar extends JPanel {
}
