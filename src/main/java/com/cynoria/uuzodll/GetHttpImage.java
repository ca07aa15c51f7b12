/*
 * Fetches an image URL on a background thread and passes the decoded Bitmap to a Handler. The
 * caller builds an instance with the what, arg1 and arg2 values to echo back, then calls Begin.
 * run waits for the optional delay, downloads and decodes, and sends one message with the bitmap
 * in obj and the optional Bundle attached.
 */
package com.cynoria.uuzodll;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.net.URL;

public class GetHttpImage extends Thread {
	Handler handle = null;
	int HandlerWhat = 0, HandlerArg1 = 0, HandlerArg2 = 0;
	Context _ThisActivity;
	String UrlStr = "";
	long BeforeSleepTime = 0;// 线程启动前等待的时间,可以控制延时启动线程
	public Bundle _Bundle;

	public GetHttpImage(Context thisActivity, Handler h, int what, int arg1, int arg2,
			long beforeSleepTime, String urlStr) {
		_ThisActivity = thisActivity;
		handle = h;
		HandlerWhat = what;
		HandlerArg1 = arg1;
		HandlerArg2 = arg2;
		BeforeSleepTime = beforeSleepTime;
		UrlStr = urlStr;
	}

	public GetHttpImage(Context thisActivity, Handler h, int what, int arg1, int arg2,
			long beforeSleepTime, String urlStr, Bundle b) {
		_ThisActivity = thisActivity;
		handle = h;
		HandlerWhat = what;
		HandlerArg1 = arg1;
		HandlerArg2 = arg2;
		BeforeSleepTime = beforeSleepTime;
		UrlStr = urlStr;
		_Bundle = b;
	}

	public void Begin() {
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
		Bitmap bitmap = null;
		// An open or read failure, or data BitmapFactory cannot decode, leaves bitmap null. The
		// message is still sent, so the receiver must check obj for null.
		try {
			URL url = new URL(UrlStr);
			InputStream is = url.openStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
		}
		try {
			// The caller's arg1 and arg2 are echoed unchanged, so the receiver can tell requests
			// apart when several share one what code.
			Message m = handle.obtainMessage();
			m.what = HandlerWhat;
			m.arg1 = HandlerArg1;
			m.arg2 = HandlerArg2;
			m.obj = bitmap;
			if (_Bundle != null) {
				m.setData(_Bundle);
			}
			handle.sendMessage(m);
		} catch (Exception e) {
		}
	}
}
