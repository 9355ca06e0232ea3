/*
 * Draws a compact sleep curve sized from the screen width, using MoveLine.drawCurve and
 * MoveLine.yOf with its own spacing so every point in the list fits across the width. setType
 * switches the colours and whether the current point is marked. setExecutivePoint names that point
 * by clock time, which indexOfTime matches against each Temperature's time.
 */
package com.galdarix.internet.conditioner.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.galdarix.internet.conditioner.app.bean.Temperature;

import java.util.List;

/**
 * A small picture of a sleep curve in a list row, its points spread over the width. Type 1 (the
 * main popup) also marks the point the device is executing now.
 */
public class SleepShopLine extends View {
	private List<Temperature> temperatures;
	private DisplayMetrics dm;
	private int type;
	private String executivePoint;
	private final float density;
	private final Paint axisPaint = new Paint();
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint nowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SleepShopLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		axisPaint.setColor(0xFFDDDDDD);
		linePaint.setStrokeWidth(2 * density);
		nowPaint.setColor(Color.RED);
		nowPaint.setStrokeWidth(density);
		setType(0);
	}

	public void setType(int type) {
		this.type = type;
		linePaint.setColor(type == 1 ? 0xFF40B060 : 0xFF3F9BD9);
		pointPaint.setColor(linePaint.getColor());
		invalidate();
	}

	public void setData(List<Temperature> temperatures, DisplayMetrics dm) {
		this.temperatures = temperatures;
		this.dm = dm;
		requestLayout();
		invalidate();
	}

	/**
	 * @param time "HH:mm" of the point being executed; null when none
	 */
	public void setExecutivePoint(String time) {
		executivePoint = time;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Two thirds of the screen width, with the height a quarter of the width; 1080 px gives
		// 720 by 180.
		int width = dm != null && dm.widthPixels > 0 ? dm.widthPixels * 2 / 3 : (int) (200 * density);
		width = resolveSize(width, widthMeasureSpec);
		setMeasuredDimension(width, resolveSize(width / 4, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float pad = 6 * density;
		float bottom = getHeight() - pad;
		canvas.drawLine(pad, bottom, getWidth() - pad, bottom, axisPaint);
		if (temperatures == null || temperatures.isEmpty()) {
			return;
		}
		// The width is shared among the gaps between points, so 48 points over 708 px are 708/47
		// apart; with one point, max(1, ...) keeps the divisor at 1.
		float step = (getWidth() - 2 * pad) / Math.max(1, temperatures.size() - 1);
		MoveLine.drawCurve(canvas, temperatures, pad, step, pad, bottom, linePaint, pointPaint, 2 * density);
		int now = type == 1 ? indexOfTime(temperatures, executivePoint) : -1;
		// A point at 0 is not on the curve, so it gets no mark.
		if (now >= 0 && temperatures.get(now).temperature != 0) {
			float x = pad + now * step;
			canvas.drawLine(x, pad, x, bottom, nowPaint);
			canvas.drawCircle(x, MoveLine.yOf(temperatures.get(now).temperature, pad, bottom), 4 * density, nowPaint);
		}
	}

	/**
	 * The point whose half hour holds time, or -1.
	 */
	static int indexOfTime(List<Temperature> temperatures, String time) {
		int minutes = minutesOf(time);
		// A time that is null or cannot be read gives -1 and skips the loop.
		for (int i = 0; minutes >= 0 && i < temperatures.size(); i++) {
			int start = minutesOf(temperatures.get(i).time);
			// Forward distance from the point's start, taken modulo a day so the half hour after
			// 23:45 wraps past midnight; 00:10 against 23:45 gives ((10 - 1425) % 1440 + 1440) %
			// 1440 = 25, a match.
			if (start >= 0 && ((minutes - start) % 1440 + 1440) % 1440 < 30) {
				return i;
			}
		}
		return -1;
	}

	private static int minutesOf(String time) {
		try {
			String[] parts = time.trim().split(":");
			// A null time, a missing colon or a non-number throws and yields -1.
			return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
		} catch (Exception e) {
			return -1;
		}
	}
}
