/*
 * Holds one tagged wallpaper's fields and, on first request, derives blur, normal and w640 image
 * URLs from url, caching each.
 */
package com.cyvolio.neowallpaper;

import android.graphics.drawable.Drawable;

import com.cyvolio.neowallpaper.common.CommonUtility;

public class TagInfo {
	int id;
	int likeNum;
	String title;
	public  String url;
	String authName;
	String desc;
	Drawable drawable;
	int position;

	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public Drawable getDrawable() {
		return drawable;
	}
	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}
	private String blur_url;
	public String getBlurUrl(){
		// Computed once while url is non-null; a later change to url leaves the cached value
		// unchanged, and a null url returns null.
		if(blur_url==null && url!=null){
			blur_url = CommonUtility.getUrlByOriginal(url,"blur");
		}
		return blur_url;
	}
	private String normal_url;
	public String getNormalUrl(){
		if(normal_url==null && url!=null){
			normal_url = CommonUtility.getUrlByOriginal(url,"normal");
		}
		return normal_url;
	}
	private String thumb_url;
	public String getThumbUrl(){
		if(thumb_url==null && url!=null){
			thumb_url = CommonUtility.getUrlByOriginal(url, "w640");
		}
		return thumb_url;

	}
}
