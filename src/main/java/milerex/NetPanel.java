package milerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * NetPanel.java</p>
 * This class is responsible for displaying the current hex file as hex values as well as ASCII
 */

public final class NetPanel extends BasePanel implements ChangeListener{
	
	/** reference to the table view*/
	private JTable table;
	/** renderer that does table handling*/
	private HexCellRenderer renderer = new HexCellRenderer();
	/** Table model to link table view to hex display model*/
	private HexTableModel model = new HexTableModel(9,0);           
	/** ScrollPane for ascii & hex view*/
	private JScrollPane scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);   
	/** Reference to currently loaded hex data that might be displayed*/
	private MemRange data ;
	/** What the serial and the network loader tab held at the last look: the one that changed was loaded last*/
	private MemRange serialData, netData;
	/** Textfield to display some general information on the current hex file*/
	private JTextField infoField = new JTextField(" Hexfile: none");
        
	/** constructor - sets up the whole tab*/
	public NetPanel(){
		// Columns are the address, eight two-byte cells, and the ASCII text, which makes 10.
		JPanel panel = new JPanel();				
		table = new JTable(this.model);						    
		table.setEnabled(true);				
		table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		table.setBackground(  new Color(25,50,100) );
		table.setForeground(  Color.white );
		table.setFont(new Font( "Courier",  Font.PLAIN, 12) );
		table.setDefaultRenderer(Object.class ,renderer);
		table.setFocusable(false);		
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(false);
		table.setCellSelectionEnabled(false);
		table.setRequestFocusEnabled(false);
		table.getTableHeader().setReorderingAllowed(false);
		table.getTableHeader().setResizingAllowed(false);
		table.setRowHeight(20);
		table.clearSelection();			
		this.scrollPane.setPreferredSize(new Dimension(270,350));
		this.scrollPane.setViewportView(table);				
		this.setLayout(new BorderLayout());
		this.add(this.scrollPane,BorderLayout.CENTER);
		this.infoField.setBorder(BorderFactory.createLoweredBevelBorder());
		this.add( this.infoField, BorderLayout.SOUTH);        	
		this.infoField.setBackground(Color.black);
		this.infoField.setForeground(Color.WHITE);        	
		this.infoField.setEditable(false);
		this.infoField.setFont(new Font( "Courier",  Font.PLAIN, 12) );
		/* Calling special methods to setup table on creation */
		MemRange dummy = new MemRange();				
		// A small dummy image fills the table once. The last model has 0 rows, so the table stays
		// empty until stateChanged supplies data.
		dummy.setRange(0, 8);
		this.showData(dummy);
		this.model = new HexTableModel(10,1);
		this.table.setModel(this.model);
		this.table.changeSelection(this.table.getColumnCount(), this.table.getRowCount(), false, false);
		this.table.updateUI();
		this.model = new HexTableModel(0,0);
		this.table.setModel(this.model);
		this.table.updateUI();		
	}// end constructor
    
	/**
	 * displays information on a hex file in the table
	 * @param myHexData image with hex data to display
	 */ 

	private void showData(MemRange myHexData){

	    StringBuffer addressText = null;
	    // 16 bytes per row, plus one row. For example, start 0 and end 48 give (48+16-0)/16 = 4
	    // rows, covering bytes 0 to 63.
	    this.model = new HexTableModel(10,(myHexData.end+16-myHexData.start)/16);
	    this.table.setModel( this.model );		

	    this.data = myHexData;
	    StringBuffer ascii;
	    int i=0;
	    int ii=0;
	    for(;i<this.table.getRowCount();i++){
	        addressText=null;
	        // (i<<3)<<1 is i*16, so this is the row's first address, padded to four hex digits.
	        addressText = new StringBuffer( Integer.toHexString((((i<<3)<<1)+myHexData.start)).toUpperCase() );
	        while(addressText.length()<4){
	            addressText.insert(0,0);
	        }
	        this.table.setValueAt(addressText,i,0);
	        ii=0;
	        ascii = new StringBuffer();
	        // Only row 0 can pass this test, so only the first row gets "\S:".
	        if( ((myHexData.start==(((i<<3)<<1)+myHexData.start))||(myHexData.start==1+(((i<<3)<<1)+myHexData.start)))){
	            addressText.insert(0, "\\S:");
	            this.table.setValueAt(addressText,i,0);
	        }else if( ((myHexData.end>(((i<<3)<<1)+myHexData.start))&&(myHexData.end<=((((i+1)<<3)<<1)+myHexData.start))) || ((((i<<3)<<1)+myHexData.start)>30719)){
	            addressText.insert(0, "\\E:");
	            this.table.setValueAt(addressText,i,0);
	        }										
	        StringBuffer cellText = null;
	        for(;ii<8;ii++){
	            try{
	                cellText = null;
	                int firstByte = myHexData.get(ii*2+(((i<<3)<<1)+myHexData.start));//wert
	                int secondByte = myHexData.get(ii*2+1+(((i<<3)<<1)+myHexData.start));//wert
	                cellText = new StringBuffer( Integer.toHexString(secondByte).toUpperCase());
	                while(cellText.length()<2){
	                    cellText.insert(0,0);
	                }
	                // The first byte is the high half of the cell. Bytes 0x1 and 0x34 give "34",
	                // then "134", then "0134".
	                cellText.insert(0,Integer.toHexString(firstByte).toUpperCase());
	                while(cellText.length()<4){
	                    cellText.insert(0,0);
	                }
	                this.table.setValueAt(cellText,i,ii+1);
	                // Only codes 33 to 126 are shown; others, space included, become '.' (46).
	                ascii.append(  (char) ((( firstByte ) > 126 || ( firstByte) < 33) ? 46  : firstByte ));
	                ascii.append(  (char) (((secondByte) > 126 || ( secondByte) < 33)? 46 : secondByte)); 
	            }catch(Exception e){
	                    // Any failure reading the pair shows FFFF and two dots, and the row goes
	                    // on.
	                    this.table.setValueAt("FFFF",i,ii+1);
	                    ascii.append((char) 46 );
	                    ascii.append(  (char)46);
	            }
	        }
	        this.table.setValueAt(ascii,i,9);
	    }
        }
    
	/**
	 * Method that gets called when current tab changes or new data is to be displayed.
	 */ 
	public final void stateChanged(ChangeEvent e) {				
	    try{
	        
	        JTabbedPane source = (JTabbedPane)e.getSource();
	        Component o = source.getSelectedComponent();						
	        MemRange serial = Global.fileListPanel.hexLoader.data, net = Global.netFileListPanel.hexFile.data;
	        MemRange hex = net != this.netData ? net : serial != this.serialData ? serial : this.data;
	        if (o.equals(this)) { this.serialData = serial; this.netData = net; }
	        // The table is rebuilt only while this tab is selected and the loaded image has a file
	        // and is not equal to the one already shown.
	        if (o.equals(this) && hex != null && hex.file != null && !hex.equals(this.data)){
	            this.showData(hex);
	            String iCRC16 = Integer.toHexString(this.data.crc).toUpperCase();
	            while(iCRC16.length() < 4){
	                iCRC16 = "0" + iCRC16;
	            }
	            // Size is endAddress - startAddress, which is endAddress itself, since the parser
	            // sets startAddress to 0.
	            this.infoField.setText("Size: "+ (this.data.end - this.data.start) +" bytes, CRC16: 0x"+iCRC16+", Hexfile: "+this.data.file.getName());								
	        }		
	    } catch( Exception stateChang ) {
	        // Any exception above ends up here. It shows a dialog when a file is known, and is
	        // only logged otherwise.
	        if (this.data != null && this.data.file != null){
	            Global.showErrorDialog( Global.messages.getString( "mod.loader.dialog.errWrongHexFormat" ) + this.data.file.getName() + ")" , Global.messages.getString("error.msgTitle"), 14);
	        }else{
	            Global.logger.appendException( stateChang, "RP6HexView->StateChanged");
	        }
	    }
	}//end stateChanged
}// end class NetPanel
