/*
 * Common base for the app's screens. Each instance registers itself with the shared
 * ActivityHelper, so closeAllActivity can finish them together, and caches the UserManager
 * singleton. The signed-in user's fields are written into the instance-state bundle on save and
 * rebuilt into a User on create, so subclasses can call getUserData after the process is
 * recreated. It also wires the shared title bar and back arrow, and provides toast and dialog
 * helpers, a lazily created loading dialog, phone and password patterns, keyboard hiding, phone
 * calling and QR drawing. Subclasses call setContentView before init, because init looks up header
 * views.
 */
package com.lorredor.kqjsq;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorredor.user.User;
import com.lorredor.user.UserManager;
import com.lorredor.utils.ActivityHelper;
import com.lorredor.utils.TextUtil;
import com.lorredor.view.LoadingDialog;
import com.lorredor.view.NotifyDialog;
import com.lorredor.view.ToastDialog;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {

	/**
	 * Keys shared by onSaveInstanceState and restore, which must use the same key for each user
	 * field; KEY_TYPE and KEY_CONTENT name the two fields of the QR payload.
	 */
	protected String KEY_PHONE = "phone";
	protected String KEY_NICK_NAME = "nickname";
	protected String KEY_ID = "id";
	protected String KEY_TOKEN = "token";
	protected String KEY_TYPE = "type";
	protected String KEY_TRUE_NAME = "truename";
	protected String KEY_TIME = "time";
	protected String KEY_AVATAR = "avatar";
	protected String KEY_SEX = "sex";
	protected String KEY_PSWD = "pswd";
	protected String KEY_CONTENT = "content";
	protected String TYPE_DEVICE = "device";
	protected String KEY_DEVICE_ID = "deviceId";
	protected String KEY_DEVICE_NAME = "deviceName";

	/**
	 * Created on the first showProgress call and reused afterwards.
	 */
	private LoadingDialog progressDialog;
	private TextView titleTxt;
	protected ActivityHelper activityHelper;
	protected UserManager mUserManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityHelper = ActivityHelper.getInstance();
		activityHelper.addActivity(this);
		mUserManager = UserManager.getInstance(this);
		// Saved state is present only when Android recreates the screen; its keys were written by
		// onSaveInstanceState below.
		if (null != savedInstanceState) {
			restore(savedInstanceState);
		}

	}

	public boolean isSDKAtLeastP() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
	}

	protected void hideDevider() {
		findViewById(R.id.header_divider).setVisibility(View.GONE);
	}

	/**
	 * Returns the trimmed text, or "" when TextUtil.isEmpty reports it empty.
	 */
	protected String getText(TextView tv) {
		String text = tv.getText().toString();
		return TextUtil.isEmpty(text) ? "" : text.trim();
	}

	protected void restore(Bundle data) {
		User user = new User();
		user.setAvatar(data.getString(KEY_AVATAR));
		user.setId(data.getString(KEY_ID));
		user.setNickName(data.getString(KEY_NICK_NAME));
		user.setPassword(data.getString(KEY_PSWD));
		user.setPhone(data.getString(KEY_PHONE));
		user.setRealName(data.getString(KEY_TRUE_NAME));
		// Bundle.getInt returns 0 when the key is absent, so a bundle saved without a user still
		// yields a User with null strings and sex 0.
		user.setSex(data.getInt(KEY_SEX));
		user.setToken(data.getString(KEY_TOKEN));
		mUserManager.setUserData(user);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// With no signed-in user nothing user-related is stored, but super is called in both
		// branches, so the view hierarchy state is still saved.
		if (null != mUserManager.getUserData()) {
			outState.putString(KEY_ID, mUserManager.getUserData().getId());
			outState.putString(KEY_TOKEN, mUserManager.getUserData().getToken());
			outState.putString(KEY_AVATAR, mUserManager.getUserData()
					.getAvatar());
			outState.putString(KEY_NICK_NAME, mUserManager.getUserData()
					.getNickName());
			outState.putString(KEY_PSWD, mUserManager.getUserData()
					.getPassword());
			outState.putString(KEY_PHONE, mUserManager.getUserData().getPhone());
			outState.putString(KEY_TRUE_NAME, mUserManager.getUserData()
					.getRealName());
			outState.putInt(KEY_SEX, mUserManager.getUserData().getSex());
			super.onSaveInstanceState(outState);
		} else {
			super.onSaveInstanceState(outState);
		}
	}

	protected void init() {
		initBack();
	}

	/**
	 * Subclasses that override this call super first, so the title and back arrow are set before
	 * their own views are wired.
	 */
	protected void init(String title) {
		setTitle(title);
		initBack();
	}

	protected void setTitle(String title) {
		titleTxt = getTextView(R.id.title_txt);
		titleTxt.setText(title);
	}

	protected void hideBack() {
		findViewById(R.id.image_back).setVisibility(View.GONE);
	}

	protected void initBack() {
		ImageView imgBack = (ImageView) findViewById(R.id.image_back);
		imgBack.setVisibility(View.VISIBLE);
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected void onSubmit() {

	}

	protected void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	protected TextView getTextView(int textViewId) {
		return (TextView) findViewById(textViewId);
	}

	protected void showNotify(String title, String message) {
		NotifyDialog notifyDialog = new NotifyDialog(BaseActivity.this, title,
				message);
		notifyDialog.show();
	}

	protected void showToast(String title, String message,
			ToastDialog.OnOptionListener listener) {
		ToastDialog toastDialog = new ToastDialog(BaseActivity.this, title,
				message);
		toastDialog.setOnOptionListener(listener);
		toastDialog.show();
	}

	protected void closeAllActivity() {
		activityHelper.closeAll();
	}

	/**
	 * Matches exactly 11 digits starting with 1: "13812345678" matches, while a 10-digit string or
	 * one starting with 2 does not.
	 */
	public static boolean isPhone(String cellphone) {
		String regex = "^(1)\\d{10}$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(cellphone);
		return matcher.matches();
	}

	/**
	 * Reuses the one dialog, so repeated calls show the same instance rather than stacking new
	 * ones.
	 */
	public void showProgress() {
		if (null == progressDialog) {
			progressDialog = new LoadingDialog(this);
		}
		progressDialog.showProgress();
	}

	public void dismissProgress() {
		// Hides the dialog only when it is showing, so calling this from several callbacks or
		// before any showProgress does nothing.
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.hideProgress();
		}
	}

	public boolean isPswd(String pswd) {
		// An uppercase ASCII letter followed by 5 to 30 letters or digits, 6 to 31 characters in
		// all: "Abc123" matches, while "abc123" and "Ab12" do not.
		String regex = "^([A-Z])[0-9A-Za-z]{5,30}$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(pswd);
		return matcher.matches();
	}

	protected String getTextFromView(int textViewId) {
		TextView tv = (TextView) findViewById(textViewId);
		String content = tv.getText().toString();
		// Removes every space, not just those at the ends, so "ab c" becomes "abc".
		return TextUtil.isEmpty(content) ? "" : content.replaceAll(" ", "");
	}

	protected void hideKeyboard() {
		// Skips the call when the window's soft input mode is SOFT_INPUT_STATE_HIDDEN; hiding
		// needs a focused view to supply the window token.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null) {
				InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	public void callPhone(String phoneNo) {
		// ACTION_CALL places the call directly instead of opening the dialer, which requires the
		// CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL);
		Uri data = Uri.parse("tel:" + phoneNo);
		intent.setData(data);
		startActivity(intent);
	}

	protected ImageView getImageView(int resId) {
		return (ImageView) findViewById(resId);
	}

	/**
	 * Encodes a JSON object {"type": type, "content": content} as a UTF-8 QR code sized to the
	 * ImageView's current pixel size, so the view must already be laid out.
	 */
	protected void genQcode(ImageView imageView, String type, String content) {
		JSONObject dataJson = new JSONObject();
		try {
			dataJson.put(KEY_TYPE, type);
			dataJson.put(KEY_CONTENT, content);
			String qcodeStr = dataJson.toString();
			int width = imageView.getWidth();
			int height = imageView.getHeight();
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			BitMatrix bitMatrix = new QRCodeWriter().encode(qcodeStr,
					BarcodeFormat.QR_CODE, width, height, hints);
			// Pixels are stored row by row at y * width + x: with width 200, the module at x 3, y
			// 2 lands at index 403. Set modules become opaque black and the rest opaque white.
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (bitMatrix.get(x, y)) {
						pixels[y * width + x] = 0xff000000;
					} else {
						pixels[y * width + x] = 0xffffffff;
					}
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			imageView.setImageBitmap(bitmap);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}
}
