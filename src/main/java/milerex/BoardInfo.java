package milerex;

/**
 * BoardInfo.java
 *
 * One board type of the boards configuration: its bootloader ID, processor, flash range and limits.
 */
public final class BoardInfo {

	public String name;

	/** The ID the bootloader reports; also the key of Global.boards. */
	public int id;

	public String processor;

	public int memStart;

	public int memEnd;

	public boolean highspeed;

	/** Battery voltage below which the loader warns. */
	public float batteryWarning;

	public String toString() {
		return name + " (ID " + id + ", " + processor + ")";
	}
}
