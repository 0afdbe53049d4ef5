/*
 * Shows one date heading: the inflated layout's three text views receive the day of month, a
 * month.year line and a theme description from setData.
 */
package com.cyvolio.neowallpaper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvolio.neowallpaper.common.CommonUtility;

import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class DailyTitleItem extends LinearLayout
{
	private TextView mDateText;
	private TextView mMonthandYear;
	private TextView mThemeText;

	public DailyTitleItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.daily_list_titleitem, this);
		mDateText = ((TextView)findViewById(R.id.date));
		mMonthandYear = ((TextView)findViewById(R.id.month_year));
		mThemeText = ((TextView)findViewById(R.id.desc));
	}

	/**
	 * Calendar.MONTH counts from 0, so 1 is added before padding; a month index of 2 is shown as
	 * 3, followed by a dot and the full year. The day and month pass through
	 * CommonUtility.numAddZero, while the year is written as a plain integer.
	 */
	public void setData(Date date, String ThemeDesc)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date); 
		mDateText.setText(CommonUtility.numAddZero(cal.get(Calendar.DAY_OF_MONTH)));
		mMonthandYear.setText(CommonUtility.numAddZero(cal.get(Calendar.MONTH) + 1) + ".". concat(Integer.toString(cal.get(Calendar.YEAR))));
		mThemeText.setText(ThemeDesc);
	}

	public DailyTitleItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public DailyTitleItem(Context context) {
		super(context);
		initView();
	}
}
