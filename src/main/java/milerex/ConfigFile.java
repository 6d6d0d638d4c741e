/*
 * Properties with typed getters that treat a missing or blank value as absent. loadFile first
 * creates the file when it does not exist, then reads it. store writes every entry as a sorted,
 * escaped line, so the file keeps a stable order.
 */
package milerex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

public final class ConfigFile extends Properties
{
    /**
     * A blank or missing value gives defaultValue. Otherwise Integer.decode reads the untrimmed
     * text: "0x1F" and "#1F" give 31, "010" gives 8, and any other text, trailing spaces included,
     * throws NumberFormatException.
     */
    public final int getInt(String key, int defaultValue)
    {
        String s = null; 
        if(((s = super.getProperty(key)) != null)&&(s.trim().length() > 0))
        {
            return Integer.decode(s);
        }
        return defaultValue;
    }
    
    public final boolean getBoolean(String key, boolean defaultValue)
    {
        String s = null; 
        if(((s = super.getProperty(key)) != null)&&(s.trim().length() > 0))
        {
            // Only "true", in any case, gives true; any other non-blank text, such as "yes", gives
            // false rather than the default.
            return Boolean.valueOf(s);
        }
        return defaultValue;       
    }
    
    public final String getString(String key, String defaultValue)
    {
        String s = null; 
        if(((s = super.getProperty(key)) != null)&&(s.trim().length() > 0))
        {
            // Returned untrimmed; only whitespace-only text falls back to the default.
            return s;
        }
        return defaultValue;         
    }
        
    public final synchronized void loadFile(File file) throws IOException
    {
        BufferedOutputStream bufferedOutputStream;
        // A missing file is first written from the current entries under an "INITIAL RUN" header,
        // then read back like any other file.
        if(!file.exists())
        {
            Global.logger.showInfo("Initial creation of properties File: "+file.getName());
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            this.store(bufferedOutputStream, "INITIAL RUN");
            bufferedOutputStream.close();
        }
        try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file)))
        {
            // load adds and overwrites keys but keeps entries already held.
            this.load(stream);
        }
    }

    public final synchronized void store(OutputStream out, String comments) throws IOException
    {
        // Every space in a key is escaped, but only a leading space in a value.
        writeEntries(out, comments, true);
    }
    
    // writes all entries sorted by their escaped "key=value" line
    private synchronized void writeEntries(OutputStream out, String comments, boolean escapeSpace) throws IOException
    {
        BufferedWriter o = new BufferedWriter(new OutputStreamWriter(out, "8859_1"));
        if (comments != null)
        {
            o.write("# " + comments);
            o.newLine();
        }
        // A fresh date line is written on each call, so two stores of the same entries differ in
        // this line.
        o.write("# " + new Date().toString());
        o.newLine();
        o.newLine();
        ArrayList<String> listOfEntries=new ArrayList(30);
        Enumeration e = keys();
        while (e.hasMoreElements())
        {
            String key = (String)e.nextElement();
            // The cast needs every key and value to be a String.
            String val = (String)get(key);
            key = escape(key, escapeSpace);
            val = escape(val, false);
            listOfEntries.add(key+"="+val);
        }
        Object[] orderedOutputList=listOfEntries.toArray();
        // Sorting whole escaped lines orders them by key: "a=…" comes before "ab=…" because '='
        // sorts below lower-case letters.
        Arrays.sort(orderedOutputList);
        for(int i=0;i<orderedOutputList.length;i++)
        {
            o.write((String) orderedOutputList[i]);
            o.newLine();
        }
        // Flushed but not closed; the caller closes the stream, as loadFile does.
        o.flush();
    }
    
    private static String escape(String text, boolean escapeSpace)
    {
        int len = text.length();
        // For very long text, len * 2 overflows to a negative number, so the capacity is capped.
        int bufLen = len * 2;
        if (bufLen < 0)
            bufLen = Integer.MAX_VALUE;
        StringBuffer outBuffer = new StringBuffer(bufLen);

        for(int x = 0; x < len; x++)
        {
            char aChar = text.charAt(x);
            // Characters 62 to 126 need no escape except the backslash, which is doubled; all
            // lower characters go through the switch.
            if ((aChar > 61) && (aChar < 127))
            {
                if (aChar == '\\')
                {
                    outBuffer.append('\\'); outBuffer.append('\\');
                    continue;
                }
                outBuffer.append(aChar);
            }
            else
            {
                switch(aChar)
                {
                    case ' ':
                        // A leading space is always escaped so that load keeps it; other spaces
                        // are escaped only in keys.
                        if ((x == 0) || (escapeSpace))
                            outBuffer.append('\\');
                        outBuffer.append(' ');
                        break;
                    case '\t':
                        outBuffer.append('\\'); outBuffer.append('t');
                        break;
                    case '\n':
                        outBuffer.append('\\'); outBuffer.append('n');
                        break;
                    case '\r':
                        outBuffer.append('\\'); outBuffer.append('r');
                        break;
                    case '\f':
                        outBuffer.append('\\'); outBuffer.append('f');
                        break;
                    // These characters start comments or separate key and value when read back, so
                    // they are escaped.
                    case '!':
                    case '#':
                    case ':':
                    case '=':
                        outBuffer.append('\\'); outBuffer.append(aChar);
                        break;
                    default:
                        if ((aChar < ' ') || (aChar > '~'))
                        {
                          outBuffer.append('\\');
                          outBuffer.append('u');
                          outBuffer.append(toHexDigit(aChar >> 12 & 0xF));
                          outBuffer.append(toHexDigit(aChar >> 8 & 0xF));
                          outBuffer.append(toHexDigit(aChar >> 4 & 0xF));
                          outBuffer.append(toHexDigit(aChar & 0xF));
                        } else {
                          outBuffer.append(aChar);
                        }
                }
            }
        }
        return outBuffer.toString();
    }
    
    private static final char hexDigits[] = 
    {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
    
    private static char toHexDigit(int digit)
    {
        // The mask keeps only the low four bits and yields an upper-case hex digit.
        return hexDigits[(digit & 0xF)];
    }        
}
