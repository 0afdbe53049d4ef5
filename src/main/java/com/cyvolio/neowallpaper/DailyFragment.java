/*
 * Builds the daily wallpaper page: it inflates a layout holding a FirstDayLayout, takes its list
 * and its header view, and attaches a DailyListAdapter that fills both. A full-size reload image
 * is added to the layout, starting hidden; the adapter shows it when a first fetch fails with
 * nothing listed, and tapping it refetches only when a network is connected. Tapping the header
 * opens today's wallpaper, if the adapter has one.
 */
package com.cyvolio.neowallpaper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvolio.neowallpaper.common.CommonUtility;
import com.cyvolio.neowallpaper.common.UserAuthorize;

public class DailyFragment extends Fragment {
	private DailyPaperList mDailyPaperList;
	private DailyListAdapter mDailyListAdapter;
	private ImageView reloadView;
	private View rootView;
	private UserAuthorize userAuth;
	private FirstDayLayout mFirstDayLayout;
	private RelativeLayout dailyFirstView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken in onCreate, before onCreateView or onResume runs, so both can use it.
		userAuth = UserAuthorize.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("viewpager", "create view daily");
		 rootView = inflater.inflate(R.layout.activity_home, null, false);

				mFirstDayLayout = (FirstDayLayout)rootView.findViewById(R.id.firstDayLayout);
				// The list and the header come from the FirstDayLayout rather than being looked up
				// by id in rootView.
				mDailyPaperList = mFirstDayLayout.getDailyPaperList();
				dailyFirstView = mFirstDayLayout.getFirstDayView();
				// Hidden until the adapter finds an entry dated today and calls setFirstDayShow,
				// which makes it visible.
				dailyFirstView.setVisibility(View.GONE);
				reloadView = new ImageView(getActivity());
				reloadView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				reloadView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				reloadView.setImageResource(R.drawable.activity_failed);

				reloadView.setVisibility(View.GONE);
				// Creating the adapter shows any cached rows and starts the first network request,
				// so the reload view must exist before this line.
				mDailyListAdapter = new DailyListAdapter(getActivity(), dailyFirstView, reloadView);

				reloadView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						if (CommonUtility
								.isActiveNetworkConnected(getActivity())) {
							// RefreshList replaces the rows when its answer arrives; resetting the
							// adapter makes the list bind again.
							mDailyListAdapter.RefreshList(null);
							mDailyPaperList.setAdapter(mDailyListAdapter);
						} else {
							Toast.makeText(getActivity(),
									getString(R.string.net_offline_tip),
									Toast.LENGTH_SHORT).show();
						}

					}
				});
				// Added last so it covers the list when shown.
				mFirstDayLayout.addView(reloadView);
				mDailyPaperList.setAdapter(mDailyListAdapter);
				
				dailyFirstView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						// Null until an entry dated today has been parsed, so a tap before then
						// does nothing.
						if (mDailyListAdapter
								.getFirstDailyImageEntity() != null) {
							mDailyPaperList.viewWallPaper(mDailyListAdapter
									.getFirstDailyImageEntity());
						}
						
					}
				});
		return rootView;
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		Log.i("viewpager", "start daily");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.i("viewpager", "stop daily");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Actions recorded elsewhere are applied on resume. The share page, resumed after this one,
		// applies them too and then clears them, so each is applied once.
		if (userAuth.actionMap != null && userAuth.actionMap.size() > 0) {
			mDailyPaperList.refreshUpdateData(userAuth.actionMap);
		}
		Log.i("viewpager", "resume daily");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i("viewpager", "pause daily");
	}
	@Override
	public void onDetach() {
		super.onDetach();
		Log.i("viewpager", "detach daily");
	}


}
