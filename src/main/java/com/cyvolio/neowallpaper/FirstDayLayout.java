/*
 * Stacks a view over a DailyPaperList and lets vertical drags slide that view between y 0, where
 * it covers the list, and minus its height, where it is fully out of view. onInterceptTouchEvent
 * uses the travel since ACTION_DOWN to decide whether a gesture is a vertical drag of the top view
 * rather than a list scroll. It shares that decision with onTouchEvent through
 * mIsHandledTouchEvent. onTouchEvent moves the view while the finger drags, and on release it
 * animates the view's y to a resting place chosen from the fling velocity or the distance moved.
 */
package com.cyvolio.neowallpaper;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class FirstDayLayout extends FrameLayout{
	private RelativeLayout firstDayView;
	private DailyPaperList dailyPaperList;
	private Context mContext;
	/**
	 * A move counts as vertical only while horizontal travel is at most 0.8 times vertical travel.
	 * For 60 px of vertical travel, 40 px across passes and 50 px across does not.
	 */
	private float horizontalScale = 0.8f;
	private VelocityTracker mVelocityTracker;
	private static final int MAX_SETTLE_DURATION = 400; // ms
	private float mMaximumVelocity;
	private SmoothScrollRunnable mSmoothScrollRunnable;
	private static final int SCROLL_DURATION = 150;
	private float mLastMotionY;
	/**
	 * Set once a move qualifies as a drag of the top view. Later moves keep coming to this layout
	 * until UP or CANCEL.
	 */
	private boolean mIsHandledTouchEvent;
	private float mOrgX;
	private float mOrgY;
	private boolean mIsBeingDragged = false;
	/**
	 * The top view's y at ACTION_DOWN. A release with no velocity within 150 px of this value
	 * snaps back to it.
	 */
	private float mViewOrgY;
	protected long getSmoothScrollDuration() {
		return SCROLL_DURATION;
	}
	
	/**
	 * Finger travel is divided by this before the top view moves, so a 30 px drag moves the view
	 * 20 px.
	 */
	private static final float OFFSET_RADIO = 1.5f;

	public FirstDayLayout(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public FirstDayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public FirstDayLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	public RelativeLayout getFirstDayView()
	{
		return firstDayView;
	}
	
	public DailyPaperList getDailyPaperList()
	{
		return dailyPaperList;
	}
	
	protected void init()
	{
		firstDayView = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.frag_firstday_layout, null);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		firstDayView.setLayoutParams(lp);
		dailyPaperList = new DailyPaperList(mContext);
		dailyPaperList.setLayoutParams(lp);
		dailyPaperList.setId(1001);
		ViewConfiguration.get(getContext());
        mMaximumVelocity = ViewConfiguration.getMaximumFlingVelocity();
        // The list is added first, so the view added second draws above it and is offered touches
        // before it.
        addView(dailyPaperList);
        addView(firstDayView);
	}
	
	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		final int action = event.getAction();

		Log.i("touchevent", "intercept action:"+action);
        
        // The tracker is dropped here so the next gesture starts a fresh one in onTouchEvent.
        // Returning false leaves the ending event with the child.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            // Release the drag
            mIsHandledTouchEvent = false;
            if (mVelocityTracker != null)
            {
            	mVelocityTracker.recycle();
            	mVelocityTracker = null;
            }
            return false;
        }

        // Once a drag has been taken over, keep intercepting until the gesture ends
        if (action != MotionEvent.ACTION_DOWN && mIsHandledTouchEvent) {
            return true;
        }
		
		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				mLastMotionY = event.getY();
				mIsHandledTouchEvent = false;
				mOrgX = event.getX();
				mOrgY = event.getY();
				// onTouchEvent also measures its total travel from mOrgX and mOrgY, which are
				// recorded only here.
				mViewOrgY = firstDayView.getY();
				Log.i("touchevent", "intercept down");
			}
			break;
			case MotionEvent.ACTION_MOVE: {
				Log.i("touchevent", "intercept move orgY:"+mOrgY+" y:"+event.getY()+"  scrollY:"+dailyPaperList.mListView.getScrollY()+"  scr:"+dailyPaperList.getScrollY());
				float deltX = Math.abs(mOrgX - event.getX());
				float deltY = Math.abs(mOrgY - event.getY());
				// Takes the gesture after at least 5 px of mostly vertical travel, except when the
				// top view is fully hidden and the list should scroll instead. That happens when
				// the finger moves up while the list's scrollY is 0, or when the list is away from
				// its first row. So with the view hidden, only a downward drag with the first row
				// at the top pulls the view back.
				if((deltX >= 5f || deltY >= 5f) && deltY !=0 && deltX/deltY <= horizontalScale
						&& !(firstDayView.getY() == -firstDayView.getHeight() && ((dailyPaperList.mListView.getScrollY() == 0 && mOrgY> event.getY()) || !isListViewFirstItemVisible()))){
					mIsHandledTouchEvent = true;
				}else{
					mIsHandledTouchEvent = false;
					return false;
				}
			}
			break;
		}
		return mIsHandledTouchEvent;
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent ev)
	{
		final int action = ev.getAction();
		Log.i("touchevent", "touch action:"+action);
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		boolean ret = false;
		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				mLastMotionY = ev.getY();
				mIsHandledTouchEvent = false;
				Log.i("touchevent", "touch down ");
			}
			break;
			case MotionEvent.ACTION_MOVE: { 
				// deltaY is the step since the previous move, and it drives the view. deltX and
				// deltY are totals since ACTION_DOWN; together with a 3 px threshold here, they
				// decide whether to drag at all.
				float deltaY = ev.getY() - mLastMotionY;
				mLastMotionY = ev.getY();
				float deltX = Math.abs(mOrgX - ev.getX());
				float deltY = Math.abs(mOrgY - ev.getY());
				if((deltX < 3f && deltY < 3 ) || deltY == 0 || deltX/deltY > horizontalScale ||
						(firstDayView.getY() == -firstDayView.getHeight() && ((dailyPaperList.mListView.getScrollY() == 0 && mOrgY> ev.getY()) ||
						!isListViewFirstItemVisible()))){
					mIsHandledTouchEvent = false;
				}else{
					Log.i("touchevent", "start drag");
					ret = true;
					mIsHandledTouchEvent = true;
					pullLayout(deltaY / OFFSET_RADIO);
				}
			}
			break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			{
				// Settles the view when this gesture dragged it, or when a visible view was left
				// between its two resting places.
				if (mIsHandledTouchEvent
						|| (firstDayView.getVisibility() == View.VISIBLE && !(firstDayView.getY() == 0 || firstDayView.getY() == -firstDayView.getHeight()))) {
					mIsHandledTouchEvent = false;
					int velocity = 0;
					float scrollFlag = 0;
					int settle_duration = MAX_SETTLE_DURATION;
					float velocityFlag = 0;
					Interpolator interpolator = null;
					final VelocityTracker velocityTracker = mVelocityTracker;
					// Velocity is measured in pixels per 500 ms and capped at the maximum fling
					// velocity; a positive value means the finger moved down.
					velocityTracker.computeCurrentVelocity(500, mMaximumVelocity);
					velocity = (int) VelocityTrackerCompat.getYVelocity( velocityTracker, -1);
					// A downward fling opens the view to y 0 and an upward fling closes it to
					// minus its height; velocityFlag is the distance left to that target. With no
					// velocity, a release within 150 px of the start returns there in 100 ms.
					// Otherwise a view that started at 0 goes to minus its height, and any other
					// start goes to 0.
					if(velocity > 0){
						velocityFlag = -firstDayView.getY();
						interpolator = new DecelerateInterpolator(1.0f);
						scrollFlag = 0;
					}
					else if(velocity < 0){
						velocityFlag = firstDayView.getHeight() + firstDayView.getY();
						interpolator = new DecelerateInterpolator(1.0f);
						scrollFlag = -firstDayView.getHeight();
					}else{
						velocityFlag = 0;
						scrollFlag = 0;
						interpolator = new AccelerateDecelerateInterpolator();
						if (Math.abs(mViewOrgY - firstDayView.getY()) < 150f) {
							scrollFlag = mViewOrgY;
							settle_duration = 100;
						} else {
							settle_duration = MAX_SETTLE_DURATION;
							if (mViewOrgY == 0) {
								scrollFlag = -firstDayView.getHeight();
							}
							else
								scrollFlag = 0;
						}
					}
					
					// Work out the duration
					if (velocity != 0) {
						// The duration is twice the time the remaining distance takes at the
						// release velocity, capped at 400: 300 px left at a velocity of 3000 gives
						// 2 × 100 = 200 ms.
						settle_duration = 2 * Math.round(1000 * Math.abs(velocityFlag / velocity));
					}
					settle_duration = Math.min(settle_duration, MAX_SETTLE_DURATION);
					// Only the top view's y is animated; the list beneath it does not scroll.
					ValueAnimator valueAnimator = ObjectAnimator.ofFloat(
							firstDayView, "y", scrollFlag);
					valueAnimator.setInterpolator(interpolator);
					valueAnimator.setDuration(settle_duration);
					valueAnimator.start();
				}
				ret = false;
			}
			break;
		}
		
		return ret;
	}
	
	/**
	 * Moves the top view by offset. A downward step while the view is at or below 0 pins it at 0,
	 * and every other step is added as it is. From y -10, a step of +20 reaches +10, and the next
	 * downward step pins the view back at 0. Upward steps have no lower bound here.
	 */
	protected void pullLayout(float offset) {
		float preY = firstDayView.getY();
		Log.i("scroll", Float.toString(offset));
		if (offset > 0 && preY >=  0 ) {
			firstDayView.setY( 0 );
		} else {
			firstDayView.setY( firstDayView.getY() + offset );
		}
	}
	
	private void setScrollTo(int x, int y) {
        scrollTo(x, y);
    }
	
	private void setScrollBy(int x, int y) {
        scrollBy(x, y);
    }
	
	private int getScrollYValue() {
        return getScrollY();
    }
	
	private void smoothScrollTo(int newScrollValue) {
        smoothScrollTo(newScrollValue, getSmoothScrollDuration(), 0);
    }
	
	private void smoothScrollTo(int newScrollValue, long duration, long delayMillis) {
        if (null != mSmoothScrollRunnable) {
            mSmoothScrollRunnable.stop();
        }

        final int oldScrollValue = getScrollYValue();
        final boolean post = oldScrollValue != newScrollValue;

        if (post) {
            mSmoothScrollRunnable = new SmoothScrollRunnable(oldScrollValue, newScrollValue, duration);
        }

        if (post) {
            if (delayMillis > 0) {
                postDelayed(mSmoothScrollRunnable, delayMillis);
            } else {
                post(mSmoothScrollRunnable);
            }
        }
    }
	
	final class SmoothScrollRunnable implements Runnable {
        private final Interpolator mInterpolator;
        private final int mScrollToY;
        private final int mScrollFromY;
        private final long mDuration;

        private boolean mContinueRunning = true;
        private long mStartTime = -1;
        private int mCurrentY = -1;

        public SmoothScrollRunnable(int fromY, int toY, long duration) {
            mScrollFromY = fromY;
            mScrollToY = toY;
            mDuration = duration;
            mInterpolator = new DecelerateInterpolator();
        }

        @Override
        public void run() {
            if (mDuration <= 0) {
                setScrollTo(0, mScrollToY);
            } else {
                if (mStartTime == -1) {
                    mStartTime = System.currentTimeMillis();
                } else {
                    long normalizedTime = (1000 * (System.currentTimeMillis() - mStartTime)) / mDuration;
                    normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);

                    final int deltaY = Math.round((mScrollFromY - mScrollToY)
                            * mInterpolator.getInterpolation(normalizedTime / 1000f));
                    mCurrentY = mScrollFromY - deltaY;
                    setScrollTo(0, mCurrentY);
                }

                if (mContinueRunning && mScrollToY != mCurrentY) {
                    postDelayed(this, 16);
                }
            }
        }

        public void stop() {
            mContinueRunning = false;
            removeCallbacks(this);
        }
    }
	
	/**
     * Used internally to tell whether the ListView is showing its first item
     *
     * @return Whether the ListView is scrolled to the top
     */
	private boolean isListViewFirstItemVisible(){
		// True when there is no adapter, the adapter is empty, or no row is laid out. Otherwise
		// true only while the first row is shown and its top is at or below the list's top edge.
		boolean ret = true;
		View listChild;
		Adapter listAdapter = dailyPaperList.mListView.getAdapter();
        if (null == listAdapter || listAdapter.isEmpty()) {
            return true;
        } else {
            if(dailyPaperList.mListView.getChildCount() > 0)
                listChild = dailyPaperList.mListView.getChildAt(0);
            else
            	listChild = null;
            if(listChild != null)
            {
            	// A negative top means the first row is partly scrolled off, and that counts as
            	// not being at the top.
            	if(listChild.getTop() >=0 && dailyPaperList.mListView.getFirstVisiblePosition() == 0)
            		ret = true;
            	else ret = false;
            }
        }
        return ret;
	}
}
