package com.quararex.recommend;

/**
 * Text colours of the download button: on the download and update backgrounds, and on the grey
 * one of an installed app.
 */
public final class Const {
	/**
	 * ARGB with full alpha: opaque white and opaque dark grey.
	 */
	public static final int DOWNLOAD_TEXT_COLOR = 0xFFFFFFFF;
	public static final int INSTALLED_TEXT_COLOR = 0xFF555555;
}
