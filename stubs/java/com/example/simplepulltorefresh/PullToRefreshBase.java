// Stand-in for the pull-to-refresh library of package com.example.simplepulltorefresh, which no
// registry serves. It wraps a refreshable view: pulling it down from its top calls
// onPullDownToRefresh, and the subclass calls onPullUpToRefresh when scroll loading reaches the
// end, once until onPullUpRefreshComplete. It adds no rows to the wrapped view.
package com.example.simplepulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	protected T mRefreshableView;
	private OnRefreshListener<T> mRefreshListener;
	private final TextView mHeader;
	private final int mTouchSlop;
	private boolean mPullRefreshEnabled = true;
	private boolean mPullLoadEnabled = false;
	private boolean mScrollLoadEnabled = false;
	private boolean mHasMoreData = true;
	private boolean mPullingDown = false;
	private boolean mRefreshingDown = false;
	private boolean mLoadingUp = false;
	private float mDownY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setPadding(0, mTouchSlop, 0, mTouchSlop);
		mHeader.setText("下拉刷新");
		mHeader.setVisibility(View.GONE);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the wrapped view shows its first row at the top. */
	protected abstract boolean isReadyForPullDown();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mRefreshListener = listener;
	}

	public void setPullRefreshEnabled(boolean enabled) {
		mPullRefreshEnabled = enabled;
	}

	public void setPullLoadEnabled(boolean enabled) {
		mPullLoadEnabled = enabled;
	}

	public void setScrollLoadEnabled(boolean enabled) {
		mScrollLoadEnabled = enabled;
	}

	public void setHasMoreData(boolean hasMoreData) {
		mHasMoreData = hasMoreData;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mHeader.setText(label);
	}

	public void onPullDownRefreshComplete() {
		mRefreshingDown = false;
		mHeader.setVisibility(View.GONE);
	}

	public void onPullUpRefreshComplete() {
		mLoadingUp = false;
	}

	/** Called by the subclass when the user has scrolled to the last row. */
	protected void onReachedEnd() {
		if ((mScrollLoadEnabled || mPullLoadEnabled) && mHasMoreData && !mLoadingUp && mRefreshListener != null) {
			mLoadingUp = true;
			mRefreshListener.onPullUpToRefresh(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPullingDown = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mPullRefreshEnabled && !mRefreshingDown && ev.getY() - mDownY > mTouchSlop && isReadyForPullDown()) {
				mPullingDown = true;
				mHeader.setVisibility(View.VISIBLE);
			}
			break;
		}
		return mPullingDown;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mPullingDown) {
			return false;
		}
		float pulled = Math.max(0, ev.getY() - mDownY) / 2;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			mRefreshableView.setTranslationY(pulled);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPullingDown = false;
			mRefreshableView.setTranslationY(0);
			if (pulled > mTouchSlop && mRefreshListener != null) {
				mRefreshingDown = true;
				mRefreshListener.onPullDownToRefresh(this);
			} else {
				mHeader.setVisibility(View.GONE);
			}
			break;
		}
		return true;
	}
}
