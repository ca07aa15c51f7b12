/*
 * Runs an HTTP GET or POST on a background thread and returns the response body to a Handler as a
 * string. Begin can show a modal progress dialog, built from Common's context and name, before
 * starting the thread. run waits for the optional delay, performs the request and dismisses the
 * dialog. It then posts a message whose obj is the caller's tag and whose Bundle holds
 * "ReturnValue": the body on status 200, or "NetError" otherwise.
 */
package com.cynoria.uuzodll;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 后台请求url
 */

public class HttpCls extends Thread {
	Handler handle = null;
	String HandlerObj = "";
	ProgressDialog progressDialog = null;
	String LoadingStr = "";
	String UrlStr = "";
	String HttpType = "";
	Object[] Parms = null;
	long BeforeSleepTime = 0;

	public HttpCls(Handler h,  String handlerObj, long beforeSleepTime,
			String loadingStr, String urlStr, String httpType, Object[] parms) {
		handle = h;
		HandlerObj = handlerObj;
		BeforeSleepTime = beforeSleepTime;
		LoadingStr = loadingStr;
		UrlStr = urlStr;
		HttpType = httpType;
		Parms = parms;
	}

	public void Begin() {
		// Only an empty LoadingStr skips the dialog.
		if (!"".equals(LoadingStr)) {
			progressDialog = ProgressDialog.show(Common.context, Common.SoftName, LoadingStr, true);
		}
		this.start();
	}
	@Override
	public void run() {
		super.run();
		if (BeforeSleepTime > 0) {
			try {
				Thread.sleep(BeforeSleepTime);
			} catch (Exception e) {
			}
		}
		String resultStr = "NetError";
		try {
			// Any HttpType other than "Post" (in any case), including an empty string, takes the
			// GET branch.
			if (HttpType.equalsIgnoreCase("Post")) {
				try {
					HttpPost httpPost = new HttpPost(UrlStr);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					if (Parms != null) {
						// Parms 按 键,值,键,值... 成对排列
						for (int i = 0; i < Parms.length;) {
							// For ["user","a","pw","b"] this builds user=a and pw=b, which are
							// then form-encoded as UTF-8. With an odd length the last key has no
							// partner and is dropped.
							int j = i + 1;
							if (j >= Parms.length) {
								break;
							}
							params.add(new BasicNameValuePair(Parms[i]
									.toString(), Parms[j].toString()));
							i = j + 1;
						}
					}
					UrlEncodedFormEntity urlEntity = new UrlEncodedFormEntity(params,
							HTTP.UTF_8);
					httpPost.setEntity(urlEntity);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResp = httpClient.execute(httpPost);
					// A non-200 status and a thrown exception both leave "NetError", so the
					// receiver cannot tell them apart.
					if (httpResp.getStatusLine().getStatusCode() == 200) {
						resultStr = EntityUtils.toString(httpResp.getEntity());
					}
				} catch (Exception e) {
				}
			} else {
				try {
					HttpGet httpGet = new HttpGet(UrlStr);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResp = httpClient.execute(httpGet);
					if (httpResp.getStatusLine().getStatusCode() == 200) {
						resultStr = EntityUtils.toString(httpResp.getEntity());
					}

				} catch (Exception e) {
				}
			}

		} catch (Exception e) {
		}

		// Dismissal happens whether the request succeeded or not, before the result message is
		// posted.
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
		}
		try {

			Message m = handle.obtainMessage();
			m.obj = HandlerObj;
			Bundle bun = new Bundle();
			bun.putString("ReturnValue", resultStr);
			m.setData(bun);
			handle.sendMessage(m);
		} catch (Exception e) {
			// If the first send throws, the same message is built and sent once more; a second
			// failure is ignored and nothing reaches the Handler.
			try {
				Message m = handle.obtainMessage();
				m.obj = HandlerObj;
				Bundle bun = new Bundle();
				bun.putString("ReturnValue", resultStr);
				m.setData(bun);
				handle.sendMessage(m);
			} catch (Exception ex) {
			}
		}
	}
}
