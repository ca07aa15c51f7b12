/*
 * Robolectric tests that run UuzoService against a vendor server started fresh for each test. The
 * tests feed the service battery broadcasts, GPS and network fixes, signal, GNSS and accelerometer
 * events, then read its state back from the main screen, from its _UpdateInfo broadcasts and from
 * the server's console log. Each test sets up the user before StartService, so the service
 * connects with that user's ID and device ID. Unplugging the charger stands for ignition off,
 * which stops positioning. tearDown closes screens before destroying the service and stops the
 * server last.
 */
package com.android.uuzocar;

import static com.android.uuzocar.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.telephony.*;
import android.view.View;
import android.widget.TextView;

import com.cynoria.uuzodll.Common;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.regex.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import stub.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class UuzoServiceTest {
	Application app;
	/**
	 * Collects the server's log; the tests search it for the TCP login and REPORT lines.
	 */
	ByteArrayOutputStream console = new ByteArrayOutputStream();
	VendorServer server;
	/**
	 * Null until StartService runs, which is why tearDown checks it before destroying.
	 */
	ServiceController<UuzoService> service;
	Sensor accelerometer;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = startServer(console, 1, null);
		// UserInfo's fields are static and outlive a test, so they are cleared and the cleared
		// state is saved before each test.
		UserInfo.Clear();
		UserInfo.Save(app, 0);
		Config.SetData_String(app, "APPSetTip", "OK");
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// Registered with the sensor manager so the service can find an accelerometer and the
		// event sent in mainScreenShowsTheServiceStatus reaches its listener.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
	}

	@After
	public void tearDown() {
		closeScreens();
		if (service != null) service.destroy();
		server.stop();
	}

	/** The service as UuzoApplication starts it. */
	void StartService() {
		// Takes the start intent the application queued instead of building one, so the service
		// gets the same intent as in the app; startCommand(0, 1) passes no flags and start id 1.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UuzoService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(UuzoService.class, started).create().startCommand(0, 1);
	}

	/** A new user on the server stand-in, through its HTTP API as the login screen does it. */
	JSONObject CreateUser(String mobile) throws Exception {
		// The server registers the user first; LoginOK then stores its answer, so a service
		// started afterwards logs in with that ID and device ID.
		JSONObject user = createUser(console, mobile);
		UserInfo.LoginOK(app, user);
		return user;
	}

	void Battery(int level, int plugged) {
		// Level is out of scale 200 and temperature is in tenths of a degree, so level 150 reads
		// as 75% and 315 as 31.5℃. Plugged 0 means unplugged. The broadcast is sticky, so a
		// receiver registered later still gets the last state.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
		idle();
	}

	/** A fix so many metres north and east of 30N 120E, at second t. */
	void Fix(String provider, double north, double east, float kmh, float bearing, int t) {
		Location l = new Location(provider);
		// Uses about 111 km per degree of latitude and, at 30N, about 96 km per degree of
		// longitude: 10 m north adds 10/111000 ≈ 0.00009°.
		l.setLatitude(30 + north / 111000);
		l.setLongitude(120 + east / 96000);
		if (provider.equals(LocationManager.GPS_PROVIDER)) { // 网络定位没有速度和方向
			// Speed is stored in m/s: 36 km/h becomes 10 m/s.
			l.setSpeed(kmh / 3.6f);
			l.setBearing(bearing);
		}
		l.setAccuracy(8);
		// Wall-clock time and elapsed time both advance by t seconds, so the gap between two fixes
		// equals the difference of their t values.
		l.setTime(1_700_000_000_000L + t * 1000L);
		l.setElapsedRealtimeNanos(t * 1_000_000_000L);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Runs the queued location callbacks so the fix is handled before Fix returns.
		idle();
	}

	/** The service's answer to _GetInfo. */
	Intent Info() {
		app.sendBroadcast(new Intent(Config.APPType + "_GetInfo"));
		idle();
		return LastBroadcast("_UpdateInfo");
	}

	/**
	 * Scans from the newest broadcast, so it returns the service's latest answer, or null if none
	 * was sent.
	 */
	Intent LastBroadcast(String action) {
		List<Intent> list = shadowOf(app).getBroadcastIntents();
		for (int i = list.size() - 1; i >= 0; i--)
			if ((Config.APPType + action).equals(list.get(i).getAction())) return list.get(i);
		return null;
	}

	int Count(String action) {
		int n = 0;
		// Counts every matching broadcast since the test began, whoever sent it.
		for (Intent i : shadowOf(app).getBroadcastIntents()) if ((Config.APPType + action).equals(i.getAction())) n++;
		return n;
	}

	static void ClickOK(String title, String message) {
		// Uses the newest alert dialog; the idle() after the click makes sure its handler has run
		// when ClickOK returns.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(d).getTitle().toString());
		assertEquals(message, shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String Text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void mainScreenShowsTheServiceStatus() throws Exception {
		CreateUser("13800000001");
		StartService();
		Battery(150, BatteryManager.BATTERY_PLUGGED_AC);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(),
				CellSignalStrengthGsmBuilder.newBuilder().setRssi(-73).build(), new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
				new CellSignalStrengthLte(), new CellSignalStrengthNr()));
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0.12f, 9.81f, -0.3f}).build());
		Fix(LocationManager.GPS_PROVIDER, 0, 0, 36, 90, 0);
		GnssStatus.Builder gnss = new GnssStatus.Builder(); // 9颗卫星，7颗用于定位
		// Adds nine GPS satellites with the same signal and position; usedInFix is true only for
		// the first seven, which the screen shows as 7个.
		for (int i = 1; i <= 9; i++) gnss.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, i <= 7, false, 0, false, 0);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(gnss.build());

		MainActivity main = launch(MainActivity.class, null).get();
		idle();
		// 75% is 150 of scale 200 and 31.5℃ is 315 tenths. 8米 is the fix's accuracy. 120.0,30.0
		// puts longitude first. The accelerometer readings show one decimal: 0.12 → 0.1 and 9.81 →
		// 9.8.
		assertEquals("75%", Text(main, R.id.widget_2));
		assertEquals("31.5℃", Text(main, R.id.widget_3));
		assertEquals("启动", Text(main, R.id.widget_4));
		assertEquals("GPS定位", Text(main, R.id.widget_5));
		assertEquals("7个", Text(main, R.id.widget_6));
		assertEquals("8米", Text(main, R.id.widget_7));
		assertEquals("4", Text(main, R.id.widget_8));
		assertEquals("120.0,30.0", Text(main, R.id.widget_9));
		assertEquals("36KM/H", Text(main, R.id.widget_10));
		assertEquals("90°", Text(main, R.id.widget_11));
		assertEquals("0.1,9.8,-0.3_0_0_0", Text(main, R.id.widget_12));

		// 熄火：停止定位
		Battery(150, 0);
		// The status is polled until the service's change reaches the screen.
		waitFor(() -> Text(main, R.id.widget_4).equals("熄火"));
		assertEquals("熄火是不定位的哦", Text(main, R.id.widget_5));
	}

	@Test
	public void serverGetsTheLoginAndReportsAtTheInterval() throws Exception {
		CreateUser("13800000002");
		StartService();
		Battery(90, BatteryManager.BATTERY_PLUGGED_USB);
		Fix(LocationManager.GPS_PROVIDER, 0, 0, 54, 180, 0);
		// Timing starts only after the first report, so the gap to the second report measures one
		// report interval.
		waitFor(() -> server.reports().size() == 1);
		long first = System.currentTimeMillis();
		assertTrue(console.toString().contains("TCP login " + UserInfo.ID + " " + UserInfo.DeviceID + " status 0"));
		Matcher m = Pattern.compile("REPORT " + UserInfo.ID + " (\\S+ \\S+)").matcher(console.toString());
		assertTrue(m.find());
		// The capture holds the date, a space and the comma list. f[0] is the timestamp, followed
		// by longitude and latitude to six places, speed 54 and bearing 180. The 45 matches level
		// 90 of scale 200.
		String[] f = m.group(1).split(",");
		assertNotNull(Common.StrToDate(f[0], "yyyy-MM-dd HH:mm:ss"));
		assertEquals(Arrays.asList("120.000000", "30.000000", "54", "180", "1", "45", "0"), Arrays.asList(f).subList(1, f.length));
		waitFor(() -> server.reports().size() == 2);
		// Two seconds of slack below ReportSeconds allow for when the first report was noticed.
		assertTrue(System.currentTimeMillis() - first > (UuzoService.ReportSeconds - 2) * 1000L);
	}

	@Test
	public void mileageAndDriverCountsFollowTheFixes() throws Exception {
		StartService();
		Battery(100, BatteryManager.BATTERY_PLUGGED_AC);
		String gps = LocationManager.GPS_PROVIDER;
		Fix(gps, 0, 0, 0, 0, 0);
		Fix(gps, 10, 0, 20, 0, 1);   // +20KM/H：急加速
		Fix(gps, 25, 0, 25, 0, 2);
		Fix(gps, 40, 10, 50, 90, 3); // +25KM/H：急加速；50KM/H下转90°：急转弯
		Fix(gps, 40, 25, 30, 90, 4); // -20KM/H：急刹车
		Fix(gps, 40, 35, 28, 20, 6); // 2秒转70°，慢慢减速：都不算
		// No speed is set on a network fix, so the step from 28 km/h to none is not counted as a
		// harsh brake; the fix still adds 10 m.
		Fix(LocationManager.NETWORK_PROVIDER, 40, 45, 0, 0, 7);
		Intent info = Info();
		assertEquals(2, info.getIntExtra("DWType", 0));
		assertEquals(2, info.getIntExtra("DriverData_Speed_Add_Count", 0));
		assertEquals(1, info.getIntExtra("DriverData_Speed_Remove_Count", 0));
		assertEquals(1, info.getIntExtra("DriverData_Angle_Count", 0));
		assertEquals(78, info.getLongExtra("Mileage", 0), 1); // 10+15+18+15+10+10 米

		// 熄火期间不定位，再启动后的第一个定位不计入里程
		Battery(100, 0);
		// Taken while the ignition is off, so this fix adds no mileage.
		Fix(gps, 500, 45, 0, 0, 50);
		Battery(100, BatteryManager.BATTERY_PLUGGED_AC);
		// First fix after the ignition comes back on: its 960 m jump is not added. Only the next
		// 100 m counts, giving 78 + 100 = 178.
		Fix(gps, 1000, 45, 0, 0, 100);
		Fix(gps, 1100, 45, 0, 0, 110);
		long mileage = Info().getLongExtra("Mileage", 0);
		assertEquals(178, mileage, 1);
		// Zeroing the field and reloading it from storage shows the mileage was saved, not only
		// kept in memory.
		UserInfo.Mileage = 0;
		UserInfo.Init(app);
		assertEquals(mileage, UserInfo.Mileage);
	}

	@Test
	public void longPressOnTheMileageClearsIt() throws Exception {
		CreateUser("13800000003");
		// Set before the service starts; 12345 m shows as 12.3KM, with one decimal of kilometres.
		UserInfo.Mileage = 12345;
		StartService();
		MainActivity main = launch(MainActivity.class, null).get();
		idle();
		assertEquals("12.3KM", Text(main, R.id.widget_13));
		((View) main.findViewById(R.id.widget_13).getParent()).performLongClick();
		ClickOK("提示", "确定要清空里程吗？");
		waitFor(() -> Text(main, R.id.widget_13).equals("0.0KM"));
		UserInfo.Mileage = 5;
		// Reloading gives 0 instead of 5, so the cleared mileage was saved.
		UserInfo.Init(app);
		assertEquals(0, UserInfo.Mileage);
	}

	@Test
	public void loginAnswersReachTheMainScreen() throws Exception {
		JSONObject user = CreateUser("13800000004");
		StartService();
		ActivityController<MainActivity> first = launch(MainActivity.class, null);
		MainActivity main = first.get();
		// 0：登录成功，主界面重新获取数据，显示服务器回应时间
		waitFor(() -> Count("_LoginOK") == 1 && Text(main, R.id.widget_14).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(2, Count("_GetInfo"));

		// 2：同一帐号在另一手机登录
		try (Socket other = new Socket("127.0.0.1", server.tcpPort())) {
			// A second socket sends a login frame for the same ID and device ID, which leads to
			// answer 2 for the running service.
			other.getOutputStream().write(ByteCls.Create_0x02(UserInfo.ID, 1, UserInfo.DeviceID));
			waitFor(() -> Count("_LoginErr2") == 1);
		}
		ClickOK("您的帐号在另一手机登录", "请重新登录");
		// OK in that dialog logs the user out, leaving ID 0.
		assertEquals(0, UserInfo.ID);
		first.destroy();

		// 1：登录被拒（设备ID不符）
		UserInfo.LoginOK(app, user);
		// The device ID no longer matches what the server registered, which brings answer 1.
		UserInfo.DeviceID = "00:00:00:00:00:00";
		launch(MainActivity.class, null);
		waitFor(() -> Count("_LoginErr") == 1);
		ClickOK("提示", "请重新登录");
		assertEquals(0, UserInfo.ID);

		// 下一个用户登录后重新连接
		UserInfo.LoginOK(app, user);
		waitFor(() -> Count("_LoginOK") == 2);
	}

	@Test
	public void tornAndCorruptFramesFromTheServer() throws Exception {
		// Port 0 picks a free loopback port. The 50 ms accept timeout makes each accept inside
		// waitFor fail fast instead of blocking.
		try (ServerSocket fake = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			fake.setSoTimeout(50);
			Config.ServerPort = fake.getLocalPort();
			// Matches the ID 7 that the frames below are addressed to.
			UserInfo.ID = 7;
			UserInfo.DeviceID = "AA";
			StartService();
			// An array, so the lambda can store the accepted socket.
			Socket[] conn = new Socket[1];
			waitFor(() -> {
				try {
					conn[0] = fake.accept();
					return true;
				} catch (IOException e) {
					return false;
				}
			});
			try (Socket s = conn[0]) {
				waitFor(() -> {
					try {
						return s.getInputStream().available() >= 16; // 登录帧
					} catch (IOException e) {
						return false;
					}
				});
				// Payloads 1 and 2 would be the refused and other-phone answers; both frames are
				// damaged, and the zero error counts below show the service dropped them.
				byte[] badXor = VendorServer.frame(2, 7, 1, new byte[] {1});
				badXor[11] ^= 0x55;
				byte[] badTail = VendorServer.frame(2, 7, 1, new byte[] {2});
				badTail[12] = 0;
				byte[] ok = VendorServer.frame(2, 7, 1, new byte[] {0});
				OutputStream out = s.getOutputStream();
				out.write(badXor);
				out.write(badTail);
				// Sends only the first 5 bytes of the good frame, a torn frame the service has to
				// hold until the rest arrives.
				out.write(ok, 0, 5);
				out.flush();
				Thread.sleep(500);
				// An answer time in 1900-01-01 means no server answer has been accepted yet.
				assertTrue(Info().getStringExtra("ServerAnswerTime").startsWith("1900-01-01"));
				assertEquals(0, Count("_LoginOK"));
				out.write(ok, 5, ok.length - 5);
				out.flush();
				waitFor(() -> Count("_LoginOK") == 1);
				assertEquals(0, Count("_LoginErr") + Count("_LoginErr2"));
			}
		}
	}

	@Test
	public void byteClsFramesHaveHeadLengthXorAndTail() {
		// Layout: 0x7e 0x5e, the type, a big-endian 4-byte ID (0x01020304), the second argument, a
		// 2-byte length, the payload, the XOR of the payload bytes, then 0x7f. For 0x02 the length
		// reads 4 and two zero bytes follow "AB"; the zeros leave the XOR unchanged.
		assertArrayEquals(new byte[] {0x7e, 0x5e, 2, 1, 2, 3, 4, 5, 0, 4, 'A', 'B', 0, 0, 'A' ^ 'B', 0x7f}, ByteCls.Create_0x02(0x01020304L, 5, "AB"));
		List<Byte> payload = Arrays.asList((byte) '1', (byte) ',', (byte) '2');
		// ID 256 becomes 0,0,1,0 and the three payload bytes give a length of 0,3.
		assertArrayEquals(new byte[] {0x7e, 0x5e, 3, 0, 0, 1, 0, 6, 0, 3, '1', ',', '2', '1' ^ ',' ^ '2', 0x7f}, ByteCls.Create_0x03(256, 6, payload));
	}
}
