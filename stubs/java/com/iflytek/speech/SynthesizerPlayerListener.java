/*
 * Stand-in for iFlytek's speech SDK (com.iflytek.speech, outside code): what SynthesizerPlayer
 * reports while it plays a text.
 */
package com.iflytek.speech;

public interface SynthesizerPlayerListener {

	void onBufferPercent(int percent, int beginPos, int endPos);

	void onPlayBegin();

	void onPlayPaused();

	void onPlayPercent(int percent, int beginPos, int endPos);

	void onPlayResumed();

	/** End of the text; error is null when it played through. */
	void onEnd(SpeechError error);
}
