package com.valravio.library;

import java.util.Comparator;

public class NaturalOrderComparator implements Comparator<Object> {
	/**
	 * Compares two digit runs from their start: the longer run is larger; at equal length the
	 * first differing digit decides, e.g. "129" > "123" and "12" < "123".
	 */
	int compareRight(String a, String b) {
		int bias = 0, ia = 0, ib = 0;

		// The longest run of digits wins. That aside, the greatest
		// value wins, but we can't know that it will until we've scanned
		// both numbers to know that they have the same magnitude, so we
		// remember it in BIAS.
		for (;; ia++, ib++) {
			char ca = charAtOrNul(a, ia);
			char cb = charAtOrNul(b, ib);

			if (!Character.isDigit(ca) && !Character.isDigit(cb)) {
				return bias;
			} else if (!Character.isDigit(ca)) {
				return -1;
			} else if (!Character.isDigit(cb)) {
				return +1;
			} else if (ca < cb) {
				if (bias == 0) {
					bias = -1;
				}
			} else if (ca > cb) {
				if (bias == 0)
					bias = +1;
			} else if (ca == 0 && cb == 0) {
				return bias;
			}
		}
	}

	@Override
	public int compare(Object o1, Object o2) {
		// Any object is compared by toString(), so a null argument throws.
		String a = o1.toString();
		String b = o2.toString();
		int ia = 0, ib = 0;
		int nza = 0, nzb = 0;
		char ca, cb;
		int result;

		while (true) {
			// only count the number of zeroes leading the last number compared
			nza = nzb = 0;

			ca = charAtOrNul(a, ia);
			cb = charAtOrNul(b, ib);

			// skip over leading spaces or zeros
			while (Character.isSpaceChar(ca) || ca == '0') {
				if (ca == '0')
					nza++;
				else
					// only count consecutive zeroes
					nza = 0;

				ca = charAtOrNul(a, ++ia);
			}

			while (Character.isSpaceChar(cb) || cb == '0') {
				if (cb == '0')
					nzb++;
				else
					// only count consecutive zeroes
					nzb = 0;

				cb = charAtOrNul(b, ++ib);
			}

			// Process run of digits
			if (Character.isDigit(ca) && Character.isDigit(cb)
					&& (result = compareRight(a.substring(ia), b.substring(ib))) != 0) {
				return result;
			}

			// Only zeros skipped in this final pass count, e.g. "a0" vs "a" gives 1.
			if (ca == 0 && cb == 0) {
				// The strings compare the same.
				return nza - nzb;
			}

			if (ca < cb) {
				return -1;
			} else if (ca > cb) {
				return +1;
			}

			++ia;
			++ib;
		}
	}
	/**
	 * Past the end this returns NUL, which is neither digit nor space and so ends every scan.
	 */
	static char charAtOrNul(String str, int index) {
		if(index>=str.length()) return (char) 0;
		return str.charAt(index);
	}
}
