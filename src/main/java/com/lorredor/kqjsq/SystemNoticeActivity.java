/*
 * Shows one system message's HTML body and lets the user collect it or cancel the collection. On
 * open, it asks the server whether the message is already collected and sets the button icon to
 * match. The shared flag isCollected decides whether a tap sends a collect or a cancel request. It
 * changes only when one of these requests returns the success code, and onCollectStatusChanged
 * then redraws the icon from it. All three requests send the same message id and user id.
 */
package com.lorredor.kqjsq;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;

import com.lorredor.xhttp.TextCallback;
import com.lorredor.xhttp.XHttpClient;
import com.lorredor.utils.Constant;
import com.lorredor.utils.UrlAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统消息详情
 */
public class SystemNoticeActivity extends BaseActivity implements OnClickListener {
	/**
	 * Message id taken from the data extra and sent as sysmessageid in all three collection
	 * requests.
	 */
	private String id;
	/**
	 * Mirrors the server's collected state. Only a success code changes it; a failed or errored
	 * request leaves it unchanged.
	 */
	private boolean isCollected = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_notice);
	
		id = getIntent().getStringExtra("data");
		
		init(getString(R.string.system_message_detail));
		isCollect();
	}
	
	@Override
	protected void init(String title) {
		super.init(title);
		getImageView(R.id.right_btn).setOnClickListener(this);
		
		findViewById(R.id.web_prog).setVisibility(View.GONE);
		
		WebView web = (WebView) findViewById(R.id.content);
		// Renders the HTML body passed in the extra extra directly as text/html; no page is
		// fetched.
		web.loadData(getIntent().getStringExtra("extra"), "text/html", "utf-8");
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.right_btn:
			// The button toggles: when collected, a tap sends a cancel request, otherwise a
			// collect request.
			if(isCollected){
				cancelCollect();
				break;
			}
			collect();
			break;
		}
	}
	
	/**
	 * 是否收藏 是否已经被收藏过
	 */
	private void isCollect(){
		String url = UrlAddress.IS_COLLECT_URL;
		XHttpClient httpClient = new XHttpClient(url, this);
		httpClient.putParam("sysmessageid", id);
		// The user id comes from the signed-in user data held by mUserManager.
		httpClient.putParam("sysuserid", mUserManager.getUserData().getId());
		
		showProgress();
		
		httpClient.request(XHttpClient.TYPE_POST, new TextCallback() {
			
			@Override
			public void onSuccess(String result) {
				dismissProgress();
				try {
					JSONObject dataJsonObject = new JSONObject(result);
					int code = dataJsonObject.getInt("code");
					// The success code means the message is already collected; any other code is
					// taken as not collected rather than as an error.
					if(code == Constant.RET_CODE_SUCCESS){
						isCollected = true;
						getImageView(R.id.right_btn).setImageResource(R.drawable.ic_collected);
					}else{
						// 未被收藏
						isCollected = false;
						getImageView(R.id.right_btn).setImageResource(R.drawable.ic_collect);

					}
					
					onCollectStatusChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
			}
			
			@Override
			public void onError(String error) {
				dismissProgress();
				showToast(getString(R.string.request_error));
			}
		});
		
	}
	
	/**
	 * 收藏
	 */
	private void collect(){
		
		String url = UrlAddress.COLLECT_NOTICE_URL;
		XHttpClient httpClient = new XHttpClient(url, this);
		httpClient.putParam("sysmessageid", id);
		httpClient.putParam("sysuserid", mUserManager.getUserData().getId());
		
		showProgress();
		
		httpClient.request(XHttpClient.TYPE_POST, new TextCallback() {
			
			@Override
			public void onSuccess(String result) {
				dismissProgress();
				try {
					JSONObject dataJson = new JSONObject(result);
					int code = dataJson.getInt("code");
					if(code ==Constant.RET_CODE_SUCCESS){
						isCollected = true;
						showToast(getString(R.string.collect_success));
						onCollectStatusChanged();
					}else{
						// 收藏失败
						String msg = dataJson.getString("msg");
						// On a non-success code the server's msg text is shown, and isCollected
						// and the icon keep their previous state.
						showToast(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			
			@Override
			public void onError(String error) {
				dismissProgress();
				showToast(getString(R.string.request_error));
			}
		});
		
	}
	
	/**
	 * 取消收藏
	 */
	private void cancelCollect(){
		
		String url = UrlAddress.CANCEL_COLLECT_URL;
		XHttpClient httpClient = new XHttpClient(url, this);
		httpClient.putParam("sysmessageid", id);
		httpClient.putParam("sysuserid", mUserManager.getUserData().getId());
		
		showProgress();
		
		httpClient.request(XHttpClient.TYPE_POST, new TextCallback() {
			
			@Override
			public void onSuccess(String result) {
				dismissProgress();
				try {
					JSONObject dataJson = new JSONObject(result);
					int code = dataJson.getInt("code");
					if(code ==Constant.RET_CODE_SUCCESS){
						isCollected = false;
						showToast(getString(R.string.cancel_collect_success));
						onCollectStatusChanged();
					}else{
						// 取消收藏失败
						String msg = dataJson.getString("msg");
						// As with collect, a rejected cancel keeps isCollected true and only shows
						// the server's msg.
						showToast(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(String error) {
				dismissProgress();
				showToast(getString(R.string.request_error));
			}
		});
	}
	
	/**
	 * 收藏状态改变
	 */
	private void onCollectStatusChanged(){
		
		// The icon depends only on isCollected, so callers set the flag first and then call this.
		if(isCollected){
			getImageView(R.id.right_btn).setImageResource(R.drawable.ic_collected);
		}else{
			getImageView(R.id.right_btn).setImageResource(R.drawable.ic_collect);
		}

	}
}
