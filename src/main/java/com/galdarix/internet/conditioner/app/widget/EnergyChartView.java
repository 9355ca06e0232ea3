/*
 * Bar chart of energy items: setData stores the items, the average and a unit, then asks for a
 * redraw. onDraw scales the bars to the larger of the average and the largest value, labels only
 * every few bars so text does not overlap, and draws the average line over the bars. shortLabel
 * and labelEvery are shared with EnergyCurveView, which uses the same label rules.
 */
package com.galdarix.internet.conditioner.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.galdarix.internet.conditioner.app.bean.EnergyItem;

import java.util.List;

/**
 * Bars of the items' energy values, labelled with their dates plus the unit, and a line at the
 * average value.
 */
public class EnergyChartView extends View {
	private List<EnergyItem> items;
	/**
	 * Also takes part in scaling, so the average line stays inside the plot.
	 */
	private float average;
	private String unit = "";
	private final float density;
	private final Paint axisPaint = new Paint();
	private final Paint barPaint = new Paint();
	private final Paint avePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public EnergyChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		axisPaint.setColor(Color.GRAY);
		barPaint.setColor(0xFF3F9BD9);
		avePaint.setColor(Color.RED);
		avePaint.setStrokeWidth(2 * density);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(10 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setData(List<EnergyItem> items, float averageValue, String unit) {
		this.items = items;
		this.average = averageValue;
		// A null unit becomes "", so labels never show the text "null".
		this.unit = unit == null ? "" : unit;
		invalidate();
	}

	/**
	 * "2024-03" is shown as "03"; other dates as they are.
	 */
	static String shortLabel(String date) {
		if (date == null) {
			return "";
		}
		int dash = date.lastIndexOf('-');
		// With no dash the whole text is returned; null gives "".
		return dash >= 0 ? date.substring(dash + 1) : date;
	}

	/**
	 * Every how many items a label fits without overlapping its neighbour.
	 */
	static int labelEvery(Paint paint, String sample, float spacing) {
		// With a 20 px wide sample and 10 px between items, ceil(20 * 1.3 / 10) = 3, so every
		// third item gets a label; spacing is floored at 1 so a tiny slot cannot blow the ratio
		// up.
		return Math.max(1, (int) Math.ceil(paint.measureText(sample) * 1.3f / Math.max(1f, spacing)));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize((int) (300 * density), widthMeasureSpec);
		// Without constraints the chart is 300 dp wide and half as high.
		setMeasuredDimension(width, resolveSize(width / 2, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float text = textPaint.getTextSize();
		// Margins follow the text size, so the labels fit left of and below the axes.
		float left = text * 3;
		float right = getWidth() - text;
		float top = text * 2;
		float bottom = getHeight() - text * 2;
		canvas.drawLine(left, bottom, right, bottom, axisPaint);
		canvas.drawLine(left, top, left, bottom, axisPaint);
		// The axes are drawn even when there is no data.
		if (items == null || items.isEmpty()) {
			return;
		}
		float max = average;
		for (EnergyItem item : items) {
			max = Math.max(max, item.value);
		}
		// 20% headroom: a top value of 5 gives a scale of 6; all-zero or negative data gives 1 so
		// the divisions below stay finite.
		max = max > 0 ? max * 1.2f : 1f;
		textPaint.setTextAlign(Paint.Align.RIGHT);
		// The top label shows the scaled maximum, not the largest value.
		canvas.drawText(String.format("%.1f", max), left - 2, top + text / 3, textPaint);
		canvas.drawText("0", left - 2, bottom, textPaint);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Each item gets an equal slot; its bar covers the middle 60% of it.
		float slot = (right - left) / items.size();
		// The first item's label is the width sample for the whole axis.
		int every = labelEvery(textPaint, shortLabel(items.get(0).date) + unit, slot);
		for (int i = 0; i < items.size(); i++) {
			EnergyItem item = items.get(i);
			float x = left + slot * i + slot / 2;
			// Negative values are drawn as empty bars on the baseline.
			float barTop = bottom - Math.max(0, item.value) / max * (bottom - top);
			canvas.drawRect(x - slot * 0.3f, barTop, x + slot * 0.3f, bottom, barPaint);
			if (i % every == 0) {
				canvas.drawText(shortLabel(item.date) + unit, x, bottom + text * 1.3f, textPaint);
			}
		}
		float aveY = bottom - average / max * (bottom - top);
		canvas.drawLine(left, aveY, right, aveY, avePaint);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		// textPaint is shared, so its colour and alignment are set back for the next draw.
		textPaint.setColor(Color.RED);
		canvas.drawText("平均 " + String.format("%.2f", average) + "度", right, aveY - text / 2, textPaint);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}
}
