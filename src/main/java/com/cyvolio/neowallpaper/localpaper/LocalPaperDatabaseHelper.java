/*
 * Stores local wallpaper records in one SQLite table and maps its rows to LocalPaperItem objects.
 * The open-helper base creates the table through onCreate on first use. insertItem, replaceItem
 * and deleteItem write through the writable database, while the two query methods return a
 * PaperItemCursor that the caller must position and close. Both insertItem and replaceItem stamp
 * create_time with the current time in seconds, so the list query returns the most recently
 * written records first.
 */
package com.cyvolio.neowallpaper.localpaper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocalPaperDatabaseHelper  extends SQLiteOpenHelper{
	
	private static final String DB_NAME = "mypaper.sqlite";
	private static final String TABLE_PAPER = "mypaper";
	
	/**
	 * Schema version passed to the open helper; onUpgrade is invoked only when this is higher than
	 * the version stored on the device.
	 */
	private static final int VERSION = 1;
	
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_OPTYPE = "optype";
	private static final String COLUMN_THUMBURL = "thumb_url";
	private static final String COLUMN_ORGURL = "org_url";
	private static final String COLUMN_DESC = "t_desc";
	private static final String COLUMN_UNAME = "uname";
	private static final String COLUMN_TIME = "create_time";
	
	public LocalPaperDatabaseHelper(Context context){
		
		super(context,DB_NAME,null,VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The _id column is declared as text while the code writes and reads it as an int, so
		// lookups bind String.valueOf(id) as the argument.
		String sql = "create table " + TABLE_PAPER + " "
				+ "(_id varchar(100) primary key, "
				+" t_desc varchar(200),"
				+"uname varchar(100), "
				+"optype integer, "
				+" thumb_url varchar(200), "
				+"org_url varchar(200),"
				+"create_time integer"+
				")";
		
		db.execSQL(sql);

	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	public long insertItem(LocalPaperItem item){
		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_ID, item.get_id());
		cv.put(COLUMN_OPTYPE, item.getOptype());
		cv.put(COLUMN_THUMBURL, item.getThumb_url());
		cv.put(COLUMN_ORGURL, item.getOrg_url());
		cv.put(COLUMN_DESC,item.getDesc());
		cv.put(COLUMN_UNAME, item.getUname());
		// The item's own createTime is ignored and the row gets the current time in whole seconds,
		// e.g. 12345678 ms becomes 12345.
		cv.put(COLUMN_TIME,System.currentTimeMillis()/1000);
		
		// Returns the new row id, or -1 when the insert fails, for instance when a row with this
		// _id already exists.
		return getWritableDatabase().insert(TABLE_PAPER, null, cv);	
	}
	
	public long replaceItem(LocalPaperItem item){
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_ID, item.get_id());
		cv.put(COLUMN_OPTYPE, item.getOptype());
		cv.put(COLUMN_THUMBURL, item.getThumb_url());
		cv.put(COLUMN_ORGURL, item.getOrg_url());
		cv.put(COLUMN_DESC,item.getDesc());
		cv.put(COLUMN_UNAME, item.getUname());
		cv.put(COLUMN_TIME,System.currentTimeMillis()/1000);
		// replace performs INSERT OR REPLACE, so an existing row with the same _id is overwritten
		// in full, including a fresh create_time.
		return getWritableDatabase().replace(TABLE_PAPER, null, cv);	
	}
	
	public int deleteItem(int id){
		
		String[] whereValue = {String.valueOf(id)};  
		// Returns how many rows were removed, 0 when no row has this id.
		return getWritableDatabase().delete(TABLE_PAPER, "_id="+"?", whereValue);		
	}
	
	public PaperItemCursor queryItems(){
		// All columns, newest create_time first; the caller owns the returned cursor and must
		// close it.
		Cursor wrapped = getReadableDatabase().query(TABLE_PAPER, null, null, null, null, null, "create_time DESC");
		return new PaperItemCursor(wrapped);		
	}
	
	public PaperItemCursor queryItem(int id){
		 // The last argument limits the result to one row, matching the at-most-one row a primary
		 // key allows.
		 Cursor wrapped = getReadableDatabase().query(TABLE_PAPER, null, COLUMN_ID + " = ?", new String[] {String.valueOf(id)}, null, null, null, "1");
		 return new PaperItemCursor(wrapped);
	}
	
	public static class PaperItemCursor extends CursorWrapper{

		public PaperItemCursor(Cursor cursor) {
			super(cursor);
		}
		
		public LocalPaperItem getPaperItem(){
			
			// Returns null unless the cursor sits on a row, so callers must move it first, as the
			// manager's getPaperItem does with moveToFirst.
			if(isBeforeFirst()||isAfterLast())
				return null;
			
			LocalPaperItem item = new LocalPaperItem();
			item.set_id(getInt(getColumnIndex(COLUMN_ID)));
			item.setOptype(getInt(getColumnIndex(COLUMN_OPTYPE)));
			item.setThumb_url(getString(getColumnIndex(COLUMN_THUMBURL)));
			item.setOrg_url(getString(getColumnIndex(COLUMN_ORGURL)));
			item.setDesc(getString(getColumnIndex(COLUMN_DESC)));
			item.setUname(getString(getColumnIndex(COLUMN_UNAME)));
			item.setCreateTime(getInt(getColumnIndex(COLUMN_TIME)));
			
			return item;
		}
		
	}

}
