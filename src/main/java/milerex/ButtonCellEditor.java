package milerex;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * An editor for table cells which contain buttons.<br>
 * The button stored in the cell is used as the editing component and returned as the editor value.
 */
public final class ButtonCellEditor extends AbstractCellEditor implements TableCellEditor {

    private JButton editorButton;

    @Override
    public final Object getCellEditorValue() {
        return editorButton;
    }

    @Override
    public final Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The cell value must be a JButton or this cast throws; the same button is returned as the
        // editor value, so the cell keeps it.
        editorButton = (JButton) value;
        
                return editorButton;
     
    }
}
