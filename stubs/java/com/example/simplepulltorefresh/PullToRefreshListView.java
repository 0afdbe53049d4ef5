// Stand-in for the pull-to-refresh library of package com.example.simplepulltorefresh, which no
// registry serves: a ListView that refreshes on a pull from its top and loads more when a scroll
// stops on its last row.
package com.example.simplepulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		final ListView listView = new ListView(context);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int count = listView.getCount();
				if (scrollState != SCROLL_STATE_TOUCH_SCROLL && count > 0
						&& listView.getLastVisiblePosition() >= count - 1) {
					onReachedEnd();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		return listView;
	}

	@Override
	protected boolean isReadyForPullDown() {
		View first = mRefreshableView.getChildAt(0);
		return mRefreshableView.getCount() == 0
				|| (mRefreshableView.getFirstVisiblePosition() == 0 && first != null
						&& first.getTop() >= mRefreshableView.getPaddingTop());
	}
}
