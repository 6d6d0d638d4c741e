package milerex;

import java.io.File;
import java.util.TreeMap;

/**
 * Sparse address-to-value store; TreeMap keeps addresses in ascending order.
 */
@SuppressWarnings("unchecked")
public final class MemRange
	{
	// memory space
	public TreeMap data = new TreeMap();

	// start and end address
	public int start = 0;
	public int end = 0;

	public char crc;
	public File file;

	public final void setRange(int s, int e)
		{
		// The end address is exclusive: setRange(0, 4) fills addresses 0 to 3 with 0xff.
		fillRange(s, e, new Integer(0xff));
		this.file = new File("Empty");
		}

	private void fillRange(int s, int e, Integer defaultValue)
		{
		this.start = s;
		this.end = e;

		for (int i = s; i < e; i++)
			{
			put(i, defaultValue);
			}
		}

	public final void computeChecksum()
		{
		int address = start;
		// The CRC starts at 0xFFFF and covers start up to, but not including, end.
		// Each stored int is cut to a char first.
		char crc = '\uffff';

		while (address < end)
			{
			crc = WlanConfigurator.crc16(crc, (char) get(address));
			address++;
			}

		this.crc = crc;
		}

	public final void put(int address, int value)
		{
		this.data.put(address, value);
		}

	public final int get(int address)
		{
		// Every address read must have been put first; unboxing a missing entry throws
		// NullPointerException.
		return (Integer) this.data.get(address);
		}

	} // END OF CLASS
