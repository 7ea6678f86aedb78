/*
 * Declares native methods that set up, configure, clear and release a voice changer, and process
 * short sample buffers.
 */
package snda.in.voicechange;

public class VoiceChangeProvider {

    public native boolean VoiceChangerInitialize();

    public native boolean VoiceChangerUnInitialize();

    public native boolean VoiceChangerClear();

    public native boolean SetVoiceChanger(int type, float param1, float param2);

    public native int ChangeVoice(short[] data, int len);
}
