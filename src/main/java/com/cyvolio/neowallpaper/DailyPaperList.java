/*
 * Wraps a pull-to-refresh list of daily entries and routes its refresh gestures and row taps to
 * the DailyListAdapter given through setAdapter. Both refresh callbacks close the refresh
 * indicators, then turn the adapter's error codes into toasts or an end-of-data state. Tapping a
 * picture row collects every picture entry into one list and opens PreviewActivity at the tapped
 * entry. refreshUpdateData adds likes from an action map. setAdapter must run before any of these,
 * because every handler reads mAdapter without a null check.
 */
package com.cyvolio.neowallpaper;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.simplepulltorefresh.PullToRefreshBase;
import com.example.simplepulltorefresh.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.cyvolio.neowallpaper.common.ActionInfo;
import com.cyvolio.neowallpaper.common.DailyImageEntity;
import com.cyvolio.neowallpaper.common.ImageEntity;

import java.util.ArrayList;
import java.util.HashMap;

public class DailyPaperList extends RelativeLayout
{
	private static final String  TAG = DailyPaperList.class.getSimpleName();
	/**
	 * Read directly by FirstDayLayout, through its scrollY and first visible row, to decide
	 * whether a vertical drag belongs to the list or to the view above it.
	 */
	public ListView mListView = null;
	private DailyListAdapter mAdapter = null;
	public PullToRefreshListView mPTRListView;

	public DailyPaperList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public DailyPaperList(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public DailyPaperList(Context context) {
		super(context);
		initView();
	}

	private final void initView() {
		LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.dailypaper_list, this);
		mPTRListView = (PullToRefreshListView)findViewById(R.id.imagelistview);
		mPTRListView.setPullLoadEnabled(false);
		mPTRListView.setPullRefreshEnabled(true);
		mPTRListView.setScrollLoadEnabled(true);
		
		mListView = mPTRListView.getRefreshableView();
		mListView.setSelector(R.drawable.transparent);
		mListView.setDividerHeight(0);
		
		// The setPullRefreshEnabled(false) call that follows this log line overrides the earlier
		// true. Pull-down refresh therefore ends up disabled, even though its listener is still
		// registered below.
		Log.i(TAG, "initView");
		 // 下拉刷新数据
        mPTRListView.setPullRefreshEnabled(false);
        mPTRListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
            	Log.i(TAG, "onPullDownToRefresh");
                // Both outcomes close the header and footer indicators first, so no spinner is
                // left running. errCode 1 reports that the list is already current and -1 reports
                // a failure; any other code closes the indicators without a toast.
                mAdapter.RefreshList(new DailyListAdapter.onListUpdateListener() {
                	@Override
                    public void onSuccess() {
                        mPTRListView.onPullDownRefreshComplete();
                        mPTRListView.onPullUpRefreshComplete();
                        Toast.makeText(getContext(), "更新成功", Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onFailed(int errCode) {
                        mPTRListView.onPullDownRefreshComplete();
                        mPTRListView.onPullUpRefreshComplete();
                        if(errCode == 1){
                        	Toast.makeText(getContext(), "已经是最新", Toast.LENGTH_SHORT).show();
                        }                        
                        if(errCode == -1)
                        	Toast.makeText(getContext(), "更新失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
            	Log.i(TAG, "onPullUpToRefresh");
                // Loads the next page into the adapter. errCode 1 marks the end of data, so the
                // footer stops offering more; any other failure code shows a load-error toast and
                // leaves more data enabled.
                mAdapter.GetNextImageList(new DailyListAdapter.onListUpdateListener() {
                    @Override
                    public void onSuccess() {
                        //刷新数据UI           
                        mPTRListView.onPullUpRefreshComplete();
                    }
                    @Override
                    public void onFailed(int errCode) {
                        mPTRListView.onPullUpRefreshComplete();
                        if(errCode == 1)
                        	mPTRListView.setHasMoreData(false);
                        else Toast.makeText(getContext(), "数据加载失败", Toast.LENGTH_SHORT).show();                        
                    }
                });
            }
        });
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The cast requires every adapter item to be a DailyImageEntity. Only entries
				// flagged as pictures open the preview, and other rows ignore the tap.
				DailyImageEntity entity = (DailyImageEntity)mAdapter.getItem(position);
				if(entity.getIsPic()){
					viewWallPaper(entity);
				}
				
			}
			
		});
	}

	/**
	 * Binds the adapter to the list and to all the callbacks above. It must be called before any
	 * refresh, tap or refreshUpdateData.
	 */
	public void setAdapter(DailyListAdapter adapter)
	{
		mAdapter = adapter;
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Adds exactly one like to each picture entry whose id is a key of actionMap; the mapped
	 * ActionInfo values are never read. Calling this twice with the same map adds two likes, and
	 * notifyDataSetChanged redraws the rows with the new counts.
	 */
	public void refreshUpdateData(HashMap<Integer,ActionInfo> actionMap) {
		for(int i = 0; i < mAdapter.getCount(); i++){
			DailyImageEntity dailyImageEntity =  (DailyImageEntity) mAdapter.getItem(i);
			if(dailyImageEntity.getIsPic()){
				if(actionMap.containsKey(dailyImageEntity.getId())){
					Log.i("updatelikenum", Integer.toString(dailyImageEntity.getId()));
					dailyImageEntity.setLikeCount(dailyImageEntity.getLikeCount()+1);	
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds the preview list from the adapter's first daily entry, when there is one, followed by
	 * every picture entry in list order, and records where an entry with the same id as the tapped
	 * one landed. Example: with a first entry and picture rows with ids 5 and 7, tapping id 7
	 * gives three items and position 2. If no id matches, the position stays 0.
	 */
	public void viewWallPaper(DailyImageEntity entity) {
		ArrayList<ImageEntity> showDatas = new ArrayList<ImageEntity>();
		int CurrentIndex = 0;
		DailyImageEntity entityTemp = mAdapter.getFirstDailyImageEntity();
		if(entityTemp!= null ){
			showDatas.add(entityTemp);
		}
		for(int i = 0; i < mAdapter.getCount(); i++){
			DailyImageEntity dailyImageEntity =  (DailyImageEntity) mAdapter.getItem(i);
			if(dailyImageEntity.getIsPic()){
				showDatas.add(dailyImageEntity);
				if(dailyImageEntity.getId() == entity.getId())
					CurrentIndex = showDatas.size() - 1;
			}
		}
		// The extras carry the item list, the index to open at and a fixed referer of home. The
		// analytics event is sent after the activity starts.
		Intent intent = new Intent(DailyPaperList.this.getContext(),
				PreviewActivity.class);
		intent.putExtra("datas", showDatas);
		intent.putExtra("position", CurrentIndex);
		intent.putExtra("referer", "home");
		getContext().startActivity(intent);
		MobclickAgent.onEvent(this.getContext(), "Wallpaper_an_recom_see");
	}
}
