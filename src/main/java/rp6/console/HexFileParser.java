package rp6.console;

import java.util.Vector;

/**
 * HexFileParser.java</p>
 * IHEX loader that accepts 16bit versions of IHEX.
 */

public final class HexFileParser {
    
    /**
     * vars 
     */
    
    /** Buffer to keep current line*/
    public StringBuffer buffer;
    
    /** MemoryImage to store read IHEX data*/
    public MemoryImage data;
    
    /** Name of the parsed file*/
    public String fileName;
    
    /**
     * Method to extract IHEX data according to the text lines that are given to this method
     * 
     * @param lines
     */
    public final void parseLines(Vector lines){
        // result and flashContent are the same image.
        MemoryImage result = new MemoryImage();
        MemoryImage flashContent = result;
        Integer val ;                                               // Zeilenarbeitsvariable
        int recordType = 0,                                         // rec.typ
            count = 0, 
            addr = 0;                                               // addresse im record
        long comCheckSum = 0;
        flashContent.startAddress = 0 ;
        Global.logger.logPlain("PARSING: IHEX, File:"+ this.fileName );
        int lineCount=0;
        String hex="0x";				
        // Lowered only by records whose checksum is checked. It is overwritten with 0 after the
        // loop in any case.
        flashContent.startAddress = Integer.MAX_VALUE;
        for(; lineCount < lines.size(); lineCount++){
            StringBuffer puf;
            String zeile ;
            zeile = (String)lines.elementAt( lineCount );
            if(zeile != null){
                // A null line is skipped, but an empty line throws here, since there is no first
                // character.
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
                    // The checksum is checked only when a record has 5 or more data bytes and is
                    // not type 3. Records that skip the check never lower startAddress.
                    if( recordType == 3 || count < 5 ){
                        checkSumResult = false;
                    }
                    comCheckSum = 0;
                    for(int iCount = 0; iCount < count; iCount++){
                        puf = new StringBuffer(hex);
                        puf.append(zeile.substring(8+ ( 2 * iCount) ,10+( 2 * iCount) ));
                        val = Integer.decode(puf.toString());
                        comCheckSum = comCheckSum + val.intValue();
                        // Type 2 data is summed but not stored. No address offset is ever applied,
                        // so addresses stay 16-bit.
                        if(recordType != 2)
                            flashContent.put(addr+iCount,Integer.decode(puf.toString()));   
                    }
                    // endAddress is one past the last byte, and any record extends it, including
                    // type 2.
                    if (addr + count >  flashContent.endAddress){
                        flashContent.endAddress = addr + count;
                    }
                    if (addr <  flashContent.startAddress){
                        if(checkSumResult){
                            flashContent.startAddress = addr;
                        }
                    }
                    if(checkSumResult){
                        puf = new StringBuffer(hex);
                        puf.append(zeile.substring(8 + 2*count,  10 + 2*count ));
                        long iCheckSum = -(( 255*((~(comCheckSum + count + addr + recordType + (addr >> 8)%256 ) + 1) )) % 256);
                        // A mismatch is only reported. The line's bytes stay in the image and
                        // parsing goes on.
                        if(iCheckSum != (Integer.decode(puf.toString())).intValue()){
                            Global.logger.showInfo("Hexfile checksum error! Line: "+lineCount+" --> # "+("0x"+Long.toHexString(iCheckSum)+" != "+puf.toString()));						
                        }
                    }
                }else{
                    // Lines not starting with ':' are reported and skipped.
                    Global.logger.showInfo( "Warning: Hexfile seems to be corrupt! Line:"+lineCount );
                }
            }
        }
        // The image always starts at 0. Every address from 0 up to endAddress that no record
        // filled is set to 255 before the checksum is computed.
        flashContent.startAddress = 0;
        int i = flashContent.startAddress;
        Integer buffer = new Integer(255);
        while (i<flashContent.endAddress) {				
            if(!flashContent.data.containsKey(i)){
                flashContent.put( i, buffer);   
            }
            i++;
        }
        this.data = flashContent;		
        this.data.computeChecksum();
        String iCRC16 = Integer.toHexString(this.data.checksum).toUpperCase();
        // Padded to four hex digits, for example 3A becomes "003A".
        while(iCRC16.length() < 4){
            iCRC16 = "0" + iCRC16;
        }
        Global.logger.logPlain("PARSING DONE! CRC16 is 0x" + iCRC16 );
    }// end method parseLines
}// end class HexFileParser
