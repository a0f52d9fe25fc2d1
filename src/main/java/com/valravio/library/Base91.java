package com.valravio.library;

import java.io.ByteArrayOutputStream;

public class Base91
{
	/**
	 * Position in this 91-character string is the digit value; reordering it changes every encoded
	 * byte.
	 */
	final public static byte[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!#$%&()*+,./:;<=>?@[]^_`{|}~\"".getBytes();
	final private static int alphabetLength = alphabet.length;
		
	/**
	 * -1 marks bytes that are not alphabet characters.
	 */
	final private static byte[] decodeTable = new byte[256];
	static {
		for (int i = 0; i < 256; i++)
			decodeTable[i] = (byte) -1;
		for (int i = 0; i < alphabetLength; i++)
			decodeTable[alphabet[i]] = (byte) i;
	}
	
	// Turns Base91 characters into raw bytes; characters outside the alphabet are skipped.
	public static byte[] decode(byte[] encodedData)
	{
		final int preAllocatedBytes = Math.round(encodedData.length / 1.34f);
		
		final ByteArrayOutputStream decoded = new ByteArrayOutputStream(preAllocatedBytes);
		
		int queue = 0;
		int nBits = 0;
		int last = -1;
		for (int i = 0 ; i<encodedData.length ; i++)
		{
			// Line breaks, spaces and any other non-alphabet character are skipped, not rejected.
			if ( decodeTable[encodedData[i] & 0xFF] == -1 ) continue;
			if ( last == -1 )
				last = decodeTable[encodedData[i] & 0xFF]; // First value of the pair
				else
				{
					// Pair value = first + second*91, e.g. 0 and 1 give 91; the maximum is
					// 90+90*91 = 8280, which needs 14 bits.
					last += decodeTable[encodedData[i] & 0xFF]*alphabetLength;
					// encode must apply the same threshold, or the two sides disagree on the bit
					// widths.
					int nBitsOfLast = (last & 8191) > 88 ? 13 : 14; // 13 bits if the low 13 bits are above 88, else 14.
					queue = queue | (last << nBits) ;
					nBits += nBitsOfLast;
					do
					{
						decoded.write((byte)queue); // Get 8 bits out of the queue
						queue = queue >> 8; // remove them from the queue
						nBits -= 8;
					} while (nBits > 7);
					last = -1;
				}
		}
		// An odd trailing character is flushed together with the pending bits as one last byte.
		if (last != -1)
			decoded.write((byte)(queue | (last << nBits))); //Flush the queue
		return decoded.toByteArray();
	}
	
	// Turns raw bytes into Base91 characters.
	public static byte[] encode(final byte[] binaryData)
	{		
		final int preAllocatedBytes = (int) Math.ceil(binaryData.length * 1.34f);
		final ByteArrayOutputStream encoded = new ByteArrayOutputStream(preAllocatedBytes);
		
		int queue = 0;
		int nBits = 0;
		for (int i = 0 ; i<binaryData.length ; i++)
		{
			// Masking with 0xFF keeps negative bytes from sign-extending into the queue.
			queue = queue | ((binaryData[i] & 0xFF) << nBits); //Add binaryData[i] to the queue
			nBits += 8; 
			
			// Acts only once at least 14 bits are queued, which is enough for either width.
			if ( nBits > 13)
			{
				int xAndy = queue & 8191; //Check if the 13 smallest bits in queue can be converted to a big value
				if ( xAndy > 88 ) 
				{
					queue = queue >> 13;
					nBits = nBits - 13;
				} 
				else
				{
					// The low 13 bits are at most 88 here, so the value is at most 8192+88 = 8280
					// and both digits stay below 91.
					xAndy = queue & 16383;
					queue = queue >> 14;
					nBits = nBits - 14;
				}
				final int x = xAndy % alphabetLength;
				encoded.write(alphabet[x]);
				final int y = xAndy / alphabetLength;
				encoded.write(alphabet[y]);
				
			}
		}
			
		if ( nBits > 0 )
		{
			encoded.write(alphabet[(queue % alphabetLength)]);
			// A second character is written only if the leftover needs one: more than 7 bits
			// remain, or the value is above 90.
			if (nBits > 7 || queue > 90) encoded.write(alphabet[(queue / alphabetLength)]);
		}
		return encoded.toByteArray();
	}
}
