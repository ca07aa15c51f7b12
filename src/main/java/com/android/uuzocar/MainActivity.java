/*
 * Main screen shown after login. It displays live status of the tracked device, received through
 * broadcasts, and shows a QR code built from the device ID and the current time. It also runs
 * permission requests, a one-time setup tip, periodic update checks and APK installation. onStart
 * sends users without an ID to the login chooser; otherwise CheckPermission requests storage and
 * then location, re-entering through onRequestPermissionsResult until it reaches
 * CheckPermissionOK. That method loads the QR code, asks for data and, at most every 300 seconds,
 * sends an update query whose reply goes to HttpHandler and then, through UpdateCls2 and
 * UpdateHandler, to CheckInstallAPK.
 */
package com.android.uuzocar;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynoria.uuzodll.Common;
import com.cynoria.uuzodll.DESEncryptor;
import com.cynoria.uuzodll.HttpCls2;
import com.cynoria.uuzodll.MessageBox;
import com.cynoria.uuzodll.UpdateCls2;
import com.cynoria.uuzodll.UuzoImageView;
import com.zxing.encoding.EncodingHandler;

import java.io.File;
import java.math.BigDecimal;
import java.util.Date;

import org.json.JSONObject;

public class MainActivity extends Activity {

	TextView app_title_center;
	UuzoImageView app_title_left;
	UuzoImageView app_title_right;
	TextView app_title_right2;

	ImageView widget_0;

	TextView widget_1;
	TextView widget_2;
	TextView widget_3;
	TextView widget_4;
	TextView widget_5;
	TextView widget_6;
	TextView widget_7;
	TextView widget_8;
	TextView widget_9;
	TextView widget_10;
	TextView widget_11;
	TextView widget_12;
	TextView widget_13;
	TextView widget_14;
	LinearLayout widget_20;
	LinearLayout widget_22;
	LinearLayout widget_27;
	LinearLayout widget_28;

	Context ThisContext;
	Activity ThisActivity;

	/**
	 * Set true in onDestroy and checked first by both handlers, so network or download replies
	 * that arrive after the screen is gone are ignored.
	 */
	Boolean IsDestroy = false;

	// 二维码
	Bitmap QRCodeBitmap = null;

	// 更新地址
	String UpdateUrl = "";
	/**
	 * Either empty or the server's readme text with a leading newline, so it can be appended
	 * directly to the update prompt.
	 */
	String UpdateReadme = "";

	/**
	 * Starts far in the past so that the first CheckPermissionOK passes the 300-second test and
	 * sends an update query.
	 */
	Date CheckUpdateDateTime = Common.StrToDate("1900-01-01", "yyyy-MM-dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Config.SetStatusBar(this);

		IsDestroy = false;

		ThisContext = this;
		ThisActivity = this;

		// Config.APPIsShow is cleared again in onDestroy; APPIsRun is only set here.
		Config.APPIsShow = true;
		Config.APPIsRun = true;

		Common.SoftName = getString(R.string.app_name);
		Common.context = this;
		Common.MainActivityContext = this;

		// Each creation resets the shared service address and server IP to the first choice,
		// undoing any fallback that HttpHandler switched to earlier.
		if (!Config.ServiceUrl.equals(Config.ServiceUrl_1)) {
			Config.ServiceUrl = Config.ServiceUrl_1;
		}
		if (!Config.ServerIP.equals(Config.ServerIP_1)) {
			Config.ServerIP = Config.ServerIP_1;
		}

		// 注册监听，监听从广播发来的ACTION
		try {

			// All four actions carry the Config.APPType prefix and are handled by _Receiver. The
			// receiver is unregistered in onDestroy. A failure here is swallowed, and the screen
			// then gets no live updates.
			IntentFilter _IntentFilter = new IntentFilter();
			_IntentFilter.addAction(Config.APPType + "_UpdateInfo"); // 更新数据
			_IntentFilter.addAction(Config.APPType + "_LoginOK"); // 登录成功
			_IntentFilter.addAction(Config.APPType + "_LoginErr"); // 登录失败
			_IntentFilter.addAction(Config.APPType + "_LoginErr2"); // 登录失败
			registerReceiver(_Receiver, _IntentFilter);
		} catch (Exception ex) {
		}

		app_title_center = (TextView) findViewById(R.id.app_title_center);
		app_title_left = (UuzoImageView) findViewById(R.id.app_title_left);
		app_title_right = (UuzoImageView) findViewById(R.id.app_title_right);
		app_title_right2 = (TextView) findViewById(R.id.app_title_right2);

		app_title_right.setVisibility(View.GONE);
		app_title_right2.setVisibility(View.GONE);

		// 标题栏相关
		app_title_center.setText(getString(R.string.app_name));
		app_title_left.setVisibility(View.INVISIBLE);

		// -----------------------------------------------------------------------界面相关
		widget_0 = (ImageView) findViewById(R.id.widget_0);

		widget_1 = (TextView) findViewById(R.id.widget_1);
		widget_2 = (TextView) findViewById(R.id.widget_2);
		widget_3 = (TextView) findViewById(R.id.widget_3);
		widget_4 = (TextView) findViewById(R.id.widget_4);
		widget_5 = (TextView) findViewById(R.id.widget_5);
		widget_6 = (TextView) findViewById(R.id.widget_6);
		widget_7 = (TextView) findViewById(R.id.widget_7);
		widget_8 = (TextView) findViewById(R.id.widget_8);
		widget_9 = (TextView) findViewById(R.id.widget_9);
		widget_10 = (TextView) findViewById(R.id.widget_10);
		widget_11 = (TextView) findViewById(R.id.widget_11);
		widget_12 = (TextView) findViewById(R.id.widget_12);
		widget_13 = (TextView) findViewById(R.id.widget_13);
		widget_14 = (TextView) findViewById(R.id.widget_14);

		widget_20 = (LinearLayout) findViewById(R.id.widget_20);
		widget_22 = (LinearLayout) findViewById(R.id.widget_22);
		widget_27 = (LinearLayout) findViewById(R.id.widget_27);
		widget_28 = (LinearLayout) findViewById(R.id.widget_28);

		((LinearLayout) widget_12.getParent().getParent()).setVisibility(View.GONE);
		// Shown only by an update that reports ACC on with no location; see the end of _Receiver.
		widget_27.setVisibility(View.GONE);

		// 长按里程，清零里程
		((LinearLayout) widget_13.getParent()).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				// After confirmation the clear request is only broadcast, so the displayed mileage
				// changes only when a later _UpdateInfo arrives. Returning true consumes the long
				// press so no click follows.
				new MessageBox().Show(ThisContext, "提示", "确定要清空里程吗？", getString(R.string.Cancel), getString(R.string.OK)).BtnClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == Dialog.BUTTON_POSITIVE) {
							sendBroadcast(new Intent(Config.APPType + "_UuzoXGPush").putExtra("act", "ClearMileage")); // 数据传输
						}
					}
				};

				return true;
			}
		});

		// 长按服务器回应时间，显示调试信息
		((LinearLayout) widget_14.getParent()).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				// Reveals the debug row that onCreate hid. Nothing in this class hides it again
				// for the rest of this activity's life.
				new MessageBox().Show(ThisContext, "提示", "确定要开启调试信息吗？", getString(R.string.Cancel), getString(R.string.OK)).BtnClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == Dialog.BUTTON_POSITIVE) {
							((LinearLayout) widget_12.getParent().getParent()).setVisibility(View.VISIBLE);
						}
					}
				};

				return true;
			}
		});

		widget_20.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ThisContext, MemberSafeActivity.class));
			}
		});

		widget_22.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ThisContext, AboutActivity.class));
			}
		});

		widget_28.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ThisContext, TechActivity.class));
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();

		// An ID of 0 means no logged-in user. finish keeps back navigation from returning here,
		// and return skips the permission flow.
		if (UserInfo.ID == 0) {
			startActivity(new Intent(ThisContext, LoginTypeActivity.class));
			finish();
			return;
		}

		// -----------------------------------------------------------------------界面相关

		widget_0.setKeepScreenOn(true);

		((TextView) ((LinearLayout) widget_22.getChildAt(0)).getChildAt(0)).setText("关于" + getString(R.string.app_name));

		// 检查权限
		CheckPermission();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Paired with onStart, so the screen stays awake only while this activity is visible.
		widget_0.setKeepScreenOn(false);
	}

	@Override
	protected void onDestroy() {

		Config.APPIsShow = false;

		// Set before anything is released so that queued handler messages become no-ops.
		IsDestroy = true;

		try {
			unregisterReceiver(_Receiver);
		} catch (Exception ex) {
		}

		// Releases the QR bitmap and puts the placeholder image back.
		QCode_Destroy();

		super.onDestroy();
	}

	// =======================================================================================================================================
	// 基础方法
	// =======================================================================================================================================

	// 二维码
	void QCode_Create() {
		// Drops the previous bitmap first, so repeated calls from CheckPermissionOK do not keep
		// old bitmaps alive.
		QCode_Destroy();

		// With an empty DeviceID the placeholder set by QCode_Destroy stays.
		if (!UserInfo.DeviceID.equals("")) {
			try {
				// The payload is DeviceID, "|" and the current time as yyyy-MM-dd HH:mm:ss,
				// DES-encrypted and drawn black at 200 dp. Because the time is included, each call
				// produces a different code.
				QRCodeBitmap = EncodingHandler.createQRCode(DESEncryptor.DesEncrypt(UserInfo.DeviceID + "|" + Common.DateToStr(new Date(), "yyyy-MM-dd HH:mm:ss")), Common.DipToPixels(200), Color.parseColor("#000000"));
			} catch (Exception ex) {
				// On failure the image is set to null, which clears it.
				QRCodeBitmap = null;
			}

			widget_0.setImageBitmap(QRCodeBitmap);
		}
	}

	// 二维码释放
	void QCode_Destroy() {
		// The placeholder is installed before recycling, so the ImageView never draws a recycled
		// bitmap.
		widget_0.setImageResource(R.drawable.empty_100x100);

		if (QRCodeBitmap != null) {
			try {
				if (!QRCodeBitmap.isRecycled()) {
					QRCodeBitmap.recycle();
				}
				QRCodeBitmap = null;
			} catch (Exception ex) {
			}
		}
	}

	// 基础信息变量

	boolean IsCheckPermission_WRITE_EXTERNAL_STORAGE = false;
	boolean IsCheckPermission_ACCESS_COARSE_LOCATION = false;
	int CheckPermissionCount = 0;

	void CheckPermission() {
		try {
			// Every call counts, including those from onStart and retry prompts, and nothing in
			// this class resets the counter. From the 13th call onward the requests are skipped
			// and CheckPermissionOK runs directly, which ends repeated deny-and-retry loops.
			CheckPermissionCount += 1;
			if (CheckPermissionCount > 12) {
				CheckPermissionOK();
			} else {

				// 依次申请存储权限和定位权限
				if (!IsCheckPermission_WRITE_EXTERNAL_STORAGE && (ContextCompat.checkSelfPermission(ThisContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(ThisContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
					// Request code 1 routes the answer to onRequestPermissionsResult. return waits
					// for that callback. Location is requested only after storage is granted or
					// flagged.
					ActivityCompat.requestPermissions(ThisActivity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
					return;
				} else if (!IsCheckPermission_ACCESS_COARSE_LOCATION && (ContextCompat.checkSelfPermission(ThisContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(ThisContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
					ActivityCompat.requestPermissions(ThisActivity, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, 1);
					return;
				}

				// Reached when both groups are granted or already answered.
				CheckPermissionOK();
			}
		} catch (Exception ex) {
		}
	}

	void CheckPermissionOK() {

		// Without a device ID there is no QR code and no data request; only the setup tip and the
		// update check run.
		if (!UserInfo.DeviceID.equals("")) {

			// 提示设置登录密码
			if (UserInfo.LoginPwd.equals("")) {
				new MessageBox().Show(ThisContext, "提示", "请设置登录密码，使用密码登录更方便", "", "去设置").BtnClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == Dialog.BUTTON_POSITIVE) {
							try {
								startActivity(new Intent(ThisContext, UserPwdActivity.class));
							} catch (Exception ex) {
							}
						}
					}
				};
			}
			// 加载二维码
			QCode_Create();

			// The widgets are filled later by _UpdateInfo broadcasts handled in _Receiver.
			sendBroadcast(new Intent(Config.APPType + "_GetInfo"));// 获取数据
		}

		// Shown until "APPSetTip" is stored as non-empty. The positive button opens the tutorial
		// and leaves the tip pending; the other handled value records it.
		if (Config.GetData_String(getApplicationContext(), "APPSetTip").equals("")) {
			new MessageBox().Show(ThisContext, "提示", "欢迎你使用" + getString(R.string.app_name) + "，为了保证稳定运行，请按照教程的说明进行一些设置", "我已设置", "查看教程").BtnClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == Dialog.BUTTON_POSITIVE) {
						try {

							// The current time in milliseconds is appended to the address, so each
							// load of the tutorial page uses a different URL.
							Intent mIntent = new Intent(ThisContext, WebActivity.class);
							mIntent.putExtra("Title", "手机设置教程");
							mIntent.putExtra("Url", "https://app-setup.example/APPSet_Car?" + (new Date().getTime()));
							startActivity(mIntent);

						} catch (Exception ex) {
						}
					} else if (which == 0) {

						try {
							// After saving, CheckPermissionOK runs again. That repeats the
							// password prompt and the QR/data request, skips this tip, and skips
							// the update check if it falls within 300 seconds.
							Config.SetData_String(getApplicationContext(), "APPSetTip", "OK");
						} catch (Exception ex) {
						}

						CheckPermissionOK();

					}
				}
			};
		}

		// 检查更新，每5分钟检查一次
		if (Common.DateAddSeconds(CheckUpdateDateTime, 300).before(new Date())) {
			// The time is stored before sending, so the 300 s gap counts from the request, not the
			// reply. The "cu" tag identifies the reply in HttpHandler.
			CheckUpdateDateTime = new Date();

			// 版本更新
			new HttpCls2(ThisContext, HttpHandler, "cu", 0, "", Config.ServiceUrl + "?a=cu&Type=" + Common.UrlEncoded("Android_" + Config.APPType), "Get", null, 5).Begin();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 1 is used for both permission groups. The first permission name in the answer tells
		// which group's flag to set.
		if (requestCode == 1) {
			try {

				if (permissions.length > 0) {
					if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
						IsCheckPermission_WRITE_EXTERNAL_STORAGE = true;
					} else if (permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION) || permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
						IsCheckPermission_ACCESS_COARSE_LOCATION = true;
					}
				}

				// Only the first result is checked. A denial shows a prompt, and the retry waits
				// for its OK; otherwise control falls through to CheckPermission, which moves on
				// to the next group.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) { // 用户选择了“禁止”
					new MessageBox().Show(ThisContext, "提示", "你禁止了相关权限，将会影响部分功能，请在" + getString(R.string.app_name) + "应用信息页，允许相关权限", "", getString(R.string.OK)).BtnClick = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == Dialog.BUTTON_POSITIVE) {
								CheckPermission();
							}
						}
					};
					return;
				}
			} catch (Exception ex) {
			}
			CheckPermission();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Code 1 here comes from the unknown-sources settings screen opened in CheckInstallAPK. On
		// return, the check runs again and installs if the setting is now allowed.
		if (requestCode == 1) {
			CheckInstallAPK();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	void CheckInstallAPK() {
		try {
			// From Android 8.0, installing needs the per-app "install unknown apps" setting. If it
			// is missing, the user is sent to that settings screen, looping back through
			// onActivityResult until it is allowed. Older versions install directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (!getPackageManager().canRequestPackageInstalls()) {

					new MessageBox().Show(ThisContext, "提示", "你未允许" + getString(R.string.app_name) + "安装应用，请在接下来的界面里，设置为允许", "", getString(R.string.OK)).BtnClick = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == Dialog.BUTTON_POSITIVE) {
								startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())), 1);
							}
						}
					};

				} else {
					InstallAPK();
				}
			} else {
				InstallAPK();
			}
		} catch (Exception ex) {
		}
	}

	// 安装文件路径和文件名
	String InstallAPK_FilePath = "";

	void InstallAPK() {
		// The path is set by UpdateHandler. If it is empty or the file is gone, nothing happens
		// and no message is shown.
		if (!InstallAPK_FilePath.equals("")) {
			try {
				File f = new File(InstallAPK_FilePath);
				if (!f.exists()) {
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// Lets the package installer read the Uri from Config.GetFileUri, which it
					// would otherwise be denied on Android 7.0 and later.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				intent.setDataAndType(Config.GetFileUri(ThisContext, f), "application/vnd.android.package-archive");
				this.startActivity(intent);
			} catch (Exception ex) {
			}
		}
	}

	void Logout() {
		// 清除登录信息
		UserInfo.Clear();
		UserInfo.Save(ThisContext, 0);
		// 退出重新登录
		startActivity(new Intent(ThisContext, LoginTypeActivity.class));
		// Finishing keeps the logged-out main screen off the back stack.
		finish();
	}

	// =======================================================================================================================================
	// 收听广播
	// =======================================================================================================================================

	BroadcastReceiver _Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Any exception inside is swallowed, and widgets set after the failing line keep their
			// old values.
			try {

				// 如果相应为空
				if (intent == null || intent.getAction() == null) {
					return;
				}

				// Android后台回来的数据传输
				if (intent.getAction().equals(Config.APPType + "_UpdateInfo")) {

					// Missing extras fall back to false or 0, so an empty broadcast shows zeros.
					Boolean IsACC = intent.getBooleanExtra("IsACC", false);
					Boolean IsLocation = intent.getBooleanExtra("IsLocation", false);

					widget_1.setText(UserInfo.DeviceID);
					widget_2.setText(intent.getIntExtra("Battery", 0) + "%");
					widget_3.setText(intent.getDoubleExtra("Temperature", 0) + "℃");
					Common.TextView_SetTextAndColor(ThisActivity, R.id.widget_4, (IsACC ? "启动" : "熄火"), Color.parseColor((IsACC ? "#00B200" : "#B20000")));
					// When located, DWType 1 shows GPS and any other value shows network. When not
					// located, the text depends on whether ACC is on.
					widget_5.setText(IsLocation ? (intent.getIntExtra("DWType", 0) == 1 ? "GPS定位" : "网络定位") : (IsACC ? "未定位" : "熄火是不定位的哦"));

					widget_6.setText("" + intent.getIntExtra("GPSCount", 0) + "个");
					widget_7.setText("" + intent.getIntExtra("GPSJD", 0) + "米");
					widget_8.setText("" + intent.getIntExtra("GSMXH", 0));

					// Each coordinate is rounded half-up to 6 decimals, for example 113.12345678
					// becomes 113.123457.
					widget_9.setText(new BigDecimal(intent.getDoubleExtra("Lon", 0d)).setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue() + "," + new BigDecimal(intent.getDoubleExtra("Lat", 0d)).setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue());

					widget_10.setText("" + intent.getIntExtra("Speed", 0) + "KM/H");
					widget_11.setText("" + intent.getIntExtra("Angle", 0) + "°");

					// XYZ, DriverData_Speed_Add_Count,
					// DriverData_Speed_Remove_Count, DriverData_Angle_Count

					widget_12.setText("" + intent.getStringExtra("XYZ") + "_" + intent.getIntExtra("DriverData_Speed_Add_Count", 0) + "_" + intent.getIntExtra("DriverData_Speed_Remove_Count", 0) + "_" + intent.getIntExtra("DriverData_Angle_Count", 0));

					// The long is divided by 1000 and rounded to one decimal, for example 12345
					// becomes 12.3 KM.
					widget_13.setText("" + new BigDecimal(((double) intent.getLongExtra("Mileage", 0)) / 1000).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue() + "KM");
					// A value starting with 1900-01-01 is shown as no response yet. If the extra
					// is absent, the null call throws, the catch ends this update, and widget_27
					// keeps its old visibility.
					widget_14.setText("" + (intent.getStringExtra("ServerAnswerTime").startsWith("1900-01-01") ? "未回应" : intent.getStringExtra("ServerAnswerTime")));

					// The hint row appears only when ACC is on but there is no location.
					widget_27.setVisibility((IsACC && !IsLocation ? View.VISIBLE : View.GONE));

				} else if (intent.getAction().equals(Config.APPType + "_LoginOK")) {

					// After login, CheckPermissionOK runs again so the QR code and data request
					// use the now-known device.
					CheckPermissionOK();

				} else if (intent.getAction().equals(Config.APPType + "_LoginErr")) {

					// Both login-error actions log out only after the user presses OK.
					new MessageBox().Show(ThisContext, "提示", "请重新登录", "", getString(R.string.OK)).BtnClick = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == Dialog.BUTTON_POSITIVE) {
								Logout();
							}
						}
					};

				} else if (intent.getAction().equals(Config.APPType + "_LoginErr2")) {

					new MessageBox().Show(ThisContext, "您的帐号在另一手机登录", "请重新登录", "", getString(R.string.OK)).BtnClick = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == Dialog.BUTTON_POSITIVE) {
								Logout();
							}
						}
					};
				}

			} catch (Exception ex) {
			}
		}
	};

	// =======================================================================================================================================
	// 网络请求Handler
	// =======================================================================================================================================

	Handler HttpHandler = new Handler() {
		@Override
		public void handleMessage(Message HttpMsg) {
			if (IsDestroy) {
				return;
			}

			// The obj tag is the name given to HttpCls2; only "cu" is handled.
			if (HttpMsg.obj != null) {

				switch (HttpMsg.obj.toString()) {
				case "cu": // 版本更新

					try {
						String ReturnValue = HttpMsg.getData().getString("ReturnValue");
						JSONObject jsonObj = new JSONObject(ReturnValue);
						// A reply whose Status is not "OK" is ignored without switching address. A
						// non-numeric Version makes Integer.valueOf throw and reach the catch.
						if (jsonObj.getString("Status").equals("OK")) {

							jsonObj = jsonObj.getJSONObject("Content");

							final int Version = Integer.valueOf(jsonObj.getString("Version"));

							UpdateUrl = jsonObj.getString("Url");
							UpdateReadme = (jsonObj.has("UpdateReadme") ? "\n" + jsonObj.getString("UpdateReadme") : "");

							// 更新检测，纯程序自动更新
							if (Common.VersionCode() > 0 && Common.VersionCode() < Version && !UpdateUrl.equals("")) {

								new MessageBox().Show(ThisContext, "更新提醒", "有新版本了，马上更新吧" + UpdateReadme, getString(R.string.Cancel), getString(R.string.OK)).BtnClick = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == Dialog.BUTTON_POSITIVE) {
											// UpdateCls2 reports progress to UpdateHandler, whose
											// what==1 message starts installation.
											new UpdateCls2(ThisActivity, UpdateUrl, Config.APPType, UpdateHandler).Start();
										}
									}
								};
							}
						}
					} catch (Exception ex) {
						// 尝试切换地址访问
						if (Config.ServiceUrl.equals(Config.ServiceUrl_1)) {
							// Any failure to read the reply rotates the address 1 to 2 to 3,
							// retrying at once for 2 and 3. After 3 fails, it resets to 1 without
							// retrying, so the next attempt waits for the 300 s window.
							Config.ServiceUrl = Config.ServiceUrl_2;
							Config.ServerIP = Config.ServerIP_2;
							CheckUpdateDateTime = new Date();
							new HttpCls2(ThisContext, HttpHandler, "cu", 0, "", Config.ServiceUrl + "?a=cu&Type=" + Common.UrlEncoded("Android_" + Config.APPType), "Get", null, 5).Begin();
						} else if (Config.ServiceUrl.equals(Config.ServiceUrl_2)) {
							Config.ServiceUrl = Config.ServiceUrl_3;
							Config.ServerIP = Config.ServerIP_3;
							CheckUpdateDateTime = new Date();
							new HttpCls2(ThisContext, HttpHandler, "cu", 0, "", Config.ServiceUrl + "?a=cu&Type=" + Common.UrlEncoded("Android_" + Config.APPType), "Get", null, 5).Begin();
						} else {
							Config.ServiceUrl = Config.ServiceUrl_1;
							Config.ServerIP = Config.ServerIP_1;
						}
					}

					break;
				}
			}
		}
	};

	// =======================================================================================================================================
	// 更新相关Handler
	// =======================================================================================================================================

	Handler UpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			if (IsDestroy) {
				return;
			}

			// what==1 carries the downloaded file path in obj. It is kept in a field so a return
			// from the settings screen can still install it; other what values are ignored.
			if (m.what == 1) {
				try {
					InstallAPK_FilePath = m.obj.toString();
					CheckInstallAPK();
				} catch (Exception ex) {
				}
			}
		}
	};

}
