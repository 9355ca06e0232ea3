/*
 * Line chart of energy items, with an optional touch marker. onDraw reuses a cached bitmap of the
 * grid, labels and curve, rebuilds it only when it is missing or the view size has changed, and
 * paints the marker for touchIndex over it each frame. A touch goes down through onTouchEvent,
 * which saves the total text once and then calls showPoint on each move to update touchIndex and
 * the TextViews. Release or cancel calls setDown(false), which restores the saved texts and clears
 * the marker. setCanMove(false) ends a running touch the same way.
 */
package com.galdarix.internet.conditioner.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdarix.internet.conditioner.app.bean.EnergyItem;

import java.math.BigDecimal;
import java.util.List;

/**
 * The energy curve over hours, days, weeks, months or a year (step "STEP_HOUR" ... "STEP_YEAR").
 * The chart is drawn once into a bitmap that setData and recycleBitmap drop. When it can move (the
 * landscape screen), a finger on the curve marks the nearest point and writes its value and time
 * into the given TextViews, hiding the title buttons; lifting it brings the texts back.
 */
public class EnergyCurveView extends View {
	private List<EnergyItem> items;
	private String step;
	private TextView temperatureTextView;
	private TextView timeTextView;
	private LinearLayout titleLayout;
	private String timeText;
	private CharSequence totalText;
	/**
	 * When false, touches go to View's normal handling and no marker appears.
	 */
	private boolean canMove;
	/**
	 * True from the first touch until release; it keeps totalText from being saved again on later
	 * events.
	 */
	private boolean down;
	private boolean isSearch;
	private boolean mustSplit;
	private DisplayMetrics dm;
	private Bitmap cache;
	/**
	 * -1 means no marker; otherwise an index into items.
	 */
	private int touchIndex = -1;
	private final float density;
	private final Paint gridPaint = new Paint();
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public EnergyCurveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		gridPaint.setColor(0xFFDDDDDD);
		linePaint.setColor(0xFF3F9BD9);
		linePaint.setStrokeWidth(2 * density);
		pointPaint.setColor(0xFF3F9BD9);
		markPaint.setColor(0xFFFF8C00);
		markPaint.setStrokeWidth(density);
		textPaint.setColor(Color.GRAY);
		textPaint.setTextSize(10 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setTemperatureTextView(TextView tv) {
		temperatureTextView = tv;
	}

	public void setTimeTextView(TextView tv) {
		timeTextView = tv;
	}

	/**
	 * The title the time TextView shows again when the finger is lifted.
	 */
	public void setTimeText(String s) {
		timeText = s;
	}

	public void setLinearLayout(LinearLayout ll) {
		titleLayout = ll;
	}

	public void setCanMove(boolean b) {
		canMove = b;
		if (!b) {
			// Turning moving off also ends a running touch, so the texts come back.
			setDown(false);
		}
	}

	public void setDown(boolean b) {
		// Restores only after an actual touch; the null checks skip views that were never set and
		// a total that was never saved.
		if (!b && down) {
			if (temperatureTextView != null && totalText != null) {
				temperatureTextView.setText(totalText);
			}
			if (timeTextView != null && timeText != null) {
				timeTextView.setText(timeText);
			}
			if (titleLayout != null) {
				titleLayout.setVisibility(View.VISIBLE);
			}
		}
		down = b;
		// Only the marker overlay changes; the cached chart is kept.
		if (!b) {
			touchIndex = -1;
			invalidate();
		}
	}

	public void setWindowsWH(DisplayMetrics dm) {
		this.dm = dm;
		// onMeasure reads dm, so a new layout pass is needed.
		requestLayout();
	}

	public void setData(List<EnergyItem> items, String step) {
		this.items = items;
		this.step = step;
		if (touchIndex >= 0) {
			// Keeps a running marker inside the new data; a null or empty list gives -1, which
			// hides it.
			touchIndex = Math.min(touchIndex, items == null ? -1 : items.size() - 1);
		}
		// Dropping the bitmap makes the next onDraw draw the chart from the new items.
		recycleBitmap();
		invalidate();
	}

	public void recycleBitmap() {
		if (cache != null && !cache.isRecycled()) {
			cache.recycle();
		}
		cache = null;
	}

	public void setIsSearch(boolean b) {
		isSearch = b;
	}

	/**
	 * Draws a dividing line at every point (the search's day mode).
	 */
	public void setMustSplit(boolean b) {
		mustSplit = b;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Screen width and half the screen height when dm is set, else 320 by 200 dp; resolveSize
		// lets the parent's constraints win.
		int width = dm != null && dm.widthPixels > 0 ? dm.widthPixels : (int) (320 * density);
		int height = dm != null && dm.heightPixels > 0 ? dm.heightPixels / 2 : (int) (200 * density);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	private float left() {
		return textPaint.getTextSize() * 3;
	}

	private float right() {
		return getWidth() - textPaint.getTextSize() * 1.5f;
	}

	private float top() {
		return textPaint.getTextSize() * 2;
	}

	private float bottom() {
		return getHeight() - textPaint.getTextSize() * 2;
	}

	private float xOf(int i) {
		int n = items.size();
		// One item sits in the middle; otherwise points spread evenly from edge to edge: with left
		// 30, right 330 and three items, x is 30, 180 and 330.
		return n == 1 ? (left() + right()) / 2 : left() + i * (right() - left()) / (n - 1);
	}

	private float maxValue() {
		float max = 0;
		for (EnergyItem item : items) {
			max = Math.max(max, item.value);
		}
		// Same 20% headroom and fallback of 1 as EnergyChartView.
		return max > 0 ? max * 1.2f : 1f;
	}

	private float yOf(float value, float max) {
		// Negative values sit on the baseline.
		return bottom() - Math.max(0, value) / max * (bottom() - top());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Bitmap.createBitmap throws for a zero size, so nothing is drawn before layout.
		if (getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		if (cache == null || cache.getWidth() != getWidth() || cache.getHeight() != getHeight()) {
			recycleBitmap();
			cache = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			drawChart(new Canvas(cache));
		}
		canvas.drawBitmap(cache, 0, 0, null);
		// The marker is drawn on the live canvas, so a moving finger never redraws the cached
		// chart.
		if (touchIndex >= 0 && items != null && touchIndex < items.size()) {
			float x = xOf(touchIndex);
			float y = yOf(items.get(touchIndex).value, maxValue());
			canvas.drawLine(x, top(), x, bottom(), markPaint);
			canvas.drawCircle(x, y, 6 * density, markPaint);
		}
	}

	private void drawChart(Canvas canvas) {
		float text = textPaint.getTextSize();
		// The grid is drawn even without data, so the empty chart still shows its frame.
		for (int level = 0; level <= 4; level++) {
			float y = top() + (bottom() - top()) * level / 4;
			canvas.drawLine(left(), y, right(), y, gridPaint);
		}
		if (items == null || items.isEmpty()) {
			return;
		}
		float max = maxValue();
		textPaint.setTextAlign(Paint.Align.RIGHT);
		for (int level = 0; level <= 4; level++) {
			float y = top() + (bottom() - top()) * level / 4;
			// Labels run from the scaled maximum down to 0 in quarters: a scale of 6 gives 6.0,
			// 4.5, 3.0, 1.5 and 0.0.
			canvas.drawText(String.format("%.1f", max * (4 - level) / 4), left() - 4, y + text / 3, textPaint);
		}
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Distance between neighbouring points; a single point gets the whole width.
		float spacing = items.size() > 1 ? xOf(1) - xOf(0) : right() - left();
		int every = EnergyChartView.labelEvery(textPaint, label(items.get(0)), spacing);
		for (int i = 0; i < items.size(); i++) {
			float x = xOf(i);
			float y = yOf(items.get(i).value, max);
			if (mustSplit) {
				canvas.drawLine(x, top(), x, bottom(), gridPaint);
			}
			// Each point draws the segment to its right-hand neighbour, so the last one draws
			// none.
			if (i + 1 < items.size()) {
				canvas.drawLine(x, y, xOf(i + 1), yOf(items.get(i + 1).value, max), linePaint);
			}
			canvas.drawCircle(x, y, 3 * density, pointPaint);
			if (i % every == 0) {
				canvas.drawText(label(items.get(i)), x, bottom() + text * 1.4f, textPaint);
			}
		}
	}

	private String label(EnergyItem item) {
		// Search results show the full date text; otherwise only the part after the last dash.
		return isSearch ? String.valueOf(item.date) : EnergyChartView.shortLabel(item.date);
	}

	/**
	 * The touched point's time in words: "14时", "05日", "周一", "2024年3月".
	 */
	private String describe(EnergyItem item) {
		String date = String.valueOf(item.date);
		// Hour and day steps append a unit; other steps split on '-', and a two-part date becomes
		// year and month, while anything else is shown as is.
		if ("STEP_HOUR".equals(step)) {
			return date + "时";
		}
		if ("STEP_DAY".equals(step)) {
			return date + "日";
		}
		String[] parts = date.split("-");
		if (parts.length == 2) {
			return parts[0] + "年" + parts[1] + "月";
		}
		return date;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!canMove || items == null || items.isEmpty()) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				// Keeps parents such as a scroll view or pager from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			// The total is saved only at the start of a touch, so later moves do not overwrite it
			// with a point's value.
			if (!down) {
				totalText = temperatureTextView != null ? temperatureTextView.getText() : null;
				if (titleLayout != null) {
					titleLayout.setVisibility(View.INVISIBLE);
				}
				down = true;
			}
			// fall through: the touched point is shown at once
		case MotionEvent.ACTION_MOVE:
			showPoint(event.getX());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setDown(false);
			return true;
		// Other actions are consumed so the gesture stays with this view.
		default:
			return true;
		}
	}

	private void showPoint(float x) {
		// Linear scan for the point with the closest x; on a tie the lower index is kept.
		int nearest = 0;
		for (int i = 1; i < items.size(); i++) {
			if (Math.abs(xOf(i) - x) < Math.abs(xOf(nearest) - x)) {
				nearest = i;
			}
		}
		touchIndex = nearest;
		EnergyItem item = items.get(nearest);
		if (temperatureTextView != null) {
			// Rounded half-up to one decimal from the float's exact binary value: 3.27 shows as
			// 3.3.
			float value = new BigDecimal(item.value).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
			temperatureTextView.setText(value + "度");
		}
		if (timeTextView != null) {
			timeTextView.setText(describe(item));
		}
		invalidate();
	}
}
