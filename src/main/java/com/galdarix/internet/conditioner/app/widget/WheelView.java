/*
 * Shows a wheel in which currentItem is the item at the centre and scrollingOffset is how far the
 * drawn items sit from their rest place. Drags come through the GestureDetector's onScroll, and
 * flings through the Scroller driven by the posted animation runnable. Both feed doScroll, which
 * turns each whole item height of offset into a step of currentItem through setCurrentItem. When
 * motion ends, settle animates the remaining part of an item to 0 or to one item. The settling
 * flag tells the runnable whether its finished run was a fling, which still needs a settle, or the
 * settle itself.
 */
package com.galdarix.internet.conditioner.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.galdarix.internet.conditioner.app.adapter.WheelAdapter;
import com.galdarix.internet.conditioner.app.listener.OnWheelChangedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel over the items of a WheelAdapter, chosen by index. Dragging or flinging moves the
 * current item; when the wheel stops it settles on the nearest item. A cyclic wheel wraps from the
 * last item to the first. Every change of the current item is reported to the changing listeners.
 */
public class WheelView extends View {
	/**
	 * Five rows show; the measured height is five item heights.
	 */
	private static final int VISIBLE_ITEMS = 5;
	private static final int SETTLE_DURATION = 300;

	/** Text size in pixels; callers set it after construction, so it is read when measuring and drawing. */
	public int TEXT_SIZE;

	private WheelAdapter adapter;
	private int currentItem;
	private boolean cyclic;
	private String label;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	// pixels the items are drawn below their rest place while dragging or settling
	private int scrollingOffset;
	/**
	 * Last Scroller Y, so each frame passes only the change since the one before.
	 */
	private int lastScrollY;
	private boolean settling;
	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();

	private final Runnable animation = new Runnable() {
		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			doScroll(y - lastScrollY);
			lastScrollY = y;
			// doScroll force-finishes the scroller at a non-cyclic end, which also ends this loop.
			if (more && !scroller.isFinished()) {
				post(this);
			} else if (!settling) {
				settle();
			} else {
				// The settle run is over, so any rounding left in the offset is dropped.
				settling = false;
				scrollingOffset = 0;
				invalidate();
			}
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 18sp in pixels; a scaledDensity of 2 gives 36 px text and 72 px items.
		TEXT_SIZE = Math.round(18 * context.getResources().getDisplayMetrics().scaledDensity);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops any fling or settle so the finger takes over.
				scroller.forceFinished(true);
				removeCallbacks(animation);
				settling = false;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is the old Y minus the new, so it is negated: a finger moving down 10
				// px adds 10 to the offset and brings earlier items toward the centre.
				doScroll((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				lastScrollY = 0;
				// Starts at 0 with very wide bounds, so the fling ends by friction only; doScroll
				// applies the travel frame by frame.
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				post(animation);
				return true;
			}
		});
		itemPaint.setColor(Color.GRAY);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setColor(Color.BLACK);
		valuePaint.setTypeface(Typeface.DEFAULT_BOLD);
		linePaint.setColor(0xFF7FA7D1);
		linePaint.setStrokeWidth(2);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		scrollingOffset = 0;
		int count = itemsCount();
		// a shorter adapter (28 days after 31) keeps the index inside its items
		if (count > 0 && currentItem >= count) {
			setCurrentItem(count - 1);
		}
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * An index outside the items wraps round on a cyclic wheel and is clamped to the ends otherwise.
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = itemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			// With 12 items, a cyclic wheel turns -1 into 11 and 13 into 1; otherwise -1 becomes 0
			// and 13 becomes 11.
			index = cyclic ? (index % count + count) % count : Math.max(0, Math.min(index, count - 1));
		}
		if (index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		// A copy is iterated, so a listener may add listeners during the callback.
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			l.onChanged(this, old, index);
		}
		if (animated) {
			// Half an item is not above h / 2, so settle aims at 0 and the new item slides in over
			// half an item.
			scrollingOffset = (index > old ? 1 : -1) * getItemHeight() / 2;
			settle();
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private int itemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private int getItemHeight() {
		return Math.max(1, TEXT_SIZE * 2);
	}

	private void doScroll(int delta) {
		int count = itemsCount();
		if (count == 0) {
			return;
		}
		int h = getItemHeight();
		scrollingOffset += delta;
		// Whole items passed: with h 72, an offset of 150 gives 2 items, so the current item goes
		// back 2 and 6 px remain; the division truncates toward zero for negative offsets too.
		int items = scrollingOffset / h;
		int pos = currentItem - items;
		if (cyclic) {
			pos = (pos % count + count) % count;
		} else if (pos < 0) {
			// At an end only the steps that are left are taken, so the offset keeps the rest.
			items = currentItem;
			pos = 0;
		} else if (pos >= count) {
			items = currentItem - count + 1;
			pos = count - 1;
		}
		scrollingOffset -= items * h;
		// Pulling past an end is cancelled and any fling is stopped, so the wheel cannot
		// overshoot.
		if (!cyclic && ((pos == 0 && scrollingOffset > 0) || (pos == count - 1 && scrollingOffset < 0))) {
			scrollingOffset = 0;
			scroller.forceFinished(true);
		}
		setCurrentItem(pos);
		invalidate();
	}

	/**
	 * Moves the wheel from a part-way position onto the nearest item.
	 */
	private void settle() {
		int h = getItemHeight();
		// More than half an item goes on to the next item, otherwise back; with h 72 and offset 40
		// the target is 72, doScroll then counts one whole item, steps currentItem and brings the
		// offset to 0.
		int target = scrollingOffset > h / 2 ? h : (scrollingOffset < -h / 2 ? -h : 0);
		if (target == scrollingOffset) {
			scrollingOffset = 0;
			invalidate();
			return;
		}
		settling = true;
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, target - scrollingOffset, SETTLE_DURATION);
		post(animation);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return true;
		}
		gestureDetector.onTouchEvent(event);
		int action = event.getAction();
		// A lift with no fling running settles here; when onFling has just started the scroller,
		// the animation settles once the fling ends.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
			settle();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		applyTextSize();
		// Digit width times the longest item plus two digits of margin, plus the label's width.
		int chars = adapter == null ? 2 : Math.max(1, adapter.getMaximumLength());
		float width = itemPaint.measureText("0") * (chars + 2) + (label == null ? 0 : valuePaint.measureText(label));
		int height = getItemHeight() * VISIBLE_ITEMS;
		setMeasuredDimension(resolveSize((int) width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	private void applyTextSize() {
		itemPaint.setTextSize(TEXT_SIZE);
		valuePaint.setTextSize(TEXT_SIZE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		applyTextSize();
		int h = getItemHeight();
		float centerY = getHeight() / 2f;
		float labelWidth = label == null ? 0 : valuePaint.measureText(label) + TEXT_SIZE / 4f;
		float textX = (getWidth() - labelWidth) / 2f;
		canvas.drawLine(0, centerY - h / 2f, getWidth(), centerY - h / 2f, linePaint);
		canvas.drawLine(0, centerY + h / 2f, getWidth(), centerY + h / 2f, linePaint);
		int count = itemsCount();
		// One row more on each side than half the visible count, so rows scrolled partly into view
		// are still drawn.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half && count > 0; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			float y = centerY + i * h + scrollingOffset;
			// Only the item within half an item of the centre uses the bold, black paint.
			boolean centered = Math.abs(y - centerY) < h / 2f;
			Paint p = centered ? valuePaint : itemPaint;
			p.setTextAlign(Paint.Align.CENTER);
			// Alpha fades with distance from the centre down to 40; with h 72 and half 3, a row
			// 108 px away gets 255 - 100 = 155.
			p.setAlpha(Math.max(40, 255 - (int) (Math.abs(y - centerY) * 200 / (h * half))));
			canvas.drawText(text, textX, y + TEXT_SIZE / 3f, p);
		}
		if (label != null) {
			valuePaint.setAlpha(255);
			valuePaint.setTextAlign(Paint.Align.LEFT);
			float valueWidth = adapter == null ? 0 : itemPaint.measureText("0") * adapter.getMaximumLength();
			// The label sits right of the centred value, past half the width of the longest item.
			canvas.drawText(label, textX + valueWidth / 2f + TEXT_SIZE / 4f, centerY + TEXT_SIZE / 3f, valuePaint);
		}
	}
}
