/*
 * Formats a byte count in binary units, with two decimals from 1024 up; for example, 1536 gives
 * 1.50KB.
 */
package com.quararex.lib.util;

import java.text.DecimalFormat;

/**
 * File sizes for people: 512B, 1.50KB, 2.25MB.
 */
public final class SizeFormatter {
	private SizeFormatter() {
	}

	public static String formatSize(long size) {
		if (size < 1024)
			return size + "B";
		if (size < 1024 * 1024)
			return new DecimalFormat("0.00").format(size / 1024.0) + "KB";
		return new DecimalFormat("0.00").format(size / (1024.0 * 1024)) + "MB";
	}
}
