/*
 * Holds one locally recorded wallpaper: its id, image URLs, description, user name, a creation
 * time in seconds and optype, a bit set of the actions taken on it.
 */
package com.cyvolio.neowallpaper.localpaper;

public class LocalPaperItem {
	
	/**
	 * Each flag is a distinct power of two, so flags combine with OR; downloaded and liked
	 * together give 1 | 4 = 5.
	 */
	public static final int OP_NONE = 0;
	public static final int OP_DOWNLAOD = 1;
	public static final int OP_SETPAPER = 2;
	public static final int OP_LIKE = 4;
	public static final int OP_SHARE = 8;
	public static final int OP_SETLOCKPAPER = 16;

	/**
	 * Stays 0 until set_id is called.
	 */
	int _id = 0;
	int optype;
	String thumb_url;
	String org_url;
	String desc;
	String uname;
	int createTime;
	
	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	public int getOptype() {
		return optype;
	}
	public void setOptype(int optype) {
		this.optype = optype;
	}
	public String getThumb_url() {
		return thumb_url;
	}
	public void setThumb_url(String thumb_url) {
		this.thumb_url = thumb_url;
	}
	public String getOrg_url() {
		return org_url;
	}
	public void setOrg_url(String org_url) {
		this.org_url = org_url;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getUname() {
		return uname;
	}
	public void setUname(String uname) {
		this.uname = uname;
	}
	public int getCreateTime() {
		return createTime;
	}
	public void setCreateTime(int createTime) {
		this.createTime = createTime;
	}
}
