/*
 * Backs a read-only Swing table for a hex listing: column 0 is the address, the last column is
 * ASCII, and the columns between hold four-digit values. Cell text lives in a sparse map keyed by
 * "row,col". Cells never set read back as "0000", or "..." in the ASCII column. Row and column
 * counts are fixed at construction.
 */
package milerex;

import java.util.Hashtable;

import javax.swing.table.AbstractTableModel;

public final class HexTableModel extends AbstractTableModel
{
    private int columns;
    private int rows;
    /**
     * When false the table reports zero rows and columns and blank headers.
     */
    private boolean enabled;
    /**
     * Maps "row,col" strings to non-empty cell text; absent keys mean the default value.
     */
    private Hashtable cells;

    public HexTableModel(int columns, int rows)
    {
        this.enabled = true;
        this.columns = columns;
        this.rows = rows;
        this.cells = new Hashtable();
    }

    public final int getRowCount()
    {
        if (this.enabled)
        {
            return this.rows;
        }
        return 0;
    }

    public final int getColumnCount()
    {
        if (this.enabled)
        {
            return this.columns;
        }
        return 0;
    }

    public final String getColumnName(int index)
    {
        if (this.enabled)
        {
            if (index == 0)
            {
                return "ADR";
            }
            else if (index == (this.columns - 1))
            {
                return "ASCII";
            }
            else
            {
                StringBuilder colName = new StringBuilder();
                colName = colName.append("0");
                // Labels count up by two in hex after a leading zero: index 1 gives "00", index 5
                // gives (4<<1)=8 so "08", index 9 gives 16 so "010".
                colName = colName.append(Integer.toHexString((index - 1) << 1).toUpperCase());
                return colName.toString();
            }
        }
        return "";
    }

    public final Class getColumnClass(int index)
    {
        return String.class;
    }

    public final boolean isCellEditable(int row, int col)
    {
        return false;
    }

    public final Object getValueAt(int row, int col)
    {
        String s="";
        StringBuilder hashBuffer = new StringBuilder();
        hashBuffer = hashBuffer.append(row);
        hashBuffer = hashBuffer.append(",");
        hashBuffer = hashBuffer.append(col);
        // Keys must be built exactly as in setValueAt, or stored text is never found.
        s = (String) this.cells.get(hashBuffer.toString());
        if(s==null)
        {
            if (col == (this.columns - 1))
            {
                return "...";
            }
            else
            {
                return "0000";
            }
        }
        return s;
    }

    public final void setValueAt(Object value, int row, int col)
    {
        String s="";
        StringBuilder hashBuffer = new StringBuilder();
        hashBuffer = hashBuffer.append(row);
        hashBuffer = hashBuffer.append(",");
        hashBuffer = hashBuffer.append(col);
        // A null value throws NullPointerException here.
        s = value.toString();
        // An empty string deletes the entry, so the cell falls back to its default text instead of
        // showing blank.
        if(s.length()<=0)
        {
            this.cells.remove(hashBuffer.toString());
        }
        else
        {
            this.cells.put(hashBuffer.toString(), s);
        }
    }
}
