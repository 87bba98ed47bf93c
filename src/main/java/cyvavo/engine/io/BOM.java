/*
 * Named byte-order marks, each a label plus its leading byte values, held as ints from 0 to 255 so
 * they compare directly with InputStream.read results.
 */
package cyvavo.engine.io;

public class BOM {

	public static BOM NONE = new BOM("NONE");
	public static BOM UTF_8 = new BOM("UTF-8", 0xEF, 0xBB, 0xBF);
	public static BOM UTF_16BE = new BOM("UTF-16BE", 0xFE, 0xFF);
	public static BOM UTF_16LE = new BOM("UTF-16LE", 0xFF, 0xFE);
	public static BOM UTF_32BE = new BOM("UTF-32BE", 0x00, 0x00, 0xFE, 0xFF);
	public static BOM UTF_32LE = new BOM("UTF-32LE", 0xFF, 0xFE, 0x00, 0x00);
	public static BOM UTF7 = new BOM("UTF-7", 0x2B, 0x2F, 0x76, 0x38, 0x2D);

	String bomType;
	int[] bomBytes;

	public BOM(String bomType, int... bomBytes) {
		super();
		this.bomType = bomType;
		this.bomBytes = new int[bomBytes.length];
		// The varargs array is copied, so later changes to a caller's array do not alter the mark.
		System.arraycopy(bomBytes, 0, this.bomBytes, 0, bomBytes.length);
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public int[] getBytes() {
		return this.bomBytes;
	}

	public int length() {
		return bomBytes.length;
	}
}
