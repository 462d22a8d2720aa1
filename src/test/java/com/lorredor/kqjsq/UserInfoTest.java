/*
 * Signs in a newly registered user before each test, then edits the profile and the picture list
 * through their screens, checking the result on screen and on the server through login, which
 * reads back the stored nickname and picture URL. camera and gallery play the two outside apps:
 * each takes the intent the screen started, prepares a picture file and returns a result. The
 * Media provider answers the screen's media store calls and the gallery URI lookup, and centre
 * reads a view's middle pixel so a shown picture's colour can be compared. The last test uses
 * BitmapMemoryCache directly.
 */
package com.lorredor.kqjsq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorredor.model.PictureGroup;
import com.lorredor.user.User;
import com.lorredor.utils.BitmapMemoryCache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserInfoTest {
	private User user;
	private Media media;

	@Before
	public void signIn() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered under the media store authority, so the screen's media store queries and
		// calls reach Media.
		media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// The returned User is the object the app's manager holds, so the tests see the app's
		// changes to it and can change it, as with the token.
		user = Stand.signIn();
	}

	private static File image(File file, int color, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The file's extension picks PNG or JPEG, at full quality.
			bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file;
	}

	/** The camera app: writes a photo where the app asked, then answers OK. */
	private static String camera(Activity screen, int color) throws Exception {
		screen.findViewById(R.id.camera_btn).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
		// The screen chooses where the photo goes; the photo is written at the path of its output
		// URI before the OK result, which carries no data.
		String path = ((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		image(new File(path), color, 64, 48);
		shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
		return path;
	}

	/** The gallery app: answers with a media URI whose _data column is a picture file. */
	private void gallery(Activity screen, File picture) {
		screen.findViewById(R.id.gallery_btn).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, intent.getAction());
		// The appended id is the number of pictures picked so far, so each pick gets its own URI
		// under the one the screen asked with.
		Uri uri = Uri.withAppendedPath(intent.getData(), String.valueOf(media.paths.size()));
		media.paths.put(uri, picture.getPath());
		shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** The media store: a scanned file keeps its file URI; a picked image's URI gives its _data. */
	public static class Media extends ContentProvider {
		final Map<Uri, String> paths = new HashMap<Uri, String>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Answers any method with a file URI for the path given in arg.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// One row with one value, the stored path or null for an unknown URI, so it fits a
			// query for a single column such as _data.
			cursor.addRow(new Object[] { paths.get(uri) });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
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

	private static int centre(ImageView view) {
		if (!(view.getDrawable() instanceof BitmapDrawable)) {
			// Returns 0, the value of Color.TRANSPARENT, while no bitmap is shown, so waits
			// comparing against a colour keep going.
			return 0;
		}
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private JSONObject login() throws Exception {
		// Logs in outside the app and returns the server's stored profile, including nickname and
		// imageurl.
		return Stand.post("/api/appuser/login", "username", user.getPhone(), "pwd", "secret1", "ostype", "1", "globalroaming", "86")
				.getJSONObject("data");
	}

	private static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void editNicknameAndAvatarFromCamera() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.userinfo_panel).performClick();
		Intent open = shadowOf(main.get()).getNextStartedActivity();
		ActivityController<UserinfoActivity> info = Robolectric.buildActivity(UserinfoActivity.class, open).setup();
		UserinfoActivity screen = info.get();
		// Before any edit, the nickname field shows the phone number.
		assertEquals(user.getPhone(), ((EditText) screen.findViewById(R.id.nickname_txt)).getText().toString());

		screen.findViewById(R.id.avatar_panel).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.button_panel).getVisibility());
		String photo = camera(screen, Color.RED);
		// A returned photo hides the source buttons and appears in the avatar view.
		assertEquals(View.GONE, screen.findViewById(R.id.button_panel).getVisibility());
		assertEquals(Color.RED, centre((ImageView) screen.findViewById(R.id.avatar_img)));

		((EditText) screen.findViewById(R.id.nickname_txt)).setText("Lanlan");
		screen.findViewById(R.id.post_btn).performClick();
		Stand.waitFor(() -> screen.isFinishing());
		assertEquals(screen.getString(R.string.change_info_success), ShadowToast.getTextOfLatestToast());
		JSONObject saved = login();
		assertEquals("Lanlan", saved.getString("nickname"));
		// The picture behind imageurl matches the camera file byte for byte, so the upload sends
		// the file unchanged.
		assertArrayEquals(Files.readAllBytes(new File(photo).toPath()), get(Stand.SERVER + saved.getString("imageurl")));
		// The app updated the signed-in User itself with the new nickname and avatar.
		assertEquals("Lanlan", user.getNickName());
		assertEquals(saved.getString("imageurl"), user.getAvatar());
		info.pause().stop().destroy();

		// Pausing and resuming main refreshes its drawer from the user; the avatar is polled, as
		// it may be set later.
		main.pause().resume();
		assertEquals("Lanlan", ((TextView) main.get().findViewById(R.id.nickname_txt)).getText().toString());
		ImageView drawerAvatar = (ImageView) main.get().findViewById(R.id.avatar_img);
		Stand.waitFor(() -> centre(drawerAvatar) == Color.RED);
		main.pause().stop().destroy();

		// Built without an intent, a new info screen still shows the saved nickname and picture.
		UserinfoActivity again = Robolectric.buildActivity(UserinfoActivity.class).setup().get();
		Stand.waitFor(() -> centre((ImageView) again.findViewById(R.id.avatar_img)) == Color.RED);
		assertEquals("Lanlan", ((EditText) again.findViewById(R.id.nickname_txt)).getText().toString());
	}

	@Test
	public void userInfoChecksAndServerErrors() throws Exception {
		UserinfoActivity screen = Robolectric.buildActivity(UserinfoActivity.class).setup().get();
		EditText nickname = (EditText) screen.findViewById(R.id.nickname_txt);
		// One space is refused with the hint toast, so a blank name counts as empty.
		nickname.setText(" ");
		screen.findViewById(R.id.post_btn).performClick();
		assertEquals(screen.getString(R.string.nickname_hint), ShadowToast.getTextOfLatestToast());

		// a picked photo that cannot be sent any more: the upload fails
		screen.findViewById(R.id.avatar_panel).performClick();
		new File(camera(screen, Color.BLUE)).delete();
		nickname.setText("Lin");
		screen.findViewById(R.id.post_btn).performClick();
		Stand.waitFor(() -> screen.getString(R.string.upload_avatar_failed).equals(ShadowToast.getTextOfLatestToast()));
		// The screen stays open and the server nickname is still the phone, so a failed avatar
		// upload also keeps the nickname from being saved.
		assertFalse(screen.isFinishing());
		assertEquals(user.getPhone(), login().getString("nickname"));

		// a session the server no longer knows: its message is shown
		UserinfoActivity second = Robolectric.buildActivity(UserinfoActivity.class).setup().get();
		((EditText) second.findViewById(R.id.nickname_txt)).setText("Lin");
		String token = user.getToken();
		// A token the server does not know makes the save fail with the server's message, and the
		// local nickname stays unchanged.
		user.setToken("stale");
		second.findViewById(R.id.post_btn).performClick();
		Stand.waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(second.isFinishing());
		assertEquals(user.getPhone(), user.getNickName());

		// camera cancelled: only the nickname is saved
		user.setToken(token);
		// With the real token back, a cancelled camera leaves no new photo, and the field still
		// holds "Lin" from above.
		second.findViewById(R.id.avatar_panel).performClick();
		second.findViewById(R.id.camera_btn).performClick();
		shadowOf(second).receiveResult(shadowOf(second).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		second.findViewById(R.id.post_btn).performClick();
		Stand.waitFor(() -> second.isFinishing());
		assertEquals("Lin", login().getString("nickname"));
		// An empty imageurl shows that no avatar was stored for this account.
		assertEquals("", login().getString("imageurl"));
	}

	@Test
	public void myPicturesAddFromGalleryAndCamera() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.file_manage_btn).performClick();
		Intent open = shadowOf(main.get()).getNextStartedActivity();
		// Main is destroyed before the list screen is built from its intent.
		main.pause().stop().destroy();
		FileManageActivity screen = Robolectric.buildActivity(FileManageActivity.class, open).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.file_list);
		// Waits for the loading dialog to close before reading the list.
		Stand.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.no_data_panel).getVisibility());

		screen.findViewById(R.id.right_btn).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.button_panel).getVisibility());
		gallery(screen, image(new File(Environment.getExternalStorageDirectory(), "DCIM/green.png"), Color.GREEN, 80, 60));
		Stand.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(View.GONE, screen.findViewById(R.id.no_data_panel).getVisibility());

		screen.findViewById(R.id.right_btn).performClick();
		camera(screen, Color.BLUE);
		// A second picture from the same day joins the same group, which then holds two.
		Stand.waitFor(() -> list.getAdapter().getCount() == 1 && ((PictureGroup) list.getAdapter().getItem(0)).getPictures().size() == 2);
		View day = list.getAdapter().getView(0, null, list);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), ((TextView) day.findViewById(R.id.time_txt)).getText().toString());
		LinearLayout pictures = (LinearLayout) day.findViewById(R.id.picture_panel);
		// Newest first: the blue camera photo precedes the green gallery one; polled, as
		// thumbnails may be set later.
		Stand.waitFor(() -> centre((ImageView) pictures.getChildAt(0)) == Color.BLUE && centre((ImageView) pictures.getChildAt(1)) == Color.GREEN);

		// the server refuses the upload: its message is shown and the screen is free again
		user.setId("no-such-user");
		screen.findViewById(R.id.right_btn).performClick();
		camera(screen, Color.RED);
		Stand.waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void largeGalleryPictureIsScaledDown() throws Exception {
		UserinfoActivity screen = Robolectric.buildActivity(UserinfoActivity.class).setup().get();
		screen.findViewById(R.id.avatar_panel).performClick();
		gallery(screen, image(new File(Environment.getExternalStorageDirectory(), "DCIM/wide.jpg"), Color.GREEN, 2400, 1000));
		// The 2400 by 1000 pick is kept as the only file in the app's camera folder, at half size,
		// 1200 by 500, with the same 12 to 5 ratio.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "com.lorredor.kqjhq/camera").listFiles();
		assertEquals(1, saved.length);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved[0].getPath(), size);
		assertEquals(1200, size.outWidth);
		assertEquals(500, size.outHeight);
		assertEquals(Color.GREEN, centre((ImageView) screen.findViewById(R.id.avatar_img)));
	}

	@Test
	public void bitmapCacheCountsItsSizeCropsSquaresAndSkipsBadFiles() throws Exception {
		// Each 10 by 10 RGB_565 bitmap takes 2 bytes per pixel, 200 bytes, so a limit of 400 holds
		// two and the third put evicts a, the oldest.
		BitmapMemoryCache small = new BitmapMemoryCache(10, 10, 400);
		for (String key : new String[] { "a", "b", "c" }) {
			small.put(key, Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565));
		}
		assertFalse("two fit, so the oldest makes room for the third", small.contains("a"));
		// Removing b and c frees their 400 bytes, so d and e both fit, which shows remove lowers
		// the counted size.
		small.remove("b");
		small.remove("c");
		small.put("d", Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565));
		small.put("e", Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565));
		assertTrue(small.contains("d") && small.contains("e"));

		BitmapMemoryCache cache = new BitmapMemoryCache(100, 100, 0);
		// a green square between two red ones
		Bitmap stripes = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
		stripes.eraseColor(Color.RED);
		Paint green = new Paint();
		green.setColor(Color.GREEN);
		// A red 60 by 20 strip with green from x 20 to 40, a 20 by 20 green square in the middle.
		new Canvas(stripes).drawRect(20, 0, 40, 20, green);
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/stripes.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			stripes.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// With cropping on, the image is cut to its middle 20 by 20 square and scaled to 10 by 10,
		// so both corners are green; a left crop or a squeezed whole image would leave red at a
		// corner.
		Bitmap square = cache.loadBitmapFromFile("s", file.getPath(), 10, 10, true);
		assertEquals("the middle square, scaled evenly", Color.GREEN, square.getPixel(0, 0));
		assertEquals(Color.GREEN, square.getPixel(9, 9));

		File junk = new File(Environment.getExternalStorageDirectory(), "DCIM/junk.png");
		Files.write(junk.toPath(), "no image".getBytes());
		// A file that does not decode gives null, and nothing is cached under its key; the circled
		// loader returns null too.
		assertNull(cache.loadBitmapFromFile("x", junk.getPath(), false));
		assertFalse(cache.contains("x"));
		assertNull(cache.loadCircledBitmapFromFile("y", junk.getPath(), 10));
	}
}
