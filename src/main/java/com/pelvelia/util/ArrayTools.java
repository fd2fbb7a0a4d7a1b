package com.pelvelia.util;

/**
 * This class contains helper methods for dealing with arrays of bytes. This
 * only works for arrays of bytes.
 */
public class ArrayTools {
	/**
	 * Compare two array of bytes and return true if they are the same
	 * 
	 * @param in1
	 *            The first array
	 * @param in2
	 *            The second array
	 * @return true if the the two arrays are the same
	 */
	public static boolean equals(byte[] in1, byte[] in2) {
		// Only in1.length bytes are compared, so in2 passes when it is at least that long and
		// starts with the same bytes; a null in1 compares with a length of 0.
		return equals(in1, 0, in2, 0, in1 == null ? 0 : in1.length);
	}

	/**
	 * Compare two array of bytes and return true if they are equal. This allows
	 * you to specify an offset in the two byte arrays and a length.
	 * 
	 * @param in1
	 *            The first array
	 * @param in1Offset
	 *            The offset to start comparing in the first array.
	 * @param in2
	 *            The second array
	 * @param in2Offset
	 *            The offset to start comparing in the second array.
	 * @param len
	 *            The length of the arrays that is to be compared.
	 * @return true if the the two arrays are the same
	 */
	public static boolean equals(byte[] in1, int in1Offset, byte[] in2, int in2Offset, int len) {
		// Two nulls are equal, and a null never equals a non-null array, whatever the offsets and
		// length.
		if (in1 == null) {
			if (in2 == null)
				return true;

			return false;
		}

		if (in2 == null)
			return false;

		// Both ranges are checked before the loop so it never reads past the end of either array.
		if (in1.length - in1Offset < len)
			return false;

		if (in2.length - in2Offset < len)
			return false;

		for (int x = 0; x < len; x++)
			if (in1[x + in1Offset] != in2[x + in2Offset])
				return false;

		return true;
	}

	/**
	 * Concatenate an array of byte arrays together so you get one large byte
	 * array with the data in the same order as the array passed in.
	 * 
	 * @param inputArrays
	 *            The array of byte arrays.
	 * @return A single array that has all of the arrays concatenated.
	 */
	public static byte[] concatenate(byte[][] inputArrays) {
		int newSize = 0;

		// Sizes are summed first so the output is allocated once; a null element throws, and an
		// empty outer array gives an empty result.
		for (int x = 0; x < inputArrays.length; x++)
			newSize += inputArrays[x].length;

		byte[] output = new byte[newSize];
		int currentPosition = 0;

		for (int x = 0; x < inputArrays.length; x++) {
			System.arraycopy(inputArrays[x], 0, output, currentPosition, inputArrays[x].length);
			currentPosition += inputArrays[x].length;
		}

		return output;
	}

	/**
	 * Remove any trailing 0x00 to 0x20 and 0x7f bytes from the end of the
	 * passed in byte array.
	 * 
	 * @param toTrim
	 *            The byte array to trim.
	 * @return A byte array without the trailing 0x00 to 0x20 and 0x7f bytes.
	 *         This may be the same array if none were removed.
	 */
	public static byte[] trim(byte[] toTrim) {
		// trimPos marks the start of the current run of trimmable bytes; any other byte resets it,
		// so only a run reaching the end is cut. For example {'a',' ','b',0x00,0x0a} gives trimPos
		// 3 and returns {'a',' ','b'}.
		int trimPos = -1;

		for (int x = 0; x < toTrim.length; x++) {
			// Bytes are signed, so the >= 0 test keeps 0x80 to 0xFF from ever being trimmed.
			if ((toTrim[x] >= 0 && toTrim[x] < 0x21) || toTrim[x] == 0x7f) {
				if (trimPos == -1)
					trimPos = x;
			} else
				trimPos = -1;
		}

		if (trimPos == -1) // Nothing to trim
			return toTrim;

		// An input made only of trimmable bytes gives trimPos 0 and an empty array.
		byte[] trimmed = new byte[trimPos];

		System.arraycopy(toTrim, 0, trimmed, 0, trimPos);

		return trimmed;

	}

	/**
	 * Overwrites the caller's array in place with zeros; a null array throws.
	 */
	public static void wipe(byte[] in) {
		for (int x = 0; x < in.length; x++)
			in[x] = 0;
	}

	public ArrayTools() {
	}
}
