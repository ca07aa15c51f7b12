/*
 * Gathers battery, charging state (treated as ACC), location, satellite count, signal level and
 * accelerometer readings, counts mileage and harsh driving events, and keeps a TCP session to the
 * server. Thread_TimeToDoing only posts a message each second. TimerHandler then starts or stops
 * location, maintains the connection, sends a report every ReportSeconds once logged in, and
 * broadcasts the state when IsChange is set. Received bytes collect in ReceiveBuffer, are split
 * into frames by ReadFrames and are acted on by OnFrame, whose login reply sets IsLogin or
 * IsRefused. The listeners write into shared fields and set IsChange, which SendInfo clears.
 */
package com.android.uuzocar;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.cynoria.uuzodll.Common;
import com.cynoria.uuzodll.Socket_TCPClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 后台服务：电量、发动机（外接电源即ACC）、定位、信号、加速度、里程和驾驶行为，
 * 通过TCP登录服务器并定时上报；状态以 _UpdateInfo 广播给主界面。
 */
public class UuzoService extends Service {

	/**
	 * CheckTCP compares this against LastReportTime, so a report goes out on the first one-second
	 * tick at least 10 s after the previous one.
	 */
	static final int ReportSeconds = 10;        // 上报间隔（秒）
	static final int OfflineSeconds = 60;       // 收不到服务器数据多久算掉线（秒）
	static final int SpeedAddLimit = 12;        // 急加速：每秒增加的速度（KM/H）
	static final int SpeedRemoveLimit = 14;     // 急刹车：每秒减少的速度（KM/H）
	static final int AngleLimit = 45;           // 急转弯：每秒转过的角度
	static final int AngleMinSpeed = 20;        // 急转弯只在此速度（KM/H）以上判断

	/**
	 * Set in onDestroy; the ticker loop, the handlers and _Receiver check it so that late messages
	 * do nothing.
	 */
	Boolean IsDestroy = false;

	// 状态数据（名称与 _UpdateInfo 广播一致）
	boolean IsACC = false, IsLocation = false, IsChange = false;
	int Battery = 0, DWType = 0, GPSCount = 0, GPSJD = 0, GSMXH = 0, Speed = 0, Angle = 0;
	double Temperature = 0, Lon = 0, Lat = 0;
	String XYZ = "";
	int DriverData_Speed_Add_Count = 0, DriverData_Speed_Remove_Count = 0, DriverData_Angle_Count = 0;
	/**
	 * Until the first valid frame arrives, the broadcast carries 1900-01-01 00:00:00.
	 */
	Date ServerAnswerTime = Common.StrToDate("1900-01-01 00:00:00", "yyyy-MM-dd HH:mm:ss");

	Location LastLocation = null;   // 上一次定位
	/**
	 * The fraction of a metre is kept between locations so that many short hops still add up.
	 */
	double MileageRemain = 0;       // 还没计入里程的不足1米部分

	LocationManager _LocationManager;
	SensorManager _SensorManager;
	TelephonyManager _TelephonyManager;
	/**
	 * True once at least one provider has accepted the request; cleared by StopLocation.
	 */
	boolean IsLocationStart = false;
	Object _GnssCallback = null;    // GnssStatus.Callback（API 24+）

	Socket_TCPClient _TCPClient = null;
	String TCPUserKey = "";         // TCP 对应的用户：ID|DeviceID
	String TCPServer = "";          // TCP 对应的服务器：IP:端口
	boolean IsLogin = false;        // 服务器已确认登录
	boolean IsRefused = false;      // 登录被拒或在另一手机登录，换用户前不再连接
	long LastReportTime = 0;
	/**
	 * Holds bytes received but not yet consumed as a whole frame; it is emptied on every connect
	 * event and before a new client starts.
	 */
	byte[] ReceiveBuffer = new byte[0];

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IsDestroy = false;

		try {
			IntentFilter _IntentFilter = new IntentFilter();
			_IntentFilter.addAction(Config.APPType + "_GetInfo"); // 主界面获取数据
			_IntentFilter.addAction(Config.APPType + "_UuzoXGPush"); // 推送指令
			_IntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED); // 电量、温度、充电（ACC）
			// ACTION_BATTERY_CHANGED is sticky, so registering also delivers the current battery
			// state, and Battery and IsACC are set soon after start.
			registerReceiver(_Receiver, _IntentFilter);
		} catch (Exception ex) { }

		_LocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		try {
			_SensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			_SensorManager.registerListener(_SensorEventListener, _SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		} catch (Exception ex) { }

		try {
			_TelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			_TelephonyManager.listen(_PhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		} catch (Exception ex) { }

		// Started after the managers are set up, because every tick calls CheckLocation, which
		// uses _LocationManager.
		Thread_TimeToDoing.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after killing it.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Set first so that ticks and callbacks arriving during teardown return early.
		IsDestroy = true;
		try { unregisterReceiver(_Receiver); } catch (Exception ex) { }
		try { _SensorManager.unregisterListener(_SensorEventListener); } catch (Exception ex) { }
		try { _TelephonyManager.listen(_PhoneStateListener, PhoneStateListener.LISTEN_NONE); } catch (Exception ex) { }
		StopLocation();
		StopTCP();
		super.onDestroy();
	}

	// 定时线程：每秒通知一次 TimerHandler
	Thread Thread_TimeToDoing = new Thread() {
		@Override
		public void run() {
			while (!IsDestroy) {
				try { Thread.sleep(1000); } catch (Exception ex) { }
				// The sleep comes before the post, so the first tick arrives about a second after
				// onCreate.
				TimerHandler.sendEmptyMessage(0);
			}
		}
	};

	Handler TimerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (IsDestroy) return;
			CheckLocation();
			CheckTCP();
			if (IsChange) SendInfo(); // 有变化就通知主界面
		}
	};

	// 把当前状态广播给主界面
	void SendInfo() {
		// IsChange is cleared before sending; Mileage is read from UserInfo rather than from a
		// field of this service.
		IsChange = false;
		sendBroadcast(new Intent(Config.APPType + "_UpdateInfo").putExtra("IsACC", IsACC).putExtra("IsLocation", IsLocation)
				.putExtra("Battery", Battery).putExtra("Temperature", Temperature).putExtra("DWType", DWType).putExtra("GPSCount", GPSCount)
				.putExtra("GPSJD", GPSJD).putExtra("GSMXH", GSMXH).putExtra("Lon", Lon).putExtra("Lat", Lat).putExtra("Speed", Speed)
				.putExtra("Angle", Angle).putExtra("XYZ", XYZ).putExtra("DriverData_Speed_Add_Count", DriverData_Speed_Add_Count)
				.putExtra("DriverData_Speed_Remove_Count", DriverData_Speed_Remove_Count).putExtra("DriverData_Angle_Count", DriverData_Angle_Count)
				.putExtra("Mileage", UserInfo.Mileage).putExtra("ServerAnswerTime", Common.DateToStr(ServerAnswerTime, "yyyy-MM-dd HH:mm:ss")));
	}

	// =======================================================================================================================================
	// 收听广播
	// =======================================================================================================================================

	BroadcastReceiver _Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent == null || intent.getAction() == null || IsDestroy) return;
				if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
					// The level is scaled to percent, e.g. level 9 with scale 10 gives 90, and a
					// missing scale counts as 100; temperature arrives in tenths of a degree
					// Celsius, so 305 becomes 30.5.
					Battery = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
					Temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10d;
					IsACC = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0; // 车充有电即发动机启动
					IsChange = true;
					// Called at once so that location starts or stops as soon as the power state
					// changes, without waiting for the next tick.
					CheckLocation();
				} else if (intent.getAction().equals(Config.APPType + "_GetInfo")) {
					// Answers the main screen with the current state even when nothing has
					// changed.
					SendInfo();
				} else if (intent.getAction().equals(Config.APPType + "_UuzoXGPush")) {
					if ("ClearMileage".equals(intent.getStringExtra("act"))) { // 里程清零
						UserInfo.Mileage = 0;
						MileageRemain = 0;
						UserInfo.Save(getApplicationContext(), 0);
						IsChange = true;
					}
				}
			} catch (Exception ex) { }
		}
	};

	// =======================================================================================================================================
	// 定位：只在ACC启动时定位
	// =======================================================================================================================================

	void CheckLocation() {
		// Each provider is requested in its own try, so a missing provider or permission for one
		// still lets the other start; if both fail, the next tick tries again while IsACC holds.
		if (IsACC && !IsLocationStart) {
			try {
				_LocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, _LocationListener);
				IsLocationStart = true;
			} catch (Exception ex) { }
			try {
				_LocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, _LocationListener);
				IsLocationStart = true;
			} catch (Exception ex) { }
			try {
				if (IsLocationStart && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					if (_GnssCallback == null) {
						// Created once and reused; it is registered again each time location
						// restarts after StopLocation has unregistered it.
						_GnssCallback = new GnssStatus.Callback() {
							@Override
							public void onSatelliteStatusChanged(GnssStatus status) {
								int n = 0;
								// Counts only the satellites used for the current position, not
								// all the visible ones.
								for (int i = 0; i < status.getSatelliteCount(); i++) if (status.usedInFix(i)) n++;
								GPSCount = n;
								IsChange = true;
							}
						};
					}
					// Passing TimerHandler makes the callback run on TimerHandler's thread, the
					// same thread as the tick work.
					_LocationManager.registerGnssStatusCallback((GnssStatus.Callback) _GnssCallback, TimerHandler);
				}
			} catch (Exception ex) { }
		} else if (!IsACC && IsLocationStart) {
			StopLocation();
		}
	}

	void StopLocation() {
		try { _LocationManager.removeUpdates(_LocationListener); } catch (Exception ex) { }
		try { if (_GnssCallback != null) _LocationManager.unregisterGnssStatusCallback((GnssStatus.Callback) _GnssCallback); } catch (Exception ex) { }
		IsLocationStart = false;
		IsLocation = false;
		LastLocation = null; // 熄火期间不计里程
		GPSCount = 0;
		IsChange = true;
	}

	LocationListener _LocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Locations that arrive after ACC went off, but before removeUpdates took effect, are
			// dropped.
			if (location == null || !IsACC) return;
			IsLocation = true;
			DWType = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? 1 : 2;
			Lon = location.getLongitude();
			Lat = location.getLatitude();
			// Converts m/s to km/h, e.g. 10 m/s gives 36.
			Speed = Math.round(location.getSpeed() * 3.6f);
			Angle = (int) location.getBearing();
			GPSJD = (int) location.getAccuracy();

			if (LastLocation != null) {
				// 里程：两次定位之间的距离
				MileageRemain += LastLocation.distanceTo(location);
				// Only whole metres are added, e.g. 0.4 left over plus 12.8 new gives 13 added and
				// 0.2 kept.
				long AddMileage = (long) MileageRemain;
				if (AddMileage > 0) {
					MileageRemain -= AddMileage;
					UserInfo.Save(getApplicationContext(), AddMileage);
					UserInfo.Mileage += AddMileage;
				}
				// 驾驶行为：两次定位之间每秒的速度和方向变化
				double Seconds = (location.getTime() - LastLocation.getTime()) / 1000d;
				// Seconds comes from the location timestamps; a location with the same or an
				// earlier time is skipped, which also avoids dividing by zero.
				if (Seconds > 0) {
					if (location.hasSpeed() && LastLocation.hasSpeed()) {
						// For example, going from 5 m/s to 9 m/s in 1 s is 14.4 km/h per second,
						// which counts as rapid acceleration; the same drop counts as hard
						// braking.
						double SpeedChange = (location.getSpeed() - LastLocation.getSpeed()) * 3.6 / Seconds;
						if (SpeedChange >= SpeedAddLimit) DriverData_Speed_Add_Count++;
						if (-SpeedChange >= SpeedRemoveLimit) DriverData_Speed_Remove_Count++;
					}
					if (location.hasBearing() && LastLocation.hasBearing() && Speed >= AngleMinSpeed) {
						float AngleChange = Math.abs(location.getBearing() - LastLocation.getBearing());
						// Takes the short way round, e.g. bearings 350 and 10 differ by 20 rather
						// than 340; 20 degrees in 1 s stays under AngleLimit.
						if (AngleChange > 180) AngleChange = 360 - AngleChange;
						if (AngleChange / Seconds >= AngleLimit) DriverData_Angle_Count++;
					}
				}
			}
			// Kept as the base for the next location; StopLocation clears it, so the first
			// location after a restart adds no distance.
			LastLocation = location;
			IsChange = true;
		}

		@Override public void onStatusChanged(String provider, int status, Bundle extras) { }
		@Override public void onProviderEnabled(String provider) { }
		@Override public void onProviderDisabled(String provider) { }
	};

	// 加速度
	SensorEventListener _SensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Rounding to one decimal means only changes visible at that precision set IsChange.
			String s = String.format(Locale.US, "%.1f,%.1f,%.1f", event.values[0], event.values[1], event.values[2]);
			if (!s.equals(XYZ)) { XYZ = s; IsChange = true; }
		}

		@Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	};

	// 信号：格数（0-4），旧系统为GSM信号ASU
	PhoneStateListener _PhoneStateListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			// API 23 and later report a level, while older systems report the GSM ASU value, so
			// the range of GSMXH depends on the system version.
			GSMXH = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? signalStrength.getLevel() : signalStrength.getGsmSignalStrength();
			IsChange = true;
		}
	};

	// =======================================================================================================================================
	// 服务器连接：有登录用户时连接，连上后登录，登录成功后定时上报
	// =======================================================================================================================================

	void CheckTCP() {
		// UserKey is empty when there is no user ID or no DeviceID; otherwise it is built like
		// "25|abc" from ID 25 and DeviceID abc.
		String UserKey = (UserInfo.ID != 0 && !UserInfo.DeviceID.equals("")) ? UserInfo.ID + "|" + UserInfo.DeviceID : "";
		if (!UserKey.equals(TCPUserKey)) { // 登录、退出或换了用户
			// Any change, including logging out, drops the connection and clears IsRefused so that
			// the new user gets a fresh attempt.
			StopTCP();
			TCPUserKey = UserKey;
			IsRefused = false;
		}
		if (UserKey.equals("") || IsRefused) return;
		if (_TCPClient == null) {
			// Emptied before a new client starts so that bytes from an old session cannot join new
			// frames.
			ReceiveBuffer = new byte[0];
			_TCPClient = new Socket_TCPClient(Config.ServerIP, Config.ServerPort, OfflineSeconds, ConnectHandler, ReceiveHandler);
			_TCPClient.Start();
		} else if (!TCPServer.equals(Config.ServerIP + ":" + Config.ServerPort)) { // 主界面切换了服务器
			_TCPClient.ReInit(Config.ServerIP, Config.ServerPort);
		}
		// Recorded on every tick, so a client created just now with the current server is not
		// re-initialised on the next tick.
		TCPServer = Config.ServerIP + ":" + Config.ServerPort;

		// Reports wait for IsLogin, and the interval is measured from the previous send.
		if (IsLogin && new Date().getTime() - LastReportTime >= ReportSeconds * 1000L) {
			LastReportTime = new Date().getTime();
			_TCPClient.Send(ByteCls.Create_0x03(UserInfo.ID, ByteCls.CreateDataID(), ReportData()));
		}
	}

	void StopTCP() {
		if (_TCPClient != null) {
			_TCPClient.Destroy();
			_TCPClient = null;
		}
		// IsLogin is cleared even when there is no client, so no report is sent until a new login
		// reply arrives.
		IsLogin = false;
	}

	// 上报内容：时间,经度,纬度,速度,方向,ACC,电量,里程
	List<Byte> ReportData() {
		// The timestamp is followed by comma-separated values with coordinates at six decimals,
		// e.g. ...,113.123456,23.123456,36,90,1,80,12345.
		String s = Common.DateToStr(new Date(), "yyyy-MM-dd HH:mm:ss") + "," + String.format(Locale.US, "%.6f,%.6f", Lon, Lat) + "," + Speed + "," + Angle + "," + (IsACC ? 1 : 0) + "," + Battery + "," + UserInfo.Mileage;
		List<Byte> list = new ArrayList<>();
		// Encoded as US-ASCII with one list element per byte, the form ByteCls.Create_0x03 takes.
		for (byte b : s.getBytes(StandardCharsets.US_ASCII)) list.add(b);
		return list;
	}

	Handler ConnectHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (IsDestroy || _TCPClient == null) return;
			// Every connect event drops the login state and any partial data; only what 1 sends
			// the login frame, and other values leave the session logged out.
			IsLogin = false;
			ReceiveBuffer = new byte[0];
			if (msg.what == 1) { // 已连接：登录
				_TCPClient.Send(ByteCls.Create_0x02(UserInfo.ID, ByteCls.CreateDataID(), UserInfo.DeviceID));
			}
		}
	};

	Handler ReceiveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (IsDestroy || msg.obj == null) return;
			byte[] data = (byte[]) msg.obj;
			// Appends the new bytes to the leftovers of earlier messages, because a frame can be
			// split across reads.
			byte[] buffer = Arrays.copyOf(ReceiveBuffer, ReceiveBuffer.length + data.length);
			System.arraycopy(data, 0, buffer, ReceiveBuffer.length, data.length);
			ReceiveBuffer = buffer;
			ReadFrames();
		}
	};

	// 拆包：7e 5e 类型 用户ID(4) DataID 长度(2) 数据 XOR 7f；不完整的帧留到下次，校验不对的丢弃
	void ReadFrames() {
		byte[] b = ReceiveBuffer;
		int p = 0;
		while (b.length - p >= 2) {
			// Bytes before a header are skipped one at a time and dropped when the leftovers are
			// kept.
			if (b[p] != 0x7e || b[p + 1] != 0x5e) { p++; continue; } // 找帧头
			// Ten bytes are needed to read the two-byte big-endian length at offsets 8 and 9.
			if (b.length - p < 10) break;
			int len = ((b[p + 8] & 0xff) << 8) | (b[p + 9] & 0xff);
			// A whole frame is len plus 12 bytes, e.g. len 3 needs 15 bytes from the header; a
			// shorter tail waits for the next read.
			if (b.length - p < len + 12) break; // 等待剩余部分
			byte[] data = Arrays.copyOfRange(b, p + 10, p + 10 + len);
			if (Common.FunXor(data) != b[p + 10 + len] || b[p + 11 + len] != 0x7f) { p++; continue; } // 校验不对：丢弃，从下一个字节找帧头
			OnFrame(b[p + 2], data);
			p += len + 12;
		}
		// Keeps everything from p onward: a partial frame starting at its header, or a single last
		// byte that could still begin one.
		ReceiveBuffer = Arrays.copyOfRange(b, p, b.length);
	}

	void OnFrame(byte type, byte[] data) {
		// Any valid frame, of any type, refreshes ServerAnswerTime, which SendInfo broadcasts.
		ServerAnswerTime = new Date();
		IsChange = true;
		if (type == 0x02 && data.length > 0) { // 登录回应：0成功，1失败，2在另一手机登录
			if (data[0] == 0) {
				IsLogin = true;
				// Zeroing LastReportTime makes CheckTCP send a report on the next tick.
				LastReportTime = 0;
				sendBroadcast(new Intent(Config.APPType + "_LoginOK"));
			} else if (data[0] == 1 || data[0] == 2) {
				// IsRefused keeps CheckTCP from reconnecting until UserKey changes, for example
				// when a different user logs in.
				IsRefused = true;
				StopTCP();
				sendBroadcast(new Intent(Config.APPType + (data[0] == 1 ? "_LoginErr" : "_LoginErr2")));
			}
		}
	}
}
