/*
 * Gives one shared entry point to the wallpaper record database: getInstance creates a single
 * instance from the application context, and the record methods delegate to
 * LocalPaperDatabaseHelper. AddRecord merges a new action into an existing record or inserts a
 * fresh one. Deleting a record can also remove its downloaded file.
 */
package com.cyvolio.neowallpaper.localpaper;

import android.content.Context;

import com.cyvolio.neowallpaper.DownLoadManager;
import com.cyvolio.neowallpaper.common.CommonUtility;
import com.cyvolio.neowallpaper.common.LikeUtils;

public class LocalPaperManager {
	
	private final static String TAG = "LocalPaperManager";
	
	private LocalPaperDatabaseHelper mHelper;
	private Context mAppContext;
	private static LocalPaperManager sManager;
	
	private LocalPaperManager(Context appContext){
		
		mAppContext = appContext;
		mHelper = new LocalPaperDatabaseHelper(mAppContext);
		
	}
	
	/**
	 * The first call fixes the context; later calls return the same instance and ignore their
	 * argument.
	 */
	public static LocalPaperManager getInstance(Context context) {
		if (sManager == null) {
			sManager = new LocalPaperManager(context.getApplicationContext());
		}
		return sManager;
	}
	
	/**
	 * Returns the item it was given; the helper's row id or failure result is discarded.
	 */
	public LocalPaperItem insertItem(LocalPaperItem item){		
		mHelper.insertItem(item);		
		return item;
	}
	
	public LocalPaperItem replaceItem(LocalPaperItem item){		
		mHelper.replaceItem(item);		
		return item;
	}
	
	/**
	 * The returned cursor stays open until the caller closes it.
	 */
	public LocalPaperDatabaseHelper.PaperItemCursor queryPapers(){
		return mHelper.queryItems();
	}
	
	public LocalPaperItem getPaperItem(int id){
		
		LocalPaperItem item = null;
		
		LocalPaperDatabaseHelper.PaperItemCursor cursor = mHelper.queryItem(id);
		// On an empty result the cursor ends after the last row, so null is returned.
		cursor.moveToFirst();
		if(!cursor.isAfterLast())
			item = cursor.getPaperItem();
		
		cursor.close();
		
		return item;		
	}
	
	public void AddRecord(int pid, String thumb, String orgiral,
			int Type, String desc, String uname) {

		LocalPaperItem item = getPaperItem(pid);

		if (Type == LocalPaperItem.OP_LIKE)
			LikeUtils.getInstance(mAppContext).addLikeRecord(pid);

		if (item != null) {
			// An existing row keeps its stored URLs, description and name, and only the new flag
			// is ORed in, e.g. stored 1 plus OP_LIKE 4 gives 5; the replace also renews
			// create_time.
			item.setOptype(item.getOptype() | Type);
			mHelper.replaceItem(item);
		} else {
			item = new LocalPaperItem();
			item.set_id(pid);
			item.setOptype(Type);
			item.setThumb_url(thumb);
			item.setOrg_url(orgiral);
			item.setDesc(desc);
			item.setUname(uname);
			item.setCreateTime((int) (System.currentTimeMillis() / 1000));
			mHelper.insertItem(item);
		}
	}
	
	public void Delete(int[] ids) {
		
		for (int i = 0; i < ids.length; i++)
			mHelper.deleteItem(ids[i]);
	}
	
	public void Delete(LocalPaperItem item){
		// The downloaded file is removed whenever optype holds the OP_DOWNLAOD bit, alone or
		// combined, e.g. 5.
		if ((item.getOptype() & LocalPaperItem.OP_DOWNLAOD) != 0) {
			String orgurl = item.getOrg_url();
			String fileName = CommonUtility.getFileName(orgurl);
			DownLoadManager.deleteDownloadFile(fileName,mAppContext);
		}
		mHelper.deleteItem(item.get_id());
	}
}
