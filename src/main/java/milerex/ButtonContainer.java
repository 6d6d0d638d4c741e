package milerex;

import javax.swing.JPanel;

/**
 * ButtonContainer.java
 *
 * Panel for buttons; RP6ButtonUI paints buttons in it 3 px higher.
 */

public class ButtonContainer extends JPanel {
}
