/*
 * Lets a Swing file chooser show folders plus files whose extension is hex or ihx, in any letter
 * case, under a localized description.
 */
package milerex;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public final class HexFileFilter extends FileFilter 
{    
    public final boolean accept(File file) 
    {
        if (file.isDirectory())
            return true;
        String s = null;
        String fileName = file.getName();
        int i = fileName.lastIndexOf('.');

        // A dot at index 0 (as in ".hex") or at the very end yields no extension, so such names
        // are rejected.
        if(i > 0 && i < fileName.length() - 1)
        {
            s = fileName.substring(i+1).toLowerCase();
        }
        if(s != null) 
        {
            if(s.equals("hex") || s.equals("HEX") || s.equals("Hex") || s.equals("ihx")) 
                return true;
        }            
        return false;
    }
     
    public final String getDescription() 
    {
        return Global.messages.getString("filetype.hex");
    }
}
