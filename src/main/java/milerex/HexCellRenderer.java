package milerex;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * HexCellRenderer.java
 *
 * Draws the cells of the hex view: the address column (start and end rows marked "\S:" and
 * "\E:") and the ASCII column set off in colour from the centred hex cells. Cells never show as
 * selected.
 */
public final class HexCellRenderer extends DefaultTableCellRenderer
{
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        super.getTableCellRendererComponent(table, value, false, false, row, column);
        setBackground(table.getBackground());
        if (column == 0)
            setForeground(Color.YELLOW);
        else if (column == table.getColumnCount() - 1)
            setForeground(Color.LIGHT_GRAY);
        else
            setForeground(table.getForeground());
        setHorizontalAlignment(column == 0 || column == table.getColumnCount() - 1 ? SwingConstants.LEFT : SwingConstants.CENTER);
        return this;
    }
}
