/*
 * Encrypts or decrypts bytes in place with RC4 under a fixed embedded key; each call starts from a
 * fresh state, so applying it twice restores the input.
 */
package app.util2;

public final class Rc4Cipher {
	public static byte[] rc4Crypt(byte[] data) {
		if (data == null) {
			return null;
		}
		String key = "QrMgt8GGYI6T52ZY5AnhtxkLzb8egpFn3j5JELI8H6wtACbUnZ5cc3aYTsTRbmkAkRJeYbtx92LPBWm7nBO9UIl7y5i5MQNmUZNf5QENurR5tGyo7yJ2G0MBjWvy6iAtlAbacKP0SwOUeUWx5dsBdyhxa7Id1APtybSdDgicBDuNjI0mlZFUzZSS9dmN8lBD0WTVOMz0pRZbR3cysomRXOO1ghqjJdTcyDIxzpNAEszN8RMGjrzyU7Hjbmwi6YNK";
		Rc4State rc4State = new Rc4State();
		int idx;
		int j = 0;
		try {
			// 初始化Sbox
			for (idx = 0; idx < 256; idx++) {
				rc4State.sBox[idx] = idx;
			}

			int i = 0;
			for (idx = 0; idx < 256; idx++) {
				// Key scheduling reads charAt(i) for i from 0 to 255, so a key shorter than 256
				// chars would throw here and make the method return null.
				j = (key.charAt(i) + rc4State.sBox[idx] + j) % 256;
				int temp = rc4State.sBox[idx];
				rc4State.sBox[idx] = rc4State.sBox[j];
				rc4State.sBox[j] = temp;
				i++;
				i %= 256;
			}
		} catch (Exception e) {
			rc4State = null;
		}
		if (rc4State == null) {
			return null;
		}
		int x = rc4State.x;
		int y = rc4State.y;

		// Each step moves x by one and y by the S-box value at x, swaps the two entries, then XORs
		// the data byte with sBox[(sBox[x] + sBox[y]) % 256]; for example, if the swapped values
		// are 3 and 250, the keystream byte is sBox[253].
		for (int i = 0; i < data.length; i++) {
			x++;
			x %= 256;

			int value = rc4State.sBox[x];
			y = (y + value) % 256;
			// 交换Sbox[x]和Sbox[y]的位置
			rc4State.sBox[x] = rc4State.sBox[y];
			rc4State.sBox[y] = value;
			int index = (rc4State.sBox[x] + value) % 256;
			data[i] = (byte) (data[i] ^ rc4State.sBox[index]);
		}

		rc4State.x = x;
		rc4State.y = y;
		// Returns the same array it was given, now overwritten; a null input returns null.
		return data;
	}

	/**
	 * Holds the 256-entry permutation and the two stream indices, x and y, which start at zero.
	 */
	public static final class Rc4State {
		public final int[] sBox = new int[256];
		public int x;
		public int y;
	}
}
