/*
 * Static helpers for a loading popup. getProcessingView inflates popup_loading with a message and
 * starts its frame animation. create wraps any view in a PopupWindow with a transparent
 * background. setProcessingViewText changes the message on a view from getProcessingView.
 */
package com.cyvolio.neowallpaper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class PopupWindowUtil {
	
	public static PopupWindow create(View popView, int width, int height, boolean focusable){
		PopupWindow popupInstance = new PopupWindow(popView, width, height);
		popupInstance.setFocusable(focusable);
		// Touches outside the popup are not delivered to it.
		popupInstance.setOutsideTouchable(false);
		popupInstance.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return popupInstance;
	}
	
	public static View getProcessingView(Context ctx, String text){
		LayoutInflater lnf = LayoutInflater.from(ctx);
		View popView = lnf.inflate(R.layout.popup_loading, null);
		TextView loadingTextView = (TextView)popView.findViewById(R.id.loadingTextView);
		loadingTextView.setText(text);
		ImageView imageViewAnim = (ImageView)popView.findViewById(R.id.imageViewAnim);
		// Requires the layout to give imageViewAnim an AnimationDrawable background, or the cast
		// throws.
		AnimationDrawable animation = (AnimationDrawable)imageViewAnim.getBackground();
		// start has no effect on a running animation, so it is stopped first to restart from the
		// first frame.
		if(animation.isRunning()){
			animation.stop();
		}
		animation.start();
		return popView;
	}
	
	public static void setProcessingViewText(View v, String text){
		TextView loadingTextView = (TextView)v.findViewById(R.id.loadingTextView);
		loadingTextView.setText(text);
	}
}
