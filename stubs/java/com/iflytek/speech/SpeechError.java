/*
 * Stand-in for iFlytek's speech SDK (com.iflytek.speech, outside code): an error code with its
 * description.
 */
package com.iflytek.speech;

public class SpeechError {

	private final int mCode;
	private final String mDesc;

	public SpeechError(int code, String desc) {
		mCode = code;
		mDesc = desc;
	}

	public int getErrorCode() {
		return mCode;
	}

	public String getErrorDesc() {
		return mDesc;
	}
}
