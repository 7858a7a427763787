/*
 * Reads /proc/meminfo once into a 1024-byte buffer and scans it line by line for the MemFree,
 * Cached and MemTotal entries. For each entry it converts the first number on the line from
 * kilobytes to bytes. readAvailMem returns {free plus cached, total}, and both values stay 0 if
 * the file cannot be opened or read. Only the first 1024 bytes of the file are examined.
 */
package com.valdaza.linearcolorbar;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MemoryUtil {
	
	private static long extractMemValue(byte[] buffer, int index) {
		while (index < buffer.length && buffer[index] != '\n') {
			if (buffer[index] >= '0' && buffer[index] <= '9') {
				int start = index;
				index++;
				
				while (index < buffer.length && buffer[index] >= '0' && buffer[index] <= '9')
					index++;
				
				// The byte-based String constructor with a high byte of 0 maps each ASCII digit
				// byte to the same char.
				String str = new String(buffer, 0, start, index - start);
				
				// The value is in kilobytes, so "MemTotal: 2048 kB" yields 2048 * 1024 = 2097152
				// bytes.
				return ((long) Integer.parseInt(str)) * 1024;
			}
			index++;
		}
		return 0;
	}
	
	private static boolean matchText(byte[] buffer, int index, String text) {
		int N = text.length();
		// Returns false when the match would reach or pass the last byte, so a key ending exactly
		// at the buffer end is not matched.
		if ((index + N) >= buffer.length)
			return false;
		
		for (int i = 0; i < N; i++)
			if (buffer[index + i] != text.charAt(i))
				return false;
		
		return true;
	}
	
	public static long[] readAvailMem() {
		byte[] buffer = new byte[1024];
		long[] values = { 0L, 0L };;
		
		try {
			FileInputStream f = new FileInputStream("/proc/meminfo");
			// If nothing is read, len is -1 and the scan loop never runs, leaving both results at
			// 0.
			int len = f.read(buffer);
			f.close();
			
			long memFree = 0;
			long memCached = 0;
			long memMax = 0;
			int i;
			int N = buffer.length;
			// The scan stops early once all three values are nonzero. Because the inner while
			// leaves i on a newline and i++ steps past it, keys are only tested at line starts, so
			// a key such as SwapCached does not match Cached.
			for (i = 0; i < len && (memFree == 0 || memCached == 0 || memMax == 0); i++) {
				if (matchText(buffer, i, "MemFree")) {
					// Skipping the key name starts number extraction just after it, at the colon.
					i += 7;
					memFree = extractMemValue(buffer, i);
				} else if (matchText(buffer, i, "Cached")) {
					i += 6;
					memCached = extractMemValue(buffer, i);
				} else if (matchText(buffer, i, "MemTotal")) {
					i += 8;
					memMax = extractMemValue(buffer, i);
				}
				
				while (i < N && buffer[i] != '\n') i++;
			}
			
			values[0] = memFree + memCached;
			values[1] = memMax;
			
		} catch (FileNotFoundException getError) {
			
		} catch (IOException getError) {
		}
		
		return (values);
	}
}
