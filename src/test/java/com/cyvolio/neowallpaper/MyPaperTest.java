/*
 * Checks the local record store behind the My papers screen, both through the UI and directly
 * through LocalPaperManager. The first test makes one download on the share page and one like on
 * the daily page. It then opens the grid and walks through preview, edit mode, long-press
 * selection and delete, checking that deleting a download also removes its saved file. The second
 * test adds records directly to show that a repeated id merges its op flags into one record that
 * moves to the top, and that Delete removes the matching p<id>.jpg file.
 */
package com.cyvolio.neowallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.neowallpaper.common.ImageEntity;
import com.cyvolio.neowallpaper.localpaper.LocalPaperDatabaseHelper;
import com.cyvolio.neowallpaper.localpaper.LocalPaperItem;
import com.cyvolio.neowallpaper.localpaper.LocalPaperManager;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;

/** My papers: the local records of likes, downloads, uploads and wallpapers. */
public class MyPaperTest extends AppHost {

	@Test
	public void myPapersShowsRecordsNewestFirstPreviewsAndDeletes() throws Exception {
		HomeFlipperActivity home = startApp();
		click(home.findViewById(R.id.ShareBotton));
		ListView shares = ShareTest.list(home);
		waitFor("the shared posts", () -> shares.getChildCount() > 0);
		ImageEntity post = (ImageEntity) shares.getItemAtPosition(0);
		click(shares.getChildAt(0).findViewById(R.id.download_count));
		waitForToast("下载成功");
		// Pauses more than a second between the download and the like so the like is clearly
		// newer; the grid is then expected to list it first.
		idle(1100);
		click(home.findViewById(R.id.HomeBotton));
		ListView daily = DailyTest.list(home);
		waitFor("the days", () -> daily.getChildCount() > 1);
		ImageEntity liked = (ImageEntity) daily.getItemAtPosition(1);
		click(daily.getChildAt(1).findViewById(R.id.image_likecount));
		// The like's local record appears asynchronously; waiting for it keeps the grid count at
		// exactly two.
		waitFor("the like", () -> LocalPaperManager.getInstance(app).getPaperItem(liked.getId()) != null);

		click(home.findViewById(R.id.my_paper));
		MyPaperActivity papers = (MyPaperActivity) follow();
		GridView grid = (GridView) papers.findViewById(R.id.paper_gridview);
		// Both the adapter count and the laid-out cells must reach 2 before cells are clicked or
		// inspected.
		waitFor("the records", () -> grid.getCount() == 2 && grid.getChildCount() == 2);
		assertEquals(liked.getId(), ((LocalPaperItem) grid.getItemAtPosition(0)).get_id());
		assertEquals(post.getId(), ((LocalPaperItem) grid.getItemAtPosition(1)).get_id());
		screenshot(papers, "mypaper");

		// Opening a cell passes all records as the preview's data list, with mypaper as the
		// referer.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		PreviewActivity preview = (PreviewActivity) follow();
		assertEquals("mypaper", preview.getIntent().getStringExtra("referer"));
		ArrayList<ImageEntity> datas = preview.getIntent().getParcelableArrayListExtra("datas");
		assertEquals(2, datas.size());
		TextView likeNum = (TextView) preview.findViewById(R.id.txt_like_num);
		// The preview queries the server's like count for the item, so the label must match the
		// server's current count, including the like just made.
		int serverLikes = likes(liked.getId());
		waitFor("the queried likes", () -> String.valueOf(serverLikes).equals(likeNum.getText().toString()));
		click(preview.findViewById(R.id.BackBotton));
		returnToPrevious();

		// The edit button swaps its label between the cancel and edit strings; two clicks return
		// to normal mode.
		TextView edit = (TextView) papers.findViewById(R.id.edit_button);
		click(edit);
		assertEquals(app.getString(R.string.txt_cancel), edit.getText().toString());
		click(edit);
		assertEquals(app.getString(R.string.txt_edit), edit.getText().toString());

		// A long press enters edit mode and selects only the pressed cell: the second cell's
		// marker is visible, the first's invisible.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
		assertEquals(app.getString(R.string.txt_cancel), edit.getText().toString());
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.selected).getVisibility());
		assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.selected).getVisibility());
		// The second record is the download, saved as p<id>.jpg under NeoWallpaper on external
		// storage.
		File saved = new File(Environment.getExternalStorageDirectory(), "NeoWallpaper/p" + post.getId() + ".jpg");
		assertTrue(saved.exists());
		// Deleting the selected download removes its grid entry, its file and its record, and
		// leaves edit mode.
		click(papers.findViewById(R.id.deletebutton));
		idle(300);
		assertEquals(1, grid.getCount());
		assertFalse(saved.exists());
		assertNull(LocalPaperManager.getInstance(app).getPaperItem(post.getId()));
		assertEquals(app.getString(R.string.txt_edit), edit.getText().toString());

		click(papers.findViewById(R.id.back_button));
		assertTrue(papers.isFinishing());
	}

	@Test
	public void aSecondActionMergesIntoOneRecordOnTopAndDeletingADownloadTakesItsFile() throws Exception {
		LocalPaperManager manager = LocalPaperManager.getInstance(app);
		// Records 1 and 2 start as downloads a little over a second apart, so they are stored with
		// different times.
		manager.AddRecord(1, "t1", "http://x/p1.jpg", LocalPaperItem.OP_DOWNLAOD, "a", "u");
		sleep(1100);
		manager.AddRecord(2, "t2", "http://x/p2.jpg", LocalPaperItem.OP_DOWNLAOD, "b", "u");
		sleep(1100);
		// A second action on id 1 with empty strings updates the existing record instead of adding
		// one. Its flags are OR'd, its url is kept, and it moves to the top.
		manager.AddRecord(1, "", "", LocalPaperItem.OP_SETPAPER, "", "");
		LocalPaperDatabaseHelper.PaperItemCursor cursor = manager.queryPapers();
		assertTrue(cursor.moveToFirst());
		LocalPaperItem top = cursor.getPaperItem();
		assertEquals(2, cursor.getCount());
		cursor.close();
		assertEquals(1, top.get_id());
		assertEquals(LocalPaperItem.OP_DOWNLAOD | LocalPaperItem.OP_SETPAPER, top.getOptype());
		// The empty url passed later did not overwrite the stored one.
		assertEquals("http://x/p1.jpg", top.getOrg_url());

		// The files are created by hand so that Delete has a p<id>.jpg to remove for each download
		// record.
		File dir = new File(Environment.getExternalStorageDirectory(), "NeoWallpaper");
		dir.mkdirs();
		File first = new File(dir, "p1.jpg");
		File second = new File(dir, "p2.jpg");
		assertTrue(first.createNewFile() && second.createNewFile());
		// Record 1 still loses p1.jpg although its op type now also includes OP_SETPAPER.
		manager.Delete(top);
		manager.Delete(manager.getPaperItem(2));
		assertFalse(first.exists());
		assertFalse(second.exists());
	}
}
