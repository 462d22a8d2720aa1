/*
 * Sends a POST synchronously on the calling thread, with the parameters as a JSON body through
 * request or as a URL-encoded form through requestByForm. Status 200 posts the response text to
 * callback.onSuccess on the Handler's thread. Any other status posts a server-failure message to
 * onError, and a caught I/O or encoding exception falls through to a generic failure message. The
 * connection manager is shut down on every path.
 */
package com.lorredor.xhttp;

import com.lorredor.utils.LogUtility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class XPost extends XHttpRequest {
	private static final String TAG = "XPost";
	
	public XPost(String url) {
		super(url);
	}
	
	@Override
	public void request(final TextCallback callback) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		
		try {
			String json = ParamFormater.formatToJSON(params);
			LogUtility.LOGI(TAG, "请求地址是："+url);
			LogUtility.LOGI(TAG, "请求 参数："+json);
			StringEntity s = new StringEntity(json, "utf-8");
			s.setContentType("application/json");
			httpPost.setEntity(s);
			// Caller headers are applied after Accept, and setHeader replaces existing values, so
			// a caller header named Accept overrides this default.
			httpPost.setHeader("Accept", "application/json");
			
			if (headers!=null) {
				Set<String> set = headers.keySet();
				for (String key : set) {
					httpPost.setHeader(key, headers.get(key));
				}
			}
			
			// execute blocks until the response arrives, which is why XHttpClient calls this on
			// its own thread.
			HttpResponse res = httpclient.execute(httpPost);
			int statusCode = res.getStatusLine().getStatusCode();
			LogUtility.LOGI(TAG, "请求返回码："+statusCode);
			if (statusCode == SUCCESS_CODE) {
				String response = EntityUtils.toString(res.getEntity(), DEFAULT_CODEC);
				// The text is turned into UTF-8 bytes and back through the platform default
				// charset. On Android that charset is UTF-8, so the string comes out unchanged.
				response = new String(response.getBytes(DEFAULT_CODEC));
				LogUtility.LOGI(TAG, "请求返回内容： "+response);
				// A final copy is needed for the anonymous Runnable to capture it.
				final String response2 = response;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onSuccess(response2);
						}
					}
				});
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onError("请求服务器失败");
						}
					}
				});
			}
			// Returning here skips the generic error post below. Only the caught exceptions reach
			// that post, after finally has shut the client down.
			return;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onError("请求失败");
				}
			}
		});
	}
	
	@Override
	public void requestByForm(final TextCallback callback) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		LogUtility.LOGI(TAG, "请求地址是："+url);
		try {
			// Each value is sent as its toString() text. The isEmpty check only skips the loop,
			// and an empty list still yields an empty form body.
			List<NameValuePair> paramList = new ArrayList<NameValuePair>(params.size());
			if(!params.isEmpty()){
				for (Map.Entry<String, Object> element : params.entrySet()) {
					paramList.add(new BasicNameValuePair(element.getKey(), element.getValue().toString()));
			    }
			}
			// UrlEncodedFormEntity with HTTP.UTF_8 percent-encodes the names and values as UTF-8.
			httpPost.setEntity(new UrlEncodedFormEntity(paramList, HTTP.UTF_8));
			
			if (headers!=null) {
				Set<String> set = headers.keySet();
				for (String key : set) {
					httpPost.setHeader(key, headers.get(key));
				}
			}
			
			HttpResponse res = httpclient.execute(httpPost);
			int statusCode = res.getStatusLine().getStatusCode();
			LogUtility.LOGI(TAG, "请求返回码："+statusCode);
			if (statusCode == SUCCESS_CODE) {
				String response = EntityUtils.toString(res.getEntity(), DEFAULT_CODEC);
				response = new String(response.getBytes(DEFAULT_CODEC));
				LogUtility.LOGI(TAG, "请求返回内容： "+response);
				final String response2 = response;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onSuccess(response2);
						}
					}
				});
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onError("请求服务器失败");
						}
					}
				});
			}
			return;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onError("请求失败");
				}
			}
		});
	}
}
