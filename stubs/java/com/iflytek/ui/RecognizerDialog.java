/*
 * Stand-in for iFlytek's speech SDK (com.iflytek.ui, outside code; the real dialog records the
 * voice and recognises it in iFlytek's cloud): here the user types the phrase. On confirm the
 * dialog closes and hands the text back as the only, last result, then onEnd(null); empty text
 * ends with an error. Back cancels through the dialog's own cancel listener.
 */
package com.iflytek.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

public class RecognizerDialog extends Dialog {

	/** iFlytek's code for "no speech heard". */
	private static final int ERROR_NO_SPEECH = 10118;
	private final EditText mPhrase;
	private RecognizerDialogListener mListener;

	public RecognizerDialog(Context context, String params) {
		super(context);
		setTitle("请输入语音指令");
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		mPhrase = new EditText(context);
		mPhrase.setSingleLine(true);
		content.addView(mPhrase);
		Button ok = new Button(context);
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		content.addView(ok);
		setContentView(content);
	}

	public void setListener(RecognizerDialogListener listener) {
		mListener = listener;
	}

	/** Engine, its parameters and grammar only steer the cloud recogniser; typed text needs none. */
	public void setEngine(String engine, String params, String grammar) {
	}

	@Override
	public void show() {
		mPhrase.setText("");
		super.show();
	}

	private void finish() {
		String text = mPhrase.getText().toString().trim();
		dismiss();
		if (mListener == null) {
			return;
		}
		if (text.length() == 0) {
			mListener.onEnd(new SpeechError(ERROR_NO_SPEECH, "没有输入语音指令"));
			return;
		}
		ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
		results.add(new RecognizerResult(text));
		mListener.onResults(results, true);
		mListener.onEnd(null);
	}
}
