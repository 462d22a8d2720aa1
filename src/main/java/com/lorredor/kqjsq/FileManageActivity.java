/*
 * Shows the user's cloud pictures grouped by day and uploads a newly chosen picture. The right
 * button calls the inherited showButton, and the chosen file's path comes back through
 * onGetPicture. The file is uploaded on a new thread with FileUploader, and each result step is
 * moved to the UI thread. A successful upload clears the grouped list and fetches it again.
 */
package com.lorredor.kqjsq;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lorredor.model.Picture;
import com.lorredor.model.PictureGroup;
import com.lorredor.utils.Constant;
import com.lorredor.utils.FileUploader;
import com.lorredor.xhttp.TextCallback;
import com.lorredor.xhttp.XHttpClient;
import com.lorredor.utils.UrlAddress;
import com.bradatec.adapter.PictureGroupAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件管理
 */
public class FileManageActivity extends PictureActivity implements
		View.OnClickListener {
	private PictureGroupAdapter mGroupAdapter;
	/**
	 * localPath holds the path of the last picked picture.
	 */
	private String localPath, remotePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_manage);
		init(getString(R.string.file_manage));
		getPictureList();
	}

	protected void init(String title) {
		super.init(title);
		initPicture();
		getImageView(R.id.right_btn).setImageResource(R.drawable.ic_add_device);
		findViewById(R.id.right_btn).setOnClickListener(this);
		ListView fileList = (ListView) findViewById(R.id.file_list);
		mGroupAdapter = new PictureGroupAdapter(this);
		fileList.setAdapter(mGroupAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_btn:
			showButton();
			break;
		}
	}

	@Override
	protected void onGetPicture(String path) {
		localPath = path;
		uploadFile(localPath);
	}

	private void uploadFile(final String path) {
		showProgress();
		// Form fields sent alongside the file: a language tag and the user id.
		final Map<String, String> params = new HashMap<String, String>();
		Locale curLocale = this.getResources().getConfiguration().locale;
		// Locales must match exactly. A Korean locale other than ko_KR (for example plain "ko")
		// falls through to "zh_cn", like every other locale.
		if (curLocale.equals(Locale.SIMPLIFIED_CHINESE)) {
			params.put("language", "zh_cn");
		} else if (curLocale.equals(Locale.KOREA)) {
			params.put("language", "ko_kr");
		} else {
			params.put("language", "zh_cn");
		}
		params.put("sysuserid", mUserManager.getUserData().getId());
		// The upload runs on a separate thread, so every view, dialog or adapter change in the
		// listener goes through runOnUiThread.
		new Thread() {
			@Override
			public void run() {
				FileUploader.getInstance().uploadFile(
						UrlAddress.UPLOAD_CLOUD_FILE,
						path, params, new FileUploader.UploadListener() {
							@Override
							public void onSuccess(String result) {
								try {
									JSONObject data = new JSONObject(result);
									if (data.getInt("code") == Constant.RET_CODE_SUCCESS) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												dismissProgress();
												mGroupAdapter.clear();
												// Clearing before the reload keeps the fetched
												// groups from being appended after the old ones.
												getPictureList();
											}
										});
									} else {
										// The message is read on the worker thread and captured as
										// final for the UI runnable.
										final String msg = data.getString("msg");
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												dismissProgress();
												showToast(msg);
											}
										});
									}
								} catch (JSONException e) {
									e.printStackTrace();
									// An unparsable reply still dismisses the dialog and shows the
									// generic request error.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											dismissProgress();
											showToast(getString(R.string.request_error));
										}
									});
								}
							}

							@Override
							public void onFailed(String error) {
								// A failed upload only dismisses the dialog; no message is shown.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dismissProgress();
									}
								});
							}
						});
			}
		}.start();
	}

	private void getPictureList() {
		XHttpClient client = new XHttpClient(
				UrlAddress.FILE_LIST_URL, this);
		client.putParam("sysuserid", mUserManager.getUserData().getId());
		showProgress();
		client.request(XHttpClient.TYPE_POST, new TextCallback() {
			@Override
			public void onSuccess(String result) {
				dismissProgress();
				JSONObject dataJsonObject;
				try {
					dataJsonObject = new JSONObject(result);
					if (dataJsonObject.getInt("code") == Constant.RET_CODE_SUCCESS) {
						String dataStr = dataJsonObject.getString("data");
						JSONArray dataArr = new JSONArray(dataStr);
						List<PictureGroup> data = new ArrayList<PictureGroup>();
						// LinkedHashMap keeps the groups in the order their dates first appear in
						// the response.
						Map<String, List<Picture>> tmpDatas = new LinkedHashMap<String, List<Picture>>();
						int size = dataArr.length();
						for (int index = 0; index < size; index++) {
							JSONObject dataJsonObject1 = dataArr
									.getJSONObject(index);
							Picture picture = new Picture();
							String time = dataJsonObject1
									.getString("createdtime");
							picture.setCreateTime(time);
							picture.setId(dataJsonObject1.getString("imageid"));
							picture.setUrl(dataJsonObject1.getString("imageurl"));
							// 按日期（时间的前10个字符）分组
							time = time.substring(0, 10);
							// Pictures whose createdtime shares its first 10 characters land in
							// the same list. A createdtime shorter than 10 characters throws
							// StringIndexOutOfBoundsException, which the JSONException handler
							// does not catch.
							List<Picture> pictureList = tmpDatas.get(time);
							if (pictureList == null) {
								pictureList = new ArrayList<Picture>();
								tmpDatas.put(time, pictureList);
							}
							pictureList.add(picture);
						}
						Iterator<String> keys = tmpDatas.keySet().iterator();
						while (keys.hasNext()) {
							String time = keys.next();
							PictureGroup group = new PictureGroup();
							group.setTime(time);
							group.setPictures(tmpDatas.get(time));
							data.add(group);
						}
						// Groups are appended; only the upload path clears the adapter before
						// calling this again.
						mGroupAdapter.addData(data);
						if (mGroupAdapter.getCount() != 0) {
							findViewById(R.id.no_data_panel).setVisibility(
									View.GONE);
						} else {
							findViewById(R.id.no_data_panel).setVisibility(
									View.VISIBLE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String error) {
				dismissProgress();
			}
		});
	}
}
