/*
 * Exercises WheelView and MoveLine directly, with a plain Application. The wheel must keep its
 * current item within the adapter's range when the adapter shrinks. MoveLine drags must change the
 * Temperature objects passed to setData, but only when the line is editable. The drag helper uses
 * pointX and pointY to aim each touch exactly at a point.
 */
package com.galdarix.internet.conditioner.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.galdarix.internet.conditioner.app.adapter.NumericWheelAdapter;
import com.galdarix.internet.conditioner.app.bean.Temperature;
import com.galdarix.internet.conditioner.app.listener.OnWheelChangedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetRulesTest {

	@Test
	public void wheelKeepsItsCurrentItemAmongTheAdaptersItems() {
		WheelView day = new WheelView(RuntimeEnvironment.getApplication(), null);
		final List<String> changes = new ArrayList<String>();
		day.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				changes.add(oldValue + ">" + newValue);
			}
		});
		day.setAdapter(new NumericWheelAdapter(1, 31));
		// Index 30 is day 31, and the listener records 0>30.
		day.setCurrentItem(30);
		// the month turns to February: day 31 becomes day 28, and the listeners hear it
		day.setAdapter(new NumericWheelAdapter(1, 28));
		// The 28-item adapter clamps index 30 to its last index, 27.
		assertEquals(27, day.getCurrentItem());
		assertEquals("[0>30, 30>27]", changes.toString());
		day.setCurrentItem(day.getCurrentItem(), true);
		// Index 40 is out of range on a non-cyclic wheel, so it is ignored.
		day.setCurrentItem(40);
		assertEquals(27, day.getCurrentItem());
		day.setCyclic(true);
		day.setCurrentItem(29);
		// On a cyclic wheel with 28 items, 29 wraps to 29 - 28 = 1.
		assertEquals(1, day.getCurrentItem());
	}

	@Test
	public void editableMoveLineDragsThePointsOfTheGivenList() {
		MoveLine line = new MoveLine(RuntimeEnvironment.getApplication(), null);
		DisplayMetrics dm = new DisplayMetrics();
		dm.widthPixels = 480;
		dm.heightPixels = 800;
		line.setWindowsWH(dm);
		List<Temperature> temps = new ArrayList<Temperature>();
		for (int i = 0; i < MoveLine.SLOTS; i++) {
			// Slot i is 22:00 plus i half hours, wrapping at midnight, so slot 2 is 23:00 and slot
			// 4 is 00:00; the first six slots hold 24 and the rest 0.
			temps.add(new Temperature(String.format("%02d:%02d", (22 + i / 2) % 24, i % 2 * 30), i < 6 ? 24 : 0));
		}
		Temperature third = temps.get(2);
		line.setData(temps, true);
		// The height is fixed at 300, and the width is left to the line itself.
		line.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		line.layout(0, 0, line.getMeasuredWidth(), 300);

		drag(line, 2, 24, 28);
		// The drag changes the given object in place.
		assertSame(third, temps.get(2));
		assertEquals(28, third.temperature);
		drag(line, 3, 24, 40);
		// Aiming 50 pixels above MAX_TEMPERATURE's height stops the point at 30.
		assertEquals(30, temps.get(3).temperature);
		// a point at 0 lies outside the curve's range and cannot be picked
		drag(line, 10, 16, 20);
		assertEquals(0, temps.get(10).temperature);
		// the viewers' lines are not editable
		line.setData(temps, false);
		drag(line, 2, 28, 20);
		assertEquals(28, third.temperature);
	}

	private static void drag(MoveLine line, int index, int from, int to) {
		float x = line.pointX(index);
		// Targets above MAX_TEMPERATURE are aimed 50 pixels beyond its y.
		float toY = line.pointY(Math.min(to, MoveLine.MAX_TEMPERATURE))
				- (to > MoveLine.MAX_TEMPERATURE ? 50 : 0);
		line.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, line.pointY(from), 0));
		line.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, toY, 0));
		line.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, toY, 0));
	}
}
