/*
 * ImageEntity subtype that adds a nullable Boolean isPic and carries it through a Parcel after the
 * parent's fields.
 */
package com.cyvolio.neowallpaper.common;

import android.os.Parcel;
import android.os.Parcelable;

public class DailyImageEntity extends ImageEntity{

	private Boolean isPic;
	public void setIsPic(Boolean isPic){this.isPic = isPic;}
	public Boolean getIsPic(){return isPic;}
	
	public DailyImageEntity(){}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parent's fields are written first and then isPic, and the Parcel constructor reads
		// them in that same order.
		super.writeToParcel(dest, flags);
		dest.writeValue(isPic);
	}

	protected DailyImageEntity(Parcel in) {
	     super(in);
	     // readValue gives back null when null was written, so a missing isPic survives the round
	     // trip.
	     this.isPic = (Boolean)in.readValue(null);
	}

	/**
	 * The creator is typed for ImageEntity but builds DailyImageEntity instances.
	 */
	public static final Parcelable.Creator<ImageEntity> CREATOR = new Parcelable.Creator<ImageEntity>() {
	     public ImageEntity createFromParcel(Parcel source) {
	         return new DailyImageEntity(source);
	     }

	     public ImageEntity[] newArray(int size) {
	         return new DailyImageEntity[size];
	     }
 	 };
}
