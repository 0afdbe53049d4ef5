/*
 * Plain holder filled from the server's theme list. url and title stay null and tid stays 0 until
 * they are set, and nothing here checks them.
 */
package com.cyvolio.neowallpaper.common;

/**
 * One theme of the theme page: its logo URL, name and id.
 */
public class ThemeEntity {
	private String url;
	private String title;
	private int tid;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}
}
