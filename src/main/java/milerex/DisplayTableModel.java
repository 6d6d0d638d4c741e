/*
 * A Swing table model whose row and column counts are fixed at construction. Each cell value is
 * kept in a Hashtable under a "row,column" text key. Cells that were never set read as "..." in
 * column 0 and "0000" in any other column, and only column 2 can be edited.
 */
package milerex;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.table.AbstractTableModel;

/**
 * TableModel storing cell values by row and column
 */
public final class DisplayTableModel extends AbstractTableModel {

    private int columnCount;
	private int rowCount;
	private Hashtable cells;
		
	public DisplayTableModel(int columns, int rows) {
		columnCount = columns;
		rowCount = rows;
		cells = new Hashtable();
	}
	
	@Override
	public final int getRowCount() {
		return rowCount;
	}

	@Override
	public final int getColumnCount() {
		return columnCount;
	}

	@Override
	public final String getColumnName(int col) {
	  if(col==0)
		return "Display";
      else if(col==1)
      	return "Current Value";
      else if(col==2)
      	return "Show";
      else
		return col+"";
	}

  @Override
  public final Class getColumnClass(int columnIndex) {
	// The class is taken from row 0's current value, so an unset cell there reports String because
	// of the default text.
	return getValueAt(0,columnIndex).getClass();
  }

  @Override
  public final boolean isCellEditable(int row, int column) {
	  if(column == 2)
		  return true;
      else
	    return false;
  }

	@Override
	public final Object getValueAt(int row, int column) {
		// Row 3, column 1 gives the key "3,1". The comma keeps cells such as 1,23 and 12,3 from
		// sharing the key "123".
		String key = row + "," + column;
		Object retval;
		if ((retval = cells.get(key)) instanceof Component)
			return (Component) retval;
		else if (retval == null) {
		  if(column == 0)
	        return "...";
          else
		    return "0000";
        }    
		else {
		  return retval;
        }
	}

	@Override
	public final void setValueAt(Object aValue, int rowIndex,	int columnIndex) {
		String key = rowIndex + "," + columnIndex;
		cells.put(key, aValue);
	}
}
