/*
 * Stand-in for iFlytek's speech SDK (com.iflytek.speech, outside code): one piece of recognised
 * text.
 */
package com.iflytek.speech;

public class RecognizerResult {

	public String text;

	public RecognizerResult(String text) {
		this.text = text;
	}
}
