/*
 * Downloads a URL into a file on a background thread and reports progress through a Handler. A
 * constructor fixes the URL, save directory and file name, Begin starts the thread, and run
 * optionally sleeps, then copies the response into the file in 1024-byte chunks. Each message uses
 * the caller's what code and carries the optional Bundle; arg1 gives the phase (1 after each read,
 * 2 when done, 0 on failure) and arg2 the percent reached.
 */
package com.cynoria.uuzodll;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件
 */

public class DownFile extends Thread {
	Handler handle = null;
	int HandlerWhat = 0;
	String UrlStr = "";
	String SavePathDirName="";
	String FileName="";
	long BeforeSleepTime = 0;
	Context ThisContext;
	public Bundle _Bundle;
	public DownFile(Context c,Handler h, int what, long beforeSleepTime,String urlStr,String savePathDirName,String filename) {
		ThisContext=c;
		handle = h;
		HandlerWhat = what;
		BeforeSleepTime = beforeSleepTime;
		UrlStr = urlStr;
		SavePathDirName=savePathDirName;
		if(filename!=null&&!filename.equals("")){
			FileName = filename;
		}else{
		String[] strs=urlStr.split("\\/");
		FileName = strs[strs.length-1].trim();
		}
	}

	public DownFile(Context c,Handler h, int what, long beforeSleepTime,String urlStr,String savePathDirName,String filename,Bundle b) {
		ThisContext=c;
		handle = h;
		HandlerWhat = what;
		BeforeSleepTime = beforeSleepTime;
		UrlStr = urlStr;
		SavePathDirName=savePathDirName;
		if(filename!=null&&!filename.equals("")){
			FileName = filename;
		}else{
			String[] strs=urlStr.split("\\/");
			FileName = strs[strs.length-1].trim();
		}
		_Bundle =b;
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
		int pro=0;
		try {
	        // Only spaces are escaped here; every other character is passed to URL unchanged.
	        URL url = new URL(UrlStr.replace(" ", "%20"));
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.connect();
	        // 获取文件大小
	        int length = conn.getContentLength();
	        InputStream is = conn.getInputStream();

	        File file=new File(SavePathDirName);
	        if(!file.exists()){file.mkdirs();}
	        File outFile = new File(SavePathDirName, FileName);
	        // A file already at this path is deleted before writing, so the download is never
	        // mixed with earlier content.
	        if(outFile.exists()){outFile.delete();}
	        FileOutputStream fos = new FileOutputStream(outFile);

	        // 缓存
	        byte buf[] = new byte[1024];
	        // 写入到文件中
	        int count=0;
	        int total=0;
	        do{
	        	count = is.read(buf);
	        	// count is -1 or 0 once the stream ends, so total only grows on real data. For
	        	// example, 512 of 2048 bytes gives (512 / 2048) * 100 = 25. When the server sends
	        	// no length, getContentLength returns -1 and pro stays 0.
	        	if (count > 0) total+=count;
	        	// 总的进度
	        	if (length > 0) pro = (int) (((float) total / length) * 100);
	            // A failed send is ignored so the download keeps going. This runs before the
	            // end-of-stream check, so the final empty read also posts an arg1 1 message.
	            try{
	            	Message m = handle.obtainMessage();
		            m.what = HandlerWhat;
		            m.arg1 = 1;
		            m.arg2 = pro;
		            if (_Bundle != null) {
		            	m.setData(_Bundle);
		            }
		            handle.sendMessage(m);
		        } catch (Exception e) {
		        }
	            if (count > 0) {
	            	fos.write(buf, 0, count);
	            } else {
	            	break;
	            }
	        }while(true);
	        // 关闭文件下载流
	        fos.close();
            // 关闭页面流
            is.close();
            // One completion message is sent after both streams close, with arg2 holding the last
            // computed percent.
            try{
            Message m = handle.obtainMessage();
            m.what = HandlerWhat;
            m.arg1 = 2;
            // 传给 Handler 最终进度
            m.arg2 = pro;
            if (_Bundle != null) {
            	m.setData(_Bundle);
            }
            handle.sendMessage(m);
            } catch (Exception e) {
            }
		} catch (Exception ex) {
			// Any failure while connecting, creating the file or copying lands here. arg2 keeps
			// the percent reached before the error.
			try{
			Message m = handle.obtainMessage();
			m.what = HandlerWhat;
			m.arg1 = 0;
			m.arg2 = pro;
			if (_Bundle != null) {
				m.setData(_Bundle);
			}
			handle.sendMessage(m);
	        } catch (Exception e) {
	    	}
		
		}
	}
}
