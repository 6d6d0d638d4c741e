package milerex;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * TextFileFilter.java
 *
 * File chooser filter for saving the terminal output: folders and .txt files.
 */
public final class TextFileFilter extends FileFilter
{
    public final boolean accept(File file)
    {
        return file.isDirectory() || file.getName().toLowerCase().endsWith(".txt");
    }

    public final String getDescription()
    {
        return "Text files (*.txt)";
    }
}
