/*
 * Shows help questions in a pull-to-refresh list with page-by-page loading. Pull-down resets the
 * shared page counter and clears the list, pull-up requests the next page, and a non-empty page
 * advances the counter. Tapping a question opens WebActivity in content mode with that question's
 * title and body passed as extras. No user id is sent, so every user gets the same list.
 */
package com.lorredor.kqjsq;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorredor.model.Question;
import com.lorredor.xhttp.TextCallback;
import com.lorredor.xhttp.XHttpClient;
import com.lorredor.utils.Constant;
import com.lorredor.utils.UrlAddress;
import com.bradatec.adapter.QuestionAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FAQ页面
 */
public class FaqActivity extends BaseActivity implements
		PullToRefreshBase.OnRefreshListener2<ListView> {
	private PullToRefreshListView questionList;
	private QuestionAdapter mAdapter;
	/**
	 * Zero-based page number sent as pageNum. It advances only when a page returns items, so after
	 * the last page further pull-ups repeat the same request.
	 */
	private int current = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
		init(getString(R.string.faq));
		getFAQList();
	}

	protected void init(String title) {
		super.init(title);
		// The right button only gets a search icon here; no click listener is attached in this
		// class.
		getImageView(R.id.right_btn).setImageResource(R.drawable.ic_search);
		questionList = (PullToRefreshListView) findViewById(R.id.question_list);
		mAdapter = new QuestionAdapter(this);
		questionList.setAdapter(mAdapter);
		questionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 下拉刷新列表的头部占第一个位置
				Question question = (Question) mAdapter.getItem(position - 1);
				Intent intent = new Intent();
				intent.setClass(FaqActivity.this, WebActivity.class);
				intent.putExtra("data", question.getTitle());
				intent.putExtra("extra", question.getContent());
				// TYPE_CONTENT tells WebActivity to show the passed content rather than load a
				// page address.
				intent.putExtra("type", WebActivity.TYPE_CONTENT);
				startActivity(intent);
			}
		});
		questionList.setMode(PullToRefreshBase.Mode.BOTH);
		questionList.setOnRefreshListener(this);
	}

	private void getFAQList() {
		XHttpClient client = new XHttpClient(
				UrlAddress.FAQ_LIST_URL, this);
		client.putParam("pageNum", current+"");
		showProgress();
		client.request(XHttpClient.TYPE_POST, new TextCallback() {
			@Override
			public void onSuccess(String result) {
				dismissProgress();
				JSONObject dataJsonObject;
				try {
					dataJsonObject = new JSONObject(result);
					if (dataJsonObject.getInt("code") == Constant.RET_CODE_SUCCESS) {
						// Unlike the other screens, data is read directly as an array, so a
						// non-array value throws and the page is skipped.
						JSONArray dataArr = dataJsonObject.getJSONArray("data");
						List<Question> data = new ArrayList<Question>();
						int size = dataArr.length();
						for (int index = 0; index < size; index++) {
							JSONObject dataJsonObject1 = dataArr
									.getJSONObject(index);
							Question question = new Question();
							question.setId(dataJsonObject1
									.getString("centerid"));
							question.setContent(dataJsonObject1
									.getString("helpcontent"));
							question.setTitle(dataJsonObject1
									.getString("helptitle"));
							data.add(question);
						}
						mAdapter.addData(data);
						// This screen does not toggle a no-data panel; an empty result just leaves
						// the list as it was.
						if (data.size() != 0) {
							current++;
						}
					} else {
						showToast(dataJsonObject.getString("msg"));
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
		// The counter is reset before the request, so the reload asks for page 0 and the cleared
		// list is refilled from the start.
		current = 0;
		mAdapter.clear();
		dismissRefresh();
		getFAQList();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		dismissRefresh();
		getFAQList();
	}

	private void dismissRefresh() {
		// Hides the pull header after 500 ms regardless of the request; the progress dialog tracks
		// the request itself.
		questionList.postDelayed(new Runnable() {
			@Override
			public void run() {
				questionList.onRefreshComplete();
			}
		}, 500);
	}
}
