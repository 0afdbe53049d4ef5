/*
 * Loads an image the caller passed in, lets the user type a description, and uploads both over
 * HTTP while a progress popup is shown. onCreate reads the "imageuri" extra and resolves it to a
 * file path with getRealPathFromURI on a background task. That task rejects files over imgMaxSize,
 * decodes a screen-sized thumbnail, and either shows it or closes the screen with a toast.
 * uploadImg checks login and description length, sets isUploading and hands an
 * UploadingResponseHandler to Protocal. The handler drives the progress bar; on success it records
 * the share locally and finishes with RESULT_OK, and on failure it offers a retry dialog.
 */
package com.cyvolio.neowallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.cyvolio.neowallpaper.common.CommonUtility;
import com.cyvolio.neowallpaper.common.InputTouch;
import com.cyvolio.neowallpaper.common.RoundProgressBar;
import com.cyvolio.neowallpaper.common.UserAuthorize;
import com.cyvolio.neowallpaper.localpaper.LocalPaperItem;
import com.cyvolio.neowallpaper.localpaper.LocalPaperManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * memo: 上传图片的Activity，涉及到拍照或从图库中选择，选择后的页面
 */
public class UploadActivity extends Activity {

    RelativeLayout mContainerView;  //总容器
    ImageView mImageView;   //图片显示的View
    EditText mEditText;     //用户输入描述的编辑框
    /**
     * Written by the background loader or by onActivityResult, and read by uploadImg; it is null
     * when the URI could not be resolved to a file path.
     */
    String imgPath;         //图片的路径

    Context mContext;       //UploadActivity的Context

    private AsyncHttpClient uploadClient; //上传图片的client

    /**
     * Full-screen popup holding progressBar; it is shown and dismissed only through setUploading.
     */
    private PopupWindow uploadProgressPopup;    //上传进度条弹窗

    private UserAuthorize userAuth; //登录授权相关类

    private RoundProgressBar progressBar;   //上传进度条View
    /**
     * Created on the first showRefreshingWindowEx(true) call and reused afterwards, so its content
     * view is built once.
     */
    private PopupWindow mRefreshWindow = null;  //刷新界面的窗口

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        mContext = this;

        //初始化界面元素
        mImageView = (ImageView) findViewById(R.id.upload_image);
        mEditText = (EditText) findViewById(R.id.input_desc);
        mContainerView = (RelativeLayout) findViewById(R.id.container);
        //初始化上传进度条界面
        View popupView = getLayoutInflater().inflate(R.layout.popup_round_progress, null);
        progressBar = (RoundProgressBar) popupView.findViewById(R.id.roundProgressBar);
        //初始化上传进度条Window
        uploadProgressPopup = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        // Because it is focusable, the full-screen popup takes input away from the screen beneath
        // it while an upload runs.
        uploadProgressPopup.setFocusable(true);
        uploadProgressPopup.setBackgroundDrawable(new BitmapDrawable());

        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // Both callbacks are empty, so focus loss and system UI changes end in no-ops; the field
        // must be set here before the listeners below can read it.
        softInputListener = new InputTouch.OnSoftInputListener(){
            public void onHide() {}
            public void onShow() {}
        };
        //控制输入框是否获取焦点，从界面的其他元素点击时，需要关闭输入框
        mEditText.setOnFocusChangeListener(new OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                    softInputListener.onHide();
            }
        });
        // InputTouch is given the input method manager and this listener; how it reacts to
        // container touches is decided inside it.
        InputTouch inputTouch = new InputTouch(imm, false, softInputListener);
        //整个容器布局设置单点监听，处理软键盘的显示和关闭
        mContainerView.setOnTouchListener(inputTouch);
        mContainerView.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener(){
            public void onSystemUiVisibilityChange(int visibility) {
                softInputListener.onShow();
            }
        });

        //设置顶部导航条，返回按钮
        ImageView mBackButton = (ImageView)findViewById(R.id.back_button);
        mBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //设置顶部导航条，上传按钮
        ImageView mShareButton = (ImageView)findViewById(R.id.upload_button);
        mShareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadImg();
            }
        });
        //初始化授权相关类
        userAuth = UserAuthorize.getInstance(mContext);

        //异步加载上传的图片显示在界面上
        new AsyncTask<String, Integer, Bitmap>(){
            // Error codes read by onPostExecute: 0 means success, 1 an unresolvable path, 2 a file
            // over imgMaxSize or an out-of-memory decode, and 3 any other exception.
            private int errorNo = 0;

            //异步加载图片
            @Override
            protected Bitmap doInBackground(String... params) {
                Bitmap bitmap = null;
                //获取intent带入的UriPath
                Uri uri = (Uri) getIntent().getParcelableExtra("imageuri");
                Log.i("uri", uri.toString());
                //获取Uri对应图片的本地路径
                imgPath = getRealPathFromURI(uri);
                if (imgPath == null)
                    errorNo = 1;
                else{
                    try{
                        //根据手机屏幕尺寸，获取对图片进行压缩
                        Display display = CommonUtility.getScreenDisplay(mContext);
                        Point outSize = new Point();
                        display.getSize(outSize);
                        Log.i(UploadActivity.class.getName(), "imgpath:"+imgPath);
                        File img = new File(imgPath);
                        // The size check uses the file length before any decoding; for example, a
                        // 12 MB file is 12,582,912 bytes, which exceeds 10,485,760, so errorNo
                        // becomes 2 and nothing is decoded.
                        if (img.length() > imgMaxSize)
                            errorNo = 2;    //图片大小超过范围，errorNo = 2
                        else
                            bitmap = CommonUtility.GetImageThunmbial(imgPath, outSize.x, outSize.y, false);
                    }
                    catch(OutOfMemoryError e){
                        e.printStackTrace();
                        errorNo = 2;
                    }
                    catch(Exception e){
                        e.printStackTrace();
                        Log.e("Exception",e.getMessage(),e);
                        errorNo = 3;
                    }
                }
                return bitmap;
            }

            //如果图片加载异步实行结束，进行图片的回调处理
            @Override
            protected void onPostExecute(Bitmap result){
                // Any error shows a toast and closes the screen; code 3 keeps the default message
                // about size and format.
                if (errorNo > 0){
                    //打印错误信息
                    String errorMsg = "您选择的图片无效，请确保图片小于10M,且格式为jpg、png";
                    switch(errorNo){
                        case 1:
                            errorMsg = "您选择的图片路径无效，请到图库中选择图片";
                            break;
                        case 2:
                            errorMsg = "您选择的图片过大，请确保图片小于10M";
                            break;
                    }
                    Toast.makeText(UploadActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    finish();
                }
                else {
                    //得到Bitmap对象，显示在界面上
                    mImageView.setImageBitmap(result);
                    // The tag keeps the source path next to the displayed bitmap.
                    mImageView.setTag(imgPath);
                }
            }

        }.execute("");
    }

    //处理选择图片的返回结果，显示选中的图片；取消时关闭页面
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles request code 1. Unlike onCreate, decoding here runs on the UI thread, and an
        // exception is only logged, so the image shown before stays in place.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                Uri uri = data.getData();
                Log.i("uri", uri.toString());
                imgPath = getRealPathFromURI(uri);
                try{
                    Display display = CommonUtility.getScreenDisplay(mContext);
                    Point outSize = new Point();
                    display.getSize(outSize);
                    Log.i(UploadActivity.class.getName(), "imgpath:"+imgPath);
                    Bitmap bitmap = CommonUtility.GetImageThunmbial(imgPath, outSize.x, outSize.y, false);

                    mImageView.setImageBitmap(bitmap);
                    mImageView.setTag(imgPath);
                }
                catch(Exception e){
                    e.printStackTrace();

                    Log.e("Exception",e.getMessage(),e);
                }
            }
        }
        else if(resultCode == RESULT_CANCELED) {
            finish();
        }

    }

    //按键处理，目前主要是上传图片时禁止用户点击返回键，回到编辑界面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back never reaches super.onKeyDown; the screen closes only when no upload is running, so
        // back does nothing during an upload. Other keys go to the default handling.
        boolean retValue = false;
        Log.i("upload", "key down");
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if (!isUploading)
                finish();
        }
        else
            retValue = super.onKeyDown(keyCode, event);
        return retValue;
    }

    //页面恢复统计时间
    public void onResume() {
        super.onResume();
        // Logs an analytics event on every resume, in addition to the session timing.
        MobclickAgent.onEvent(this, "Wallpaper_an_shere");
        MobclickAgent.onResume(this);
    }
    //页面停止时，统计结束时间
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    //根据Uri，返回文件的真实路径
    public String getRealPathFromURI(Uri contentUri) {
        // Returns the MediaStore DATA column of the first row, or null when the resolver returns
        // no cursor or no rows.
        String result = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if(cursor != null){
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                result = cursor.getString(column_index);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * 刷新窗口
     * @param show
     */
    protected void showRefreshingWindow(boolean show) {
        // Passing an empty message makes showRefreshingWindowEx use its default label.
        showRefreshingWindowEx(show, "");
    }

    //弹窗，显示刷新中的字样
    protected void showRefreshingWindowEx(boolean show, String msg) {
        // mContext is this activity, so the cast always holds.
        Window window = ((Activity) mContext).getWindow();
        // Without a window or decor view there is nothing to anchor the popup to, so the call does
        // nothing.
        if (window == null || window.getDecorView() == null)
            return;
        if (show) {
            View popupView;
            if (mRefreshWindow == null) {
                popupView = PopupWindowUtil.getProcessingView(mContext, "");
                mRefreshWindow = PopupWindowUtil.create(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
            } else {
                popupView = mRefreshWindow.getContentView();
            }
            // An empty msg selects the default "刷新中 ..." text; the same view is relabelled on each
            // show.
            PopupWindowUtil.setProcessingViewText(popupView, msg.isEmpty() ? "刷新中 ..." : msg);
            mRefreshWindow.showAtLocation(mContainerView,
                    Gravity.TOP | Gravity.LEFT, 0, 0);
        } else {
            if (mRefreshWindow != null)
                mRefreshWindow.dismiss();
        }
    }

    /**
     * Shared by uploadImg, setUploading and onKeyDown to block a second upload and the back key
     * while a request is in flight.
     */
    private boolean isUploading = false;
    //设置是否正在上传图片，包括上传中的弹窗和进度条
    private void setUploading(boolean isUploading){
        // The parameter shadows the field, so "this." is needed to store it.
        this.isUploading = isUploading;
        if(this.isUploading){
            uploadProgressPopup.showAtLocation(mContainerView, Gravity.CENTER | Gravity.CENTER, 0, 0);
        }
        else{
            uploadProgressPopup.dismiss();
        }
    }

    /**
     * 上传图片时的弹窗，主要是上传图片出错或HTTP请求异步实行出错时的弹窗
     * @param errorMsg
     */
    private void showAlert(final String errorMsg){
        //获取自定义的弹窗View
        View PopupView = getLayoutInflater().inflate(R.layout.popup_tip_v,null);
        //设置显示文本
        TextView msgTxt = (TextView)PopupView.findViewById(R.id.tipTxt);
        msgTxt.setText(errorMsg);
        //初始化按钮
        Button confirmBtn = (Button) PopupView.findViewById(R.id.btnConfirm);
        confirmBtn.setText("重新上传");
        Button cancelBtn = (Button)PopupView.findViewById(R.id.btnCancel);

        // Each call builds a new Dialog; every Dialog is dismissed by its own buttons.
        final Dialog errorPop = new Dialog(this, R.style.Dialog);
        errorPop.setContentView(PopupView);
        errorPop.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
        //显示弹窗
        errorPop.show();

        //控制按钮逻辑，确定按钮，关闭弹窗并重新上传图片
        confirmBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Retrying calls uploadImg again with the current text and path, so the login,
                // length and isUploading checks run again.
                uploadImg();
                errorPop.dismiss();
            }
        });
        //关闭按钮，关闭弹窗
        cancelBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                errorPop.dismiss();
            }
        });
    }

    InputTouch.OnSoftInputListener softInputListener; //软件盘监听器
    String mDesc;   //用户输入的描述
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes.
     */
    private int imgMaxSize = 1024*1024*10;  //上传图片允许的最大尺寸
    /**
     * preUploadTime and preUploadSize are reset by uploadImg at the start of each upload and
     * advanced by onProgress only when the speed text changes.
     */
    long preUploadTime;     //上次进度回调的时间
    int preUploadSize = 0;  //上次进度回调时已上传的字节数

    /**
     * uploadImg
     * 初始化上传图片相关的参数，接入上传图片的Http请求
     */
    private void uploadImg() {
        try {
            mDesc = mEditText.getText().toString();
            // When the user is not logged in, only the login flow starts; the user has to tap
            // upload again after logging in.
            if(!userAuth.isLogin){
                //未登录时，弹出登录的界面
                UserAuthorize.getInstance(mContext).doQQLogin();
            }
            //描述长度过长时，提示用户，长度上限为60个字符
            else if(mDesc.length() > 60){
                // The description limit is checked with String.length, which counts UTF-16 units.
                Toast.makeText(this, "您输入的字数过多，请将字数控制在60字以内", Toast.LENGTH_SHORT).show();
            }
            else if (!isUploading) {
                // Reached only when no upload is running, so repeated taps during an upload do
                // nothing.
                MobclickAgent.onEvent(this, "Wallpaper_an_sherego");
                setUploading(true);

                //获取授权Token
                String token = UserAuthorize.getInstance(mContext).getToken();
                //设置上传的预备参数，主要是进度条上文本显示有用到
                preUploadSize = 0;
                preUploadTime = System.currentTimeMillis();
                File file = new File(imgPath);
                // The bar's maximum is the file size in bytes, so the byte counts from onProgress
                // map straight onto it; files accepted at start are at most 10,485,760 bytes, well
                // within int range.
                progressBar.setMax((int) file.length());
                progressBar.setText("0KB/s");

                //调用Protocal,发送上传图片的http请求
                uploadClient = Protocal.getinstace().postSharePic2(imgPath, mDesc,
                        token, new UploadingResponseHandler());
            }
        } catch (FileNotFoundException e) {
            // If the upload call throws FileNotFoundException, the popup is hidden and the flag
            // cleared so the user can try again.
            e.printStackTrace();
            setUploading(false);
        }
    }

    /**
     * UploadingResponseHandler
     * 上传图片HTTP请求的异步Handler
     */
    class UploadingResponseHandler extends JsonHttpResponseHandler {
        //图片上传成功，HTTP的结果处理
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
            Log.i("onSuccess", obj.toString());

            // The flag is cleared first so the progress popup is gone in both the success and the
            // failure branch.
            setUploading(false);
            // optInt returns 0 when "status" is missing, so a reply without that key takes the
            // success branch.
            int status = obj.optInt("status");
            //根据返回的参数，判断是否上传成功
            if (status == 0) {
                try {
                    //上传成功，添加图片至本地记录
                    JSONObject datas = obj.getJSONObject("datas");
                    // The record stores original_url in both URL slots with the share operation,
                    // the server's desc and the user's nickname; if the reply lacks a field, the
                    // exception is only logged and success is still reported.
                    LocalPaperManager.getInstance(mContext).AddRecord(datas.getInt("id"),datas.getString("original_url"),datas.getString("original_url"),LocalPaperItem.OP_SHARE,datas.getString("desc"),userAuth.getUserNick());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(UploadActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                // Tells the calling activity that the upload succeeded.
                setResult(RESULT_OK);
                MobclickAgent.onEvent(UploadActivity.this, "Wallpaper_an_sheresuccess");
                finish();
            } else {
                //上传失败,弹窗提示
                showAlert(obj.optString("msg"));
            }
        }

        //文件上传过程中，进行回调，显示动画进度条
        @Override
        public void onProgress(int write, int totalSize) {
            // Callbacks where the written count exceeds the total are ignored entirely.
            if (write <= totalSize) {
                long currentTime = System.currentTimeMillis();
                //获得上传时间，目的是每0.1秒更新一次界面上显示的上传速度，以免影响用户体验，不停的闪
                float timePlus = (float) (currentTime - preUploadTime) / 1000.0f;
                Log.i("uploadProgress", timePlus + "  " + totalSize + "   write:" + write);
                // The text changes at most every 0.1 s, except on the final callback, so the shown
                // speed does not flicker.
                if (timePlus >= 0.1 || write == totalSize) {
                    //计算出当前的速度
                    float speek = (write-preUploadSize)/(timePlus)/1024;
                    Log.i("uploadProgress", "speed:"+speek+"  timeplus:"+timePlus+"  "+write+" "+totalSize);
                    DecimalFormat fnum  =   new  DecimalFormat("##0.0");
                    // Clamped at zero in case write falls below the previous count.
                    if (speek < 0 ) speek = 0;
                    String speekStr = fnum.format(speek);
                    //记录本次回调的值，用于下次计算上传速度
                    preUploadSize = write;
                    preUploadTime = currentTime;

                    // Once every byte is sent, the text switches to a processing notice while the
                    // server reply is awaited.
                    if (write == totalSize) {
                        progressBar.setText("处理中...");
                    } else {
                        progressBar.setText(speekStr + "KB/s");
                    }
                }
                // The bar moves on every accepted callback, even when the speed text is throttled.
                progressBar.setProgress(write);
            }
        }

        //上传图片请求失败，弹窗提示重新上传
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // Both failure overloads, one for JSON bodies and one for string bodies, share this
            // logic; the status code is not examined.
            setUploading(false);
            String errorMsg = "请求超时，请稍后再试~";
            //判断网络连接
            if (!CommonUtility.isActiveNetworkConnected(getApplicationContext())) {
                errorMsg = "您的网络已断开，请连上网络后重试~";
            }
            MobclickAgent.onEvent(UploadActivity.this, "Wallpaper_an_sherefailure");
            showAlert(errorMsg);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String error, Throwable throwable) {
            setUploading(false);
            String errorMsg = "请求超时，请稍后再试~";
            if (!CommonUtility.isActiveNetworkConnected(getApplicationContext())) {
                errorMsg = "您的网络已断开，请连上网络后重试~";
            }
            showAlert(errorMsg);
            MobclickAgent.onEvent(UploadActivity.this, "Wallpaper_an_sherefailure");

        }
    }
}
