package com.galdarix.internet.conditioner.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;

/**
 * Modal loading dialog with one message line. The content is built in the constructor, so
 * setMessage works before and after show().
 */
public class ProgressDialog extends Dialog {

	/** Told when the user cancels the dialog (Back or a touch outside). */
	public interface OnCancelListener {
		void onCancel();
	}

	private TextView mMessage;

	/** A cancelable dialog; callers attach their own DialogInterface.OnCancelListener. */
	public ProgressDialog(Context context) {
		this(context, true, null);
	}

	public ProgressDialog(Context context, boolean cancelable, final OnCancelListener listener) {
		super(context, R.style.CustomDialog);
		setContentView(R.layout.custom_view_progress_dialog);
		mMessage = (TextView) findViewById(R.id.tv_msg);
		setCancelable(cancelable);
		if (listener != null) {
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					listener.onCancel();
				}
			});
		}
	}

	public void setMessage(CharSequence msg) {
		mMessage.setText(msg);
	}

	public void setMessage(int resId) {
		mMessage.setText(resId);
	}
}
