/*
 * Shows a paged list of system messages fetched by POST, with pull-down to reload and pull-up to
 * load more. The single field current is the page number sent with each request. The response
 * callback parses each message into a SystemMessage, appends the page to the adapter, toggles the
 * empty-state panel, and advances the page only when rows arrived. Pull-down resets the page and
 * clears the adapter before fetching. Tapping a row opens the detail screen with the message id
 * and HTML body.
 */
package com.lorredor.kqjsq;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorredor.model.SystemMessage;
import com.lorredor.xhttp.TextCallback;
import com.lorredor.xhttp.XHttpClient;
import com.lorredor.utils.Constant;
import com.lorredor.utils.UrlAddress;
import com.bradatec.adapter.SystemMessageAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统消息
 */
public class SystemMessageActivity extends BaseActivity implements OnRefreshListener2<ListView> {

	private PullToRefreshListView systemMessageList;
	private SystemMessageAdapter mAdapter;
	
	/**
	 * Zero-based page number sent as pageNum. It advances only after a page returns rows, and
	 * pull-down resets it to 0.
	 */
	private int current = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_message);
		
		init(getString(R.string.system_message));
		getSystemMessage();
	}
	@Override
	protected void init(String title) {
		super.init(title);
		systemMessageList = (PullToRefreshListView) findViewById(R.id.system_message_list);
		 mAdapter = new SystemMessageAdapter(this);
		 systemMessageList.setAdapter(mAdapter);
		 systemMessageList.setOnItemClickListener(new OnItemClickListener() {


	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                // The click position is one ahead of the adapter index, so the row reported at
	                // position 1 is adapter item 0.
	                SystemMessage message = (SystemMessage) mAdapter.getItem(position - 1);
	                Intent intent = new Intent();
	                intent.setClass(SystemMessageActivity.this, SystemNoticeActivity.class);
	                // id
	                intent.putExtra("data", message.getId());
	                // html 数据
	                intent.putExtra("extra", message.getContent());
	                
	                // SystemNoticeActivity reads data as the message id and extra as the HTML body
	                // to render.
	                startActivity(intent);
	                
	            }
		 });
		 
		// Both pull directions are on: pull-down reloads from page 0, and pull-up fetches the page
		// in current.
		systemMessageList.setMode(Mode.BOTH);
		systemMessageList.setOnRefreshListener(this);
	}
	
	/**
	 * 获取系统消息列表
	 */
	private void getSystemMessage(){
		
		String url = UrlAddress.SYSTEM_MESSAGE_URL;
		XHttpClient httpClient = new XHttpClient(url, this);
		httpClient.putParam("pageNum", current+"");
		
		showProgress();
		
		httpClient.request(XHttpClient.TYPE_POST, new TextCallback() {
			
			@Override
			public void onSuccess(String result) {
				dismissProgress();
				
				try {
					JSONObject dataJsonObject = new JSONObject(result);
					int code = dataJsonObject.getInt("code");
					if(code == Constant.RET_CODE_SUCCESS){
						// The data field is read as text and parsed again as a JSON array, so it
						// must hold an array.
						String dataStr = dataJsonObject.getString("data");
						
						JSONArray dataArr = new JSONArray(dataStr);
						
						List<SystemMessage> data = new ArrayList<SystemMessage>();
						SystemMessage message = null;
						int size = dataArr.length();
						for(int i=0;i<size;i++){
							JSONObject dataJsonObject1 = dataArr.getJSONObject(i);
							message = new SystemMessage();
							message.setId(dataJsonObject1.getString("sysmessageid"));
							message.setTitle(dataJsonObject1.getString("sysmessagetitle"));
							message.setContent(dataJsonObject1.getString("sysmessagecontent"));
							// Keeps the first 16 characters of createdtime. A shorter value makes
							// substring throw StringIndexOutOfBoundsException, which the
							// JSONException handler below does not catch.
							message.setTime(dataJsonObject1.getString("createdtime").substring(0, 16));
							
							// 获取图片列表
							if(dataJsonObject1.has("imageList")){
								JSONArray imageArr = dataJsonObject1.getJSONArray("imageList");
								if(imageArr.length() > 0){
									// 只显示第一张
									message.setPictureUrl(imageArr.getJSONObject(0).getString("imageurl"));
								}
							}
							
							
							data.add(message);
						}
						
						// Rows are appended to whatever the adapter already holds; only
						// onPullDownToRefresh clears it.
						mAdapter.addData(data);
						// The empty-state panel follows the adapter's total count, not this page,
						// so an empty later page keeps earlier rows visible.
						if(mAdapter.getCount() != 0){
							findViewById(R.id.no_data_panel).setVisibility(View.GONE);
						}else{
							findViewById(R.id.no_data_panel).setVisibility(View.VISIBLE);
						}

						// 页索引+1
						if(data.size() != 0){
							// An empty page leaves current unchanged, so pulling up again past the
							// last page repeats the same pageNum.
							current++;
						}
					}
				} catch (JSONException e) {
					// A malformed response is only logged; the list and page number stay as they
					// were.
					e.printStackTrace();
				}
				
				
			}
			
			@Override
			public void onError(String error) {
				dismissProgress();
			}
		});
		
		
	}
	
	
	@Override
	public void onPullDownToRefresh(
			PullToRefreshBase<ListView> refreshView) {
		// 从第一页开始进行刷新
		// 页索引
		current = 0;
		// Clearing before the request leaves the list empty until page 0 arrives, and it stays
		// empty if that request fails.
		mAdapter.clear();
		dismissRefresh();
		getSystemMessage();

	}
	@Override
	public void onPullUpToRefresh(
			PullToRefreshBase<ListView> refreshView) {
		dismissRefresh();
        getSystemMessage();
	}

	/**
	 * 关闭刷新动画
	 */
	private void dismissRefresh(){
		
        // The refresh header is closed after a fixed 500 ms whatever the request is doing; the
        // request shows its own progress indicator instead.
        systemMessageList.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				systemMessageList.onRefreshComplete();
			}
		}, 500);

	}
	
	
}
