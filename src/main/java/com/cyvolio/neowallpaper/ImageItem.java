/*
 * Plain data holder for one image entry: theme, URL and thumbnail URL, id, date, description, like
 * count and a picture flag. Setters store values as given with no checks, and every field starts
 * null except the like count, which starts at zero.
 */
package com.cyvolio.neowallpaper;

public class ImageItem {
	private String mTheme;
	private String mUrl;
	private String mId;
	private Boolean mIsPic;
	private String mDate;
	private String mDesc;
	private int mLikeCount;
	
	private String mThubUrl;
	

	public int getmLikeCount() {
		return mLikeCount;
	}

	public void setmLikeCount(int mLikeCount) {
		this.mLikeCount = mLikeCount;
	}
	
	public String getmTheme() {
		return mTheme;
	}
	
	public String getmDate() {
		return mDate;
	}
	
	public void setmDate(String mDate) {
		this.mDate = mDate;
	}
	
	public void setmTheme(String mTheme) {
		this.mTheme = mTheme;
	}
	
	public String getmId() {
		return mId;
	}
	
	/**
	 * The flag held in mIsPic is exposed as setmType/getmType; being a Boolean, it is null until
	 * set.
	 */
	public void setmType(Boolean type) {
		this.mIsPic = type;
	}
	
	public Boolean getmType() {
		return mIsPic;
	}

	public void setmId(String mId) {
		this.mId = mId;
	}

	public String getmUrl() {
		return mUrl;
	}

	public void setmUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public String getmDesc() {
		return mDesc;
	}

	public void setmDesc(String desc) {
		this.mDesc = desc;
	}

	public String getmThubUrl() {
		return mThubUrl;
	}

	public void setmThubUrl(String mThubUrl) {
		this.mThubUrl = mThubUrl;
	}

}
