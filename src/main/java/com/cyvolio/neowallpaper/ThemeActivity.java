/*
 * Shows a screen of themes: a paged list of themes and, above it, a flipper of recommended themes
 * shown two per page with dot indicators. On creation each section is filled either by a network
 * request or straight from ServerCache. A request is sent only when the device is online and
 * nothing is cached in memory. Each response handler stores the JSON in the cache and then
 * rebuilds from it. Pull-up loading appends later pages to the shared mList, and refreshOnFailed
 * steps the page back on failure. A Handler runnable advances the flipper every 5 seconds, flings
 * on the banner images move it by hand, and both move the selected dot with the shown page.
 * Tapping a list row or a banner image opens PreviewActivity with the theme id.
 */
package com.cyvolio.neowallpaper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.example.simplepulltorefresh.PullToRefreshBase;
import com.example.simplepulltorefresh.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.cyvolio.neowallpaper.common.ActionBarMain;
import com.cyvolio.neowallpaper.common.CommonUtility;
import com.cyvolio.neowallpaper.common.DimenUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeActivity extends Activity {
	private ServerCache serverCache;
	AsyncImageLoader loader;
	List<TagInfo> mList;
	List<TagInfo> mTopList;
	Context mContext;
	LinearLayout dotList;
	private ViewFlipper viewFlipper;
	GestureDetector detector;
	ActionBarMain actionBarMain;
	PullToRefreshListView list_lv;
	MyAdapter adapter;
	/**
	 * page starts at 1 for the first list request and grows with each pull-up. pageSize is set
	 * only by updateThemeList, from the length of the first page, and stays 0 until then;
	 * addHandler uses both to number appended items.
	 */
	int page, pageSize;
	/**
	 * Created when the activity is constructed on the main thread, so the banner runnable posted
	 * to it runs on the UI thread.
	 */
	final Handler timeHandler = new android.os.Handler();
	Runnable runnable;
	ListView mListView;
	/**
	 * Raw X of the last ACTION_DOWN on a banner image, compared on ACTION_UP to tell a tap from a
	 * swipe.
	 */
	int downX;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme);
		CommonUtility.activityList.add(this);
		actionBarMain = new ActionBarMain(this, null, true, 2);
		actionBarMain.showActionBar();
		mContext = this;
		serverCache = ServerCache.getInstance(mContext);
		loader = new AsyncImageLoader(mContext);
		list_lv = (PullToRefreshListView) findViewById(R.id.list_lv);
		list_lv.setPullLoadEnabled(false);
		list_lv.setPullRefreshEnabled(true);
		list_lv.setScrollLoadEnabled(true);
		mListView = list_lv.getRefreshableView();
		mListView.setDividerHeight(0);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);
		dotList = (LinearLayout) findViewById(R.id.dotList);
		detector = new GestureDetector(ThemeActivity.this,
				new GestureListener());
		mTopList = new ArrayList<TagInfo>();
		mList = new ArrayList<TagInfo>();

		boolean isActiveNetwork = CommonUtility
				.isActiveNetworkConnected(mContext);
		// Recommended themes (type 0, page 1) go through topHandler. When offline or already
		// cached, the banner is built straight from the cache. If that holds nothing, the banner
		// is hidden.
		if (isActiveNetwork && serverCache.getInMem("top_theme") == null) {
			Protocal.getinstace().getThemeList(0, 1, topHandler);
		} else {
			updateTopThemeList();
		}

		page = 1;
		// The first list page (type 1) follows the same rule under the "theme" key. Offline with
		// no cache, the list gets no adapter until a pull-up succeeds.
		if (isActiveNetwork && serverCache.getInMem("theme") == null) {
			Protocal.getinstace().getThemeList(1, page, handler);
		} else {
			updateThemeList();
		}

		list_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-down does not refetch anything. It only ends both refresh states and shows
				// an "up to date" toast when online, or the load-failed toast when offline.
				list_lv.onPullDownRefreshComplete();
				list_lv.onPullUpRefreshComplete();
				if (CommonUtility.isActiveNetworkConnected(mContext)) {
					Toast.makeText(mContext, "已经是最新", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(mContext, "数据加载失败", Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// page is advanced before the request is sent; refreshOnFailed steps it back if it
				// fails, so the next pull asks for the same page again.
				page++;
				Protocal.getinstace().getThemeList(1, page, addHandler);
			}
		});
	}

	/**
	 * Handles the first list page. Only a response with status 0 is cached and shown; other
	 * statuses and failures are only logged.
	 */
	JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			Log.i("Protocal", response.toString());
			try {
				int status = response.getInt("status");
				if (status == 0) {
					// Must be cached before updateThemeList runs, because that method reads the
					// cache, not this argument.
					serverCache.add("theme", response);
					updateThemeList();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String errorResponse, Throwable throwable) {
			Log.i("Protocal failed", errorResponse);
			super.onFailure(statusCode, headers, errorResponse, throwable);
		}

		@Override
		public void onFinish() {
			super.onFinish();
			Log.i("Protocal onFinish", "onFinish");
		}
	};

	/**
	 * Caches every successful response whatever its status. updateTopThemeList checks status
	 * itself and shows nothing when it is not 0.
	 */
	JsonHttpResponseHandler topHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			Log.i("Protocal", response.toString());
			serverCache.add("top_theme", response);
			updateTopThemeList();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			Log.i("Protocal failed", throwable.getMessage());
			super.onFailure(statusCode, headers, throwable, errorResponse);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String errorResponse, Throwable throwable) {
			Log.i("Protocal failed", errorResponse);
			super.onFailure(statusCode, headers, errorResponse, throwable);
		}

		@Override
		public void onFinish() {
			super.onFinish();
			Log.i("Protocal onFinish", "onFinish");
		}
	};

	/**
	 * Handles a pull-up page: parses its themes into mList, then ends the loading state or reports
	 * failure through refreshOnFailed.
	 */
	JsonHttpResponseHandler addHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			Log.i("Protocal", response.toString());
			try {
				if (response.getInt("status") == 0) {
					JSONArray array = response.getJSONObject("datas")
							.getJSONArray("themes");
					int size = array.length();
					for (int i = 0; i < size; i++) {
						JSONObject jsonObject = (JSONObject) array.get(i);
						TagInfo tagInfo = new TagInfo();
						tagInfo.url = jsonObject
								.getString("mid_logo_url");
						tagInfo.title = jsonObject.getString("name");
						tagInfo.id = jsonObject.getInt("id");
						// Appended items are numbered from page and pageSize plus their index in
						// this response.
						tagInfo.setPosition(page * pageSize + i);
						mList.add(tagInfo);
					}
					// A non-empty page keeps scroll loading on. An empty page is passed as code 1,
					// which stops further loading without stepping the page back. A non-zero
					// status goes through as its own code. For example, status 2 while on page 3
					// steps page back to 2 and shows the failure toast, but a status of 1 is read
					// as "no more data".
					if (size > 0) {
						list_lv.onPullDownRefreshComplete();
						list_lv.onPullUpRefreshComplete();
						list_lv.setHasMoreData(true);
						list_lv.setLastUpdatedLabel("");
					} else {
						refreshOnFailed(1);
					}
				} else {
					refreshOnFailed(response.getInt("status"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed page counts as a failure (-1), so the page is stepped back. Items
				// parsed before the bad entry stay in mList.
				refreshOnFailed(-1);
			}
			// The adapter shares mList, so the items appended above appear after this call. It is
			// made here when no first page was shown.
			if (adapter == null) {
				adapter = new MyAdapter(mContext, mList);
				mListView.setAdapter(adapter);
			}
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			Log.i("Protocal failed", throwable.getMessage());
			super.onFailure(statusCode, headers, throwable, errorResponse);
			// Network failures also pass -1, so the next pull asks for the same page again.
			refreshOnFailed(-1);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String errorResponse, Throwable throwable) {
			Log.i("Protocal failed", errorResponse);
			super.onFailure(statusCode, headers, errorResponse, throwable);
			refreshOnFailed(-1);
		}

		@Override
		public void onFinish() {
			super.onFinish();
			Log.i("Protocal onFinish", "onFinish");
		}
	};

	/**
	 * Code 1 means no more data and stops scroll loading; any other code, such as -1 for a network
	 * failure, shows a toast and steps the page back for the next pull.
	 */
	public void refreshOnFailed(int errCode) {
		list_lv.onPullUpRefreshComplete();
		if (errCode == 1) { // 无更多数据
			list_lv.setHasMoreData(false);
		} else { // 加载失败
			page--;
			Toast.makeText(mContext, "数据加载失败", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For Back, exitApp is called and the superclass is skipped, so default back handling from
		// onKeyDown does not run here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			actionBarMain.exitApp();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 根据服务器返回的数据更新主题列表
	private void updateThemeList() {
		JSONObject response;

		try {
			response = serverCache.get("theme");
			if (response != null) {
				JSONArray array = response.getJSONObject("datas")
						.getJSONArray("themes");
				pageSize = array.length();
				for (int i = 0; i < pageSize; i++) {
					JSONObject jsonObject = (JSONObject) array.get(i);
					TagInfo tagInfo = new TagInfo();
					tagInfo.url = jsonObject
							.getString("mid_logo_url");
					tagInfo.title = jsonObject.getString("name");
					tagInfo.id = jsonObject.getInt("id");
					tagInfo.setPosition(i);

					mList.add(tagInfo);
				}
				adapter = new MyAdapter(mContext, mList);
				mListView.setAdapter(adapter);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 根据服务器返回的数据更新推荐主题
	private void updateTopThemeList() {
		JSONObject response = serverCache.get("top_theme");
		int size = 0;
		if (response != null) {
			try {
				if (response.getInt("status") == 0) {
					JSONObject jsonObjectData = response
							.getJSONObject("datas");
					JSONArray array = jsonObjectData
							.getJSONArray("themes");
					size = array.length();
					for (int i = 0; i < size; i++) {
						JSONObject jsonObject = (JSONObject) array.get(i);
						TagInfo tagInfo = new TagInfo();
						tagInfo.url = jsonObject
								.getString("large_logo_url");
						tagInfo.title = jsonObject.getString("name");
						tagInfo.id = jsonObject.getInt("id");
						tagInfo.setPosition(i);
						mTopList.add(tagInfo);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// size counts only items parsed in this call, so a missing cache, a bad status or a single
		// item hides both banner and dots.
		if (size > 1) {
			int topSize = mTopList.size();
			// Items are paired as (0,1), (2,3) and so on. With 5 items, i=0 and i=2 make two
			// pages, and i=4 breaks because i+1 equals 5. The odd last item is never shown.
			for (int i = 0; i < topSize; i += 2) {
				if (i + 1 == topSize) {
					break;
				} else {
					View contentView = LayoutInflater.from(mContext).inflate(
							R.layout.theme_top_list_item, null, false);
					ImageView topLeftImage = (ImageView) contentView
							.findViewById(R.id.topLeftImage);
					ImageView topRightImage = (ImageView) contentView
							.findViewById(R.id.topRightImage);
					setImageTag(topLeftImage, mTopList.get(i));
					setImageTag(topRightImage, mTopList.get(i + 1));
					viewFlipper.addView(contentView, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));

					ImageView image = new ImageView(mContext);
					image.setImageResource(R.drawable.dot_normal);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							DimenUtils.dip2px(mContext, 8),
							DimenUtils.dip2px(mContext, 8));
					int padding = DimenUtils.dip2px(mContext, 5);
					lp.setMargins(padding, padding, padding, padding);
					dotList.addView(image, lp);
				}
			}
		} else {
			dotList.setVisibility(View.GONE);
			viewFlipper.setVisibility(View.GONE);
		}
		
		// With fewer than two pages there is nothing to rotate, so the dots are hidden and no
		// timer starts.
		if (viewFlipper.getChildCount() < 2) {
			dotList.setVisibility(View.GONE);
		} else {
			((ImageView) dotList.getChildAt(viewFlipper.getDisplayedChild()))
					.setImageResource(R.drawable.dot_selected);
			// Clears the current dot, moves to the next page, marks the new dot, then reposts
			// itself after 5000 ms. ViewFlipper wraps from the last page to the first. onDestroy
			// removes it.
			runnable = new Runnable() {
				@Override
				public void run() {
					((ImageView) dotList.getChildAt(viewFlipper
							.getDisplayedChild()))
							.setImageResource(R.drawable.dot_normal);

					goNext();

					((ImageView) dotList.getChildAt(viewFlipper
							.getDisplayedChild()))
							.setImageResource(R.drawable.dot_selected);
					timeHandler.postDelayed(this, 5000);
				}
			};
			timeHandler.postDelayed(runnable, 5000);
		}
	}

	/**
	 * Fed every touch event on the banner images by setImageTag; only flings change anything.
	 */
	class GestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			if (viewFlipper.getChildCount() > 1) {
				((ImageView) dotList.getChildAt(viewFlipper
						.getDisplayedChild()))
						.setImageResource(R.drawable.dot_normal);

				// A rightward fling (positive velocityX) shows the previous page with right-push
				// animations. A leftward fling shows the next page. Zero velocity leaves the page
				// as is, and the same dot is cleared and set again.
				if (velocityX > 0) {
					goPrevious();
				} else if (velocityX < 0) {
					goNext();
				}

				((ImageView) dotList.getChildAt(viewFlipper
						.getDisplayedChild()))
						.setImageResource(R.drawable.dot_selected);
			}
			return true;
		}
	}

	@SuppressLint("UseSparseArrays")
	class MyAdapter extends BaseAdapter {
		Context context;
		List<TagInfo> mList;

		public MyAdapter(Context context, List<TagInfo> tagList) {
			this.context = context;
			mList = tagList;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.theme_list_item, null, false);
			ImageView imgView = (ImageView) view.findViewById(R.id.img);
			TextView titleView = (TextView) view.findViewById(R.id.title);

			TagInfo tag = mList.get(position);
			titleView.setText(tag.title);
			titleView.setTextSize(18);

			loader.setImageViewByUrl(tag.url, imgView, 63, mContext);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(mContext, "Wallpaper_an_theme_see");
					Intent intent = new Intent(ThemeActivity.this,PreviewActivity.class);
					// The id is read from the list when the row is clicked, using the position
					// captured in this getView call.
					intent.putExtra("tid", mList.get(position).id);
					startActivity(intent);
				}
			});
			return view;
		}
	}
    
	private void goPrevious() {
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.push_right_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.push_right_out));
		viewFlipper.showPrevious();
	}

	private void goNext() {
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.push_left_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.push_left_out));
		viewFlipper.showNext();
	}

	/**
	 * Loads the image, then handles touches itself. Every event goes to the gesture detector for
	 * flings, and an ACTION_UP near its ACTION_DOWN counts as a tap.
	 */
	private void setImageTag(ImageView imageView, final TagInfo tagInfo) {
		loader.setImageViewByUrl(tagInfo.url, imageView, 100, mContext);
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					downX = (int) event.getRawX();
					break;
				case MotionEvent.ACTION_UP:
					// 移动距离很小时视为点击
					int offsetX = (int) Math.abs(downX - event.getRawX());
					if(offsetX < 10){
						MobclickAgent.onEvent(mContext, "Wallpaper_an_themerecomclack");
						MobclickAgent.onEvent(mContext, "Wallpaper_an_theme_see");
						Intent intent = new Intent(ThemeActivity.this,PreviewActivity.class);
						intent.putExtra("tid", tagInfo.id);
						startActivity(intent);
					}
					break;
				}
				// Consuming every event, including ACTION_DOWN, is what makes the later MOVE and
				// UP events of the gesture reach this listener.
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Logged on every resume, including returns from PreviewActivity, not only on first
		// creation.
		MobclickAgent.onEvent(mContext, "Wallpaper_an_theme");
	    MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		// 移除定时更新广告栏图片
		timeHandler.removeCallbacks(runnable);
		super.onDestroy();
	}
}
