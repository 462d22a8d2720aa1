/*
 * Shows usage instructions in a WebView, with the title taken from the data extra. It POSTs the
 * extra extra as the device type and renders the first returned entry's HTML. A non-success code
 * shows the server's message instead.
 */
package com.lorredor.kqjsq;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.lorredor.xhttp.TextCallback;
import com.lorredor.xhttp.XHttpClient;
import com.lorredor.utils.Constant;
import com.lorredor.utils.UrlAddress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用说明
 */
public class UserGuideActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		String title = getIntent().getStringExtra("data");
		init(title);
		getUserGuide();
	}

	@Override
	protected void init(String title) {
		super.init(title);
		findViewById(R.id.web_prog).setVisibility(View.GONE);
	}
	
	/**
	 * 获取使用说明
	 */
	private void getUserGuide(){
		
		// The extra extra is sent as devicetype; the page title comes from data instead.
		String type = getIntent().getStringExtra("extra");
		
		XHttpClient httpClient = new XHttpClient(UrlAddress.USER_GUIDE_URL, this);
		httpClient.putParam("devicetype", type);
		showProgress();
		
		httpClient.request(XHttpClient.TYPE_POST, new TextCallback() {
			
			@Override
			public void onSuccess(String result) {
				dismissProgress();
				try {
					JSONObject dataJson = new JSONObject(result);
					int code = dataJson.getInt("code");
					if(code == Constant.RET_CODE_SUCCESS){
						JSONArray dataArr = dataJson.getJSONArray("data");
						// Only the first entry's directioncontent is shown; an empty array leaves
						// the page blank without any message.
						if(dataArr.length()!=0){
							String content = dataArr.getJSONObject(0).getString("directioncontent");
							WebView web = (WebView) findViewById(R.id.content);
							web.loadData(content, "text/html", "utf-8");
						}
					}else{
						String msg = dataJson.getString("msg");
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

}
