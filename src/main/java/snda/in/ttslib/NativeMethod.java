/*
 * Native bindings to the speech engine. TtsPlayer constructs it, SpeakTask feeds it text through
 * TtsSpeak, and SynthesisTask pulls 16-bit samples with TtsNextBuffer.
 */
package snda.in.ttslib;

class NativeMethod {
	public native boolean TtsConstruct(String engineRes, String maleRes, String femaleRes,
			String configStr, int sampleRate, int voicetype);

	public native boolean TtsDestruct();

	public native boolean TtsPause();

	public native boolean TtsResume();

	public native boolean TtsSpeak(String text);

	public native boolean TtsStop();

	/**
	 * SynthesisTask reads -1 as not ready, -2 as the end, and any other value as the number of
	 * samples filled.
	 */
	public native int TtsNextBuffer(short[] buffer);

	public native boolean TtsSetEchoDecay(float value);

	public native boolean TtsSetEchoDelay(float value);

	public native boolean TtsSetEchoInitVolume(float value);

	public native boolean TtsSetPitchMode(int value);

	public native boolean TtsSetPitchScale(float value);

	public native boolean TtsSetSpeedScale(float value);
}
