/*
 * Decodes standard Base64 text (alphabet A–Z, a–z, 0–9, '+', '/') into bytes. A static initializer
 * builds the 64-symbol alphabet and from it a 128-slot reverse table. decode drops spaces, tabs,
 * CR and LF, requires a length that is a multiple of four, strips trailing '=' and turns each
 * group of four symbols into up to three bytes.
 */
package com.garrovo.my2c2psdk.utils;

//Class that implement base64 decoding

public final class Base64Decoder {
	private final static char[] ENCODE_TABLE;
	private final static byte[] DECODE_TABLE;
	
	static {
		final String newLine = System.getProperty("line.separator");

		ENCODE_TABLE = new char[64];

		int i = 0;
		for (char c = 'A'; c <= 'Z'; ++c) {
			ENCODE_TABLE[i++] = c;
		}
		for (char c = 'a'; c <= 'z'; ++c) {
			ENCODE_TABLE[i++] = c;
		}
		for (char c = '0'; c <= '9'; ++c) {
			ENCODE_TABLE[i++] = c;
		}
		ENCODE_TABLE[i++] = '+';
		ENCODE_TABLE[i++] = '/';

		DECODE_TABLE = new byte[128];
		for (int j = 0; j < DECODE_TABLE.length; ++j) {
			// -1 marks every character outside the alphabet, so decode rejects it.
			DECODE_TABLE[j] = -1;
		}
		for (int j = 0; j < ENCODE_TABLE.length; j++) {
			DECODE_TABLE[ENCODE_TABLE[j]] = (byte) j;
		}

	}

	public static byte[] decode(String encodedString) {
		// Remove whitespace
		char[] encoded = new char[encodedString.length()];
		int encodedPos = 0;
		for (int j=0; j<encodedString.length(); j++) {
			char currentChar = encodedString.charAt(j);
			if ((currentChar != ' ') && (currentChar != '\r') && (currentChar != '\n') && (currentChar != '\t')) {
				encoded[encodedPos++] = currentChar;
			}
		}
		
		// Length must be multiple of 4
		if (encodedPos % 4 != 0) {
			throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
		}

		// Strip padding characters at end of string, count them
		int endPos = encodedPos;
		// Only trailing '=' is stripped; an '=' anywhere else maps to -1 and is rejected below.
		while (endPos > 0 && encoded[endPos - 1] == '=') {
			endPos--;
		}

		// Calculate number of result bytes
		int decodedLength = endPos * 3 / 4;

		// Prepare result array
		byte[] decoded = new byte[decodedLength];

		// Fill result array
		int encodedPos2 = 0;
		int decodedPos = 0;

		// Example: "TWE=" gives endPos 3 and decodedLength 3*3/4 = 2; one pass reads T, W, E,
		// fills char4 with 'A' and writes two bytes.
		while (encodedPos2 < endPos) {
			char char1 = encoded[encodedPos2++];
			char char2 = encoded[encodedPos2++];
			// A missing third or fourth symbol becomes 'A' (value 0) so the shifts below still
			// work; the decodedPos checks keep those fill bits out of the output.
			char char3 = encodedPos2 < endPos ? encoded[encodedPos2++] : 'A';
			char char4 = encodedPos2 < endPos ? encoded[encodedPos2++] : 'A';

			// A char above 127 would index past the end of the 128-slot table.
			if ((char1 > 127) || (char2 > 127) || (char3 > 127) || (char4 > 127)) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}

			byte byte1 = DECODE_TABLE[char1];
			byte byte2 = DECODE_TABLE[char2];
			byte byte3 = DECODE_TABLE[char3];
			byte byte4 = DECODE_TABLE[char4];

			if ((byte1 < 0) || (byte2 < 0) || (byte3 < 0) || (byte4 < 0)) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}

			// The first byte is byte1's six bits followed by the top two bits of byte2; the cast
			// keeps the low eight bits.
			int currentByte = (byte1 << 2) | (byte2 >>> 4);
			decoded[decodedPos++] = (byte) currentByte;
			if (decodedPos < decodedLength) {
				currentByte = ((byte2 & 0xF) << 4) | (byte3 >>> 2);
				decoded[decodedPos++] = (byte) currentByte;
			}
			if (decodedPos < decodedLength) {
				currentByte = ((byte3 & 3) << 6) | byte4;
				decoded[decodedPos++] = (byte) currentByte;
			}
		}
		return decoded;
	}

}
