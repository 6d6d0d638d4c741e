package rp6.console;

import java.io.File;
import java.util.TreeMap;

/**
 * Sparse address-to-value store; TreeMap keeps addresses in ascending order.
 */
@SuppressWarnings("unchecked")
public final class MemoryImage
	{
	// memory space
	TreeMap memory = new TreeMap();

	// start and end address
	public int startAddress = 0;
	public int endAddress = 0;

	public char checksum;
	public File file;

	public final void initRange(int s, int e)
		{
		// The end address is exclusive: initRange(0, 4) fills addresses 0 to 3 with 0xff.
		fillRange(s, e, new Integer(0xff));
		this.file = new File("Empty");
		}

	private void fillRange(int s, int e, Integer defaultValue)
		{
		this.startAddress = s;
		this.endAddress = e;

		for (int i = s; i < e; i++)
			{
			put(i, defaultValue);
			}
		}

	public final void computeChecksum()
		{
		int address = startAddress;
		// The CRC starts at 0xFFFF and covers startAddress up to, but not including, endAddress.
		// Each stored int is cut to a char first.
		char crc = '\uffff';

		while (address < endAddress)
			{
			crc = Bootloader.crc16Update(crc, (char) get(address));
			address++;
			}

		this.checksum = crc;
		}

	public final void put(int address, int value)
		{
		this.memory.put(address, value);
		}

	public final int get(int address)
		{
		// Every address read must have been put first; unboxing a missing entry throws
		// NullPointerException.
		return (Integer) this.memory.get(address);
		}

	} // END OF CLASS
