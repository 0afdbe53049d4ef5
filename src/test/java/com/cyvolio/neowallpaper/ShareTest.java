/*
 * Exercises the share page in the home flipper, login and logout through the menu, and picking and
 * uploading a picture, against the host server and the app's singletons. list and sharePage are
 * the entry points. list reaches the share list's inner ListView and is also used by other test
 * classes; sharePage starts the app, opens the tab and waits for the first page of six posts.
 * Server state is read back through api to compare counts and posts. Stopping the server inside
 * try/finally produces the failure paths for reloading, login and upload.
 */
package com.cyvolio.neowallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.neowallpaper.common.ImageEntity;
import com.cyvolio.neowallpaper.common.UserAuthorize;
import com.cyvolio.neowallpaper.localpaper.LocalPaperItem;
import com.cyvolio.neowallpaper.localpaper.LocalPaperManager;
import com.example.simplepulltorefresh.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The share page, login and logout, and uploading a wallpaper. */
public class ShareTest extends AppHost {

	/**
	 * Set by sharePage or by tests that start the app themselves; later steps reach the activity
	 * through it.
	 */
	private HomeFlipperActivity home;

	/**
	 * The PullToRefreshListView wraps the ListView, and the inner refreshable view is the one
	 * holding the adapter and rows.
	 */
	static ListView list(HomeFlipperActivity home) {
		return ((PullToRefreshListView) home.findViewById(R.id.share_list).findViewById(R.id.imagelistview))
				.getRefreshableView();
	}

	private ListView sharePage() {
		home = startApp();
		click(home.findViewById(R.id.ShareBotton));
		idle(600);
		ListView list = list(home);
		// Six is the first page; a nonzero child count also requires laid-out rows, so rows can be
		// clicked right away.
		waitFor("the shared posts", () -> list.getCount() == 6 && list.getChildCount() > 0);
		return list;
	}


	@Test
	public void sharePageListsPagesRefreshesAndOpensAPost() throws Exception {
		ListView list = sharePage();
		JSONObject first = api("browsepost?token=&offset=0").getJSONObject("datas").getJSONArray("images")
				.getJSONObject(0);
		View row = list.getChildAt(0);
		assertEquals(first.getString("author_name"), ((TextView) row.findViewById(R.id.username)).getText().toString());
		assertEquals(first.getString("likeit_total"), ((TextView) row.findViewById(R.id.like_count)).getText().toString());
		assertEquals(first.getString("tryit_total"),
				((TextView) row.findViewById(R.id.download_count)).getText().toString());
		screenshot(home, "share");

		// Three scrolls to the end, but the server's posts fit in the pages at offsets 0 and 6, so
		// the list must hold exactly both pages with nothing repeated by the extra scroll.
		for (int page = 0; page < 3; page++) {
			DailyTest.scrollToEnd(list);
			idle(600);
		}
		int all = api("browsepost?token=&offset=0").getJSONObject("datas").getJSONArray("images").length()
				+ api("browsepost?token=&offset=6").getJSONObject("datas").getJSONArray("images").length();
		assertEquals(all, list.getCount());

		// Back to the top so that a downward drag from 10% to 90% height pulls to refresh, which
		// must reset the list to six posts.
		list.setSelection(0);
		idle(300);
		drag(home, list, 0.5f, 0.1f, 0.5f, 0.9f);
		waitFor("the refreshed first page", () -> list.getCount() == 6);

		// The whole list goes out as datas with the clicked index as position, so datas at that
		// index must be the clicked post.
		list.performItemClick(list.getChildAt(0), 2, 2);
		Intent preview = shadowOf(app).getNextStartedActivity();
		assertEquals("share", preview.getStringExtra("referer"));
		ArrayList<ImageEntity> datas = preview.getParcelableArrayListExtra("datas");
		assertEquals(((ImageEntity) list.getItemAtPosition(2)).getId(), datas.get(preview.getIntExtra("position", -1)).getId());
	}

	@Test
	public void reloadImageCoversTheEmptyListUntilPostsArrive() throws Exception {
		View reload;
		// The app starts with the server down, so the first load fails and the share list's second
		// child, the reload image, is shown.
		server().stop();
		try {
			home = startApp();
			reload = ((ViewGroup) home.findViewById(R.id.share_list)).getChildAt(1);
			idle(500);
			assertEquals(View.VISIBLE, reload.getVisibility());
		} finally {
			server().start();
		}
		// Tapping reload with the server back must load six posts and hide the reload image.
		click(reload);
		ListView list = list(home);
		waitFor("the posts", () -> list.getCount() == 6 && reload.getVisibility() == View.GONE);
	}

	@Test
	public void downloadAndLikeOnARow() throws Exception {
		ListView list = sharePage();
		ImageEntity item = (ImageEntity) list.getItemAtPosition(0);
		// Count before the tap; the row label goes up by one at once, and the server's count is
		// awaited through downloads.
		int downloaded = item.getDownloadCount();
		click(list.getChildAt(0).findViewById(R.id.download_count));
		waitForToast("下载成功");
		File saved = new File(Environment.getExternalStorageDirectory(), "NeoWallpaper/p" + item.getId() + ".jpg");
		assertTrue(saved.length() > 0);
		// A pure download until the like below adds OP_LIKE.
		assertEquals(LocalPaperItem.OP_DOWNLAOD, LocalPaperManager.getInstance(app).getPaperItem(item.getId()).getOptype());
		assertEquals(String.valueOf(downloaded + 1),
				((TextView) list.getChildAt(0).findViewById(R.id.download_count)).getText().toString());
		waitFor("the download counted", () -> downloads(item.getId()) == downloaded + 1);
		click(list.getChildAt(0).findViewById(R.id.download_count));
		waitForToast("文件已存在");

		// Read from the server just before the tap; afterwards label and server both show one more
		// and the record holds both flags.
		int before = likes(item.getId());
		click(list.getChildAt(0).findViewById(R.id.like_count));
		waitFor("the like", () -> list.getChildAt(0).findViewById(R.id.like_count).isSelected());
		assertEquals(String.valueOf(before + 1), ((TextView) list.getChildAt(0).findViewById(R.id.like_count)).getText());
		assertEquals(before + 1, likes(item.getId()));
		assertEquals(LocalPaperItem.OP_DOWNLAOD | LocalPaperItem.OP_LIKE,
				LocalPaperManager.getInstance(app).getPaperItem(item.getId()).getOptype());
	}

	@Test
	public void aDownloadThatBreaksOffLeavesNoFile() throws Exception {
		// A stream that yields 3000 bytes of value 1 and then throws, as a connection cut
		// mid-download would.
		InputStream broken = new InputStream() {
			int read;

			@Override
			public int read() throws IOException {
				if (read++ < 3000) {
					return 1;
				}
				throw new IOException("connection reset");
			}
		};
		// The failed write returns null and must not leave the partial broken.jpg behind.
		assertNull(new FileUtils().writeToSDFromInput("NeoWallpaper/", "broken.jpg", broken));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "NeoWallpaper/broken.jpg").exists());
	}

	@Test
	public void aLikeAnsweredAfterARefreshCountsForTheLikedPost() throws Exception {
		ListView list = sharePage();
		// Loads the second page and selects the last row, so the tapped post sits at position 6 or
		// later and is dropped by the refresh.
		DailyTest.scrollToEnd(list);
		waitFor("the second page", () -> list.getCount() > 6);
		list.setSelection(list.getCount() - 1);
		idle(300);
		View row = list.getChildAt(list.getChildCount() - 1);
		int position = list.getPositionForView(row);
		assertTrue(position >= 6);
		ImageEntity item = (ImageEntity) list.getItemAtPosition(position);
		((SharePaperList) home.findViewById(R.id.share_list)).Refresh();
		// The refreshed first page is queued ahead of the like's answer.
		sleep(1500);
		// The click comes through the row view bound to the old second-page post. After the list
		// has shrunk to 6, the like must still be recorded against that post, as a pure OP_LIKE
		// record.
		assertTrue(row.findViewById(R.id.like_count).performClick());
		waitFor("the like recorded", () -> LocalPaperManager.getInstance(app).getPaperItem(item.getId()) != null);
		assertEquals(6, list.getCount());
		assertEquals(LocalPaperItem.OP_LIKE, LocalPaperManager.getInstance(app).getPaperItem(item.getId()).getOptype());
	}

	/**
	 * Returns tryit_total only while id is still the server's first post; any other id gives -1,
	 * which never matches a real count, so the wait continues. JSON errors become an
	 * AssertionError so callers inside lambdas need not declare exceptions.
	 */
	private static int downloads(int id) {
		try {
			JSONObject first = api("browsepost?token=&offset=0").getJSONObject("datas").getJSONArray("images")
					.getJSONObject(0);
			return first.getInt("id") == id ? first.getInt("tryit_total") : -1;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void loginThroughTheMenuAndLogout() throws Exception {
		home = startApp();
		click(home.findViewById(R.id.barMenu));
		click(home.findViewById(R.id.go_login));
		TextView nick = (TextView) home.findViewById(R.id.user_nick);
		// Login fills the nickname, hides go_login and shows loginout; the nickname is also stored
		// in the user preferences file.
		waitFor("the nickname", () -> nick.getVisibility() == View.VISIBLE && nick.getText().length() > 0);
		assertEquals(View.GONE, home.findViewById(R.id.go_login).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.loginout).getVisibility());
		assertEquals(nick.getText().toString(), app.getSharedPreferences("user", 0).getString("user_nick", ""));
		// The first user info request logged must go over https.
		assertTrue(ShadowLog.getLogsForTag("Protocal getUserInfo").get(0).msg.startsWith("https://"));
		assertTrue(app.getSharedPreferences("user", 0).getString("avatar_url", "").endsWith(".jpg"));
		// The server's mypost call must accept the token now held by UserAuthorize, answering
		// status 0.
		assertEquals("0", api("mypost?token=" + UserAuthorize.getInstance(null).getToken() + "&p=1").getString("status"));
		ImageView avatar = (ImageView) home.findViewById(R.id.user_avatar);
		// The avatar starts as the launcher icon; any other source means the downloaded avatar was
		// set.
		waitFor("the avatar", () -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.ic_launcher);

		click(home.findViewById(R.id.loginout));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE));
		// Logout asks for confirmation; reading with default x tells an emptied token apart from a
		// missing key.
		assertEquals("", app.getSharedPreferences("user", 0).getString("token", "x"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.go_login).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.user_nick).getVisibility());
	}

	@Test
	public void everyLoginListenerHearsOneLoginAfterATapThatFailed() throws Exception {
		home = startApp();
		click(home.findViewById(R.id.barMenu));
		// The first tap happens with the server down, so login fails and isLogin stays false.
		server().stop();
		try {
			click(home.findViewById(R.id.go_login));
			idle(500);
		} finally {
			server().start();
		}
		UserAuthorize auth = UserAuthorize.getInstance(null);
		assertFalse(auth.isLogin);
		// The QQ session from the first tap is still valid: the second tap ends it, the third logs in.
		click(home.findViewById(R.id.go_login));
		click(home.findViewById(R.id.go_login));
		waitFor("login", () -> auth.isLogin);
		// Three taps must still count exactly one login success event.
		assertEquals(1, ShadowLog.getLogsForTag("MobclickAgent").stream()
				.filter(log -> log.msg.equals("onEvent Wallpaper_an_lendsuccess")).count());

		List<String> heard = new ArrayList<>();
		// The first listener detaches itself while the event is delivered; the second must still
		// hear it, in attach order, so delivery survives the list changing mid-loop.
		auth.attachOnLogStateListener(new UserAuthorize.OnLogStateListener() {
			@Override
			public void onLogIn() {
				heard.add("first");
				auth.detachOnLogStateListener(this);
			}

			@Override
			public void onLogOut() {
			}
		});
		auth.attachOnLogStateListener(new UserAuthorize.OnLogStateListener() {
			@Override
			public void onLogIn() {
				heard.add("second");
			}

			@Override
			public void onLogOut() {
			}
		});
		auth.fireLogInEvent();
		assertEquals(Arrays.asList("first", "second"), heard);
	}

	/**
	 * Writes a 600x900 solid-color JPEG into DCIM to serve as the picker's result.
	 */
	private File picture() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/picked.jpg");
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 120, 40));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	@Test
	public void uploadAPickedPictureShowsItOnTheSharePage() throws Exception {
		ListView list = sharePage();
		View shareButton = DailyTest.shareButton(home);
		click(shareButton);
		waitFor("login through the share button", () -> UserAuthorize.getInstance(null).isLogin);
		click(shareButton);
		Intent pick = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		// Returns the picked file as the pick result, after which the home activity starts
		// UploadActivity.
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, pick(picture()));
		UploadActivity upload = (UploadActivity) follow();
		ImageView image = (ImageView) upload.findViewById(R.id.upload_image);
		waitFor("the picked picture", () -> image.getDrawable() != null);
		// The shown picture is scaled down to at most 320 wide from the 600 px source.
		assertTrue(image.getDrawable().getIntrinsicWidth() <= 320);

		EditText desc = (EditText) upload.findViewById(R.id.input_desc);
		// 61 copies of one character against a limit of 60, so the upload is refused with a toast
		// before any request.
		desc.setText(new String(new char[61]).replace('\0', '字'));
		click(upload.findViewById(R.id.upload_button));
		assertEquals("您输入的字数过多，请将字数控制在60字以内", ShadowToast.getTextOfLatestToast());

		desc.setText("我的新壁纸");
		// With the server stopped the upload fails and a dialog with a confirm button offers a
		// retry; confirming after the restart must succeed.
		server().stop();
		try {
			click(upload.findViewById(R.id.upload_button));
			waitFor("the retry alert", () -> ShadowDialog.getLatestDialog() != null
					&& ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm) != null);
		} finally {
			server().start();
		}
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
		waitFor("the upload", upload::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
		JSONObject post = api("browsepost?token=&offset=0").getJSONObject("datas").getJSONArray("images")
				.getJSONObject(0);
		assertEquals("我的新壁纸", post.getString("desc"));
		// The new post is first on the server and is recorded locally as OP_SHARE.
		assertNotNull(LocalPaperManager.getInstance(app).getPaperItem(post.getInt("id")));
		assertEquals(LocalPaperItem.OP_SHARE,
				LocalPaperManager.getInstance(app).getPaperItem(post.getInt("id")).getOptype());

		// Handing the result back to home must refresh the share list so that the new post is
		// first.
		returnResult(home, upload);
		int id = post.getInt("id");
		waitFor("the new post at the top", () -> ((ImageEntity) list.getItemAtPosition(0)).getId() == id);
	}

	@Test
	public void unresolvedPictureClosesTheUploadScreen() throws Exception {
		Intent picked = pick(picture());
		// Clearing the path after the pick intent is built leaves the picked URI without a file
		// path, so UploadActivity closes with the invalid-path toast.
		AppHost.MediaProvider.path = null;
		UploadActivity upload = (UploadActivity) launch(new Intent(app, UploadActivity.class)
				.putExtra("imageuri", picked.getData()));
		waitFor("the screen closed", upload::isFinishing);
		assertEquals("您选择的图片路径无效，请到图库中选择图片", ShadowToast.getTextOfLatestToast());
	}
}
