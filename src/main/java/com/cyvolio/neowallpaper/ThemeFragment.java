/*
 * Shows a scrolling list of themes and a paged banner of featured themes, filled first from cached
 * server responses and then refreshed over the network. Successful responses are stored in the
 * cache under "theme" and "top_theme", and the two update methods rebuild their views from that
 * cache, so cached and fresh data share one parsing path. The banner puts two featured themes on
 * each flipper page with one dot per page, and both a 5-second timer and fling gestures change
 * pages while keeping the highlighted dot in step. Pulling up appends more themes to the shared
 * list, and tapping a theme opens PreviewActivity with its id.
 */
package com.cyvolio.neowallpaper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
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

import com.example.simplepulltorefresh.PullToRefreshBase;
import com.example.simplepulltorefresh.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.cyvolio.neowallpaper.common.ActionBarMain;
import com.cyvolio.neowallpaper.common.CommonUtility;
import com.cyvolio.neowallpaper.common.DimenUtils;
import com.cyvolio.neowallpaper.common.ThemeEntity;
import com.cyvolio.neowallpaper.common.ThemeFlipper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeFragment extends Fragment {
	
	/**
	 * Set to 0 before the first list request and passed again by the reload button; load-more
	 * requests use the list size instead.
	 */
	int offset;
	/**
	 * Shared by reference with MyAdapter, so items appended here appear once the adapter is
	 * notified.
	 */
	List<ThemeEntity> mList;
	List<ThemeEntity> mTopList;
	/**
	 * Set to the number of themes parsed by updateThemeList.
	 */
	int pageSize;
	ListView mListView; // 显示列表
	MyAdapter adapter;
	AsyncImageLoader loader;

	ActionBarMain actionBarMain;
	Context mContext;
	private ServerCache serverCache;
	private ImageView reloadView;
	final Handler timeHandler = new Handler();
	/**
	 * Banner auto-advance task; kept non-null only while it is scheduled, so it is never posted
	 * twice.
	 */
	Runnable runnable;
	private ThemeFlipper viewFlipper;
	LinearLayout dotList;
	GestureDetector detector;
	/**
	 * Raw X of the last touch-down on a banner image, used to tell a tap from a swipe.
	 */
	int downX;
	PullToRefreshListView list_lv; // 列表
	        private View rootView;
	public ThemeFragment() {
		// Required empty public constructor
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
	}

	/**
	 * Ends the pull-up spinner; code 1 means there is nothing more to load, and any other code
	 * shows a failure toast. addHandler passes 1 for an empty page, -1 for network failures, and
	 * otherwise the server's non-zero status, so a server status of 1 also ends loading.
	 */
	public void refreshOnFailed(int errCode) {
		list_lv.onPullUpRefreshComplete();
		if (errCode == 1) {
			list_lv.setHasMoreData(false);
		} else {
			Toast.makeText(mContext, "数据加载失败", Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Handles the first page of the list; only status 0 is cached and shown, and any other status
	 * is ignored silently.
	 */
	JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			Log.i("Protocal", response.toString());
			try {
				if (response.getInt("status") == 0) {
					// Hides the reload image that onCreateView shows when no cached list was
					// available.
					if (reloadView != null && reloadView.getVisibility() == View.VISIBLE){
						reloadView.setVisibility(View.GONE);
					}
					serverCache.add("theme", response);
					updateThemeList();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable e, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, e, errorResponse);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			Log.i("Protocal failed", responseString);
			super.onFailure(statusCode, headers, responseString, throwable);
		}

		@Override
		public void onFinish() {
			super.onFinish();
			Log.i("Protocal onFinish", "onFinish");
		}
	};
	/**
	 * Rebuilds mList from the cached "theme" response and installs a new adapter; with no cache
	 * entry nothing changes. A JSON error partway through leaves mList partly filled and the
	 * previous adapter in place.
	 */
	private void updateThemeList() {
		try {
			JSONObject response = serverCache.get("theme");
			if (response != null) {
				JSONArray themes = response.getJSONObject("datas").getJSONArray(
						"themes");
				int len = themes.length();
				pageSize = len;
				JSONObject theme;
				List<String> urlList = new ArrayList<String>();
				mList.clear();
				ThemeEntity entry;
				for (int i = 0; i < len; i++) {
					theme = (JSONObject) themes.get(i);
					entry = new ThemeEntity();
					entry.setUrl(theme.getString("mid_logo_url"));
					entry.setTitle(theme.getString("name"));
					entry.setTid(theme.getInt("id"));
					// Every parsed URL is collected and handed to DataCleanManager under the same
					// "theme" key.
					urlList.add(entry.getUrl());
					mList.add(entry);
				}
				DataCleanManager.recordToken("theme", urlList, mContext);
				adapter = new MyAdapter(mContext, mList);
				mListView.setAdapter(adapter);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the banner from the cached "top_theme" response; len stays 0 when there is no cache
	 * entry, the status is not 0 or parsing fails early, which hides the banner.
	 */
	private void updateTopThemeList(){
		int len = 0;
		JSONObject response = serverCache.get("top_theme");
		if (response != null) {
			try {
				if (response.getInt("status") == 0) {
					JSONObject datas = response.getJSONObject("datas");
					JSONArray themes = datas.getJSONArray("themes");
					len = themes.length();
					JSONObject theme;
					List<String> urlList = new ArrayList<String>();
					mTopList.clear();
					ThemeEntity entry;
					for (int i = 0; i < len; i++) {
						theme = (JSONObject) themes.get(i);
						entry = new ThemeEntity();
						entry.setUrl(theme.getString("large_logo_url"));
						entry.setTitle(theme.getString("name"));
						entry.setTid(theme.getInt("id"));
						urlList.add(entry.getUrl());
						mTopList.add(entry);
					}
					DataCleanManager.recordToken("top_theme", urlList, mContext);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Old pages and dots are cleared first so repeated calls do not stack duplicates.
		viewFlipper.removeAllViews();
		dotList.removeAllViews();
		if (len > 1) {
			int topSize = mTopList.size();
			viewFlipper.setVisibility(View.VISIBLE);
			ImageView topLeftImage;
			ImageView topRightImage;
			View topView;
			// two themes per page; an odd last theme is left out
			for (int i = 0; i < topSize; i = i + 2) {
				// Example: five themes give pages at i = 0 and i = 2, then i = 4 breaks, so two
				// pages and two dots.
				if (i + 1 == topSize) {
					break;
				} else {
					topView = LayoutInflater.from(mContext).inflate(
							R.layout.theme_top_list_item, null, false);
					topLeftImage = (ImageView) topView.findViewById(R.id.topLeftImage);
					topRightImage = (ImageView) topView.findViewById(R.id.topRightImage);
					initImageView(topLeftImage);
					initImageView(topRightImage);
					
					setImageTag(topLeftImage, mTopList.get(i));
					setImageTag(topRightImage, mTopList.get(i + 1));
						
					viewFlipper.addView(topView, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					
					// add a dot item
					ImageView image = new ImageView(mContext);
					image.setImageResource(R.drawable.dot_normal);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							DimenUtils.dip2px(mContext, 8), DimenUtils.dip2px(
									mContext, 8));
					int margin = DimenUtils.dip2px(mContext, 5);
					lp.setMargins(margin, margin, margin, margin);
					// One dot per page in the same order, so the dot index always matches the
					// flipper's displayed child index.
					dotList.addView(image, lp);
				}
			}
		} else {
			dotList.setVisibility(View.GONE);
			viewFlipper.setVisibility(View.GONE);
		}
		
		// Fewer than two pages, for example exactly two themes giving one page, leaves nothing to
		// flip, so dots are hidden and the timer is cancelled.
		if (viewFlipper.getChildCount() < 2) {
			dotList.setVisibility(View.GONE);
			timeHandler.removeCallbacks(runnable);
			runnable = null;
		} else {
			dotList.setVisibility(View.VISIBLE);
			((ImageView)dotList.getChildAt(viewFlipper.getDisplayedChild())).setImageResource(R.drawable.dot_selected);
			
			// Created only once, so a second call does not start a second timer. It is stopped
			// when pages drop below two.
			if (runnable == null) {
				runnable = new Runnable() {

					@Override
					public void run() {
						
						((ImageView)dotList.getChildAt(viewFlipper.getDisplayedChild())).setImageResource(R.drawable.dot_normal);
						goNext();
						((ImageView)dotList.getChildAt(viewFlipper.getDisplayedChild())).setImageResource(R.drawable.dot_selected);
						
						// Reposts itself so the banner keeps advancing every 5 seconds until the
						// callbacks are removed.
						timeHandler.postDelayed(this, 5000);
					}
				};
				timeHandler.postDelayed(runnable, 5000);
			}
		}
	}
	/**
	 * Animations must be set before showPrevious so the page change uses the right-moving slide.
	 */
	private void goPrevious() {
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.push_right_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.push_right_out));
		viewFlipper.showPrevious();
	}

	/**
	 * Same as goPrevious but slides to the left for the next page.
	 */
	private void goNext() {
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.push_left_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.push_left_out));
		viewFlipper.showNext();
	}
	/**
	 * Loads the theme image into a banner view and makes the view both swipeable and tappable.
	 */
	private void setImageTag(ImageView view, final ThemeEntity tag) {
		loader.setImageViewByUrl(tag.getUrl(), view, 100, mContext);
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// The detector gets every event first so a fling can change the page even though
				// this listener consumes the touch.
				detector.onTouchEvent(e);
				switch (e.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					downX = (int) e.getRawX();
					break;
				case MotionEvent.ACTION_UP:
					// treat as a tap only if the finger barely moved
					if (Math.abs(downX - e.getRawX()) < 10) {
						MobclickAgent.onEvent(mContext, "Wallpaper_an_themerecomclack");
						MobclickAgent.onEvent(mContext, "Wallpaper_an_theme_see");
						Intent intent = new Intent(mContext,
								PreviewActivity.class);
						intent.putExtra("tid", tag.getTid());
						startActivity(intent);

					}
					break;
				}
				// Consuming every event keeps the detector receiving the whole gesture from this
				// view.
				return true;
			}
		});
	}

	/**
	 * Only fling does real work; onDown returns true so the detector keeps tracking the gesture
	 * until a fling can be reported.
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
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// The old dot is cleared before the page changes and the new one set after, so exactly
			// one dot stays highlighted.
			if (viewFlipper.getChildCount() > 1) {
				((ImageView)dotList.getChildAt(viewFlipper.getDisplayedChild())).setImageResource(R.drawable.dot_normal);
				// Positive velocity is a rightward fling and shows the previous page; zero
				// velocity changes nothing.
				if (velocityX > 0) {
					goPrevious();
				} else if (velocityX < 0) {
					goNext();
				}
				((ImageView)dotList.getChildAt(viewFlipper.getDisplayedChild())).setImageResource(R.drawable.dot_selected);
			}
			return true;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onEvent(mContext, "Wallpaper_an_theme");
		MobclickAgent.onResume(mContext);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
	}
	
	@Override
	public void onDestroy() {
		// Stops the auto-advance task so it does not keep running on the handler after the
		// fragment is gone.
		timeHandler.removeCallbacks(runnable);
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState) {
		Log.i("viewpager", "create view theme");
		              rootView = inflater.inflate(R.layout.activity_theme, null, false);
		// Cache and loader must exist before the update methods below, which read the cache and
		// load images.
		serverCache = ServerCache.getInstance(mContext);
		loader = new AsyncImageLoader(mContext);
			
		list_lv = (PullToRefreshListView) rootView.findViewById(R.id.list_lv);
		list_lv.setPullLoadEnabled(false);
		list_lv.setPullRefreshEnabled(true);
		list_lv.setScrollLoadEnabled(true);
		mListView = list_lv.getRefreshableView();
		mListView.setDividerHeight(0);
		viewFlipper = (ThemeFlipper)rootView.findViewById(
				R.id.viewflipper);
		dotList = (LinearLayout) rootView.findViewById(R.id.dotList);
		detector = new GestureDetector(mContext, new GestureListener());
		
		// Lists are created before the cached data is parsed into them.
		mTopList = new ArrayList<ThemeEntity>();
		mList = new ArrayList<ThemeEntity>();
		
		boolean isNetworkActive = CommonUtility.isActiveNetworkConnected(mContext);
		
		// Cached banner data is shown immediately; the network request, if made, refreshes it
		// later through topHandler.
		updateTopThemeList();
		if (isNetworkActive) {
			Protocal.getinstace().getThemeList(0, 1, topHandler);
		}
		
		offset = 0;
		// Cached list data is shown first; handler replaces it when the response arrives.
		updateThemeList();
		if (isNetworkActive) {
			Protocal.getinstace().getThemeList(1, offset, handler);
		}
		
		// Full-size retry image placed at the top of the main container; clicking it repeats both
		// requests when the network is up.
		reloadView = new ImageView(getActivity());
		reloadView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT));
		reloadView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		reloadView.setImageResource(R.drawable.activity_failed);
		reloadView.setVisibility(View.GONE);
		reloadView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (CommonUtility.isActiveNetworkConnected(getActivity())) {
					Protocal.getinstace().getThemeList(0, 1, topHandler);
					Protocal.getinstace().getThemeList(1, offset, handler);
				} else {
					Toast.makeText(getActivity(), getString(R.string.net_offline_tip), Toast.LENGTH_SHORT).show();
				}				
			}
			
		});
		((LinearLayout) rootView.findViewById(R.id.mainContainer)).addView(reloadView, 0);
		// Shown when no cached list produced items; handler hides it after a successful response.
		if (adapter == null || adapter.getCount() == 0) {
			reloadView.setVisibility(View.VISIBLE);
		}

		list_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {// 下拉刷新
				// Pull-down does not fetch anything; it only ends the spinner and reports the
				// network state.
				list_lv.onPullDownRefreshComplete();
				list_lv.onPullUpRefreshComplete();
				if (CommonUtility.isActiveNetworkConnected(mContext)) {
					Toast.makeText(mContext, "已经是最新", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, "数据加载失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {// 加载更多
				// The current item count is used as the offset, so the next page starts after the
				// items already shown.
				Protocal.getinstace().getThemeList(1, mList.size(), addHandler);
			}

		});
		

		return rootView;
	}

	/**
	 * Adapter over the fragment's theme list; each row shows the title and image and opens the
	 * preview on click.
	 */
	@SuppressLint("UseSparseArrays")
	class MyAdapter extends BaseAdapter {
		Context context;
		List<ThemeEntity> mList;

		public MyAdapter(Context context, List<ThemeEntity> list) {
			this.context = context;
			this.mList = list;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View view = LayoutInflater.from(context).inflate(
					R.layout.theme_list_item, null, false);
			ImageView imgView = (ImageView) view.findViewById(R.id.img);
			initImageView(imgView);
			TextView titleView = (TextView) view.findViewById(R.id.title);
			final ThemeEntity tag = mList.get(position);
			titleView.setText(tag.getTitle());
			titleView.setTextSize(18);
			loader.setImageViewByUrl(tag.getUrl(), imgView, 63, mContext);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					MobclickAgent.onEvent(mContext, "Wallpaper_an_theme_see");
					Intent intent = new Intent(mContext, PreviewActivity.class);
					// The item is looked up at click time, from the position the row was built
					// for.
					intent.putExtra("tid", mList.get(position).getTid());
					startActivity(intent);
				}
			});
			return view;
		}
	}

	/**
	 * Caches the banner response whatever its status; updateTopThemeList checks the status itself.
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
				Throwable e, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, e, errorResponse);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			Log.i("Protocal failed", responseString);
			super.onFailure(statusCode, headers, responseString, throwable);
		}

		@Override
		public void onFinish() {
			super.onFinish();
			Log.i("Protocal onFinish", "onFinish");
		}
	};

	/**
	 * Appends a further page of themes for pull-up loading and updates the pull-to-refresh state.
	 */
	JsonHttpResponseHandler addHandler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			Log.i("Protocal", response.toString());
			try {
				if (response.getInt("status") == 0) {
					JSONArray themes = response.getJSONObject("datas")
							.getJSONArray("themes");
					int len = themes.length();
					JSONObject theme;
					ThemeEntity entry;
					for (int i = 0; i < len; i++) {
						theme = (JSONObject) themes.get(i);
						entry = new ThemeEntity();
						entry.setUrl(theme.getString("mid_logo_url"));
						entry.setTitle(theme.getString("name"));
						entry.setTid(theme.getInt("id"));
						mList.add(entry);
					}
					// A non-empty page keeps loading enabled; an empty page ends it via
					// refreshOnFailed(1).
					if (len > 0) {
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
			}
			// Runs even after a JSON error so any items already appended are still shown.
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable e, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, e, errorResponse);
			refreshOnFailed(-1);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			Log.i("Protocal failed", responseString);
			super.onFailure(statusCode, headers, responseString, throwable);
			refreshOnFailed(-1);
		}

		@Override
		public void onFinish() {
			super.onFinish();
			Log.i("Protocal onFinish", "onFinish");
		}
	};
	
	/**
	 * Placeholder look used until the loader fills in the real image.
	 */
	private void initImageView(ImageView imageView) {
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setBackgroundResource(R.color.gray_dd);
		imageView.setImageResource(R.drawable.thumb_empty);
	}

	@SuppressWarnings("deprecation")
	private void displayImageView(ImageView imageView) {
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setBackgroundResource(R.drawable.transparent);
	}

}
