/*
 * Encodes bytes as Base64 text with the A-Z, a-z, 0-9, '+', '/' alphabet and '=' padding. Each
 * 3-byte group becomes 4 characters. A newline follows every 19 groups (76 characters), and the
 * result always ends with a newline. The lookup tables are filled once in the static block before
 * any call.
 */
package com.cyvolio.cloud.util;

public final class Base64Encoder {
	/**
	 * For each alphabet character's code, decodeTable holds that character's 6-bit value, and it
	 * holds -1 for every other code, mirroring encodeTable.
	 */
	private final static byte[] decodeTable = new byte[255];	
	private final static char[] encodeTable = new char[64];
	static {		
		for (int i = 0; i < 255; i++) {
			decodeTable[i] = (byte)-1;
		}
		
		for (int i = 90; i >= 65; i--) {
			decodeTable[i] = (byte)(i - 65);
		}
		
		for (int i = 122; i >= 97; i--) {
			decodeTable[i] = (byte)(i - 97 + 26);
		}
		
		for (int i = 57; i >= 48; i--) {
			decodeTable[i] = (byte)(i - 48 + 52);
		}
		
		decodeTable[43] = 62;
		decodeTable[47] = 63;
		
		
		for (int i = 0; i <= 25; i++) {
			encodeTable[i] = (char)('A' + i);
		}
		
		for (int i = 26, j = 0; i <= 51; i++, j++) {
			encodeTable[i] = (char)('a' + j);
		}
		
		for (int i = 52, j = 0; i <= 61; i++, j++) {
			encodeTable[i] = (char)('0' + j);
		}
		
		encodeTable[62] = '+';
		encodeTable[63] = '/';		
	}
	
	public static String encode(byte[] binaryData) {
		if (binaryData == null) {
			return null;
		} else {
			int lengthDataBits = binaryData.length*8;
			if (lengthDataBits == 0) {
				return "";
			} else {
				int fewerThan24bits = lengthDataBits%24;
				int numberTriplets = lengthDataBits/24;
				boolean exactTriplet = false;
				if (fewerThan24bits != 0) {
					++numberTriplets;
					exactTriplet = true;					
				}								
				
				int numberLines = (numberTriplets - 1)/19 + 1;
				// The size is four characters per group plus one newline per line; 5 bytes give 40
				// bits with 16 left over, so two groups on one line make 9 characters.
				char encodedData[] = new char[numberTriplets*4 + numberLines];
				
				int encodedIndex = 0;
				int dataIndex = 0;				
				int byte1, byte2, byte3, byte4, byte5, byte6;				
				int val1, val2, val3;				
												
				// Every line but the last holds exactly 19 full groups, and the loops below write
				// the last line's full groups and any partial group.
				for (int i = 0; i < numberLines - 1; i++) {
					int k = 0;
					while (true) {
						if (k >= 19)
							break;
						
						byte1 = binaryData[dataIndex++];
						byte2 = binaryData[dataIndex++];
						byte3 = binaryData[dataIndex++];

						val1 = byte2 & 0x0f;
						val2 = byte1 & 0x03;						
						// A negative byte's >> copies its sign bit into the top. The byte cast and
						// XOR with 0xc0 clear those two bits, leaving the unsigned high six bits,
						// so 0xF0 gives 60.
						val3 = (byte1 & 0xffffff80)==0 ? (byte)(byte1>>2) : (byte)( (byte)(byte1>>2) ^ 0xc0);
						byte4 = (byte2 & 0xffffff80)==0 ? (byte)(byte2>>4) : (byte)( (byte)(byte2>>4) ^ 0xf0);
						byte5 = (byte3 & 0xffffff80)==0 ? (byte)(byte3>>6) : (byte)( (byte)(byte3>>6) ^ 0xfc);

						
						encodedData[encodedIndex++] = encodeTable[val3];
						// The second character joins byte1's low two bits with byte2's high four,
						// and the third joins byte2's low four bits with byte3's high two.
						encodedData[encodedIndex++] = encodeTable[val2 << 4 | byte4];
						encodedData[encodedIndex++] = encodeTable[val1 << 2 | byte5];
						encodedData[encodedIndex++] = encodeTable[byte3 & 0x3f];
						++k;
					}
					encodedData[encodedIndex++] = '\n';								
				}

				// 剩余的完整三字节组
				for (int i = (numberLines - 1) * 19; i < lengthDataBits/24; i++) {
					byte1 = binaryData[dataIndex++];
					byte2 = binaryData[dataIndex++];
					byte3 = binaryData[dataIndex++];

					val1 = byte2 & 0x0f;
					val2 = byte1 & 0x03;
					val3 = (byte1 & 0xffffff80)==0 ? (byte)(byte1>>2) : (byte)( (byte)(byte1>>2) ^ 0xc0 );
					byte4 = (byte2 & 0xffffff80)==0 ? (byte)(byte2>>4) : (byte)( (byte)(byte2>>4) ^ 0xf0 );
					byte5 = (byte3 & 0xffffff80)==0 ? (byte)(byte3>>6) : (byte)( (byte)(byte3>>6) ^ 0xfc );

					encodedData[encodedIndex++] = encodeTable[val3];
					encodedData[encodedIndex++] = encodeTable[val2 << 4 | byte4 ];
					encodedData[encodedIndex++] = encodeTable[val1 << 2 | byte5];
					encodedData[encodedIndex++] = encodeTable[byte3 & 0x3f];
				}
				
				if(exactTriplet) {
					// A single leftover byte yields two characters and two '='; 0xFF becomes
					// "/w==".
					if(fewerThan24bits == 8) {
						byte1 = binaryData[dataIndex++];
						val1 = byte1 & 0x03;
						
						val2 = (byte1 & 0xffffff80)==0 ? (byte)(byte1>>2) : (byte)( (byte)(byte1>>2) ^ 0xc0 );
						encodedData[encodedIndex++] = encodeTable[val2];
						encodedData[encodedIndex++] = encodeTable[val1 << 4];
						encodedData[encodedIndex++] = '=';
						encodedData[encodedIndex++] = '=';
					} else if(fewerThan24bits == 16) {
						// Two leftover bytes yield three characters and one '='.
						byte1 = binaryData[dataIndex++];
						byte2 = binaryData[dataIndex++];
						
						val1 = byte2 & 0x0f;
						val2 = byte1 & 0x03;
						
						val3 = (byte1 & 0xffffff80)==0 ? (byte)(byte1>>2) : (byte)((byte)(byte1>>2) ^ 0xc0);
						byte4 = (byte2 & 0xffffff80)==0 ? (byte)(byte2>>4) : (byte)((byte)(byte2>>4) ^ 0xf0);
						
						encodedData[encodedIndex++] = encodeTable[val3];
						encodedData[encodedIndex++] = encodeTable[val2 << 4 | byte4];
						encodedData[encodedIndex++] = encodeTable[val1 << 2];
						encodedData[encodedIndex++] = '=';
					}
				}				
				
				// numberLines counts this final newline, so the array is filled exactly.
				encodedData[encodedIndex++]='\n';
				return new String(encodedData);
			}
		}
	}
}
