/*
 * Downloads an update file from DownUrl over HTTP into a folder under Common.GetSDCardPath, while
 * a progress dialog with a Cancel button is shown. On completion, it either hands the saved path
 * to ReturnHandler or launches the package installer itself. The constructor derives the file
 * name, and Start builds the dialog and starts the download thread. That thread reports to
 * _Handler with what 1 for progress, 2 for done and 3 for failure, and installApk posts 4 when the
 * install intent fails. AlertDialogIsCloseBoolean is the shared stop flag: the Cancel button sets
 * it, and the download loop stops on its next read.
 */
package com.cynoria.uuzodll;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class UpdateCls2 {
	Activity _ThisActivity;
	AlertDialog _AlertDialog = null;
	ProgressBar _ProgressBar = null;
	TextView _TextView = null;
	int progress = 0;
	/**
	 * The flag is true while no dialog is open. The download loop runs only while it is false.
	 */
	volatile Boolean AlertDialogIsCloseBoolean = true;
	String DownUrl = "";
	String _FileName = "";
	String SavePathDirName = "Uuzo";
	String savePath = "";
	Handler ReturnHandler = null;
	String AuthString = "";
	/**
	 * 构造函数
	 */
	public UpdateCls2(Activity thisActivity, String downUrl,String savePathDirName) {
		this._ThisActivity = thisActivity;
		this.DownUrl = downUrl.toString();
		this.SavePathDirName = savePathDirName.toString();
		// Example: "a/b/app.zip" splits into a, b and app.zip, and the name becomes app.apk.
		// Java's split drops trailing empty pieces, so "a/b/" yields "b".
		String[] stringArray = this.DownUrl.split("\\/");
		this._FileName = stringArray[stringArray.length - 1].trim();
		this._FileName = this._FileName.replace(".zip", ".apk");
		// The target folder is the SD card path plus SavePathDirName, and the file is written as
		// savePath plus _FileName.
		savePath = Common.GetSDCardPath(_ThisActivity) + "/" + SavePathDirName + "/";
		this.ReturnHandler = null;
	}
	/**
	 * 构造函数
	 */
	public UpdateCls2(Activity thisActivity, String downUrl,String savePathDirName, Handler returnHandler) {
		this._ThisActivity = thisActivity;
		this.DownUrl = downUrl.toString();
		this.SavePathDirName = savePathDirName.toString();
		String[] stringArray = this.DownUrl.split("\\/");
		this._FileName = stringArray[stringArray.length - 1].trim();
		this._FileName = this._FileName.replace(".zip", ".apk");
		savePath = Common.GetSDCardPath(_ThisActivity) + "/" + SavePathDirName + "/";
		this.ReturnHandler = returnHandler;
	}
	/**
	 * 构造函数 Android 7.0及以上通过FileProvider安装时使用
	 * @param authString 清单文件中FileProvider的android:authorities的内容。例如：com.XXXxxxxx.fileprovider。
	 */
	public UpdateCls2(Activity thisActivity, String downUrl,String savePathDirName, String authString) {
		this._ThisActivity = thisActivity;
		this.DownUrl = downUrl.toString();
		this.SavePathDirName = savePathDirName.toString();
		String[] stringArray = this.DownUrl.split("\\/");
		this._FileName = stringArray[stringArray.length - 1].trim();
		this._FileName = this._FileName.replace(".zip", ".apk");
		this.AuthString = authString;
		savePath = Common.GetSDCardPath(_ThisActivity) + "/" + SavePathDirName + "/";
		this.ReturnHandler = null;
	}
	/**
	 * 在构造函数初始化后 请一定调用本Start函数！
	 */
	public void Start() {
		// With no Activity, nothing is shown and no download starts.
		if (_ThisActivity == null) {
			return;
		}

		LinearLayout _LinearLayout = new LinearLayout(_ThisActivity);
		LinearLayout.LayoutParams _LinearLayout_LayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		_LinearLayout.setLayoutParams(_LinearLayout_LayoutParams);
		_LinearLayout.setOrientation(LinearLayout.VERTICAL);

		//ProgressBar （android的进度条控件）
		_ProgressBar = new ProgressBar(_ThisActivity, null, android.R.attr.progressBarStyleHorizontal); 
		LinearLayout.LayoutParams _ProgressBar_LinearLayout_LayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		_ProgressBar_LinearLayout_LayoutParams.setMargins(
			Common.DipToPixels(_ThisActivity, 20), 
			Common.DipToPixels(_ThisActivity, 20), 
			Common.DipToPixels(_ThisActivity, 20), 
			0);
		_LinearLayout.addView(_ProgressBar, _ProgressBar_LinearLayout_LayoutParams);

		//TextView
		_TextView = new TextView(_ThisActivity, null, android.R.attr.textAppearanceMedium);
		_TextView.setText(Locale.getDefault().getLanguage().trim().equals("zh") ? "正在下载..." : "Downloading...");
		_TextView.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout.LayoutParams _TextView_LinearLayout_LayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		_TextView_LinearLayout_LayoutParams.setMargins(
			Common.DipToPixels(_ThisActivity, 20), 
			Common.DipToPixels(_ThisActivity, 10), 
			Common.DipToPixels(_ThisActivity, 20), 
			Common.DipToPixels(_ThisActivity, 10));
		_LinearLayout.addView(_TextView, _TextView_LinearLayout_LayoutParams);

		// This must be false before the thread starts, or the read loop would not run even once.
		AlertDialogIsCloseBoolean = false;
		AlertDialog.Builder _AlertDialogBuilder = new AlertDialog.Builder(_ThisActivity);
		_AlertDialogBuilder.setTitle(Locale.getDefault().getLanguage().trim().equals("zh") ? "APP更新" : "APP Update");
		_AlertDialogBuilder.setView(_LinearLayout);
		_AlertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override 
			public void onCancel(DialogInterface dialog) {
				AlertDialogIsCloseBoolean = true;
				if (ReturnHandler != null) {
					ReturnHandler.sendEmptyMessage(0);
				}
			}
		});
		_AlertDialogBuilder.setNegativeButton(Locale.getDefault().getLanguage().trim().equals("zh") ? "取消" : "Cancel",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					AlertDialogIsCloseBoolean = true;
					if (ReturnHandler != null) {
						ReturnHandler.sendEmptyMessage(0);
					}
				}
			});
		// Back presses and outside touches do not close the dialog, which leaves the Cancel button
		// as the way to stop the download.
		_AlertDialogBuilder.setCancelable(false);
		_AlertDialog = _AlertDialogBuilder.create();
		_AlertDialog.show();
		
		//启动下载线程（实际下载功能）
		Thread_Download.start();
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs UpdateCls2. The
	 * download thread's messages are handled there, which is why the views can be updated here.
	 */
	Handler _Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			try {
				if (msg.what == 1) {
					// 正在下载
					_ProgressBar.setProgress(progress);

					// progress is the percentage the download thread last wrote into the shared
					// field.
					_TextView.setText((Locale.getDefault().getLanguage().trim().equals("zh") ? "正在下载... " : "Downloading...") + progress + "%");
				} else if (msg.what == 2) {
					// 下载完毕
					_AlertDialog.dismiss();
					AlertDialogIsCloseBoolean = true;
					if (ReturnHandler != null) {
						// what 1 carries the full saved path as obj. ReturnHandler receives what 0
						// when the user cancels or acknowledges a failure.
						ReturnHandler.sendMessage(ReturnHandler.obtainMessage(1, savePath + _FileName));
					} else {
						installApk();
					}
				} else if (msg.what == 3) {
					// 下载失败
					_AlertDialog.dismiss();
					// Each MessageBox listener reports what 0 only for its positive button.
					AlertDialogIsCloseBoolean = true;
					if (Locale.getDefault().getLanguage().trim().equals("zh")) {
						new MessageBox().Show(_ThisActivity, "APP更新", "下载失败", "", "确定")
							.BtnClick = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE && ReturnHandler != null) {
										ReturnHandler.sendEmptyMessage(0);
									}
								}
							};
					} else {
						new MessageBox().Show(_ThisActivity, "APP Update", "Download failed", "", "OK")
							.BtnClick = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE && ReturnHandler != null) {
										ReturnHandler.sendEmptyMessage(0);
									}
								}
							};
					}
				} else if (msg.what == 4) {
					// 安装失败
					if (Locale.getDefault().getLanguage().trim().equals("zh")) {
						new MessageBox().Show(_ThisActivity, "APP更新", "安装失败", "", "确定")
							.BtnClick = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE 
										&& ReturnHandler != null) {
										ReturnHandler.sendEmptyMessage(0);
									}
								}
							};
					} else {
						new MessageBox().Show(_ThisActivity, "APP Update", "Install failed", "", "OK").BtnClick = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE 
										&& ReturnHandler != null) {
										ReturnHandler.sendEmptyMessage(0);
									}
								}
							};
					}
				}
			} catch (Exception e) {}
		}
	};
	
	Thread Thread_Download = new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL(DownUrl);// 创建URL   
                    
					// connect throws on network failure. That exception, and any other in this
					// block, ends in what 3.
					HttpURLConnection _HttpURLConnection = (HttpURLConnection) url.openConnection();// 创建连接   
					_HttpURLConnection.connect();// 连接   

					// getContentLength returns -1 when the server sends no length. The progress
					// then stays at 0.
					int length = _HttpURLConnection.getContentLength();// 获得长度   

					InputStream _InputStream = _HttpURLConnection.getInputStream();// 获得输入流   

					File file = new File(savePath);// 文件夹   

					if (!file.exists()) {// 判断文件夹是否存在   
						// mkdir creates only the last folder. If a parent is missing, the
						// FileOutputStream below throws and the download is reported as failed.
						file.mkdir();// 创建文件夹   
					}

					String apkFile = savePath + _FileName;// 文件路径   

					File ApkFile = new File(apkFile);// 创建文件   

					FileOutputStream _FileOutputStream = new FileOutputStream(ApkFile);// 创建文件输出流   
					int count = 0;// 当前下载量   
					byte buffer[] = new byte[1024];// 创建缓冲区   

					// The flag is checked before every 1 KB read, so Cancel stops the loop without
					// posting what 2.
					while (AlertDialogIsCloseBoolean == false) {// 点击取消就停止下载   

						int numread = _InputStream.read(buffer);// 获得读取数量   

						// Example: after 512000 of 1024000 bytes, progress is 0.5 × 100 = 50. The
						// float cast avoids integer division, which would give 0.
						if (numread > 0) count += numread;// 更新当前下载量   

						// 计算当前的百分比   
						if (length > 0) progress = (int) (((float) count / length) * 100);// 计算下载百分比，长度未知时不计   

						// 更新进度   
						_Handler.sendEmptyMessage(1); 

						// read returns -1 at end of stream. A progress update has already been
						// posted for that pass, then completion is reported before the streams are
						// closed.
						if (numread <= 0){// 下载完毕   
							_Handler.sendEmptyMessage(2);
							break;
						}

						_FileOutputStream.write(buffer, 0, numread);// 写入文件   
					} 
					// Close is reached both on completion and after Cancel. An exception before it
					// skips these closes.
					_FileOutputStream.close();// 关闭文件   
					_InputStream.close();// 关闭输入流   
				} catch (Exception e) {   
					// 下载失败   
					_Handler.sendEmptyMessage(3);
				}  
			}
		};
	
	void installApk() {  
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// On Android 8.0 and later, the permission request is asynchronous, so the install
				// intent below is still sent immediately.
				if (!_ThisActivity.getPackageManager().canRequestPackageInstalls()) {
					String[] permissions = new String[] { Manifest.permission.REQUEST_INSTALL_PACKAGES };
					ActivityCompat.requestPermissions(_ThisActivity, permissions, 0);
				}
			}
			
			// If the file is missing, the method returns quietly without posting what 4.
			File apkfile = new File(savePath + _FileName);

			if (!apkfile.exists()) {
				return;
			}

			// 通过Intent安装APK文件
			Intent intent = new Intent(Intent.ACTION_VIEW);

			// NEW_TASK lets the installer start from this context, and the read grant lets it open
			// a FileProvider content Uri.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			Uri uriForFile = Uri.fromFile(apkfile);

			// Android 7.0及以上且提供了authority时改用FileProvider的Uri
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// On Android 7.0 and later, a content Uri from the FileProvider authority replaces
				// the file Uri, but only when AuthString was supplied.
				if ( !AuthString.equals("")) {
					uriForFile = FileProvider.getUriForFile(_ThisActivity, AuthString, apkfile);
				}
			}

			String type = "application/vnd.android.package-archive";

			intent.setDataAndType(uriForFile, type);

			// If no activity can handle the intent, startActivity throws, and the catch posts what
			// 4.
			_ThisActivity.startActivity(intent);


		} catch (Exception e) {

			// 安装失败

			_Handler.sendEmptyMessage(4);
		}
	}  
}
