/*
 * Shows a swipeable full-screen preview of wallpaper images, with captions, like counts and
 * actions. A ViewFlipper holds three ImageViews for the previous, current and next entry of mList,
 * and position indexes the current entry. Entries come either from the launching intent or from a
 * theme request keyed by tid. Share and home previews append more pages when the user nears the
 * end. Horizontal flings go through updateActivity, which rotates the flipper's children,
 * refreshes the overlay text and like state, and starts the blur-then-normal image loads. The
 * bottom bar likes, downloads or sets the image, recording each action locally and reporting it
 * through Protocal.
 */
package com.cyvolio.neowallpaper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.cyvolio.neowallpaper.common.ActionInfo;
import com.cyvolio.neowallpaper.common.CommonUtility;
import com.cyvolio.neowallpaper.common.DimenUtils;
import com.cyvolio.neowallpaper.common.ImageEntity;
import com.cyvolio.neowallpaper.common.LikeUtils;
import com.cyvolio.neowallpaper.common.UserAuthorize;
import com.cyvolio.neowallpaper.localpaper.LocalPaperItem;
import com.cyvolio.neowallpaper.localpaper.LocalPaperManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewActivity extends Activity {
	Context mContext;
	GestureDetector detector;
	private ViewFlipper viewFlipper;
	private PopupWindow mRefreshWindow = null;
	/**
	 * Entries in display order. position indexes this list, and the response handlers append to
	 * it.
	 */
	List<ImageEntity> mList;
	ImageView loading_layer;
	AsyncImageLoader loader;
	/**
	 * Upper bound used by paging, fling checks and the like refresh. Each handler resets it when
	 * entries arrive.
	 */
	int themeSize;
	/**
	 * Index into mList of the image shown in flipper child 1.
	 */
	int position;
	
	// topbar
	LinearLayout top_bar;
	ImageView BackBotton;
	TextView txt_title;
	TextView txt_auth;
	
	//bottom_bar
	LinearLayout bottom_bar;
	LinearLayout back_bar;
	LinearLayout font_bar;
	
	/**
	 * Zero means the entries arrive as the intent's "datas" list; any other value requests that
	 * theme's images from the server.
	 */
	int tid;
	int screenWidth;
	int screenHeight;
	
	/**
	 * Coordinates of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a drag.
	 */
	float downX;
	float downY;
	/**
	 * 点击滑动的时候的像素，默认是5px（比如在点的时候像素变动在5px以内认为是点击了）
	 */
	private int pointerRect = 5;
	
	ImageEntity thisTag;
	LinearLayout txt_main;
	TextView image_desc;
	
	TextView txt_like_num;
	ImageView txt_like_image;
	
	/**
	 * Posts the delayed hide scheduled by resetHideBar; runnable keeps the pending task so it can
	 * be cancelled.
	 */
	final Handler timeHandler = new Handler();
	Runnable runnable;
	/**
	 * True while the bottom bar and back button are shown; onTouchEvent toggles it through
	 * showBars.
	 */
	boolean isBarShow = false;
	
	/**
	 * Chooses the data path: "mypaper" refreshes like counts first, while "share" and "home" load
	 * further pages. A missing extra becomes "".
	 */
	String referer;
	/**
	 * Ids already in mList, so appended pages skip images already shown.
	 */
	ArrayList<Integer> idList;
	
	/**
	 * Set once a load-more response comes back empty, which stops preLoadImage from requesting
	 * further pages.
	 */
	private boolean isEnd = false;
	/**
	 * Only the first updateActivity loads the current image itself; later moves show a child that
	 * was already preloaded as a neighbour.
	 */
	private boolean isInited = false;
	private UserAuthorize userAuth;
	String deviceUniqueId;
    private LikeUtils likeUtils;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		mContext=this;
		
		userAuth = UserAuthorize.getInstance(mContext);
		// This device id is sent with every getOptStat report made here.
		deviceUniqueId = userAuth.getUniqueId();
        likeUtils = LikeUtils.getInstance(mContext);
		
		Intent intent = getIntent();
		position=0;
		idList = new ArrayList<>();
		viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);
		loading_layer = (ImageView) findViewById(R.id.loading_layer);
		
		txt_like_num = (TextView) findViewById(R.id.txt_like_num);
		txt_like_image = (ImageView) findViewById(R.id.txt_like_image);
		screenWidth = DimenUtils.getScreenWidth(mContext);
		screenHeight = DimenUtils.getScreenHeight(mContext);
		// Scales the 5px tap tolerance to the screen density, so density 2.0 gives 10px.
		pointerRect = (int)(pointerRect * getResources().getDisplayMetrics().density);
		
		initTopBar();
		initBottomBar();
		
		mList = new ArrayList<ImageEntity>();
		loader = new AsyncImageLoader(mContext);
		detector = new GestureDetector(this, new GestureListener());
		
		tid = intent.getIntExtra("tid", 0);
		referer = intent.getStringExtra("referer");
		if(referer == null){
			referer = "";
		}
		
		//预先添加3个imageview
		for(int i=0; i< 3; i++){
			// With -1 each view is appended, giving children 0, 1 and 2 for the previous, current
			// and next images.
			addViewbyPositon(-1);
		}
		if(tid == 0){
			// When tid is 0 this extra must be present, because list.size() is called on it.
			ArrayList<ImageEntity> list = intent.getParcelableArrayListExtra("datas");
			position = intent.getIntExtra("position", 0);
			for(int i=0; i< list.size(); i++){
				ImageEntity entry = list.get(i);
				if(!idList.contains(entry.getId()))idList.add(entry.getId());
				mList.add(entry);
			}
			themeSize = mList.size();
			if(referer.equals("mypaper")){
				// The id list is stripped of brackets and spaces, so "[3, 7]" becomes "3,7".
				// likeHandler calls updateActivity(0) on success and on both failures, so the
				// first image still appears if the query fails.
				Protocal.getinstace().getQueryLike(CommonUtility.implode(",", idList.toString().replace(" ", "").replace("[", "").replace("]", "")), likeHandler);
			}else{
				updateActivity(0);
			}
		}else{
			// Requests page 1 of the theme. handler fills mList and shows the first image.
			Protocal.getinstace().getThemeImageList(tid, 1, handler);
		}
		
		// The loading layer's drawable must be an AnimationDrawable. Its animation starts from a
		// runnable posted 100ms later.
		final AnimationDrawable animationDrawable = (AnimationDrawable) loading_layer.getDrawable();  
		Handler mHandler = new Handler();  
		mHandler.postDelayed(new Runnable() {  
		@Override  
		public void run() {  
		animationDrawable.start(); 
		} 
		}, 100);
		
		
		//surface的过度动画
		TypedArray a = getTheme().obtainStyledAttributes( new int[] { android.R.attr.windowAnimationStyle, } );
		// Reads the theme's window animation style, then the close enter and exit animations from
		// it. finish() applies these.
		int windowAnimationStyleResId = a.getResourceId(0, 0);
		a.recycle();

		a = getTheme().obtainStyledAttributes( windowAnimationStyleResId,
                new int[] { android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation } );
		activityCloseEnterAnimation = a.getResourceId( 0, 0 );
		activityCloseExitAnimation = a.getResourceId( 1, 0 );
		a.recycle();
	}
	
	/**
	 * Handles the theme image list. It fills mList and shows position 0, or closes the activity if
	 * the request fails.
	 */
	JsonHttpResponseHandler handler=new JsonHttpResponseHandler(){
		@Override
		public void onSuccess( int statusCode, Header[] headers, JSONObject response ) {
			Log.i("Protocal", response.toString());
			try {
				// Any status other than 0 adds nothing, and the empty-list check below then skips
				// the display.
				if(response.getInt("status")==0){
					JSONArray images = response.getJSONObject("datas").getJSONArray("images");
					// Set to this response's image count. This equals mList's size here because
					// mList starts empty when tid is not 0.
					themeSize = images.length();
					for(int i=0; i<themeSize; i++){
						JSONObject image = (JSONObject) images.get(i);
						ImageEntity entry = new ImageEntity();
						entry.setId(image.getInt("id"));
						entry.setOriginalUrl(image.getString("original_url"));
						entry.setDesc(image.getString("desc"));
						entry.setLikeCount(image.getInt("likeit_total"));
						entry.setAuthorName(image.getString("author_name"));
						entry.setTitle(image.getString("title"));
						// Each parsed image is added to mList; idList only records the id once.
						if(!idList.contains(entry.getId()))idList.add(entry.getId());
						mList.add(entry);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// A failed or empty theme leaves nothing to show.
			if (!mList.isEmpty())
				updateActivity(0);
		}

		// Shows the offline toast only when no network is active, then closes the preview in both
		// cases.
		public void onFailure( int statusCode, Header[] headers,
				Throwable e, JSONObject errorResponse ){
			Log.i("Protocal failed", Integer.toString(statusCode));
			super.onFailure(statusCode, headers, e, errorResponse);
			if(!CommonUtility.isActiveNetworkConnected(PreviewActivity.this))
            {
                Toast.makeText(mContext,"您的网络已断开，请连接后重试～", Toast.LENGTH_SHORT).show();
            }

            PreviewActivity.this.finish();
		}
		public void onFailure( int statusCode, Header[] headers,
				String content, Throwable error ){
			Log.i("Protocal failed", content);
			super.onFailure(statusCode, headers, content, error);
			if(!CommonUtility.isActiveNetworkConnected(PreviewActivity.this))
            {
                Toast.makeText(mContext,"您的网络已断开，请连接后重试～", Toast.LENGTH_SHORT).show();
            }

            PreviewActivity.this.finish();
		}
		@Override
		public void onFinish()
		{
			super.onFinish();

			Log.i("Protocal onFinish", "onFinish");
		}
	};
	
	/**
	 * Merges server like counts into entries passed by intent, then shows the first image.
	 */
	JsonHttpResponseHandler likeHandler=new JsonHttpResponseHandler(){
		@Override
		public void onSuccess( int statusCode, Header[] headers, JSONObject response ) {
			Log.i("Protocal", response.toString());
			try {
				if(response.getInt("status")==0){
					JSONObject datas = response.getJSONObject("datas");
					// datas.getInt throws if an id is missing from the response. That ends the
					// loop early, leaves later counts unchanged, and still reaches
					// updateActivity(0).
					for(int i=0; i<themeSize; i++){
						ImageEntity tag = mList.get(i);
						int likeNum = datas.getInt(String.valueOf(tag.getId()));
						// Zero or negative counts keep the count that came with the intent.
						if(likeNum > 0){
							mList.get(i).setLikeCount(likeNum);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
            updateActivity(0);
		}

		public void onFailure( int statusCode, Header[] headers,
				Throwable e, JSONObject errorResponse ){
			super.onFailure(statusCode, headers, e, errorResponse);
            updateActivity(0);
		}
		public void onFailure( int statusCode, Header[] headers,
				String content, Throwable error ){
			Log.i("Protocal failed", content);
			super.onFailure(statusCode, headers, content, error);
            updateActivity(0);
		}
		@Override
		public void onFinish()
		{
			super.onFinish();

			Log.i("Protocal onFinish", "onFinish");
		}
	};

	/**
	 * Appends the next daily page. The response holds groups, each with an images array.
	 */
	JsonHttpResponseHandler homeHandler=new JsonHttpResponseHandler(){
		@Override
		public void onSuccess( int statusCode, Header[] headers, JSONObject response ) {
			Log.i("Protocal", response.toString());
			try {
				if(response.getInt("status")==0){
					JSONArray datas = response.getJSONArray("datas");
					if(datas.length() != 0){
						for(int i=0; i< datas.length(); i++){
							JSONArray images = ((JSONObject) datas.get(i)).getJSONArray("images");
							// Any group with an empty images array sets isEnd, even if other
							// groups in the same response have images.
							if(images.length() == 0){
								isEnd = true;
							}else{
								for(int n=0; n<images.length(); n++){
									JSONObject image = images.getJSONObject(n);
									if(!idList.contains(image.getInt("id"))){
										ImageEntity entry = new ImageEntity();
										entry.setId(image.getInt("id"));
										entry.setOriginalUrl(image.getString("original_url"));
										entry.setDesc(image.getString("desc"));
										entry.setLikeCount(image.getInt("likeit_total"));
										entry.setAuthorName(image.getString("author_name"));
										entry.setTitle(image.getString("title"));
										mList.add(entry);
										idList.add(entry.getId());
									}
								}
							}
						}
						// New entries are not displayed here; they become reachable because the
						// fling bounds and preloading read themeSize.
						themeSize = mList.size();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void onFailure( int statusCode, Header[] headers,
				Throwable e, JSONObject errorResponse ){
			super.onFailure(statusCode, headers, e, errorResponse);
		}
		public void onFailure( int statusCode, Header[] headers,
				String content, Throwable error ){
			Log.i("Protocal failed", content);
			super.onFailure(statusCode, headers, content, error);
		}
	};
	
	/**
	 * Appends the next shared page, skipping ids already in idList.
	 */
	JsonHttpResponseHandler shareHandler=new JsonHttpResponseHandler(){
		@Override
		public void onSuccess( int statusCode, Header[] headers, JSONObject response ) {
			Log.i("Protocal", response.toString());
			try {
				if(response.getInt("status")==0){
					JSONArray images = response.getJSONObject("datas").getJSONArray("images");
					for(int i=0; i< images.length(); i++){
						JSONObject image = (JSONObject) images.get(i);
						if(!idList.contains(image.getInt("id"))){
							ImageEntity entry = new ImageEntity();
							entry.setId(image.getInt("id"));
							entry.setOriginalUrl(image.getString("original_url"));
							entry.setDesc(image.getString("desc"));
							entry.setLikeCount(image.getInt("likeit_total"));
							entry.setAuthorName(image.getString("author_name"));
							entry.setTitle(image.getString("title"));
							mList.add(entry);
							idList.add(entry.getId());
						}
					}
					themeSize = mList.size();
					// isEnd is set only for an empty response. A page made entirely of duplicates
					// adds nothing but does not stop further requests.
					if(images.length() <= 0){
						isEnd = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void onFailure( int statusCode, Header[] headers,
				Throwable e, JSONObject errorResponse ){
			super.onFailure(statusCode, headers, e, errorResponse);
		}
		public void onFailure( int statusCode, Header[] headers,
				String content, Throwable error ){
			Log.i("Protocal failed", content);
			super.onFailure(statusCode, headers, content, error);
		}
	};
	
	/**
	 * Receives the result of every action report. Only type 0 (like) with status 0 changes the UI.
	 */
	JsonHttpResponseHandler optStatHandler=new JsonHttpResponseHandler(){
		@Override
		public void onSuccess( int statusCode, Header[] headers, JSONObject response ) {
			Log.i("Protocal", response.toString());
			try {
				int type = response.getInt("type");
				if(type == 0){
					if(response.getInt("status")==0){
						// Adds one to the number currently displayed and to the entry at the
						// current position, then marks the like icon selected.
						txt_like_num.setText(Integer.toString(Integer.parseInt(txt_like_num.getText().toString()) + 1));
						mList.get(position).setLikeCount(mList.get(position).getLikeCount() + 1);
						txt_like_image.setSelected(true);
						int id = mList.get(position).getId();
						// actionMap is keyed by image id. An existing ActionInfo gets islike set;
						// otherwise a new one records the id and position.
						if(userAuth.actionMap.containsKey(id)){
							userAuth.actionMap.get(id).islike = true;
						}else{
							ActionInfo ai = new ActionInfo();
							ai.id = id;
							ai.index = position;
							ai.islike = true;
							userAuth.actionMap.put(id, ai);
						}
					}else{
						String msg = response.getString("msg");
						// The server message is shown as a toast, with the duplicate-like text
						// replaced.
						if(msg.equals("duplicate stat"))msg = "你已经点过赞了";
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		public void onFailure( int statusCode, Header[] headers,
				Throwable e, JSONObject errorResponse ){
			super.onFailure(statusCode, headers, e, errorResponse);
		}
		
		public void onFailure( int statusCode, Header[] headers,
				String content, Throwable error ){
			Log.i("Protocal failed", content);
			super.onFailure(statusCode, headers, content, error);
		}
		
		@Override
		public void onFinish()
		{
			super.onFinish();

			Log.i("Protocal onFinish", "onFinish");
		}
	};
	
	/**
	 * direction 1 moves to the next entry and 2 to the previous one. Any other value redisplays
	 * mList[position] without moving; onCreate's paths use 0.
	 */
	public void updateActivity(int direction){
		MobclickAgent.onEvent(mContext, "Wallpaper_an_theme_seepic");
		if(direction==1){
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_out));
			// Children [prev, cur, next] after showNext: a fresh view is inserted at index 3 and
			// child 0 removed, leaving [cur, next, new], so the old next becomes child 1.
			viewFlipper.showNext();
			addViewbyPositon(3);
			viewFlipper.removeViewAt(0);
			position++;
		}else if(direction==2){
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,R.anim.push_right_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,R.anim.push_right_out));
			viewFlipper.showPrevious();
			// Backward: inserting at 0 gives [new, prev, cur, next], and removing index 3 leaves
			// [new, prev, cur], so the old previous becomes child 1.
			addViewbyPositon(0);
			viewFlipper.removeViewAt(3);
			position--;
		}
		// Displaying child 1 after the rotation keeps the current image in the middle slot in
		// every direction.
		viewFlipper.setDisplayedChild(1);
		// Throws if mList is empty; the theme handler checks for that before calling.
		thisTag = mList.get(position);
		
		int normalPadding = DimenUtils.dip2px(mContext,30);
		// A non-empty title is shown and pushes the caption block down to 60dp top padding;
		// otherwise all four paddings are 30dp.
		if(!thisTag.getTitle().equals("")){
			txt_title.setText(thisTag.getTitle());
			txt_title.setVisibility(View.VISIBLE);
			txt_main.setPadding(normalPadding, DimenUtils.dip2px(mContext,60), normalPadding, normalPadding);
			txt_title.startAnimation(AnimationUtils.loadAnimation(this,R.anim.fade_in));
		}else{
			txt_title.setText("");
			txt_title.setVisibility(View.GONE);
			txt_main.setPadding(normalPadding, normalPadding, normalPadding, normalPadding);
		}
		image_desc.setText(thisTag.getDesc());
		// An empty author name clears the previous image's author.
		if(!thisTag.getAuthorName().equals("")){
			txt_auth.setText("by " + thisTag.getAuthorName());
		}else{
			txt_auth.setText("");
		}
		txt_main.startAnimation(AnimationUtils.loadAnimation(this,R.anim.fade_in_delay));
		txt_like_num.setText(String.valueOf(thisTag.getLikeCount()));
        // The liked state comes from likeUtils, not from the entry's count.
        if(likeUtils.isLiked(thisTag.getId())){
            txt_like_image.setSelected(true);
        }else{
            txt_like_image.setSelected(false);
        }
		// Shown on every move. The load listeners hide it, and since they all share it, any
		// neighbour's load result can hide it too.
		loading_layer.setVisibility(View.VISIBLE);

		// 用于第一张加载模糊
		if (!isInited) {
			isInited = true;
			// Starts the blur load for child 1. Its listener then loads the normal image into the
			// same view.
			BlurLoadListener blurLoadListener = new BlurLoadListener(thisTag, (ImageView)viewFlipper.getChildAt(1));
			loader.setImageViewByUrl(thisTag.getBlurUrl(), (ImageView)viewFlipper.getChildAt(1), false, blurLoadListener);
		}

		preLoadImage();
	}
	
	/**
	 * -1 appends the view; any other value inserts it at that child index. New views start
	 * CENTER_INSIDE until a blur image arrives.
	 */
	public void addViewbyPositon(int position){
		ImageView image = new ImageView(this);
		image.setScaleType(ScaleType.CENTER_INSIDE);
		if(position == -1){
			viewFlipper.addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}else{
			viewFlipper.addView(image, position, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}
	
	/**
	 * Loads the neighbours of position into children 0 and 2. At the first entry child 0 is not
	 * loaded, and at the last entry child 2 is not loaded.
	 */
	public void preLoadImage(){
		
        //位置前一个预加载
		if(position > 0){
			ImageEntity preImageEntity = mList.get(position-1);
			ImageView preImageView = (ImageView)viewFlipper.getChildAt(0);

			BlurLoadListener blurLoadListener = new BlurLoadListener(preImageEntity, preImageView);
			loader.setImageViewByUrl(preImageEntity.getBlurUrl(), preImageView, false, blurLoadListener);
		}
        //位置后一个预加载
		if(position < themeSize-1){
			ImageEntity preImageEntity = mList.get(position+1);
			ImageView preImageView = (ImageView)viewFlipper.getChildAt(2);

			BlurLoadListener blurLoadListener = new BlurLoadListener(preImageEntity, preImageView);
			loader.setImageViewByUrl(preImageEntity.getBlurUrl(), preImageView, false, blurLoadListener);
		}
        //剩余不足三张时加载更多
		if(!isEnd){
			// Requests more while the current entry is among the last three. With themeSize 10,
			// positions 7 to 9 qualify, and each call in that range sends another request. The
			// offset is mList.size(); referers other than "share" and "home" never load more.
			if(position >= themeSize-3){
				if(referer.equals("share")){
					Protocal.getinstace().getShareList(mList.size(),userAuth.getToken(), shareHandler);
				}
				if(referer.equals("home")) {
					Protocal.getinstace().getDailyList(mList.size(), homeHandler);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int actionType = event.getAction();
	    if(actionType==MotionEvent.ACTION_CANCEL){
	    	return true;  
	    }else{
	    	detector.onTouchEvent(event);
	    	
	    	if(actionType==MotionEvent.ACTION_DOWN){
	    		downX = event.getX();  
                downY = event.getY();
	    	}
	    	
	    	// A tap is an UP within pointerRect of the DOWN on both axes. With pointerRect 10, a
	    	// DOWN at (100,200) and UP at (106,195) differ by 6 and 5, so the bars toggle.
	    	if(actionType==MotionEvent.ACTION_UP && Math.abs(downX - event.getX())<pointerRect && Math.abs(downY - event.getY())<pointerRect){
				if(isBarShow){
					showBars(false,true);
				}else{
					showBars(true,true);
				}
		    }
	    	return true;
	    }
	}
	
	/**
	 * Only onFling acts. Returning true from onDown lets the detector keep tracking the gesture so
	 * it can report flings.
	 */
	class GestureListener implements OnGestureListener {
		
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {}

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
		public void onLongPress(MotionEvent e) {}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A fling with more vertical than horizontal speed changes nothing.
			if(Math.abs(velocityX)<Math.abs(velocityY)){
				
			}else{
				// Positive velocityX is a rightward swipe, which goes to the previous entry.
				// Negative goes to the next, and each end shows a toast instead.
				if(velocityX>0){
					if(position>0){
						updateActivity(2);
					}else{
						Toast.makeText(mContext, "已到达第一张", Toast.LENGTH_SHORT).show();
					}
				}else if(velocityX<0){
					if(position<themeSize-1){
						updateActivity(1);
					}else{
						Toast.makeText(mContext, "已到达最后一张", Toast.LENGTH_SHORT).show();
					}
				}
				
				// Any horizontal fling hides a visible bottom bar, including one stopped at either
				// end.
				if(bottom_bar.getVisibility()==View.VISIBLE){
					showBars(false,true);
				}
			}return true;
		}
		
	}
	
	/**
	 * First stage of a two-stage load. When the blur image completes or is cancelled, the view
	 * switches to CENTER_CROP and loads the normal URL through normalLoadListender.
	 */
	public class BlurLoadListener implements ImageLoadingListener {

		private ImageEntity mImageEntity;
		private ImageView mImageView;
        private NormalLoadListender normalLoadListender;

		public BlurLoadListener (ImageEntity imageEntity, ImageView imageView) {
			mImageEntity = imageEntity;
			mImageView = imageView;
            normalLoadListender = new NormalLoadListender(mImageEntity, mImageView);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {

			Log.i("blurListender onLoadingCancelled", imageUri);
			mImageView.setScaleType(ScaleType.CENTER_CROP);
			loader.setImageViewByUrl(mImageEntity.getNormalUrl(), mImageView, false, normalLoadListender);
					
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			Log.i("blurListender onLoadingComplete", imageUri);

			mImageView.setScaleType(ScaleType.CENTER_CROP);
			loader.setImageViewByUrl(mImageEntity.getNormalUrl(), mImageView, false, normalLoadListender);

		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			Log.i("blurListender onLoadingFailed", failReason.toString());



			// On failure while offline, only a toast is shown and the normal image is not
			// requested. With a network, the normal image is tried anyway.
			if (!CommonUtility.isActiveNetworkConnected(PreviewActivity.this)) {
				Toast.makeText(mContext, mContext.getString(R.string.net_offline_tip), Toast.LENGTH_SHORT).show();
			} else {
				loader.setImageViewByUrl(mImageEntity.getNormalUrl(), mImageView, false, normalLoadListender);
			}

			loading_layer.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {

			Log.i("blurListender onLoadingStarted", imageUri);
		}

	}

	/**
	 * Second stage. It hides the loading layer, and returns the view to CENTER_INSIDE when the
	 * load is cancelled or fails.
	 */
	public class NormalLoadListender implements ImageLoadingListener {

		private ImageEntity mImageEntity;
		private ImageView mImageView;

		public NormalLoadListender (ImageEntity imageEntity, ImageView imageView) {
			mImageEntity = imageEntity;
			mImageView = imageView;
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {

			Log.i("normalListender onLoadingCancelled", imageUri);

			loading_layer.setVisibility(View.INVISIBLE);
			mImageView.setScaleType(ScaleType.CENTER_INSIDE);
					
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			Log.i("normalListender onLoadingComplete", imageUri);

			//取消转圈loade layer
			loading_layer.setVisibility(View.INVISIBLE);

		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			Log.i("normalListender onLoadingFailed", failReason.toString());

			if (!CommonUtility.isActiveNetworkConnected(PreviewActivity.this)) {
				Toast.makeText(mContext, mContext.getString(R.string.net_offline_tip), Toast.LENGTH_SHORT).show();
			}

			mImageView.setScaleType(ScaleType.CENTER_INSIDE);
			loading_layer.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {

			Log.i("normalListender onLoadingStarted", imageUri);
		}

	}
	
	/* 本地收藏保存*/
	private void addRecordToLocal(int type) {
		// Records the entry shown in thisTag with the given operation type. Any exception is
		// printed and ignored, so the caller's report still follows.
		try {
			LocalPaperManager.getInstance(mContext).AddRecord(
				thisTag.getId(),
				thisTag.getThumbUrl(),
				thisTag.getOriginalUrl(),
				type,
				thisTag.getDesc(),
				thisTag.getAuthorName() );
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return;
		
	}
	
	/*最顶层bar*/
	private void initTopBar() {
		// The caption views live here because updateActivity and showBars use them from the first
		// display on.
		top_bar = (LinearLayout) findViewById(R.id.top_bar);
		BackBotton = (ImageView) top_bar.findViewById(R.id.BackBotton);
		txt_main = (LinearLayout) findViewById(R.id.txt_main);
		txt_title = (TextView) findViewById(R.id.txt_title);
		image_desc = (TextView) findViewById(R.id.txt_desc);
		txt_auth = (TextView) findViewById(R.id.txt_auth);
		
		BackBotton.setOnClickListener(new OnClickListener(){
			@Override public void onClick(View view) {
				((Activity)mContext).finish();
			}
		});
		
	}
	
	/*最底层bar*/
	private void initBottomBar() {
		// Dragging font_bar inside back_bar pans the current image sideways, and releasing it
		// springs both back to centre.
		bottom_bar = (LinearLayout) findViewById(R.id.bottom_bar);
		back_bar = (LinearLayout) findViewById(R.id.back_bar);
		font_bar = (LinearLayout) findViewById(R.id.font_bar);
		
		// 拖动font_bar平移图片
		font_bar.setOnTouchListener(new OnTouchListener () {
			// Raw X of the previous event; each MOVE is measured from it.
			int lastX;
			
			@Override
			public boolean onTouch (View v, MotionEvent event) {
				int ea = event.getAction();

				// font_left (可滚动范围)
				int font_left = (back_bar.getWidth() - font_bar.getWidth()) / 2;

				// 被操作的图片
				ImageView image = (ImageView)viewFlipper.getChildAt(1);
				// An image that has not loaded yet cannot be panned, so the touch is consumed
				// without moving anything.
				if (image.getDrawable() == null) {
					return true;
				}
				
				// 图片居中放大后的宽度
				int imagewidth = image.getDrawable().getIntrinsicWidth() * screenHeight / 
					image.getDrawable().getIntrinsicHeight();
				
				// image_left (可滚动范围)
				int image_left = (imagewidth - screenWidth) / 2;

				// The image is scaled to screen height: a 2000x1000 drawable with screenHeight
				// 2000 gives imagewidth 4000, and screenWidth 1000 gives image_left 1500. The
				// mapping divides by font_left, so it needs font_bar narrower than back_bar.
				switch (ea) {
					case MotionEvent.ACTION_DOWN: 
						lastX = (int)event.getRawX();
						break;

					case MotionEvent.ACTION_MOVE: {
						// rawX和上次的之差
						int dx = (int)event.getRawX() - lastX;
						
						// 设置font_bar位置
						int l = v.getLeft() + dx;
						int r = v.getRight() + dx;
						// Clamps the bar inside back_bar at both edges, keeping its width.
						if (l < 0) {
							l = 0;
							r = l + v.getWidth();
						}
						int back_width = back_bar.getWidth();
						if(r > back_width) { 
							r = back_width;
							l = r - v.getWidth();
						}
						v.layout(l, v.getTop(), r, v.getBottom());
						lastX = (int)event.getRawX();
						
						// 强制刷新，否则不会立即刷新
						v.postInvalidate();
						
						// 计算font_bar偏移rawX和图片居中放大rawX
						int oripos = font_left - font_bar.getLeft();
						// Bar travel maps proportionally to image travel. With back_bar 600 and
						// font_bar 200, font_left is 200; a bar left of 100 gives oripos 100 and
						// image_oripos 750, so the image spans -750 to 3250.
						int image_oripos = oripos * image_left / font_left;
						
						// 图片右边界不小于屏幕宽度
						image_oripos = image_oripos + imagewidth - image_left < screenWidth ?
							screenWidth - imagewidth + image_left : image_oripos;
						
						// 设置image位置
						image.layout(image_oripos - image_left, image.getTop(),
							 image_oripos + imagewidth - image_left, image.getBottom());

						// 强制刷新，否则不会立即刷新
						image.postInvalidate();
						break;
					}
					
					// The bar is laid out back at its centred left of font_left, and animates from
					// its old offset to that centre. The image is moved left by image_oripos and
					// animates the same way.
					case MotionEvent.ACTION_UP: {
						// 计算font_bar偏移rawX
						int oripos = font_left - font_bar.getLeft();
						TranslateAnimation translateAnimation = new TranslateAnimation(-oripos, 0, 0, 0);
						translateAnimation.setDuration(500);
						font_bar.layout(font_bar.getLeft() + oripos, font_bar.getTop(),
								font_bar.getRight() + oripos, font_bar.getBottom());
						font_bar.startAnimation(translateAnimation);

						//计算图片居中放大rawX
						int image_oripos = oripos * image_left / font_left;
						TranslateAnimation itranslateAnimation = new TranslateAnimation(image_oripos, 0, 0, 0);
						itranslateAnimation.setDuration(500);
						image.layout(image.getLeft() - image_oripos, image.getTop(),
							image.getLeft() - image_oripos + imagewidth, image.getBottom());
						image.startAnimation(itranslateAnimation);
						break;
					}
				 
				}
				return true;
			 
			}
			
		});

		// 点赞
		LinearLayout LikeBotton = (LinearLayout) bottom_bar.findViewById(R.id.LikeBotton);
		LikeBotton.setOnClickListener(new OnClickListener(){
			@Override public void onClick(View view) {
				
				// Liking requires a network.
				if( CommonUtility.isActiveNetworkConnected(mContext ) ){
					// 收藏动作上报
					addRecordToLocal(LocalPaperItem.OP_LIKE);
					// The local record (OP_LIKE) is written before the report and regardless of its
					// outcome.
					Protocal.getinstace().getOptStat( 0, thisTag.getId(), deviceUniqueId,optStatHandler);
				} else {
					 Toast.makeText( mContext,
					 mContext.getString( R.string.net_offline_tip ),
					 Toast.LENGTH_SHORT ).show();
				}
				
			}
		});
		
		// 保存图片
		LinearLayout DownloadBotton = (LinearLayout) bottom_bar.findViewById(R.id.DownloadBotton);
		DownloadBotton.setOnClickListener(new OnClickListener(){
			@Override public void onClick(View view) {
				
				// Downloads the original off the main thread behind the progress popup.
				showRefreshingWindowEx( true, "正在下载" );
				new AsyncTask <Void, Void, Integer>() {
					@Override
					protected void onPostExecute( Integer result )
					{
						showRefreshingWindow( false );
						// downFile result: 0 means downloaded, 1 means already on disk, anything
						// else failed; -1 is also used here when thisTag is null. Only a fresh
						// download records and reports (OP_DOWNLAOD and type 3).
						if( result == 0 )
						{
							 Toast.makeText( mContext, "下载成功", Toast.LENGTH_SHORT ).show();
							 
							 // 添加收藏记录			
							 addRecordToLocal( LocalPaperItem.OP_DOWNLAOD );
							 Protocal.getinstace().getOptStat( 3, thisTag.getId(), deviceUniqueId,optStatHandler);
							 // Marks the id as downloaded in actionMap, creating an ActionInfo
							 // with the current position when the id is new.
							 int id = thisTag.getId();
							 if(userAuth.actionMap.containsKey(id)){
								userAuth.actionMap.get(id).isdownload = true;
							 }else{
								ActionInfo ai = new ActionInfo();
								ai.id = id;
								ai.index = position;
								ai.isdownload = true;
								userAuth.actionMap.put(id, ai);
							 }
							 
						}
						else if( result == 1 )
						{
							 Toast.makeText( mContext, "文件已存在", Toast.LENGTH_SHORT ).show();
						}
						else
						{
							 Toast.makeText( mContext, "下载失败", Toast.LENGTH_SHORT ).show();
						}
					}

					@Override
					protected Integer doInBackground( Void... params )
					{
						// A null thisTag yields -1, which falls into the failure toast.
						return thisTag != null ?
								HttpDownloader.downFile( thisTag.getOriginalUrl(), thisTag.getId(), false, mContext ) :
								-1;
					}
				}.execute();
			}
		});
		
		// 设置壁纸
		TextView SetPaperBotton = (TextView) bottom_bar.findViewById(R.id.SetPaperBotton);
		SetPaperBotton.setOnClickListener(new OnClickListener(){
			@Override public void onClick(View view) {
				// Setting needs a current entry.
				if ( thisTag != null ){
					SetWallPaper( false );
				}else {
					 Toast.makeText( mContext, "设置失败", Toast.LENGTH_SHORT ).show();
				}
			}
		});
		
		// 设置锁屏壁纸
		TextView SetScreenBotton = (TextView) bottom_bar.findViewById(R.id.SetScreenBotton);
		SetScreenBotton.setOnClickListener(new OnClickListener(){
			@Override public void onClick(View view) {
				if ( thisTag != null )
				{
					SetWallPaper( true );
				}else{
					 Toast.makeText( mContext, "设置失败", Toast.LENGTH_SHORT ).show();
				}
			}
		});
	}
	
	    /**
	     * Uses the file under "NeoWallpaper/" when it exists. Otherwise it downloads it first and
	     * then sets it, treating only -1 as failure.
	     */
	    private void SetWallPaper( boolean islock )
	    {
	    	FileUtils fileUtils = new FileUtils();
	    	String fileName = HttpDownloader.getFileNameInPath( thisTag.getOriginalUrl() );
	    	if(fileUtils.isFileExist("NeoWallpaper/"+fileName)){
	    		doSetWallPaper(islock);
	    	}else{
				showRefreshingWindowEx( true, "正在下载" );
				new AsyncTask <Void, Void, Integer>() {
					 @Override
					 protected void onPostExecute( Integer result )
					 {
						 showRefreshingWindow( false );
						 
						 if ( result != -1 ){
							doSetWallPaper(islock);
						 }
						 else{
							Toast.makeText( mContext, "设置失败", Toast.LENGTH_SHORT ).show();
						 }
					 }
					 
					 @Override  
					 protected Integer doInBackground( Void... params )
					 {
						 return HttpDownloader.downFile( thisTag.getOriginalUrl(), thisTag.getId(), false, mContext );
					 }
		     	}.execute();
	    	}
   	
	    }
	    
	    /**
	     * Both branches build the same path from the SD card root and the URL's file name.
	     */
	    private void doSetWallPaper(boolean islock){
	    	FileUtils fileUtils = new FileUtils();
	    	String fileName = HttpDownloader.getFileNameInPath( thisTag.getOriginalUrl() );
	    	String filePath = fileUtils.getSDPATH() + "NeoWallpaper/" + fileName;
	    	if(islock){
				try{
					File file = new File(filePath);

					// The lock screen is set through an ACTION_ATTACH_DATA chooser on the file
					// URI, with read permission granted to the chosen app.
					Intent intent = createSetAsIntent(Uri.fromFile(file), null);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(intent,
							"设置锁屏"));
				}catch(Throwable e){
						e.printStackTrace();
				}
				// The lock-screen record (OP_SETLOCKPAPER) and report (1) follow even if the chooser could not
				// be started.
				addRecordToLocal(LocalPaperItem.OP_SETLOCKPAPER);
				Protocal.getinstace().getOptStat(1, thisTag.getId(), deviceUniqueId,optStatHandler);
			 }else{//设置壁纸
				try {
					File file = new File(filePath);
					FileInputStream fis = new FileInputStream(file);
					// The home wallpaper is set directly from the file stream. An IOException
					// shows the failure toast instead of the success toast.
					setWallpaper(fis);
					fis.close();
					Toast.makeText(mContext, "壁纸设置成功", Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					Toast.makeText(mContext, "设置失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				// The wallpaper record (OP_SETPAPER) and report (2) are sent whether setWallpaper succeeded
				// or threw.
				addRecordToLocal(LocalPaperItem.OP_SETPAPER);
				Protocal.getinstace().getOptStat(2, thisTag.getId(), deviceUniqueId, optStatHandler);
			 }
	  	    
	    }
	    
	    /**
		 * Creates an intent that can start an activity to set the given
		 * image, e.g. as wallpaper. Note that the URI can be either a file: URI or a
		 * content: URI.
		 */
		public static Intent createSetAsIntent(Uri uri, String mimeType) {
			// If the image is in the file:/// scheme, try to determine the MIME
			// type from the extension.
			if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
				// Only a file: URI with a dot in its path replaces mimeType. "/x/a.JPG" gives
				// "jpg", which MimeTypeMap looks up; an unknown extension leaves mimeType null.
				int dotPos = uri.getPath().lastIndexOf('.');
				if (dotPos != -1) {
					String ext = uri.getPath().substring(dotPos + 1).toLowerCase();
					MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
					String type = mimeTypeMap.getMimeTypeFromExtension(ext);
					mimeType = type;
				}
			}

			Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
			setAsIntent.setDataAndType(uri, mimeType);
			// The same type is sent both as the intent's type and as a "mimeType" extra.
			setAsIntent.putExtra("mimeType", mimeType);
			return setAsIntent;
		}
		
	/*显示或隐藏前景*/
	private void showBars(boolean isShow,boolean isAnimation){
		// Showing the bars hides the caption and title; hiding them brings the caption back.
		// bottom_bar becomes INVISIBLE rather than GONE, so it keeps its space.
		if(isShow){
			if(isAnimation){
				txt_title.startAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_out));
				txt_main.startAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_out_delay));
				bottom_bar.startAnimation(AnimationUtils.loadAnimation(this,R.anim.push_up_in));
				BackBotton.startAnimation(AnimationUtils.loadAnimation(this,R.anim.push_down_in));
			}
			BackBotton.setVisibility(View.VISIBLE);
			bottom_bar.setVisibility(View.VISIBLE);
			txt_main.setVisibility(View.GONE);
			txt_title.setVisibility(View.GONE);
		}else{
			if(isAnimation){
				txt_title.startAnimation(AnimationUtils.loadAnimation(this,R.anim.push_right_in));
				txt_main.startAnimation(AnimationUtils.loadAnimation(this,R.anim.push_right_in_delay));
				bottom_bar.startAnimation(AnimationUtils.loadAnimation(this,R.anim.push_down_out));
				BackBotton.startAnimation(AnimationUtils.loadAnimation(this,R.anim.push_up_out));
			}
			BackBotton.setVisibility(View.GONE);
			bottom_bar.setVisibility(View.INVISIBLE);
			txt_main.setVisibility(View.VISIBLE);
			txt_title.setVisibility(View.VISIBLE);
		}
		isBarShow = isShow;
	}
	
	private void resetHideBar(){
		// Replaces any pending hide with a new one that hides the bars after 10 seconds.
		timeHandler.removeCallbacks(runnable);
		runnable = new Runnable() {
            @Override
            public void run() {
            	showBars(false,true);
            }
        };
        timeHandler.postDelayed(runnable, 10000);
	}
	
	/**
	 * Resource ids read from the theme in onCreate; 0 when the theme defines none.
	 */
	protected int activityCloseEnterAnimation;
	protected int activityCloseExitAnimation;
	
	/*****************************
	 * show the window for refreshing process
	 * 
	 */
	protected void showRefreshingWindow( boolean isShown )
	{
		showRefreshingWindowEx( isShown, "" );
	}
	
	/**
	 * Creates the full-screen popup once and reuses it afterwards. An empty text falls back to the
	 * default label. Hiding dismisses it but keeps the instance, and nothing happens while the
	 * window has no decor view.
	 */
	protected void showRefreshingWindowEx( boolean isShown, String text )
	{
		Window w = ((Activity)mContext).getWindow();
        if( w == null || w.getDecorView() == null )
            return;
        
		if( isShown )
		{
			View popView;
			
			if( mRefreshWindow == null )
			{
				popView = PopupWindowUtil.getProcessingView( mContext, "" );
				mRefreshWindow = PopupWindowUtil.create( popView
							, ViewGroup.LayoutParams.MATCH_PARENT
							, ViewGroup.LayoutParams.MATCH_PARENT
							, false
							);
			}
			else
			{
				popView = mRefreshWindow.getContentView();
			}
			
			PopupWindowUtil.setProcessingViewText(popView, text.isEmpty() ? "刷新中 ..." : text);

			// Anchored at the top-left of the R.id.main view, matching its full-screen size.
			mRefreshWindow.showAtLocation( (View) findViewById( R.id.main )
							, Gravity.LEFT | Gravity.TOP
							, 0
							, 0 );
		}
		else
		{
			if( mRefreshWindow != null )
			{
				mRefreshWindow.dismiss();
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
        // Pairs with MobclickAgent.onPause below so the analytics session covers the time this
        // screen is in front.
        MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
        MobclickAgent.onPause(this);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Dismisses a still-open popup so it does not outlive the activity's window, and drops the
		// reference.
		if( mRefreshWindow != null )
		{
			mRefreshWindow.dismiss();
			mRefreshWindow = null;
		}
	}
	
	@Override
	public void finish()
	{
		super.finish();
		// Must follow super.finish() to replace the default exit transition with the theme's close
		// animations.
		overridePendingTransition( activityCloseEnterAnimation, activityCloseExitAnimation );
	}
	
}
