/*
 * Turns a downward drag at the top of the wrapped view into a refresh, showing the header by
 * changing this layout's top padding. onInterceptTouchEvent decides when a pull starts,
 * onTouchEvent follows it, and setState sets the padding and swaps the header's arrow, spinner and
 * label. mState is shared by both touch methods: while it reads refreshing, no pull starts until
 * onRefreshComplete resets it. Subclasses supply the wrapped view through createRefreshableView,
 * which runs inside this constructor, before their own field initialisers.
 */
package com.galdarix.internet.conditioner.app.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;

import java.util.Date;

/**
 * A vertical layout of a header (pull_to_refresh_header) above the refreshable view. The header
 * sits above the top edge (negative top padding); pulling down while the view is at its top draws
 * it in, and releasing once it is fully shown starts a refresh, which lasts until
 * onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * Finger travel per pixel of header shown; a 120 px pull shows 60 px.
	 */
	private static final float FRICTION = 2.0f;
	private static final int STATE_RESET = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	protected final T mRefreshableView;
	private final View mHeader;
	private final ImageView mArrow;
	private final ProgressBar mProgress;
	private final TextView mLabel;
	private final TextView mDate;
	private final int mTouchSlop;
	private int mHeaderHeight;
	/**
	 * Starts at -1, a value of no state, so the first setState(STATE_RESET) passes the equality
	 * check and sets up the header's views.
	 */
	private int mState = -1;
	private float mDownY;
	private boolean mDragging;
	private OnRefreshListener<T> mListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mArrow = (ImageView) mHeader.findViewById(R.id.pull_to_refresh_image);
		mProgress = (ProgressBar) mHeader.findViewById(R.id.pull_to_refresh_progress);
		mLabel = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
		mDate = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text_date);
		mDate.setVisibility(View.GONE);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		setState(STATE_RESET);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its very top, so a pull down means refresh. */
	protected abstract boolean isReadyForPull();

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mListener = listener;
	}

	/** Hides the header again and stamps the update time. Safe to call when no refresh runs. */
	public final void onRefreshComplete() {
		if (mState == STATE_REFRESHING) {
			// The time is stamped only when a refresh was running, so a call with no refresh keeps
			// the old stamp.
			mDate.setText("最后更新：" + DateFormat.format("yyyy-MM-dd kk:mm", new Date()));
			mDate.setVisibility(View.VISIBLE);
		}
		setState(STATE_RESET);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While refreshing, no new pull starts and every touch goes on to the wrapped view.
		if (mState == STATE_REFRESHING) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a downward move past the touch slop, with the view at its top, starts a pull;
			// upward and early moves stay with the child.
			if (!mDragging && ev.getY() - mDownY > mTouchSlop && isReadyForPull()) {
				mDragging = true;
				// The pull is measured from where the slop was crossed, so the header starts
				// moving from zero instead of jumping.
				mDownY = ev.getY();
			}
			break;
		default:
			// Up and cancel end any pending pull before it starts.
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Without an intercepted pull the touch is not consumed here.
		if (!mDragging) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// The pull is the finger distance divided by FRICTION and never negative; the top
			// padding runs from -header height (hidden) to 0 (fully shown) and beyond. With an 80
			// px header and the finger 200 px down, the pull is 100, the padding 20 and the state
			// RELEASE.
			int pull = (int) Math.max(0, (ev.getY() - mDownY) / FRICTION);
			setPadding(getPaddingLeft(), pull - headerHeight(), getPaddingRight(), getPaddingBottom());
			setState(pull >= headerHeight() ? STATE_RELEASE : STATE_PULL);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			// A refresh starts only if the header was fully shown at the lift; otherwise it slides
			// back out of sight.
			if (mState == STATE_RELEASE) {
				setState(STATE_REFRESHING);
				if (mListener != null) {
					mListener.onRefresh(this);
				}
			} else {
				setState(STATE_RESET);
			}
			return true;
		default:
			return true;
		}
	}

	private int headerHeight() {
		// The header is measured once with UNSPECIFIED specs for its natural height and cached; a
		// result of 0 is measured again on the next call.
		if (mHeaderHeight <= 0) {
			mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mHeaderHeight = mHeader.getMeasuredHeight();
		}
		return mHeaderHeight;
	}

	private void setState(int state) {
		if (state == STATE_RESET) {
			setPadding(getPaddingLeft(), -headerHeight(), getPaddingRight(), getPaddingBottom());
		} else if (state == STATE_REFRESHING) {
			setPadding(getPaddingLeft(), 0, getPaddingRight(), getPaddingBottom());
		}
		// The padding above is set even for an unchanged state, since a drag can leave it
		// anywhere; only the header views are skipped.
		if (state == mState) {
			return;
		}
		mState = state;
		mProgress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		mArrow.setVisibility(state == STATE_REFRESHING ? View.GONE : View.VISIBLE);
		mArrow.setImageResource(state == STATE_RELEASE ? R.drawable.pulltorefresh_up_arrow
				: R.drawable.pulltorefresh_down_arrow);
		mLabel.setText(state == STATE_REFRESHING ? R.string.pull_to_refresh_refreshing_label
				: state == STATE_RELEASE ? R.string.pull_to_refresh_release_label
						: R.string.pull_to_refresh_pull_label);
	}
}
