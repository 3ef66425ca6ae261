/*
 * Wraps java.util.zip.CRC32. calculate hashes a string's bytes in the platform's default charset,
 * so the same non-ASCII text can give different values under different defaults.
 */
package dfc.core.niocore.defence;

/**
 * CRC-32 of byte arrays and strings.
 */
public class CRC32 {
	private final java.util.zip.CRC32 crc = new java.util.zip.CRC32();

	public void update(byte [] bytes) {
		crc.update(bytes);
	}

	public long getValue() {
		return crc.getValue();
	}

	public static long calculate(String str) {
		CRC32 crc32 = new CRC32();
		crc32.update(str.getBytes());
		return crc32.getValue();
	}
}
