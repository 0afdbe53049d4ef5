/*
 * Feeds the daily wallpaper list and fills the separate "today" header view. Day entries from the
 * server, or from ServerCache at construction, pass through appendData. Today's entry fills the
 * header, earlier days become a title row followed by their image rows, and future days are
 * skipped. getImageList pages from an offset kept in mOffset, and GetNextImageList continues from
 * it. RefreshList reloads from offset zero and replaces every row. Both successful offset-zero
 * paths write the returned array back to the cache. Like taps send a request through Protocal and,
 * on success, update the count locally and record the like.
 */
package com.cyvolio.neowallpaper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.cyvolio.neowallpaper.common.CommonUtility;
import com.cyvolio.neowallpaper.common.DailyImageEntity;
import com.cyvolio.neowallpaper.common.DateEntity;
import com.cyvolio.neowallpaper.common.LikeUtils;
import com.cyvolio.neowallpaper.common.UserAuthorize;
import com.cyvolio.neowallpaper.localpaper.LocalPaperItem;
import com.cyvolio.neowallpaper.localpaper.LocalPaperManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class DailyListAdapter extends BaseAdapter {
	private Context mContext;
	private List<DailyImageEntity> mList;
	private final static String TAG = DailyListAdapter.class.getSimpleName();
	private String mNearestDay = "";
	/**
	 * Counts day entries consumed: getImageList sets it to the requested offset, and appendData
	 * adds one per past-or-today entry, so fetching from 0 and receiving three such days leaves it
	 * at 3 for the next page.
	 */
	private int mOffset = 0;
	/**
	 * Set when a day entry has an empty images array; GetNextImageList then stops requesting, and
	 * only reset clears it.
	 */
	private Boolean mBnoMoredata = false;
	private LikeUtils likeUtils;
	private String cacheKey = ServerCache.CACHE_KEY_DAILY;
	private ServerCache serverCache;
	/**
	 * The entry whose date equals today's yyyyMMdd string; it goes to the header instead of into
	 * mList.
	 */
	private DailyImageEntity firstDailyImageEntity;
	private RelativeLayout mDailyFirLayoutView;
	private ImageView firstBgImageView;
	/**
	 * Fixed when the adapter is built, so entries dated later than construction day stay hidden
	 * even if the app runs past midnight.
	 */
	private String mToday;
	/**
	 * May be null; every use checks it first.
	 */
	public ImageView reloadView;

	public DailyListAdapter(Context context, RelativeLayout dailyFirstView, ImageView reloadView) {
		mContext = context;
		mList = new ArrayList<DailyImageEntity>();
		serverCache = ServerCache.getInstance(mContext);
		mDailyFirLayoutView = dailyFirstView;
		this.reloadView = reloadView;
		firstBgImageView = (ImageView) mDailyFirLayoutView
				.findViewById(R.id.bgImage);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			Date curDate = new Date(System.currentTimeMillis());
			mToday = formatter.format(curDate);
			Log.i(TAG, "ImageListAdapter()" + mToday);
		// Cached rows are appended before the network request so the list has content at once; a
		// successful offset-zero answer later clears them.
		if (serverCache.getJsonArray(cacheKey) != null) {
			JSONArray cacheDatas = serverCache
					.getJsonArray(cacheKey);
			try {
				if (cacheDatas.length() > 0) {
					appendDatas(cacheDatas);
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
		// likeUtils is assigned after this call; getView relies on it, and the request answers
		// asynchronously.
		getImageList(0, null);
		likeUtils = LikeUtils.getInstance(mContext);
	}
	
	public DailyImageEntity getFirstDailyImageEntity(){
		return firstDailyImageEntity;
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
	public int getItemViewType(int position) {
		// Type 0 is an image row and type 1 is a date title row; with two view types, a recycled
		// convertView always matches the row's kind, so the casts below hold.
		return mList.get(position).getIsPic() ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		DailyImageEntity item = mList.get(position);
		if (convertView == null) {
			if (item.getIsPic()) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.daily_list_imageitem, parent, false);
			} else {
				convertView = new DailyTitleItem(mContext);
			}
		}

		if (item.getIsPic()) {
			ImageView imageview = (ImageView) convertView
					.findViewById(R.id.imageitem);
			TextView likeCountView = (TextView) convertView.findViewById(R.id.image_likecount);
			TextView themeView = (TextView) convertView.findViewById(R.id.image_theme);
			likeCountView.setText(Integer.toString(item.getLikeCount()));
			themeView.setText(item.getTheme());
			ImageLoader.getInstance().displayImage(item.getThumbUrl(),
					imageview, WallpaperApplication.getDisplayerOption());
			// Selected state marks rows already liked according to LikeUtils.
			if (likeUtils.isLiked(item.getId())) {
				likeCountView.setSelected(true);
			} else {

				likeCountView.setSelected(false);
			}
			// The listener is set again on every bind because convertView is reused across
			// positions.
			likeCountView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String deviceUniqueId = UserAuthorize.getInstance(
							mContext).getUniqueId();
					// The item is taken at click time; the list may be reset before the answer.
					final DailyImageEntity likedItem = mList.get(position);
					int id = likedItem.getId();
					// Offline only shows a toast; no request is sent.
					if (!CommonUtility.isActiveNetworkConnected(mContext)) {
						Toast.makeText(mContext,
								mContext.getString(R.string.net_offline_tip),
								Toast.LENGTH_SHORT).show();
						return;
					}
					MobclickAgent.onEvent(mContext,
							"Wallpaper_an_recom_like");
					Protocal.getinstace().getOptStatEx(0, id,
							deviceUniqueId, new Protocal.OnOptListner() {

								@Override
								public void OnSucess(int ret, String msg_content) {
									// 0 means success. The count is bumped locally rather than
									// refetched, and the item is recorded in LocalPaperManager
									// as OP_LIKE.
									if (ret == 0) {
										likedItem.setLikeCount(likedItem.getLikeCount() + 1);
										Log.i(TAG, "OnOptListner = "
												+ position);

										DailyListAdapter.this
												.notifyDataSetChanged();
										LocalPaperManager.getInstance(mContext)
												.AddRecord(likedItem.getId(),
														likedItem.getThumbUrl(),
														likedItem.getOriginalUrl(),
														LocalPaperItem.OP_LIKE, likedItem.getDesc(), "");
									} else {
										Toast.makeText(mContext, msg_content,
												Toast.LENGTH_SHORT).show();
									}
								}
							});

				}
			});
		} else {
			DailyTitleItem title = (DailyTitleItem) convertView;
			title.setData(item.getDate(), item.getTheme());
		}

		return convertView;
	}

	public interface onListUpdateListener {
		void onSuccess();

		void onFailed(int code);
	}

	public void getImageList(int offset, final onListUpdateListener listener) {
		JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.i("Protocal", response.toString());
				try {
					if (response.getInt("status") == 0) {
						if (response.getJSONArray("datas").length() > 0) {
							JSONArray datas = response.getJSONArray("datas");
							// Only a non-empty first page replaces the list and the cache; later
							// pages just append.
							if(offset == 0 &&  datas.length() > 0){
								serverCache.add(cacheKey, datas);
								mList.clear();
							}
							
							if (reloadView != null
									&& reloadView.getVisibility() == View.VISIBLE) {
								reloadView.setVisibility(View.GONE);
							}
							appendDatas(datas);
							if (listener != null) {
								listener.onSuccess();
							}
						} else {
							if (listener != null) {
								listener.onFailed(1);
							}
						}

					} else {
						if (listener != null) {
							listener.onFailed(1);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable e, JSONObject errorResponse) {

				super.onFailure(statusCode, headers, e, errorResponse);
				// The reload view appears only if nothing is listed, so a failure after cached or
				// earlier rows leaves the list visible.
				if (mList.size() == 0 && reloadView != null
						&& reloadView.getVisibility() == View.GONE) {
					reloadView.setVisibility(View.VISIBLE);

				}
				if (listener != null) {
					listener.onFailed(-1);
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String content, Throwable error) {
				Log.i("Protocal failed", content);
				super.onFailure(statusCode, headers, content, error);
				if (mList.size() == 0 && reloadView != null
						&& reloadView.getVisibility() == View.GONE) {
					reloadView.setVisibility(View.VISIBLE);

				}
				if (listener != null) {
					listener.onFailed(-1);
				}

			}
		};
		mOffset = offset;
		Protocal.getinstace().getDailyList(offset, handler);

	}

	public void appendDatas(JSONArray datas) throws JSONException {
		for (int i = 0; i < datas.length(); i++) {
			appendData((JSONObject) datas.get(i));

		}
		notifyDataSetChanged();
	}

	public void appendData(JSONObject data) throws JSONException {
		// Entries without an images key are ignored entirely and do not advance mOffset.
		if (data.has("images")) {
			JSONArray array = data.getJSONArray("images");
			DailyImageEntity item;
			if (array.length() > 0) {
				// Eight-digit yyyyMMdd strings order the same way as the dates they encode, so
				// this comparison keeps today and earlier and skips later entries.
				if(mToday.compareTo(data.getString("date")) >= 0){
				DailyImageEntity dateItem = new DailyImageEntity();
				dateItem.setIsPic(false);
				try {
					dateItem.setDate(data.getString("date"),
							"yyyyMMdd");
				} catch (ParseException e) {
					e.printStackTrace();
				}
				dateItem.setTheme(data.getString("desc"));
				mOffset++;
				// Only the first image of today's entry is used, and it goes to the header;
				// today's title row and remaining images are not added to the list.
				if (data.getString("date").equals(DateEntity.getCurDate("yyyyMMdd"))) { 
					firstDailyImageEntity = getDailyImageEntity(array.getJSONObject(0), data.getString("date"));
					setFirstDayShow(firstDailyImageEntity);
				} else {
					mList.add(dateItem);
					for (int i = 0; i < array.length(); i++) {
						JSONObject itemJsonObject = (JSONObject) array.get(i);
						item = getDailyImageEntity(itemJsonObject, data.getString("date"));
						mList.add(item);
					}
				}
			  }
			} else {
				// An empty images array is treated as the end of the data, whatever its date.
				mBnoMoredata = true;
			}
		}

	}

	public void GetNextImageList(final onListUpdateListener listener) {
		if (mBnoMoredata) {
			// With no more data the listener is called directly, so it must not be null here.
			listener.onFailed(1);
		} else {
			getImageList(mOffset, listener);
		}
	}

	public void reset() {
		mList.clear();
		mOffset = 0;
		mBnoMoredata = false;
	}

	public void RefreshList(final onListUpdateListener listener) {
		JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.i("Protocal", response.toString());
				try {
					if (response.getInt("status") == 0) {
						JSONArray datas = response.getJSONArray("datas");
						// Rows are cleared only once a successful answer arrives, so a failed
						// refresh keeps the current list; an empty datas array empties the list
						// and still reports success.
						reset();
						appendDatas(datas);
						if (reloadView != null
								&& reloadView.getVisibility() == View.VISIBLE) {
							reloadView.setVisibility(View.GONE);
						}
						serverCache.add(ServerCache.CACHE_KEY_DAILY, datas);

						if (listener != null) {
							listener.onSuccess();

						}
					} else {
						if (listener != null) {
							// Unlike getImageList, a server status other than zero is passed
							// through as the failure code, and network failures never show the
							// reload view.
							listener.onFailed(response.getInt("status"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable e, JSONObject errorResponse) {

				super.onFailure(statusCode, headers, e, errorResponse);
				if (listener != null) {
					listener.onFailed(-1);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String content, Throwable error) {
				Log.i("Protocal failed", content);
				super.onFailure(statusCode, headers, content, error);
				if (listener != null) {
					listener.onFailed(-1);
				}

			}
		};
		Protocal.getinstace().getDailyList(0, handler);
	}

	private void setFirstDayShow(
			DailyImageEntity firstDayData) {
		// The empty thumbnail is shown until the load completes; a failed load leaves it in place.
		firstBgImageView.setImageResource(R.drawable.thumb_empty);
		ImageLoader.getInstance().loadImage(firstDayData.getNormalUrl(),
				WallpaperApplication.getDisplayerOption(), new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String arg0, View arg1) {
						
					}
					
					@Override
					public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
						
					}
					
					@Override
					public void onLoadingComplete(String arg0, View arg1, Bitmap loadedImage) {
						firstBgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						firstBgImageView.setImageBitmap(loadedImage);	
					}
					
					@Override
					public void onLoadingCancelled(String arg0, View arg1) {
						
					}
				});

		Calendar calendar = firstDayData.getCalendarDate();
		TextView dayView = (TextView) mDailyFirLayoutView.findViewById(R.id.dayView);
		dayView.setText(Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)));

		TextView monthView = (TextView) mDailyFirLayoutView
				.findViewById(R.id.monthView);
		// Calendar.MONTH is zero-based, so index 2 is shown as "3." followed by the year.
		monthView.setText(calendar.get(Calendar.MONTH) + 1 + "." + calendar.get(Calendar.YEAR));

		TextView titleView = (TextView) mDailyFirLayoutView
				.findViewById(R.id.titleView);
		titleView.setText(firstDayData.getTitle());

		TextView descView = (TextView) mDailyFirLayoutView
				.findViewById(R.id.descView);
		descView.setText(firstDayData.getDesc());
		mDailyFirLayoutView.setVisibility(View.VISIBLE);

	}

	/**
	 * Every listed key is required; a missing key throws JSONException, which stops appendDatas
	 * partway through, and the rows already added stay but notifyDataSetChanged is not called.
	 */
	private DailyImageEntity getDailyImageEntity(JSONObject itemJsonObject, String date)
			throws JSONException {
		DailyImageEntity item = new DailyImageEntity();
		item.setIsPic(true);
		item.setId(itemJsonObject.getInt("id"));
		item.setOriginalUrl(itemJsonObject.getString("original_url"));
		item.setTheme(itemJsonObject.getString("theme"));
		item.setLikeCount(itemJsonObject.getInt("likeit_total"));
		item.setAuthorName(itemJsonObject.getString("author_name"));
		item.setTitle(itemJsonObject.getString("title"));
		item.setDesc(itemJsonObject.getString("desc"));
		item.setThumbHeight(itemJsonObject.getInt("thumb_height"));
		item.setThumbWidth(itemJsonObject.getInt("thumb_width"));
		try {
			// The day string of the enclosing entry, not a field of the image, supplies the date.
			item.setDate(date, "yyyyMMdd");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return item;
	}
}
