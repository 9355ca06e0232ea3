/*
 * Bottom action sheet built as GONE and slid in and out on demand. The constructor adds the cancel
 * row first; each addButton call inserts new rows just above it, so cancel stays last and
 * mButtons, which holds only the added buttons, matches the order of adding. setListener reaches
 * those buttons by that order. show and dismiss switch visibility, start a slide animation and
 * return early when the sheet is already in that state.
 */
package com.galdarix.internet.conditioner.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.galdarix.internet.conditioner.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom action sheet, hidden until show(). Buttons are numbered in the order they are added
 * (setListener's index); a cancel button that only closes the sheet always stays last.
 */
public class BaseBottomMenu extends LinearLayout {

	private static final long ANIM_MS = 250;
	private final List<Button> mButtons = new ArrayList<Button>();
	private final View mCancel;

	public BaseBottomMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setVisibility(View.GONE);
		// The cancel row uses the same layout as the other rows; inflating without attaching
		// leaves addView to decide its place.
		mCancel = inflateButton();
		((Button) mCancel.findViewById(R.id.bottomButton)).setText(R.string.cancel);
		mCancel.findViewById(R.id.bottomButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		addView(mCancel);
	}

	private View inflateButton() {
		return LayoutInflater.from(getContext()).inflate(R.layout.base_bottom_menu_button, this, false);
	}

	public void addButton(String... names) {
		for (String name : names) {
			View item = inflateButton();
			Button button = (Button) item.findViewById(R.id.bottomButton);
			button.setText(name);
			mButtons.add(button);
			// Inserting at the cancel row's index pushes cancel down: after adding "A" and "B" the
			// rows are A, B, cancel, and setListener(1) reaches B.
			addView(item, indexOfChild(mCancel));
		}
	}

	public void addButton(Button... buttons) {
		for (Button button : buttons) {
			mButtons.add(button);
			// The button must have no parent yet, or Android's addView throws
			// IllegalStateException.
			addView(button, indexOfChild(mCancel));
		}
	}

	public void setListener(int index, View.OnClickListener listener) {
		// Cancel is not counted; an index past the added buttons throws IndexOutOfBoundsException.
		mButtons.get(index).setOnClickListener(listener);
	}

	public void show() {
		if (getVisibility() == View.VISIBLE) {
			return;
		}
		setVisibility(View.VISIBLE);
		startAnimation(slide(1f, 0f));
	}

	public void dismiss() {
		if (getVisibility() != View.VISIBLE) {
			return;
		}
		setVisibility(View.GONE);
		startAnimation(slide(0f, 1f));
	}

	/**
	 * fromY and toY are fractions of the sheet's own height: 1 is one full height below its place,
	 * 0 is in place.
	 */
	private Animation slide(float fromY, float toY) {
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, fromY,
				Animation.RELATIVE_TO_SELF, toY);
		anim.setDuration(ANIM_MS);
		return anim;
	}
}
