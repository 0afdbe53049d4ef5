/*
 * A mutable record of an item's id, index, and like and download flags, both false at first.
 */
package com.cyvolio.neowallpaper.common;

public class ActionInfo {
	public boolean islike;
	public boolean isdownload;
	public int id;
	public int index;
	
	public ActionInfo() {
		islike = false;
		isdownload = false;
	}
	
}
