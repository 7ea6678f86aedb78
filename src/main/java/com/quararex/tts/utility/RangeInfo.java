package com.quararex.tts.utility;

/**
 * Holds a position together with a minimum and maximum; a bound of -1 means it has not been set.
 */
public final class RangeInfo {
    public int position = 0;
    public int minValue = -1;
    public int maxValue = -1;
}
