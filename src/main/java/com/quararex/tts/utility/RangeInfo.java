package com.quararex.tts.utility;

/**
 * Holds a level together with a minimum and maximum version; a bound of -1 means it has not been set.
 */
public final class RangeInfo {
    public int level = 0;
    public int minVersion = -1;
    public int maxVersion = -1;
}
