/*
 * Draws a horizontal progress bar with a percentage bubble that follows the end of the progress.
 * The constructor reads the attributes and raises the top padding by the bubble height plus
 * offset, so the bar drawn by ProgressBar sits below the bubble, whose top stays at the original
 * padding. onDraw lets ProgressBar draw the bar, then places the bubble centred on the progress
 * end but inside the view, and writes the text in it.
 */
package com.galdarix.internet.conditioner.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.galdarix.internet.conditioner.R;

/**
 * Horizontal progress bar with a bubble above the progress end that shows the percentage. The
 * bubble is the progressIndicator drawable when the layout gives one, a drawn rounded box
 * otherwise. Attributes (R.styleable.SaundProgressBar): progressIndicator, textSize, textColor,
 * textStyle (0 normal, 1 bold, 2 italic), textAlign (0 left, 1 center, 2 right), offset (gap
 * between bubble and bar).
 */
public class SaundProgressBar extends ProgressBar {
	private final Drawable indicator;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int textAlign;
	private final int bubbleTop;
	private final int bubbleHeight;

	public SaundProgressBar(Context context, AttributeSet attrs) {
		// The horizontal style is forced, so layouts need not name it.
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		float density = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SaundProgressBar);
		indicator = a.getDrawable(R.styleable.SaundProgressBar_progressIndicator);
		textPaint.setTextSize(a.getDimension(R.styleable.SaundProgressBar_textSize, 12 * density));
		textPaint.setColor(a.getColor(R.styleable.SaundProgressBar_textColor, Color.WHITE));
		textPaint.setTypeface(Typeface.defaultFromStyle(a.getInt(R.styleable.SaundProgressBar_textStyle, Typeface.NORMAL)));
		// 1 is centre, the default when the layout gives no textAlign.
		textAlign = a.getInt(R.styleable.SaundProgressBar_textAlign, 1);
		int offset = a.getDimensionPixelSize(R.styleable.SaundProgressBar_offset, (int) (2 * density));
		a.recycle();
		bubblePaint.setColor(0xFF3F9BD9);
		bubbleTop = getPaddingTop();
		// Twice the text size; the lower quarter of this height is taken by the arrow.
		bubbleHeight = (int) (textPaint.getTextSize() * 2);
		// The padding keeps the bubble's space above the bar, so the bar is drawn offset pixels
		// below the bubble.
		setPadding(getPaddingLeft(), bubbleTop + bubbleHeight + offset, getPaddingRight(), getPaddingBottom());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int max = getMax();
		// Integer percent, rounded down; a progress of 37 of 200 gives 18%.
		int percent = max > 0 ? getProgress() * 100 / max : 0;
		String text = percent + "%";
		float pad = textPaint.getTextSize() / 2;
		// Sized for "100%", so the bubble keeps one width as the text changes.
		float bubbleWidth = textPaint.measureText("100%") + pad * 2;
		float barLeft = getPaddingLeft();
		float barWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float x = barLeft + (max > 0 ? barWidth * getProgress() / max : 0);
		// Centred on the progress end, then clamped to the view; with a 300 px view, a 60 px
		// bubble and x at 290, left becomes 240.
		float left = Math.max(0, Math.min(x - bubbleWidth / 2, getWidth() - bubbleWidth));
		float arrow = bubbleHeight / 4f;
		// The box leaves out the arrow's height, which lies below it.
		RectF box = new RectF(left, bubbleTop, left + bubbleWidth, bubbleTop + bubbleHeight - arrow);
		if (indicator != null) {
			// The drawable gets the whole bubble height, arrow area included.
			indicator.setBounds((int) box.left, bubbleTop, (int) box.right, bubbleTop + bubbleHeight);
			indicator.draw(canvas);
		} else {
			canvas.drawRoundRect(box, arrow, arrow, bubblePaint);
			// The tip stays at least one arrow width in from the box edges, so the triangle never
			// hangs past the rounded corners.
			float tip = Math.max(box.left + arrow, Math.min(x, box.right - arrow));
			Path path = new Path();
			path.moveTo(tip - arrow, box.bottom);
			path.lineTo(tip + arrow, box.bottom);
			path.lineTo(tip, box.bottom + arrow);
			path.close();
			canvas.drawPath(path, bubblePaint);
		}
		float textX;
		if (textAlign == 0) {
			textPaint.setTextAlign(Paint.Align.LEFT);
			textX = box.left + pad;
		} else if (textAlign == 2) {
			textPaint.setTextAlign(Paint.Align.RIGHT);
			textX = box.right - pad;
		} else {
			textPaint.setTextAlign(Paint.Align.CENTER);
			textX = box.centerX();
		}
		// A third of the text size below the centre roughly centres the digits vertically.
		canvas.drawText(text, textX, box.centerY() + textPaint.getTextSize() / 3, textPaint);
	}
}
