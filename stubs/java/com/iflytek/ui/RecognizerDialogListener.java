/*
 * Stand-in for iFlytek's speech SDK (com.iflytek.ui, outside code): what RecognizerDialog reports.
 */
package com.iflytek.ui;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

public interface RecognizerDialogListener {

	void onResults(ArrayList<RecognizerResult> results, boolean isLast);

	/** End of recognition; error is null when the results are complete. */
	void onEnd(SpeechError error);
}
