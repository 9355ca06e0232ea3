/*
 * Stand-in for iFlytek's speech SDK (com.iflytek.speech, outside code; the real one speaks through
 * iFlytek's cloud): this player speaks nothing. playText reports onPlayBegin at once and onEnd(null)
 * after the time the text would take to say, both on the main looper; cancel drops what is pending.
 */
package com.iflytek.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SynthesizerPlayer {

	private static final long MS_PER_CHAR = 150;
	private static final long MIN_MS = 1000;
	private final Handler mMain = new Handler(Looper.getMainLooper());
	private Runnable mBegin;
	private Runnable mEnd;

	private SynthesizerPlayer() {
	}

	public static SynthesizerPlayer createSynthesizerPlayer(Context context, String params) {
		return new SynthesizerPlayer();
	}

	/** Voices are not told apart: nothing is spoken. */
	public void setVoiceName(String name) {
	}

	public void playText(String text, String params, final SynthesizerPlayerListener listener) {
		cancel();
		mBegin = new Runnable() {
			@Override
			public void run() {
				listener.onPlayBegin();
			}
		};
		mEnd = new Runnable() {
			@Override
			public void run() {
				mEnd = null;
				listener.onEnd(null);
			}
		};
		mMain.post(mBegin);
		mMain.postDelayed(mEnd, Math.max(MIN_MS, MS_PER_CHAR * (text == null ? 0 : text.length())));
	}

	public void cancel() {
		if (mBegin != null) {
			mMain.removeCallbacks(mBegin);
		}
		if (mEnd != null) {
			mMain.removeCallbacks(mEnd);
		}
		mBegin = null;
		mEnd = null;
	}
}
