/*
 * Lets the user take a photo or pick one from the gallery, shrinks it, optionally stamps a date on
 * it, saves it as a JPEG path and passes that path to onGetPicture. The button panel's click
 * listener opens the camera or gallery and hides the panel, and onActivityResult then resamples
 * the image through composeBitmap. mUploadPhotoPath is the state that links the two steps:
 * openCamera sets it before launching the camera, and the result handler reads it when the
 * activity comes back. It is also saved in the instance state, so the path survives if the
 * activity is recreated while the camera is open.
 */
package com.lorredor.kqjsq;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lorredor.utils.FileManager;
import com.lorredor.utils.TypeFaceLoader;
import com.lorredor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PictureActivity extends BaseActivity {
	/**
	 * Bundle key for mUploadPhotoPath, used by both onCreate and onSaveInstanceState.
	 */
	private static final String KEY_FILE_PATH = "file_path";
	// 请求打开摄像头
	public static final int REQUEST_OPEN_CAMERA = 0x101;
	// 请求打开相册
	public static final int REQUEST_OPEN_GALLERY = 0x102;
	// 请求切割照片
	public static final int REQUEST_CODE_CUT_IMG = 0x103;

	protected int imageWidth = 600;
	protected int imageHeight = 600;
	protected int imageNum = 1;
	protected int currentSize = 0;
	/**
	 * Only decides whether the date text is drawn; the image is resampled and re-saved either way.
	 */
	protected boolean showWaterMask = false;

	public void hideWaterMask() {
		showWaterMask = false;
	}

	public void showWaterMask() {
		showWaterMask = true;
	}

	// 上传图片的路径
	protected String mUploadPhotoPath;
	protected LinearLayout imagePanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化数据
		if (savedInstanceState != null) {
			// Restores the camera target path, because the camera result may arrive in a recreated
			// activity whose fields have been reset.
			mUploadPhotoPath = savedInstanceState.getString(KEY_FILE_PATH);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved before the super call so the path is in the bundle whenever the activity is torn
		// down with the camera still open.
		outState.putString(KEY_FILE_PATH, mUploadPhotoPath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void init() {
		initPicture();
	}

	/**
	 * Needs a layout with camera_btn, gallery_btn, hide_btn and button_panel, since all four views
	 * are looked up and used without null checks.
	 */
	protected void initPicture() {
		Button camearaBtn = (Button) findViewById(R.id.camera_btn);
		Button gallerButton = (Button) findViewById(R.id.gallery_btn);
		Button hideButton = (Button) findViewById(R.id.hide_btn);
		// 遮罩层容器
		imagePanel = (LinearLayout) findViewById(R.id.button_panel);
		// 设置监听器
		camearaBtn.setOnClickListener(imageListener);
		gallerButton.setOnClickListener(imageListener);
		hideButton.setOnClickListener(imageListener);
		// The panel itself shares the listener, so a tap anywhere on it outside the buttons
		// dismisses it.
		imagePanel.setOnClickListener(imageListener);
	}

	protected void hideButton() {
		imagePanel.setVisibility(View.GONE);
	}

	protected boolean isButtonVisible() {
		return imagePanel.getVisibility() == View.VISIBLE;
	}

	protected void showButton(int imageNum) {
		imagePanel.setVisibility(View.VISIBLE);
		choosePhoto(imageNum);
	}

	protected void showButton() {
		imagePanel.setVisibility(View.VISIBLE);
	}

	private void choosePhoto(int size) {

	}

	/**
	 * Camera and gallery buttons launch their intent first and then hide the panel; hide_btn and
	 * the panel only hide it.
	 */
	private View.OnClickListener imageListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 响应系统按钮事件
			case R.id.camera_btn:
				openCamera();
				hideButton();
				break;
			case R.id.gallery_btn:
				openGallery();
				hideButton();
				break;
			case R.id.button_panel:
			case R.id.hide_btn:
				hideButton();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * 打开摄像头
	 */
	protected void openCamera() {
		// The target file is created before launch and its Uri is passed as EXTRA_OUTPUT, so the
		// camera writes the full image to mUploadPhotoPath. The result handler then reads it from
		// that path and does not use the returned intent.
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		File dir = new File(FileManager.getSDCardPath() + "/com.lorredor.kqjhq/camera/");
		if (!dir.exists())
			dir.mkdirs();
		// 拍照
		mUploadPhotoPath = FileManager.getSDCardPath() + "/com.lorredor.kqjhq/camera/"
				+ System.currentTimeMillis() + ".jpg";
		// The millisecond timestamp in the name gives each capture its own file.
		File file = new File(mUploadPhotoPath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
			}
		}
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		// 根据上面设置的参数,启动相机
		startActivityForResult(intent, REQUEST_OPEN_CAMERA);
	}

	protected void openGallery() {
		// get image from gallery
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// The result comes back as a content Uri in onActivityResult, where it is turned into a
		// file path.
		startActivityForResult(intent, REQUEST_OPEN_GALLERY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed request is ignored, and onGetPicture is not called.
		if (resultCode == RESULT_OK)
			switch (requestCode) {
			// 处理打开相机的请求
			case REQUEST_OPEN_CAMERA:
				// 图片处理
				try {
					// Resamples and overwrites the captured file in place. Any Exception or Error
					// is logged and swallowed, so the path is still reported, possibly still
					// holding the full-size original.
					composeBitmap(mUploadPhotoPath);
				} catch (Exception e) {
					// 图片出现异常，直接使用原图
					e.printStackTrace();
				} catch (Error el) {
					el.printStackTrace();
				}
				// 将图片路径给回调函数
				onGetPicture(mUploadPhotoPath);
				break;

			// 从图库获取照片
			case REQUEST_OPEN_GALLERY:
				// Asks the content resolver for the MediaStore DATA column to get a real file
				// path. If the query returns null, nothing is reported.
				Uri uri = data.getData();
				ContentResolver cr = this.getContentResolver();
				String[] filePathColumn = new String[] { MediaStore.Images.Media.DATA };
				Cursor cursor = cr.query(uri, filePathColumn, null, null, null);
				if (cursor != null) {
					cursor.moveToFirst();
					String pathImage = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
					cursor.close();
					// 对图片进行处理
					mUploadPhotoPath = FileManager.getSDCardPath()
							+ "/com.lorredor.kqjhq/camera/" + System.currentTimeMillis() + ".jpg";
					// The gallery file is not modified. A resized copy goes to a new camera-folder
					// path, and the stamp uses the source file's last-modified time.
					try {
						File f = new File(pathImage);
						SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String dateTaken = dformat.format(new Date(f.lastModified()));
						composeBitmap(mUploadPhotoPath, pathImage, dateTaken);
					} catch (Exception e) {
						// 图片出现异常，直接使用原图
						e.printStackTrace();
						// If resampling fails, the caller receives the untouched gallery file
						// instead of the unwritten copy.
						mUploadPhotoPath = pathImage;
					} catch (Error el) {
						el.printStackTrace();
						mUploadPhotoPath = pathImage;
					}
					// 将图片路径给回调函数
					onGetPicture(mUploadPhotoPath);
				}
				break;
			default:
				break;
			}
	}

	/**
	 * Empty here. onActivityResult calls it with the final path, so overriding it is how an
	 * extending class receives the picture.
	 */
	protected void onGetPicture(String imagePath) {
		// 进行回调的处理
	}

	// 合成图片,添加水印
	private void composeBitmap(String path) {
		// 过过压缩原图像
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first decode only fills outWidth/outHeight without allocating pixels, so the sample
		// size can be chosen before loading the real image.
		opts.inJustDecodeBounds = true;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;

		opts.inDither = true;
		// 获取原始图片的大小
		BitmapFactory.decodeFile(path, opts);

		// 超出尺寸时按较小的缩放比计算采样率
		if ((opts.outWidth > 1080) || (opts.outHeight > 1920)) {
			// Example: a 4000x3000 image gives dvw ≈ 3.70 and dvh ≈ 1.56; the smaller one, 1.56,
			// rounds up to 2 before going through Utils.pow2.
			double dvw = opts.outWidth / 1080f;
			double dvh = opts.outHeight / 1920f;
			double dv = dvw < dvh ? dvw : dvh;
			int pixsize = (int) (Math.ceil(dv));
			pixsize = Utils.pow2(pixsize);

			// Continuing the example, if the size is still 2 then 3000/2 = 1500 exceeds 1000, so
			// the size doubles to 4 and the image decodes at about 1000x750. For a 1200x800 image
			// the ratio rounds up to 1, and the 1200 width then doubles it to 2.
			if (((opts.outHeight / pixsize) > 1000) || ((opts.outWidth / pixsize) > 1000))
				pixsize = pixsize * 2;
			opts.inSampleSize = pixsize;
		}

		// 开始加载原图压缩
		opts.inJustDecodeBounds = false;
		// Decodes with the chosen inSampleSize; it is left unset when both sides fit within
		// 1080x1920. Canvas needs a mutable bitmap, which is why the result is copied as mutable
		// right after.
		Bitmap bm = BitmapFactory.decodeFile(path, opts);

		// 填加水印
		bm = bm.copy(Bitmap.Config.RGB_565, true);
		Canvas canvas = new Canvas(bm);
		SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateTaken = dformat.format(new Date());

		Paint paint = new Paint();
		paint.setStrokeWidth(20f);
		paint.setTextSize(20f);
		paint.setTypeface(TypeFaceLoader.getInstance(this).getDefault());
		paint.setColor(Color.YELLOW);
		paint.setAntiAlias(true);
		paint.setDither(true);
		// Yellow 20px text drawn 40px in from the left edge and 40px above the bottom edge.
		if (showWaterMask)
			canvas.drawText(dateTaken, 40, bm.getHeight() - 40, paint);
		// Writes to the same path it read from, replacing the camera file with the smaller
		// version.
		FileManager.saveBitmapToFile(bm, path);
	}

	// 合成图片,添加水印
	private void composeBitmap(String newPath, String oldPath, String dateTaken) {
		// 过过压缩原图像
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Follows the same steps as the one-argument version, except that it reads oldPath, writes
		// newPath and stamps the supplied dateTaken instead of the current time.
		opts.inJustDecodeBounds = true;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;

		opts.inDither = true;
		// 获取原始图片的大小
		BitmapFactory.decodeFile(oldPath, opts);
		// 超出尺寸时按较小的缩放比计算采样率
		if ((opts.outWidth > 1080) || (opts.outHeight > 1920)) {
			double dvw = opts.outWidth / 1080f;
			double dvh = opts.outHeight / 1920f;
			double dv = dvw < dvh ? dvw : dvh;
			int pixsize = (int) (Math.ceil(dv));
			pixsize = Utils.pow2(pixsize);

			if (((opts.outHeight / pixsize) > 1000) || ((opts.outWidth / pixsize) > 1000))
				pixsize = pixsize * 2;
			opts.inSampleSize = pixsize;
		}

		// 开始加载原图压缩
		opts.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile(oldPath, opts);

		// 填加水印
		bm = bm.copy(Bitmap.Config.RGB_565, true);
		Canvas canvas = new Canvas(bm);
		Paint paint = new Paint();
		paint.setStrokeWidth(20f);
		paint.setTextSize(20f);
		paint.setTypeface(TypeFaceLoader.getInstance(this).getDefault());
		paint.setColor(Color.YELLOW);
		paint.setAntiAlias(true);
		paint.setDither(true);
		// Without the watermark flag this method only converts and re-saves the gallery image at
		// the reduced size.
		if (showWaterMask)
			canvas.drawText(dateTaken, 40, bm.getHeight() - 40, paint);
		FileManager.saveBitmapToFile(bm, newPath);
	}
}
