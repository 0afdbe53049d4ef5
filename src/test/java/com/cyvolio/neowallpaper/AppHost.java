/*
 * Base class for Robolectric tests of the whole app. Subclasses call startApp, then drive the UI
 * with click, swipe and drag, let time pass with idle and waitFor, and check the stub server with
 * api and likes. launch, follow and returnToPrevious keep a stack of activity controllers that
 * mirrors the back stack, so only the top activity is resumed and idle draws the topmost
 * unfinished window. The server is shared by every test in the JVM, while newDevice gives each
 * test a fresh device id, app state and permissions.
 */
package com.cyvolio.neowallpaper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.cyvolio.neowallpaper.services.BackgroundService;
import com.nostra13.universalimageloader.core.ImageLoader;

import stub.WallpaperServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's host on Robolectric: it does what Android does and Robolectric does not, and no more.
 * Each test is a fresh process (the app's singletons are dropped), the stub server is started
 * when none answers, the manifest's permissions are granted at install (its target is below 23),
 * BackgroundService is created for MainActivity's bindService, activities the app starts are
 * launched, and the gallery and media provider answer ACTION_PICK.
 */
@RunWith(AppHost.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHost {
	/** Keeps the stub server's classes out of the sandboxes, so all tests share one server. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		/**
		 * The stub package is loaded by the normal class loader and not by each test's
		 * instrumenting one, so its static state, including a running server, carries from one
		 * test's sandbox to the next.
		 */
		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("stub").build();
		}
	}

	/**
	 * Set once per test class; a null value means another server already holds port 80, which
	 * server() turns into a test failure.
	 */
	private static WallpaperServer server;
	protected Application app;
	protected MainActivity splash;
	/**
	 * Controllers of the activities launched so far, bottom to top; launch pushes and
	 * returnToPrevious pops.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = WallpaperServer.ensureRunning();
	}

	/** The stub server this JVM runs, for tests that take it down and up again. */
	protected static WallpaperServer server() {
		assertTrue("port 80 is taken by a server this JVM does not run", server != null);
		return server;
	}

	/** Each test runs on a new device, so the server sees a new device id and QQ account. */
	@Before
	public void newDevice() throws Exception {
		// A random ANDROID_ID for every test, set before freshProcess so that app startup reads
		// the new value.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				UUID.randomUUID().toString());
		freshProcess();
	}

	/** A new process of the app: its singletons are dropped and the Application is created again. */
	public void freshProcess() throws Exception {
		// Each pair is a class under com.cyvolio.neowallpaper and the static field holding its
		// singleton. Nulling them leaves those fields as a new process would start them; a renamed
		// field makes setStaticField fail here.
		for (String[] field : new String[][] { { "common.UserAuthorize", "userAuth" },
				{ "ServerCache", "sInstance" }, { "localpaper.LocalPaperManager", "sManager" },
				{ "common.LikeUtils", "instance" }, { "common.CustomConfigure", "instance" },
				{ "ImageCache", "sInstance" }, { "Protocal", "instance" } }) {
			ReflectionHelpers.setStaticField(Class.forName("com.cyvolio.neowallpaper." + field[0]), field[1], null);
		}
		// Static flags outside the singletons also carry state between tests, so they are reset as
		// well.
		ReflectionHelpers.setStaticField(com.cyvolio.neowallpaper.common.ActionBarMain.class, "mIsExit", false);
		ReflectionHelpers.setStaticField(com.tencent.tauth.Tencent.class, "sessionValid", false);
		// ImageLoader keeps its configuration in a singleton, and destroy lets the recreated
		// Application configure it again.
		ImageLoader.getInstance().destroy();
		app = RuntimeEnvironment.getApplication();
		// onCreate runs again on the same Application object, so what it sets up is rebuilt while
		// files and preferences stay.
		app.onCreate();
		// The permissions are read back from the package info, so the granted list always follows
		// the manifest.
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		// The service is created once per process and its binder is registered, so MainActivity's
		// bindService connects to this instance.
		BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class),
				service.onBind(new Intent(app, BackgroundService.class)));
	}

	/** Starts the app from the launcher and follows the splash to the home screen. */
	protected HomeFlipperActivity startApp() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		splash = (MainActivity) launch(launcher);
		// A second of real and looper time lets the splash start the next activity before it is
		// followed.
		idle(1000);
		HomeFlipperActivity home = (HomeFlipperActivity) follow();
		// By then the splash must have finished itself, so it is no longer part of the back stack.
		assertTrue(splash.isFinishing());
		return home;
	}

	/**
	 * Starts an activity in front; the one it covers is paused and stopped. The intent reaches it
	 * through a Parcel, as it crosses to the system and back on Android.
	 */
	protected Activity launch(Intent sent) {
		// The Intent goes through a Parcel, so its extras arrive as copies and an extra that
		// cannot be written fails here, as it would on a device.
		Parcel parcel = Parcel.obtain();
		sent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// Without the app's class loader, unparcelling the app's own Parcelable and Serializable
		// extras could not find their classes.
		intent.setExtrasClassLoader(app.getClassLoader());
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// The activity below is paused and stopped only while it is still running; one that
			// called finish is left as it is, and idle skips it.
			if (!stack.isEmpty() && !stack.get(stack.size() - 1).get().isFinishing()) {
				stack.get(stack.size() - 1).pause().stop();
			}
			// setup runs create, start, post-create and resume and makes the window visible, so
			// the new activity is on screen before launch returns.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			stack.add(controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The front activity has finished: it is destroyed and the one below comes back. */
	protected Activity returnToPrevious() {
		// Expects the top activity to have finished, and tears it down fully before the one below
		// is restarted and resumed.
		ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
		assertTrue(top.get().isFinishing());
		top.pause().stop().destroy();
		ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
		below.restart().start().resume();
		return below.get();
	}

	/** Launches the activity the app started last. */
	protected Activity follow() {
		// Consumes one recorded start request, so a later call moves on to the next one; with none
		// recorded the test fails with this message.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertTrue("no activity was started", next != null);
		return launch(next);
	}

	/** Hands an activity's result back to the one that asked for it, as the system would. */
	protected void returnResult(Activity caller, Activity callee) {
		// The callee's own intent tells Robolectric which startActivityForResult call is being
		// answered, and the result code and data are what the callee set with setResult.
		Intent request = callee.getIntent();
		shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	/** The gallery's answer to ACTION_PICK: the media provider knows the picked file by a row. */
	protected Intent pick(File image) {
		// Registers the stub provider under the media authority, so the app's query on the
		// returned URI reaches it. path is static because Robolectric creates the provider
		// instance.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		MediaProvider.path = image.getAbsolutePath();
		return new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
	}

	/**
	 * Answers any query with the single row holding path and ignores the id in the URI.
	 */
	public static class MediaProvider extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only the DATA column, the file path, is offered, whatever projection the caller asks
			// for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI is reported as a JPEG, and insert, delete and update change nothing.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Runs the main looper while real time passes, so network and image threads can answer, and
	 * draws the front window each time, as the display would (scrolls advance as they draw).
	 */
	protected void idle(long millis) {
		// Looper time advances by the real time that passed since the last pass, so delayed
		// messages fire about when they would on a device while background threads run in real
		// time.
		long start = System.currentTimeMillis();
		long last = start;
		do {
			sleep(10);
			long time = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time - last));
			last = time;
			// Walks the stack from the top and draws the first window that is not finishing and
			// has been laid out; a width of 0 means there is nothing to draw yet.
			for (int i = stack.size() - 1; i >= 0; i--) {
				View decor = stack.get(i).get().getWindow().getDecorView();
				if (!stack.get(i).get().isFinishing() && decor.getWidth() > 0) {
					// The bitmap is created once and reused for every later frame.
					if (frame == null) {
						frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
					}
					decor.draw(new Canvas(frame));
					break;
				}
			}
		} while (last < start + millis);
	}

	private Bitmap frame;

	protected void waitFor(String what, BooleanSupplier condition) {
		// Gives up after 15 s of real time, checking the condition after each 50 ms of idling; a
		// timeout fails with the name of what was awaited.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			idle(50);
		}
	}

	/** Asks the stub server directly, as the test's own look at its state. */
	protected static JSONObject api(String pathAndQuery) throws Exception {
		// Goes to the stub server directly and not through the app's code, so the answer shows the
		// server's state and not the app's view of it.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://api.wallpaper.example/wallpaper/" + pathAndQuery)
				.openConnection();
		try (InputStream in = conn.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	protected static int likes(int id) throws Exception {
		// querylike answers with datas as an object keyed by id, so likes(7) reads datas["7"].
		return api("querylike?ids=" + id).getJSONObject("datas").getInt(String.valueOf(id));
	}

	/** The app started again in a new process: its singletons are gone, its files stay. */
	protected HomeFlipperActivity restart() throws Exception {
		// Only static fields are reset, so files and preferences stay; unlike newDevice, the
		// device id stays the same.
		freshProcess();
		return startApp();
	}

	protected void waitForToast(String expected) {
		// Only the latest toast is compared, so a later toast hides an earlier one from this
		// check.
		waitFor(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt fails the test instead of cutting the wait short.
			throw new AssertionError(e);
		}
	}

	/** A quick horizontal swipe across the middle of a view, from and to fractions of its width. */
	protected static void swipe(Activity activity, View target, float from, float to) {
		// The finger moves at half the view's height: swipe(a, v, 0.8f, 0.2f) moves it right to
		// left over 60% of the width.
		drag(activity, target, from, 0.5f, to, 0.5f);
	}

	/** A finger moved across a view in five steps, 10 ms apart; points are fractions of its size. */
	protected static void drag(Activity activity, View target, float fromX, float fromY, float toX, float toY) {
		int[] at = new int[2];
		// Coordinates are window coordinates, because the events go to the activity, which passes
		// them down from the decor view.
		target.getLocationInWindow(at);
		long down = SystemClock.uptimeMillis();
		// Step 0 is the down at the start point, steps 1 to 5 move 20%, 40%, 60%, 80% and 100% of
		// the way, and step 6 lifts at the end point; event times run from 0 to 60 ms after the
		// down.
		for (int step = 0; step <= 6; step++) {
			int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float f = Math.min(step, 5) / 5f;
			float x = at[0] + target.getWidth() * (fromX + (toX - fromX) * f);
			float y = at[1] + target.getHeight() * (fromY + (toY - fromY) * f);
			MotionEvent event = MotionEvent.obtain(down, down + step * 10, action, x, y, 0);
			activity.dispatchTouchEvent(event);
			event.recycle();
		}
		// Messages the gesture queued, such as scroll or click posts, run before the caller goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void click(View view) {
		// performClick returns false when the view has no click listener, so clicking an inert
		// view fails the test.
		assertTrue(view.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Writes target/screens/<name>.png from the activity's window. */
	protected static void screenshot(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// Needs a laid-out window, because createBitmap throws on a width or height of 0.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory the tests run in.
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
