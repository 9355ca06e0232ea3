/*
 * Draws a chart of temperatures wider than the screen and lets the user drag its points up and
 * down. setWindowsWH supplies the screen size that fixes the slot width and the view height, and
 * setData supplies the list. onMeasure sizes the view to 49 slots, and onDraw paints the grid, the
 * labels, the curve and the point being dragged. Touch handling finds the point under the finger
 * with pointAt and turns vertical movement into whole degrees written back into the list. While a
 * drag runs it holds the enclosing scroll view still, and SleepShopLine reuses the static yOf and
 * drawCurve.
 */
package com.galdarix.internet.conditioner.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.galdarix.internet.conditioner.app.bean.Temperature;

import java.util.List;

/**
 * The sleep curve over its 48 half-hour points, wider than the screen inside a
 * HorizontalScrollViewCustom. Points at 0 lie outside the curve's time range and are not drawn.
 * When editable, a point dragged up or down changes the temperature of that same Temperature in
 * the list given to setData, between 16 and 30.
 */
public class MoveLine extends View {
	/**
	 * Only the measured width uses this count; the drawn points follow the size of the list.
	 */
	static final int SLOTS = 48;
	static final int MIN_TEMPERATURE = 16;
	static final int MAX_TEMPERATURE = 30;

	private List<Temperature> temperatures;
	private boolean editable;
	/**
	 * When null or not positive, the slot width falls back to 48dp and the height to 200dp.
	 */
	private DisplayMetrics dm;
	private HorizontalScrollViewCustom scroll;
	/**
	 * Index of the point under the finger, or -1 while no drag runs; onDraw enlarges this point
	 * and prints its value.
	 */
	private int dragIndex = -1;
	private final float density;
	private final Paint gridPaint = new Paint();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MoveLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		gridPaint.setColor(0xFFDDDDDD);
		textPaint.setColor(Color.GRAY);
		textPaint.setTextSize(12 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(0xFF3F9BD9);
		linePaint.setStrokeWidth(3 * density);
		pointPaint.setColor(0xFFFF8C00);
	}

	public void setWindowsWH(DisplayMetrics dm) {
		this.dm = dm;
		requestLayout();
	}

	/**
	 * Keeps the list itself, not a copy: when editable, dragging writes into its points.
	 */
	public void setData(List<Temperature> temperatures, boolean editable) {
		this.temperatures = temperatures;
		this.editable = editable;
		dragIndex = -1;
		requestLayout();
		invalidate();
	}

	public void setScroll(HorizontalScrollViewCustom scroll) {
		this.scroll = scroll;
	}

	public void refresh() {
		invalidate();
	}

	float slotWidth() {
		// A tenth of the screen width, so about ten slots show at once; a 1080 px screen gives 108
		// px per slot.
		return dm != null && dm.widthPixels > 0 ? dm.widthPixels / 10f : 48 * density;
	}

	float pointX(int index) {
		// Index 0 sits one slot in from the left, which leaves the first slot for the degree
		// labels drawn at half a slot.
		return slotWidth() * (index + 1);
	}

	float pointY(int temperature) {
		return yOf(temperature, chartTop(), chartBottom());
	}

	private float chartTop() {
		return textPaint.getTextSize() * 2;
	}

	private float chartBottom() {
		return getHeight() - textPaint.getTextSize() * 2;
	}

	static float yOf(int temperature, float top, float bottom) {
		// Values are clamped to 16..30 and mapped linearly, so 30 lands on top and 16 on bottom;
		// with top 24 and bottom 424, a value of 23 gives 24 + 7 * 400 / 14 = 224.
		int t = Math.max(MIN_TEMPERATURE, Math.min(MAX_TEMPERATURE, temperature));
		return top + (MAX_TEMPERATURE - t) * (bottom - top) / (MAX_TEMPERATURE - MIN_TEMPERATURE);
	}

	/**
	 * Draws the points that are not 0, joining neighbours that both belong to the curve.
	 */
	static void drawCurve(Canvas canvas, List<Temperature> temps, float left, float step, float top,
			float bottom, Paint line, Paint point, float radius) {
		if (temps == null) {
			return;
		}
		for (int i = 0; i < temps.size(); i++) {
			int t = temps.get(i).temperature;
			// A 0 is skipped, and because of the check below no segment joins a neighbour to it.
			if (t == 0) {
				continue;
			}
			float x = left + i * step;
			float y = yOf(t, top, bottom);
			// Each point draws only the segment to its right neighbour, so each joined pair gets
			// one line.
			if (i + 1 < temps.size() && temps.get(i + 1).temperature != 0) {
				canvas.drawLine(x, y, x + step, yOf(temps.get(i + 1).temperature, top, bottom), line);
			}
			canvas.drawCircle(x, y, radius, point);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A third of the screen height; resolveSize lets an exact or at-most size from the parent
		// win.
		int height = dm != null && dm.heightPixels > 0 ? dm.heightPixels / 3 : (int) (200 * density);
		// One slot for the labels plus one for each of the 48 points.
		setMeasuredDimension((int) (slotWidth() * (SLOTS + 1)), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float top = chartTop();
		float bottom = chartBottom();
		float text = textPaint.getTextSize();
		for (int t = MIN_TEMPERATURE; t <= MAX_TEMPERATURE; t += 2) {
			float y = yOf(t, top, bottom);
			canvas.drawLine(slotWidth() / 2, y, getWidth(), y, gridPaint);
			canvas.drawText(t + "℃", slotWidth() / 2, y + text / 3, textPaint);
		}
		if (temperatures == null) {
			return;
		}
		// Every other point gets a vertical grid line and its time label, which on half-hour
		// points makes one per hour.
		for (int i = 0; i < temperatures.size(); i += 2) {
			float x = pointX(i);
			canvas.drawLine(x, top, x, bottom, gridPaint);
			canvas.drawText(String.valueOf(temperatures.get(i).time), x, getHeight() - text / 2, textPaint);
		}
		drawCurve(canvas, temperatures, pointX(0), slotWidth(), top, bottom, linePaint, pointPaint, 4 * density);
		if (dragIndex >= 0 && dragIndex < temperatures.size()) {
			int t = temperatures.get(dragIndex).temperature;
			float x = pointX(dragIndex);
			float y = yOf(t, top, bottom);
			canvas.drawCircle(x, y, 8 * density, pointPaint);
			canvas.drawText(t + "℃", x, y - 10 * density, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!editable || temperatures == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragIndex = pointAt(event.getX(), event.getY());
			if (dragIndex < 0) {
				// A miss returns false, so the gesture is left to the scroll view and the parents.
				return false;
			}
			if (scroll != null) {
				// Both the custom scroll view and any intercepting parent are stopped, so vertical
				// drags are not taken as scrolls.
				scroll.setCanMove(false);
			}
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragIndex >= 0) {
				// unit is the pixel height of one degree, and the finger's Y inverts yOf, rounded
				// to a whole degree; with top 24 and unit 400/14, a Y of 224 gives 30 - 7 = 23.
				float unit = (chartBottom() - chartTop()) / (MAX_TEMPERATURE - MIN_TEMPERATURE);
				int t = MAX_TEMPERATURE - Math.round((event.getY() - chartTop()) / unit);
				temperatures.get(dragIndex).temperature = Math.max(MIN_TEMPERATURE, Math.min(MAX_TEMPERATURE, t));
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragIndex = -1;
			if (scroll != null) {
				scroll.setCanMove(true);
			}
			invalidate();
			return true;
		default:
			return true;
		}
	}

	/**
	 * The index of the curve point under (x, y), or -1; points at 0 are not part of the curve.
	 */
	private int pointAt(float x, float y) {
		// Rounds x to the nearest point column; x at 2.4 slot widths gives round(2.4) - 1 = 1.
		int i = Math.round(x / slotWidth()) - 1;
		if (i < 0 || i >= temperatures.size() || temperatures.get(i).temperature == 0) {
			return -1;
		}
		// The vertical reach is half a slot but at least 20dp, so the points stay easy to grab
		// when slots are narrow.
		float reach = Math.max(slotWidth() / 2, 20 * density);
		return Math.abs(y - pointY(temperatures.get(i).temperature)) <= reach ? i : -1;
	}
}
