/*
 * A plain holder that pairs a task with its text, an enabled flag and an app name.
 */
package com.quararex.tts.service;

public final class TtsInfo {

    public TtsTask task;

    public String text;

    public boolean enabled;

    public String appName;

}
