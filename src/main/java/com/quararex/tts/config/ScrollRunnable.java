/*
 * Scrolls TtsConfigMain's scroll view to just below settingsGroup1, using the group's measured
 * height as the offset.
 */
package com.quararex.tts.config;

final class ScrollRunnable implements Runnable {
	final TtsConfigMain main;
	ScrollRunnable(TtsConfigMain main){
		this.main = main;
	}
	@Override
	public final void run() {
		int offset = main.settingsGroup1.getMeasuredHeight();
    	// Before layout the height is zero, so no scroll happens.
    	if (offset > 0)
    		main.scrollView.scrollTo(0, offset);
	}
}
