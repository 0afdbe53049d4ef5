/*
 * Shows a pull-to-refresh list of shared wallpapers loaded page by page from the server, with a
 * reload image laid over it when nothing has loaded. Construction inflates the layout, wires the
 * listeners and creates the inner adapter. The adapter first fills itself from the ServerCache
 * entry under cacheKey and then requests the first page; each reply goes through getImageList and
 * appendData into mList. The outer field mOffset is the paging position shared by the view and the
 * adapter. Like and download taps call Protocal and LocalPaperManager and raise the counts in
 * place, while refreshUpdateData applies actions reported from elsewhere.
 */
package com.cyvolio.neowallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.simplepulltorefresh.PullToRefreshBase;
import com.example.simplepulltorefresh.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.cyvolio.neowallpaper.common.ActionInfo;
import com.cyvolio.neowallpaper.common.CommonUtility;
import com.cyvolio.neowallpaper.common.ImageEntity;
import com.cyvolio.neowallpaper.common.LikeUtils;
import com.cyvolio.neowallpaper.common.UserAuthorize;
import com.cyvolio.neowallpaper.localpaper.LocalPaperItem;
import com.cyvolio.neowallpaper.localpaper.LocalPaperManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharePaperList extends RelativeLayout {
    private static final String TAG = SharePaperList.class.getSimpleName();
    /**
     * Progress popup built lazily by showRefreshingWindowEx and reused afterwards;
     * dismissRefreshWindow also drops the reference, so the next show builds a new one.
     */
    private PopupWindow mRefreshWindow = null;
    private ListView mListView;
    private ShareListAdapter mAdapter;
    private Context mContext;
    private PullToRefreshListView mPTRListView;
    private ImageView reloadView;
    private ServerCache serverCache;
    /**
     * Key under which the first non-empty page is stored in ServerCache and read back when the
     * adapter is created.
     */
    private String cacheKey = "share";
    private UserAuthorize userAuth;
    /**
     * Count of items already loaded, sent as the paging offset; while it is 0 the next successful
     * reply replaces the list instead of appending to it.
     */
    private int mOffset = 0;


    public SharePaperList(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public SharePaperList(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initView();
    }

    public SharePaperList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        initView();
    }

    public void dismissRefreshWindow() {
        if ( mRefreshWindow != null) {
            mRefreshWindow.dismiss();
            mRefreshWindow = null;
        }
    }
    // 用于当赞、下载成功之后，更新UI
    public void refreshUpdateData(HashMap<Integer, ActionInfo> actionMap) {
        // Each entry adds exactly one like and/or one download to the item at info.index, when
        // that item is the one the action was taken on (an action from another list is skipped).
        Iterator<Map.Entry<Integer, ActionInfo>> iterator = actionMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ActionInfo> entry = iterator.next();
            ActionInfo info = entry.getValue();
            // An index past the current list end can occur once a reload has made the list
            // shorter; such entries are skipped instead of throwing.
            if (info.index >= mAdapter.getCount())
                continue;
            ImageEntity item = (ImageEntity) mAdapter.getItem(info.index);
            if (item.getId() != entry.getKey())
                continue;
            if (info.islike) {
                item.setLikeCount(item.getLikeCount() + 1);
            }
            if (info.isdownload) {
                item.setDownloadCount(item.getDownloadCount() + 1);
            }
        }
        // A single notify after the loop, so the list redraws once for all entries.
        mAdapter.notifyDataSetChanged();
    }
    //初始化视图布局
    private final void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dailypaper_list, this);
        // The constructors assign mContext before calling initView, so it is already set here.
        serverCache = ServerCache.getInstance(mContext);
        //获取授权信息
        userAuth = UserAuthorize.getInstance(getContext());
        //获取引用到的控件
        mPTRListView = (PullToRefreshListView) findViewById(R.id.imagelistview);
        // Pull-down reloads from offset 0, and scrolling to the end asks for the next page.
        mPTRListView.setPullRefreshEnabled(true);
        mPTRListView.setScrollLoadEnabled(true);

        mListView = mPTRListView.getRefreshableView();
        mListView.setSelector(R.drawable.transparent);
        mListView.setDividerHeight(0);
        Log.i(TAG, "initView");

        mPTRListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.i(TAG, "onPullDownToRefresh");
                // Both indicators finish at once, before the reload starts, and Refresh passes no
                // listener, so nothing is reported back when the reply arrives.
                mPTRListView.onPullDownRefreshComplete();
                mPTRListView.onPullUpRefreshComplete();
                mAdapter.Refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.i(TAG, "onPullUpToRefresh");
                // The indicator is cleared in both callbacks; otherwise the footer would stay in
                // its loading state.
                mAdapter.GetMoreImageList(new DailyListAdapter.onListUpdateListener() {
                    @Override
                    public void onSuccess() {
                        mPTRListView.onPullDownRefreshComplete();
                        mPTRListView.onPullUpRefreshComplete();
                        mPTRListView.setHasMoreData(true);
                    }

                    @Override
                    public void onFailed(int errCode) {
                        mPTRListView.onPullUpRefreshComplete();
                        // Code 1 means no further pages: an empty page, the flag already set, or a
                        // server status of 1. Any other code, including -1 for network or parse
                        // errors, shows a toast and lets the user scroll again.
                        if(errCode== 1)
                            mPTRListView.setHasMoreData(false);
                        else
                            Toast.makeText(getContext(), "数据加载失败" , Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), PreviewActivity.class);
                // The whole list and the tapped position are passed so the preview can page
                // through the same items.
                intent.putParcelableArrayListExtra("datas", mAdapter.getItems());
                intent.putExtra("position", position);
                intent.putExtra("referer", "share");
                getContext().startActivity(intent);
                MobclickAgent.onEvent(getContext(), "Wallpaper_an_shere_see");
            }
        });
        // Full-size image shown over the list while nothing has loaded; a tap reloads only when a
        // network is active.
        reloadView = new ImageView(mContext);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        reloadView.setLayoutParams(params);
        reloadView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        reloadView.setImageResource(R.drawable.activity_failed);
        reloadView.setVisibility(View.GONE);
        reloadView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(CommonUtility.isActiveNetworkConnected(mContext)){
                    if(mAdapter!=null){
                        mAdapter.Refresh();
                    }
                }else{
                    Toast.makeText(mContext, mContext.getString(R.string.net_offline_tip), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Added after inflation, so it is drawn above the inflated list.
        addView(reloadView);
        // Called last because setAdapter reads reloadView.
        setAdapter();
    }

    public void setAdapter() {
        if (mAdapter == null) {
            mAdapter = new ShareListAdapter(getContext());
            // Right after construction the count includes only cached items, since the first
            // request has not answered yet. So the reload image appears only when the cache was
            // empty, and a reply with status 0 hides it.
            if(mAdapter.getCount()==0){
                reloadView.setVisibility(View.VISIBLE);
            }
        }
        // Calling again reuses the existing adapter.
        mListView.setAdapter(mAdapter);
    }

    public void Refresh() {
        mAdapter.Refresh();
    }


    protected void showRefreshingWindow(boolean bshow) {
        showRefreshingWindowEx(bshow, "");
    }

    protected void showRefreshingWindowEx(boolean bshow, String text) {
        // The context must be an Activity, or this cast throws; without a window or decor view
        // nothing is shown.
        Window w = ((Activity) mContext).getWindow();
        if (w == null || w.getDecorView() == null)
            return;
        if (bshow) {
            View popView;
            if (mRefreshWindow == null) {
                // Popup content is built once; later calls only change its text.
                popView = PopupWindowUtil.getProcessingView(mContext, "");
                mRefreshWindow = PopupWindowUtil.create(popView, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, false);
            } else {
                popView = mRefreshWindow.getContentView();
            }
            PopupWindowUtil.setProcessingViewText(popView, text.isEmpty() ? "刷新中 ..." : text);
            mRefreshWindow.showAtLocation(SharePaperList.this, Gravity.TOP | Gravity.LEFT, 0, 0);
        } else {
            // Hiding dismisses the popup but keeps it for reuse.
            if (mRefreshWindow != null)
                mRefreshWindow.dismiss();
        }
    }

    /**
     * Holds the loaded ImageEntity items and the paging state, and binds each row with its like
     * and download actions.
     */
    private class ShareListAdapter extends BaseAdapter {

        private Context mContext;
        private ArrayList<ImageEntity> mList;
        private int mPage = 1;
        /**
         * Set once an empty page arrives; GetMoreImageList then answers onFailed(1) without a
         * request. Only Refresh clears it.
         */
        private Boolean mBnoMoredata = false;
        private LikeUtils likeUtils;
        public ShareListAdapter(Context context) {
            mContext = context;
            mList = new ArrayList<ImageEntity>();
            // Cached items show at once. mOffset stays 0, so the first reply clears them and loads
            // fresh data in their place.
            if(serverCache.get(cacheKey)!=null){
                try {
                    this.appendData(serverCache.get(cacheKey));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            getImageList(null);
            likeUtils = LikeUtils.getInstance(mContext);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        public ArrayList<ImageEntity> getItems() {
            return mList;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, not wallpaper ids.
            return position;
        }

        public void Refresh() {
            // Resetting the offset makes the next reply clear the list before appending.
            mOffset = 0;
            mBnoMoredata = false;
            getImageList(null);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ImageEntity item = mList.get(position);
            // Recycled rows are reused, so every view below is set again on each bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.share_list_imageitem, parent, false);
            }
            ImageView imageview = (ImageView) convertView.findViewById(R.id.imageitem);
            final TextView like_count = (TextView) convertView.findViewById(R.id.like_count);
            final TextView download_count = (TextView) convertView.findViewById(R.id.download_count);
            TextView vname = (TextView) convertView.findViewById(R.id.username);


            vname.setText(item.getAuthorName());
            like_count.setText(Integer.toString(item.getLikeCount()));
            download_count.setText(Integer.toString(item.getDownloadCount()));
            ImageLoader.getInstance().displayImage(item.getThumbUrl(), imageview, WallpaperApplication.getDisplayerOption());
            // Both branches are needed because a recycled row keeps the selected state of its
            // previous item.
            if(likeUtils.isLiked(item.getId())){
                like_count.setSelected(true);
            }else{
                like_count.setSelected(false);
            }
            // Listeners are attached again on each bind so that they use this row's position.
            like_count.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    String deviceUniqueId = UserAuthorize.getInstance(mContext).getUniqueId();
                    // The item is taken at click time; the list may be refreshed before the answer.
                    final ImageEntity likedItem = mList.get(position);
                    int id = likedItem.getId();
                    if(!CommonUtility.isActiveNetworkConnected(mContext)){
                        Toast.makeText(mContext, mContext.getString(R.string.net_offline_tip), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    MobclickAgent.onEvent(mContext, "Wallpaper_an_shere_like");
                    // Operation 0 is a like. A value of 0 means the server accepted it; anything
                    // else shows the server's message.
                    Protocal.getinstace().getOptStatEx(0, id, deviceUniqueId, new Protocal.OnOptListner() {
                        @Override
                        public void OnSucess(int value, String msg) {
                            if (value == 0) {
                                likedItem.setLikeCount(likedItem.getLikeCount() + 1);
                                Log.i(TAG, "OnOptListner = " + position);
                                notifyDataSetChanged();
                                // Also stores the like in the local records along with the item's
                                // URLs, description and author.
                                LocalPaperManager.getInstance(mContext).AddRecord(likedItem.getId(),
                                        likedItem.getThumbUrl(), likedItem.getOriginalUrl(), LocalPaperItem.OP_LIKE, likedItem.getDesc(), likedItem.getAuthorName());
                            } else {
                                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }
            });
            download_count.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The progress popup stays up until onPostExecute hides it, whatever the
                    // result.
                    SharePaperList.this.showRefreshingWindowEx(true, "正在下载");
                    MobclickAgent.onEvent(mContext, "Wallpaper_an_shere_down");
                    new AsyncTask<Void, Void, Integer>() {
                        String deviceUniqueId = UserAuthorize.getInstance(mContext).getUniqueId();
                        // Item and id are read on the UI thread when the task object is created;
                        // only the file download runs in the background.
                        ImageEntity item = mList.get(position);
                        int id = item.getId();

                        @Override
                        protected void onPostExecute(Integer result) {
                            SharePaperList.this.showRefreshingWindow(false);
                            // 0 means the file was saved, 1 means it already existed; any other
                            // value is a failure.
                            if (result == 0) {
                                Toast.makeText(mContext, "下载成功", Toast.LENGTH_SHORT).show();
                                LocalPaperManager.getInstance(mContext).AddRecord(id,
                                        item.getThumbUrl(), item.getOriginalUrl(), LocalPaperItem.OP_DOWNLAOD, item.getDesc(), item.getAuthorName());
                                // Operation 3 reports the download; with no listener, the reply is
                                // ignored.
                                Protocal.getinstace().getOptStatEx(3, id, deviceUniqueId, null);
                                item.setDownloadCount(item.getDownloadCount() + 1);
                                notifyDataSetChanged();
                            } else if (result == 1) {
                                Toast.makeText(mContext, "文件已存在", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        protected Integer doInBackground(Void... params) {
                            return HttpDownloader.downFile(item.getOriginalUrl(), item.getId(), false, mContext);
                        }
                    }.execute();
                }
            });

            return convertView;
        }


        //http请求解析json数据，list添加数据，adapter刷新列表
        public void getImageList(final DailyListAdapter.onListUpdateListener listener) {
            JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode,  Header[] headers, JSONObject response) {
                    Log.i("Protocal", response.toString());
                    try {
                        // Example: a reply with 20 images at offset 0 clears the list, appends 20
                        // and sets mOffset to 20, so the next request starts at 20. If a later
                        // reply has no images, mBnoMoredata is set and the listener gets
                        // onFailed(1).
                        if (response.getInt("status") == 0) {
                            if (mOffset == 0)
                                mList.clear();
                            if(reloadView!=null && reloadView.getVisibility()==View.VISIBLE)
                                reloadView.setVisibility(View.GONE);
                            JSONObject data = response.getJSONObject("datas");
                            JSONArray jsonArray = data.getJSONArray("images");
                            appendData(data);
                            // Only a non-empty first page is cached, so an empty reply never
                            // replaces the stored copy.
                            if (mOffset == 0 && jsonArray.length() > 0) {
                                serverCache.add(cacheKey,data);
                            }
                            if (jsonArray.length() > 0) {
                                // The offset comes from the list size, which covers all pages
                                // loaded so far.
                                mOffset = mList.size();
                                notifyDataSetChanged();
                                if (listener != null)
                                    listener.onSuccess();
                            } else {
                                mBnoMoredata = true;
                                notifyDataSetChanged();
                                if (listener != null)
                                    listener.onFailed(1);
                            }
                        } else {
                            // A non-zero status goes to the listener as the error code; the
                            // pull-up handler treats 1 as the end of the data.
                            if (listener != null)
                                listener.onFailed(response.getInt("status"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply missing a field fails like a network error, showing what was kept.
                        notifyDataSetChanged();
                        if (listener != null)
                            listener.onFailed(-1);
                    }
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e,
                                      JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, e, errorResponse);
                    if (listener != null)
                        listener.onFailed(-1);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String responseString, Throwable throwable) {
                    Log.i("Protocal failed", responseString);
                    super.onFailure(statusCode, headers, responseString, throwable);
                    if (listener != null)
                        listener.onFailed(-1);
                }
            };

            // The request is asynchronous and uses the offset current at the time of the call; the
            // handler reads mOffset again when the reply arrives.
            Protocal.getinstace().getShareList(mOffset, userAuth.getToken(), handler);
        }

        public void GetMoreImageList(DailyListAdapter.onListUpdateListener uiListener) {
            if (mBnoMoredata)
                uiListener.onFailed(1);
            else
                getImageList(uiListener);
        }

        //解析json数据，将其添加到list
        public void appendData(JSONObject data) throws JSONException {
            // Throws if "images" is absent; both callers catch JSONException.
            JSONArray jsonArray = data.getJSONArray("images");
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Every field below is required; a missing one throws and stops the loop, but
                    // items added before it stay in mList.
                    JSONObject itemJsonObject = (JSONObject) jsonArray.get(i);
                    ImageEntity item = new ImageEntity();
                    item.setId(itemJsonObject.getInt("id"));
                    item.setOriginalUrl(itemJsonObject.getString("original_url"));
                    item.setTheme(itemJsonObject.getString("theme"));
                    item.setLikeCount(itemJsonObject.getInt("likeit_total"));
                    item.setDownloadCount(itemJsonObject.getInt("tryit_total"));
                    item.setAuthorName(itemJsonObject.getString("author_name"));
                    item.setTitle(itemJsonObject.getString("title"));
                    item.setDesc(itemJsonObject.getString("desc"));
                    item.setThumbHeight(itemJsonObject.getInt("thumb_height"));
                    item.setThumbWidth(itemJsonObject.getInt("thumb_width"));
                    try {
                        // A date that fails to parse is only logged; the item is still added.
                        item.setDate(itemJsonObject.getString("created_at"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    mList.add(item);
                }
            } else {
                // An empty page marks the end of the data, including when it is read from the
                // cache.
                this.mBnoMoredata = true;
            }
        }
    }
}
