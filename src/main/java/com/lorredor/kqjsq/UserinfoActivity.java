/*
 * Lets the user edit their nickname and avatar, then saves the profile by POST with a bearer
 * token. A picture picked through PictureActivity is first previewed, and its path is kept in
 * localPath. On post, a set localPath means the file is uploaded on a worker thread; the returned
 * URL goes into avatar, and saveData then runs on the UI thread. Without a new picture, saveData
 * runs at once. Once the server accepts, the cached user data is updated, RESULT_OK is set and the
 * screen closes.
 */
package com.lorredor.kqjsq;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorredor.utils.Constant;
import com.lorredor.utils.FileUploader;
import com.lorredor.utils.ImageUtils;
import com.lorredor.utils.TextUtil;
import com.lorredor.xhttp.TextCallback;
import com.lorredor.xhttp.XHttpClient;
import com.lorredor.utils.UrlAddress;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完善用户信息
 */
public class UserinfoActivity extends PictureActivity implements OnClickListener {
	private ImageUtils imageUtils;
	private ImageView avatarImg;
	/**
	 * Path of a picture picked on this screen; when non-empty, the avatar must be uploaded before
	 * the profile is saved.
	 */
	private String localPath;
	/**
	 * Server URL of the uploaded avatar. Only a successful upload sets it, and saveData sends it
	 * as imageurl.
	 */
	private String avatar;
	@Override

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		init(getString(R.string.edit_info));
	}
	
	@Override
	protected void init(String title) {
		super.init(title);
		initPicture();
		findViewById(R.id.avatar_panel).setOnClickListener(this);
		imageUtils = new ImageUtils(this);
		avatarImg = (ImageView) findViewById(R.id.avatar_img);
		
		// 当用户已经完善过个人信息 那么直接进行显示个人信息
		if(!TextUtil.isEmpty(mUserManager.getUserData().getAvatar())){
			ImageUtils imageUtils = new ImageUtils(this);
			// The stored avatar is relative to the service server, so it is prefixed with
			// SERVICE_SERVER_URL before loading.
			imageUtils.loadCirlcePicture(UrlAddress.SERVICE_SERVER_URL+mUserManager.getUserData().getAvatar(), avatarImg, R.drawable.default_avatar);
		
		}
		
		EditText nickNameTxt = (EditText) findViewById(R.id.nickname_txt);
		
		String nickName = mUserManager.getUserData().getNickName();
		if(!TextUtil.isEmpty(nickName)){
			nickNameTxt.setText(nickName);
		}
		
		findViewById(R.id.post_btn).setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.post_btn:
			String nickname = getTextFromView(R.id.nickname_txt);
			if(TextUtil.isEmpty(nickname)){
				showToast(getString(R.string.nickname_hint));
				return;
			}
			
			// 当没有发生图片上传时，进行直接上传标题/昵称
			if(TextUtil.isEmpty(localPath)){
				// saveData shows no progress itself, so the direct path shows it here; the upload
				// path gets it from uploadFile.
				showProgress();
				saveData();
			}else{
				uploadFile(localPath);
			}
			break;
		case R.id.avatar_panel:
			showButton();
			break;
		}
	}
	
	@Override
	protected void onGetPicture(String imagePath) {
		imageUtils.loadLocalCirclePicture(imagePath, getImageView(R.id.avatar_img), R.drawable.default_avatar);
		// The picked image is only previewed and remembered here; the upload waits until the post
		// button is pressed.
		localPath = imagePath;
	}
	
	/**
	 * 上传文件
	 */
	private void uploadFile(final String path){
		showProgress();
		// 上传文件不需要token就可以进行操作
		Map<String,String> params = new HashMap<String, String>();
		Configuration config = getResources().getConfiguration();
		Locale curLocale = config.locale;
		// Locale.equals compares language, country and variant, so only exactly zh_CN or ko_KR
		// match. For example, zh_TW or a plain ko locale falls through to the zh_cn default.
		if(curLocale.equals(Locale.SIMPLIFIED_CHINESE)){
			params.put("language", "zh_cn");
		}else if(curLocale.equals(Locale.KOREA)){
			params.put("language", "ko_kr");
		}else{
			params.put("language", "zh_cn");
		}
		
		// The upload runs on its own thread, and each outcome goes back through runOnUiThread
		// before touching views or calling saveData.
		new Thread(){
			public void run() {
				FileUploader.getInstance().uploadFile(UrlAddress.UPLOAD_FILE_URL, path, params,
						new FileUploader.UploadListener() {

							@Override
							public void onSuccess(String json) {
								try {
									JSONObject dataObject = new JSONObject(json);
									int code = dataObject.getInt("code");
									if(code == Constant.RET_CODE_SUCCESS){
										// get upload result
										avatar = dataObject.getString("url");
										// 调用文件上传之后，继续进行用户的信息修改操作
										 runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											// saveData now sends the new avatar URL along with the
											// nickname and keeps the progress indicator that
											// uploadFile showed.
											saveData();
										}
										});
									}else{
										runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												dismissProgress();
												// A non-success upload code stops the save; the
												// nickname is not sent and localPath is kept, so
												// pressing post again retries the upload.
												showToast(getString(R.string.upload_avatar_failed));
											}
										});
									}
									
								} catch (JSONException e) {
									e.printStackTrace();
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											dismissProgress();
											showToast(getString(R.string.upload_avatar_failed));
										}
									});
								}
							}
							
							@Override
							public void onFailed(String error) {
								
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										dismissProgress();
										showToast(getString(R.string.upload_avatar_failed));
									}
								});
								
							}
						});
				
			};
		}.start();
		
	}
	
	/**
	 * 修改个人信息
	 */
	private void saveData(){
		
		final String nickName = getTextFromView(R.id.nickname_txt);
		
		XHttpClient httpClient = new XHttpClient(UrlAddress.UPDATE_USER_URL, this);
		
		httpClient.putParam("nickname", nickName);
		httpClient.putParam("sysuserid", mUserManager.getUserData().getId());
		
		// Without an upload avatar stays empty and imageurl is left out, so only the nickname and
		// user id are sent.
		if(!TextUtil.isEmpty(avatar)){
			httpClient.putParam("imageurl", avatar);
		}
		// 执行修改操作
		
		httpClient.putHeader("Authorization", "Bearer "+mUserManager.getToken());
		
		httpClient.request(XHttpClient.TYPE_POST, new TextCallback() {
			
			@Override
			public void onSuccess(String result) {
				dismissProgress();
				
				try {
					JSONObject dataJsonObject = new JSONObject(result);
					
					if(dataJsonObject.getInt("code") != Constant.RET_CODE_SUCCESS){
						String msg  = dataJsonObject.getString("msg");
						showToast(msg);
					}else{
						// Cached user data changes only after the server accepts, so a rejected
						// save leaves the stored nickname and avatar as before.
						if(!TextUtil.isEmpty(avatar)){
							mUserManager.getUserData().setAvatar(avatar);
						}
						mUserManager.getUserData().setNickName(nickName);
						showToast(getString(R.string.change_info_success));
						// RESULT_OK tells the calling screen that the profile was changed.
						setResult(Activity.RESULT_OK);
						finish();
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
