/*
 * Follows the AsyncTaskLoader cursor pattern: onStartLoading delivers the cached cursor and starts
 * a load when needed, loadInBackground queries on a worker thread, and deliverResult swaps the new
 * cursor in and closes the old one. mCursor is the one cursor the loader owns. Clients do not
 * close it, because the loader does so when it is replaced and on reset.
 */
package com.cyvolio.neowallpaper.localpaper;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

/**
 * Loads LocalPaperManager.queryPapers() off the main thread and delivers that PaperItemCursor,
 * closing any cursor it replaces.
 */
public class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {
	private Cursor mCursor;

	public SQLiteCursorLoader(Context context) {
		super(context);
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = LocalPaperManager.getInstance(getContext()).queryPapers();
		// Fills the cursor window here, off the main thread.
		cursor.getCount();
		return cursor;
	}

	@Override
	public void deliverResult(Cursor data) {
		// The old cursor is closed only after the new one has been delivered, so the client has
		// switched away from it before it becomes unusable. A result that arrives while the loader
		// is stopped is kept in mCursor for the next start.
		Cursor oldCursor = mCursor;
		mCursor = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
		// The close is skipped when the same cursor is delivered again, as onStartLoading does
		// with mCursor.
		if (oldCursor != null && oldCursor != data && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (mCursor != null) {
			deliverResult(mCursor);
		}
		// Reloads when the content changed while the loader was stopped or when nothing is cached
		// yet; otherwise the cached cursor is all the client gets.
		if (takeContentChanged() || mCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		// Stops any running load before closing, and clears mCursor so the next start queries
		// again.
		super.onReset();
		onStopLoading();
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		mCursor = null;
	}
}
