package milerex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Vector;

/**
 * HexUploader.java</p>
 * IHEX loader that accepts 16bit versions of IHEX.
 */

public final class HexUploader {
    
    /**
     * vars 
     */
    
    /** Buffer to keep current line*/
    public StringBuffer buffer;
    
    /** MemRange to store read IHEX data*/
    public MemRange data;
    
    /** Name of the parsed file*/
    public String fileName;
    
    /**
     * Reads the IHEX file at path into data (its file set to that file).
     *
     * @param path
     * @throws FileNotFoundException if there is no such file
     * @throws Exception if a line is malformed or its checksum is wrong
     */
    public final void load(String path) throws Exception {
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        this.fileName = file.getPath();
        this.buffer = new StringBuffer();
        Vector lines = new Vector();
        LineNumberReader lineReader = new LineNumberReader(new FileReader(file));
        try {
            for (String str; (str = lineReader.readLine()) != null; ) {
                lines.add(str);
                this.buffer.append(str).append("\n");
            }
        } finally {
            lineReader.close();
        }
        parseLines(lines);
        this.data.file = file;
    }

    /**
     * Method to extract IHEX data according to the text lines that are given to this method
     * 
     * @param lines
     */
    public final void parseLines(Vector lines) throws Exception {
        MemRange flashContent = new MemRange();
        Integer val ;                                               // Zeilenarbeitsvariable
        int recordType = 0,                                         // rec.typ
            count = 0, 
            addr = 0;                                               // addresse im record
        long comCheckSum = 0;
        flashContent.start = 0 ;
        Global.logger.debug("PARSING: IHEX, File:"+ this.fileName );
        int lineCount=0;
        String hex="0x";				
        // Lowered only by records whose checksum is checked. It is overwritten with 0 after the
        // loop in any case.
        flashContent.start = Integer.MAX_VALUE;
        for(; lineCount < lines.size(); lineCount++){
            StringBuffer puf;
            String zeile ;
            zeile = (String)lines.elementAt( lineCount );
            if(zeile != null && zeile.length() > 0){
                // Null and empty (blank) lines are skipped.
                if (zeile.charAt(0)  == ':')  {             // Teste, ob eine Hexzeile, wenn ja -> parsen beginnen
                    zeile = zeile.substring (1);            // Entferne den Doppelpunkt
                    puf = new StringBuffer( hex );        // Puffer zum machen von Hex-Zahlen, der aktuelle Hexstring der Zeile
                    puf.append( zeile.substring(0,2) );     // Puffer kriegt die ersten beiden zahlen  Anzahl der Datenbytes
                    // Hex fields are parsed by prefixing "0x" for Integer.decode: 2 digits of byte
                    // count, 4 of address, 2 of record type.
                    count = (Integer.decode(puf.toString())).intValue() ; // String in Integer umwandeln
                    puf = new StringBuffer( hex );          // Puffer2 -> adresse
                    puf.append( zeile.substring(2,6) );     // Puffer hat jetzt u.u. 16bit Adresse
                    addr = (Integer.decode(puf.toString())).intValue() ; // String in int=16bit umwandeln
                    puf = new StringBuffer( hex );          // Puffer3: Datentyp
                    puf.append( zeile.substring(6,8) ); // Puffer hat jetzt Datentyp im record 0,1,2
                    recordType = (Integer.decode(puf.toString())).intValue();
                    boolean checkSumResult = true;
                    // The checksum is checked for every record but type 3. Records that skip the
                    // check never lower start.
                    if( recordType == 3 ){
                        checkSumResult = false;
                    }
                    comCheckSum = 0;
                    for(int iCount = 0; iCount < count; iCount++){
                        puf = new StringBuffer(hex);
                        puf.append(zeile.substring(8+ ( 2 * iCount) ,10+( 2 * iCount) ));
                        val = Integer.decode(puf.toString());
                        comCheckSum = comCheckSum + val.intValue();
                        // Only data records (type 0) are stored; the address records (types 2
                        // to 5) are summed but not stored. No address offset is ever applied, so
                        // addresses stay 16-bit.
                        if(recordType == 0)
                            flashContent.put(addr+iCount,Integer.decode(puf.toString()));   
                    }
                    // end is one past the last byte, and any record extends it, including
                    // type 2.
                    if (addr + count >  flashContent.end){
                        flashContent.end = addr + count;
                    }
                    if (addr <  flashContent.start){
                        if(checkSumResult){
                            flashContent.start = addr;
                        }
                    }
                    if(checkSumResult){
                        puf = new StringBuffer(hex);
                        puf.append(zeile.substring(8 + 2*count,  10 + 2*count ));
                        long iCheckSum = -(( 255*((~(comCheckSum + count + addr + recordType + (addr >> 8)%256 ) + 1) )) % 256);
                        // A mismatch rejects the file.
                        if(iCheckSum != (Integer.decode(puf.toString())).intValue()){
                            throw new Exception("Hexfile checksum error! Line: "+lineCount+" --> # "+("0x"+Long.toHexString(iCheckSum)+" != "+puf.toString()));						
                        }
                    }
                }else{
                    // Lines not starting with ':' are reported and skipped.
                    Global.logger.info( "Warning: Hexfile seems to be corrupt! Line:"+lineCount );
                }
            }
        }
        // The image always starts at 0. Every address from 0 up to end that no record
        // filled is set to 255 before the checksum is computed.
        flashContent.start = 0;
        int i = flashContent.start;
        Integer buffer = new Integer(255);
        while (i<flashContent.end) {				
            if(!flashContent.data.containsKey(i)){
                flashContent.put( i, buffer);   
            }
            i++;
        }
        this.data = flashContent;		
        this.data.computeChecksum();
        String iCRC16 = Integer.toHexString(this.data.crc).toUpperCase();
        // Padded to four hex digits, for example 3A becomes "003A".
        while(iCRC16.length() < 4){
            iCRC16 = "0" + iCRC16;
        }
        Global.logger.debug("PARSING DONE! CRC16 is 0x" + iCRC16 );
    }// end method parseLines
}// end class HexFileParser
