/*
 * Shows locally saved wallpapers from SQLite in a two-column grid. A loader fills mList, which
 * backs the adapter. Tapping an item outside edit mode opens PreviewActivity paged over every
 * item. A long press or the edit button enters edit mode, where taps toggle grid positions in
 * mSlectedItems. Delete removes the selected items through LocalPaperManager and from mList, then
 * leaves edit mode. UpdateImageView derives each cell's check mark from mIsEditing and
 * mSlectedItems.
 */
package com.cyvolio.neowallpaper;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.umeng.analytics.MobclickAgent;
import com.cyvolio.neowallpaper.common.CommonUtility;
import com.cyvolio.neowallpaper.common.DimenUtils;
import com.cyvolio.neowallpaper.common.ImageEntity;
import com.cyvolio.neowallpaper.localpaper.LocalPaperDatabaseHelper;
import com.cyvolio.neowallpaper.localpaper.LocalPaperItem;
import com.cyvolio.neowallpaper.localpaper.LocalPaperManager;
import com.cyvolio.neowallpaper.localpaper.SQLiteCursorLoader;

import java.util.ArrayList;

public class MyPaperActivity extends Activity implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * The adapter reads this list directly; it is filled in onLoadFinished and trimmed by delete.
	 */
	ArrayList<LocalPaperItem> mList = new ArrayList<LocalPaperItem>();
	GridView mGridView;
	LocalPaperAdapter mAdapter;

	ImageView backButton;
	TextView mEditButton;
	Boolean mIsEditing;

	View mOpLayoutView;
	TextView mDeleteView;

	/**
	 * Holds grid positions, not item ids; it is cleared on every entry to and exit from edit mode.
	 */
	ArrayList<Integer> mSlectedItems;

	Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mContext = this;
		mIsEditing = false;
		mSlectedItems = new ArrayList<Integer>();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mypaper);

		backButton = (ImageView) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		mEditButton = (TextView) findViewById(R.id.edit_button);
		mEditButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button's label is the edit-mode flag: the "edit" text means not editing,
				// anything else means cancel.
				if (mEditButton.getText().equals(getString(R.string.txt_edit))) {
					EnterEditMode();
				} else {
					QuitEditMode();
				}
			}
		});

		mGridView = (GridView) findViewById(R.id.paper_gridview);
		// mAdapter stays null until onLoadFinished delivers the first cursor.
		getLoaderManager().initLoader(0, null, this);

		mGridView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(
							AdapterView<?> parent, View view, int position,
							long id) {
						// EnterEditMode only clears the selection when edit mode actually starts,
						// so a long press while editing adds to the current selection.
						EnterEditMode();

						// The contains check keeps positions unique, so delete never fetches and
						// removes the same item twice.
						if (!mSlectedItems.contains(position))
							mSlectedItems.add(position);
						UpdateImageView((MyPaperItemView) view, position);

						return true;
					}

				});

		mGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (!mIsEditing) {
							ArrayList<ImageEntity> datas = new ArrayList<ImageEntity>();
							// Every item is packed, not just the tapped one, so the preview can
							// page through all of them starting at the tapped position.
							for (int i = 0; i < mAdapter.getCount(); i++) {
								LocalPaperItem item = (LocalPaperItem) mAdapter
										.getItem(i);
								ImageEntity imageEntity = new ImageEntity();
								imageEntity.setId(item.get_id());
								imageEntity.setOriginalUrl(item.getOrg_url());
								imageEntity.setDesc(item.getDesc());
								imageEntity.setAuthorName(item.getUname());
								datas.add(imageEntity);
							}
							Intent intent = new Intent(MyPaperActivity.this,
									PreviewActivity.class);
							intent.putParcelableArrayListExtra("datas", datas);
							intent.putExtra("position", position);
							intent.putExtra("referer", "mypaper");
							startActivity(intent);	
							
							MobclickAgent.onEvent(mContext, "Wallpaper_an_mysee");
							return;
						}
						Boolean bSelected = isItemSelcted(position);
						if (bSelected) {
							// Wrapping in Integer calls remove(Object) and removes the value;
							// remove(int) would remove by index.
							mSlectedItems.remove(new Integer(position));
						} else {
							mSlectedItems.add(position);
						}

						UpdateImageView((MyPaperItemView) view, position);

					}
				});

		mOpLayoutView = findViewById(R.id.op_layout);
		mDeleteView = (TextView) findViewById(R.id.deletebutton);
		mDeleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Items are resolved first because removing from mList while reading by position
				// would shift later positions onto the wrong items.
				ArrayList<LocalPaperItem> deleteItems = new ArrayList<LocalPaperItem>();
				for (int i = 0; i < mSlectedItems.size(); i++) {
					int pos = mSlectedItems.get(i);
					LocalPaperItem item = (LocalPaperItem) mAdapter.getItem(pos);
					deleteItems.add(item);
				}

				for (int i = 0; i < deleteItems.size(); i++) {
					LocalPaperItem item = deleteItems.get(i);
					// The stored row is deleted and the in-memory list trimmed; QuitEditMode then
					// redraws the grid.
					LocalPaperManager.getInstance(mContext).Delete(item);
					mList.remove(item);
				}

				QuitEditMode();
				MobclickAgent.onEvent(mContext, "Wallpaper_an_mydelete");
			}
		});
	}

	public void UpdateImageView(MyPaperItemView view, int position) {
		if (mIsEditing) {
			view.setItemSelected(isItemSelcted(position));
		} else {
			view.setItemSelected(false);
		}
	}

	public Boolean isItemSelcted(int pos) {
		return mSlectedItems.contains(pos);
	}

	/**
	 * notifyDataSetChanged rebinds visible cells, and with mIsEditing false UpdateImageView hides
	 * every check mark.
	 */
	public void QuitEditMode() {
		mIsEditing = false;
		mOpLayoutView.setVisibility(View.INVISIBLE);
		mDeleteView.setVisibility(View.INVISIBLE);
		mSlectedItems.clear();
		mEditButton.setText(R.string.txt_edit);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Repeated calls while already editing leave the selection untouched.
	 */
	public void EnterEditMode() {
		if (mIsEditing == false) {
			mIsEditing = true;
			mOpLayoutView.setVisibility(View.VISIBLE);
			mDeleteView.setVisibility(View.VISIBLE);
			mSlectedItems.clear();
			mEditButton.setText(R.string.txt_cancel);
		}
	}

	/**
	 * Grid cell that inflates localpaper_imageitem into itself; the "selected" overlay marks a
	 * chosen item.
	 */
	public static class MyPaperItemView extends FrameLayout {
		private ImageView selectedView;

		public MyPaperItemView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView();
		}

		public MyPaperItemView(Context context) {
			super(context);
			initView();
		}

		private void initView() {
			LayoutInflater factory = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			factory.inflate(R.layout.localpaper_imageitem, this);
			selectedView = (ImageView) findViewById(R.id.selected);
		}

		public ImageView getDisplayView() {
			return (ImageView) findViewById(R.id.imageitem);
		}


		public void setItemSelected(Boolean bSelected) {
			// INVISIBLE rather than GONE keeps the cell's layout unchanged when the mark toggles.
			selectedView.setVisibility(bSelected ? View.VISIBLE
					: View.INVISIBLE);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new SQLiteCursorLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The cast relies on SQLiteCursorLoader delivering a PaperItemCursor.
		LocalPaperDatabaseHelper.PaperItemCursor pCursor = (LocalPaperDatabaseHelper.PaperItemCursor) cursor;
		// an empty cursor has no first row to read
		if (pCursor.moveToFirst()) {
			do {
				mList.add(pCursor.getPaperItem());
			} while (pCursor.moveToNext());
		}
		// A new adapter is built on each load, and all of them read the shared mList.
		mAdapter = new LocalPaperAdapter(this);
		setListAdapter(mAdapter);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		setListAdapter(null);
	}

	private class LocalPaperAdapter extends BaseAdapter {
		private Context mContext;
		private int marginSpacing;
		private int viewWidth;
		private int viewHeight;
		private int columnNum = 2;
		private DisplayImageOptions displayoptions;

		public LocalPaperAdapter(Context context) {
			mContext = context;
			marginSpacing = DimenUtils.dip2px(mContext, 16);
			// Two square columns with 16dp gaps on both sides and between: at 1080px and density
			// 3, (1080 − 48 × 3) / 2 = 468px.
			viewWidth = (CommonUtility.getScreenWidth(mContext) - marginSpacing	* (columnNum + 1))	/ columnNum;
			viewHeight = viewWidth ;
			// The loader shows a placeholder while loading or for an empty URI, caches in memory
			// and on disk, and decodes as RGB_565 to halve memory versus ARGB_8888. It does no
			// scaling itself; the preprocessor below makes the thumbnail.
			displayoptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.thumb_empty)
					.showImageForEmptyUri(R.drawable.thumb_empty)
					.showImageOnFail(null).cacheInMemory(true)
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.NONE)
					.preProcessor(new BitmapProcessor(){

						@Override
						public Bitmap process(Bitmap bitmap) {
							// If thumbnailing fails, even from running out of memory, the decoded
							// bitmap is returned unchanged.
							try {
								bitmap = CommonUtility.getImageThunmbial(bitmap, viewWidth, viewHeight, true);
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return bitmap;
						}
						
					})
					.displayer(new SimpleBitmapDisplayer()).build();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			MyPaperItemView view = null;
			if (convertView == null) {
				view = new MyPaperItemView(mContext);
			} else {
				view = (MyPaperItemView) convertView;
			}

			LocalPaperItem item = (LocalPaperItem) getItem(position);
			if (item != null) {
				// The thumbnail URL gets a "?type=mypaper" query appended before loading.
				ImageLoader.getInstance().displayImage(item.getThumb_url()+ "?type=mypaper", view.getDisplayView(), displayoptions);
				ImageView imageView = (ImageView)view.findViewById(R.id.imageitem);
				// Size and margins are set on every bind, so recycled and new cells lay out the
				// same.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewWidth, viewHeight);
				params.topMargin = marginSpacing;
				params.rightMargin = marginSpacing;
				imageView.setLayoutParams(params);
				// A recycled cell may still show another position's check mark; this resets it for
				// the current position.
				UpdateImageView(view, position);
			}

			return view;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}
	
	  /**
	   * Each resume logs a visit event besides the session resume.
	   */
	  public void onResume() {  
    super.onResume();  
    MobclickAgent.onEvent(this, "Wallpaper_an_my");
    MobclickAgent.onResume(this);
	}

	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}

	/**
	 * Sets the adapter on the grid; null detaches it when the loader resets.
	 */
	public void setListAdapter(LocalPaperAdapter adapter) {
		mGridView.setAdapter(adapter);
	}

}
