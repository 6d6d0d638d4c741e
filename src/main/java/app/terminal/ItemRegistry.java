package app.terminal;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import milerex.ChannelView;
import milerex.DisplayFrame;

/**
 * This class represents a registry with entries for named items of a certain
 * type. An item can be associated to a number and to a name.<br>
 * A registry can have listeners, which get informed if an entry is added or
 * the registry is cleared.
 */
public final class ItemRegistry
{
	/**
	 * Keys are strings, and putEntry uses the decimal number, so getEntryByName("5") finds entry
	 * 5. A repeated number replaces the item but keeps its first position. Listeners hear of every
	 * put, replacements included.
	 */
	public LinkedHashMap	entries	= new LinkedHashMap();

	/** List of ChannelView objects */
	public Vector			listeners	= new Vector();

	/**
	 * Method to add an entry
	 * 
	 * @param number
	 *            number of the item
	 * @param entry
	 *            the item itself
	 */
	public final void putEntry(int number, DisplayFrame entry)
	{
		// add the entry to the list map
		entries.put(number + "", entry);
		// and now call each listener and inform it
		for(Iterator iterator = listeners.iterator(); iterator.hasNext();)
		{
			((ChannelView) iterator.next()).dataChanged();
		}
	}

	/**
	 * Method to get an entry again
	 * 
	 * @param number
	 *            the number of the entry I want to get back
	 * @return the Object itself
	 */
	public final DisplayFrame getEntry(int number)
	{
		return (DisplayFrame) entries.get(number + "");
	}

	/**
	 * Method to get an entry again
	 * 
	 * @param name
	 *            the name of the entry I want to get back
	 * @return the Object itself
	 */
	public final DisplayFrame getEntryByName(String name)
	{
		return (DisplayFrame) entries.get(name);
	}

	/**
	 * Method to empty the list of values
	 */
	public final void clear()
	{
		entries.clear();
		// Listeners are told even if the registry was already empty.
		for(Iterator iterator = listeners.iterator(); iterator.hasNext();)
		{
			((ChannelView) iterator.next()).dataChanged();
		}
	}
}
