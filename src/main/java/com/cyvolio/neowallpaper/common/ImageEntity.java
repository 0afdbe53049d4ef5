/*
 * Holds one wallpaper's server fields and moves between components either as a Parcelable or,
 * inside lists sent as Serializable extras, by Java serialization. The Parcel constructor and
 * writeToParcel must read and write the same fields in the same order, with the date flattened to
 * milliseconds. setDate parses the server's text into a Date. The thumb, normal and blur getters
 * ask CommonUtility for a variant of originalUrl on every call, so nothing needs updating when
 * originalUrl changes.
 */
package com.cyvolio.neowallpaper.common;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * One wallpaper as the server describes it. The text fields start as "", and the thumb, normal
 * and blur URLs are derived from originalUrl.
 */
@SuppressLint("SimpleDateFormat")
public class ImageEntity implements Parcelable, Serializable {
	/**
	 * Kept constant so that existing serialized instances stay readable; a different value makes
	 * them fail to load.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The format of the server's "created_at".
	 */
	public static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * id and the counts default to 0 and date to null until they are set.
	 */
	private int id;
	private String originalUrl = "";
	private String theme = "";
	private String title = "";
	private String desc = "";
	private String authorName = "";
	private int likeCount;
	private int downloadCount;
	private int thumbWidth;
	private int thumbHeight;
	private Date date;

	public ImageEntity() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes: id, five strings, four ints, then the date
	 * as a long. A new field must go at the same position in both methods.
	 */
	protected ImageEntity(Parcel in) {
		id = in.readInt();
		originalUrl = in.readString();
		theme = in.readString();
		title = in.readString();
		desc = in.readString();
		authorName = in.readString();
		likeCount = in.readInt();
		downloadCount = in.readInt();
		thumbWidth = in.readInt();
		thumbHeight = in.readInt();
		long time = in.readLong();
		// -1 marks a missing date; any other value is milliseconds since the epoch.
		date = time == -1 ? null : new Date(time);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(originalUrl);
		dest.writeString(theme);
		dest.writeString(title);
		dest.writeString(desc);
		dest.writeString(authorName);
		dest.writeInt(likeCount);
		dest.writeInt(downloadCount);
		dest.writeInt(thumbWidth);
		dest.writeInt(thumbHeight);
		// A null date is written as -1, which the Parcel constructor turns back into null.
		dest.writeLong(date == null ? -1 : date.getTime());
	}

	/**
	 * 0 because no file descriptors are written.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android finds the creator through this public static field named CREATOR.
	 */
	public static final Parcelable.Creator<ImageEntity> CREATOR = new Parcelable.Creator<ImageEntity>() {
		public ImageEntity createFromParcel(Parcel source) {
			return new ImageEntity(source);
		}

		public ImageEntity[] newArray(int size) {
			return new ImageEntity[size];
		}
	};

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getOriginalUrl() {
		return originalUrl;
	}

	public void setOriginalUrl(String originalUrl) {
		this.originalUrl = originalUrl;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public int getDownloadCount() {
		return downloadCount;
	}

	public void setDownloadCount(int downloadCount) {
		this.downloadCount = downloadCount;
	}

	public void setThumbWidth(int thumbWidth) {
		this.thumbWidth = thumbWidth;
	}

	public void setThumbHeight(int thumbHeight) {
		this.thumbHeight = thumbHeight;
	}

	public Date getDate() {
		return date;
	}

	/**
	 * Builds a new Calendar in the default time zone on every call, so editing the result does not
	 * change the entity; date must already be set.
	 */
	public Calendar getCalendarDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	/**
	 * A new SimpleDateFormat is made per call, with the default locale and time zone. Text that
	 * does not match the pattern throws ParseException and leaves date unchanged, and parse
	 * ignores anything after a match.
	 */
	public void setDate(String text, String pattern) throws ParseException {
		date = new SimpleDateFormat(pattern).parse(text);
	}

	public void setDate(String text) throws ParseException {
		setDate(text, DATE_PATTERN);
	}

	public String getThumbUrl() {
		return CommonUtility.getUrlByOriginal(originalUrl, "w640");
	}

	public String getNormalUrl() {
		return CommonUtility.getUrlByOriginal(originalUrl, "normal");
	}

	public String getBlurUrl() {
		return CommonUtility.getUrlByOriginal(originalUrl, "blur");
	}
}
