package com.quararex.tts.util;

/**
 * Held by HttpManager; its calls are all static, so the helper carries no state of its own.
 */
public final class HttpHelper {
}
