/*
 * Fragment form of the share screen: it inflates the same layout and list as ShareActivity but has
 * no action bar or upload flow, and it logs each lifecycle step. On resume it applies the changes
 * waiting in UserAuthorize.actionMap to the list and clears them, as the activity does.
 */
package com.cyvolio.neowallpaper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvolio.neowallpaper.common.UserAuthorize;

public class ShareFragment extends Fragment{
	private UserAuthorize userAuth;
	private SharePaperList list;
	private View rootView;
	
	public ShareFragment(){}
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The fragment is already attached in onCreate, so getActivity returns the host activity
		// here.
		userAuth = UserAuthorize.getInstance(getActivity());
    }
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("viewpager", "create view share");
		// Inflated with no parent and not attached; the fragment manager adds the returned view to
		// the container itself.
		rootView = inflater.inflate(R.layout.activity_share, null, false); 
		list = (SharePaperList)rootView.findViewById(R.id.share_list);	
		return rootView;
   }
	public void onStart(){
		super.onStart();
		Log.i("viewpager", "start share");
	}
	public void onStop(){
		super.onStop();
		Log.i("viewpager", "stop share");
	}
	public void onResume(){
		super.onResume();
		Log.i("viewpager", "resume share");
		// list is set in onCreateView, which always runs before onResume, so it is non-null here.
		if (userAuth.actionMap != null && userAuth.actionMap.size() > 0){
			list.refreshUpdateData(userAuth.actionMap);
			userAuth.actionMap.clear();
		}
	}
	@Override
    public void onPause() {
        super.onPause();
        Log.i("viewpager", "pause share");
    }
	
	
	@Override
    public void onDetach() {
        super.onDetach();
        Log.i("viewpager", "detach share");
    }
}
