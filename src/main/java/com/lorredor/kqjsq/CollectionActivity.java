/*
 * Paged list of the user's system messages whose sysmessagestatus is "2", loaded from the server
 * into a pull-to-refresh list. Each page is appended to the adapter. current holds the next page
 * number: pulling down resets it to 0 and clears the list, and pulling up requests the next page.
 * Tapping a row opens SystemNoticeActivity with that message's id and content.
 */
package com.lorredor.kqjsq;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorredor.model.SystemMessage;
import com.lorredor.xhttp.TextCallback;
import com.lorredor.xhttp.XHttpClient;
import com.lorredor.utils.Constant;
import com.lorredor.utils.UrlAddress;
import com.bradatec.adapter.CollectionAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionActivity extends BaseActivity implements
		PullToRefreshBase.OnRefreshListener2<ListView> {

	private PullToRefreshListView collectionList;
	/**
	 * Page number for the next request. It starts at 0 and advances only after a page that
	 * returned at least one item.
	 */
	private int current = 0;
	private CollectionAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collections);
		init(getString(R.string.my_collection));
		getCollections();
	}

	@Override
	protected void init(String title) {
		super.init(title);
		collectionList = (PullToRefreshListView) findViewById(R.id.collection_list);
		mAdapter = new CollectionAdapter(this);
		collectionList.setAdapter(mAdapter);
		collectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the list's header view takes position 0
				SystemMessage message = (SystemMessage) mAdapter
						.getItem(position - 1);
				Intent intent = new Intent();
				intent.setClass(CollectionActivity.this,
						SystemNoticeActivity.class);
				intent.putExtra("data", message.getId());
				intent.putExtra("extra", message.getContent());
				startActivity(intent);
			}
		});
		// BOTH enables both gestures: pull-down reloads from page 0 and pull-up loads more.
		collectionList.setMode(PullToRefreshBase.Mode.BOTH);
		collectionList.setOnRefreshListener(this);
	}

	private void getCollections() {
		String url = UrlAddress.SYSTEM_MESSAGE_URL;
		XHttpClient client = new XHttpClient(url, this);
		client.putParam("sysuserid", mUserManager.getUserData().getId());
		client.putParam("sysmessagestatus", "2");
		client.putParam("pageNum", current + "");
		showProgress();
		client.request(XHttpClient.TYPE_POST, new TextCallback() {

			@Override
			public void onSuccess(String result) {
				dismissProgress();
				try {
					JSONObject dataJsonObject = new JSONObject(result);
					// A non-success code is ignored silently, so the list and current stay as they
					// were.
					if (dataJsonObject.getInt("code") != Constant.RET_CODE_SUCCESS) {
						return;
					}
					String dataStr = dataJsonObject.getString("data");
					JSONArray dataArr = new JSONArray(dataStr);
					List<SystemMessage> data = new ArrayList<SystemMessage>();
					int size = dataArr.length();
					for (int index = 0; index < size; index++) {
						JSONObject messageJson = dataArr.getJSONObject(index);
						SystemMessage message = new SystemMessage();
						message.setId(messageJson.getString("sysmessageid"));
						message.setTitle(messageJson.getString("sysmessagetitle"));
						message.setContent(messageJson.getString("sysmessagecontent"));
						// Keeps only the first 16 characters of createdtime, so the value must be
						// at least that long.
						message.setTime(messageJson.getString("createdtime").substring(0, 16));
						// Only the first entry of imageList is used as the picture; a message
						// without that key, or with an empty array, gets none.
						if (messageJson.has("imageList")) {
							JSONArray imageArr = messageJson
									.getJSONArray("imageList");
							if (imageArr.length() > 0) {
								message.setPictureUrl(imageArr.getJSONObject(0)
										.getString("imageurl"));
							}
						}
						data.add(message);
					}
					mAdapter.addData(data);
					// The no-data panel depends on the adapter's total count, not on this page, so
					// an empty later page keeps the earlier rows visible.
					if (mAdapter.getCount() != 0) {
						findViewById(R.id.no_data_panel).setVisibility(
								View.GONE);
					} else {
						findViewById(R.id.no_data_panel).setVisibility(
								View.VISIBLE);
					}
					// An empty page leaves current unchanged, so the next pull-up asks for the
					// same page again.
					if (data.size() != 0) {
						current++;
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

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		current = 0;
		// The adapter is cleared before the request, so the list stays empty until page 0 arrives.
		mAdapter.clear();
		dismissRefresh();
		getCollections();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		dismissRefresh();
		getCollections();
	}

	private void dismissRefresh() {
		// The refresh indicator is closed after 500 ms whether or not the request has finished;
		// the progress dialog covers the wait instead.
		collectionList.postDelayed(new Runnable() {
			@Override
			public void run() {
				collectionList.onRefreshComplete();
			}
		}, 500);
	}
}
