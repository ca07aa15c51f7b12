/*
 * Drives the app's real screens under Robolectric against a VendorServer that logs to the console
 * stream. Before each test, setUp starts the server, clears the static UserInfo, creates the
 * MOBILE user on the server and logs it in, so every test begins logged in. The helpers find a
 * showing AlertDialog by its message, click its buttons, type into fields and submit, and read SMS
 * codes out of the server log. Tests then check the dialogs, the started intents, the broadcasts
 * and the UserInfo string saved in Config, and tearDown closes the screens before stopping the
 * server.
 */
package com.android.uuzocar;

import static com.android.uuzocar.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynoria.uuzodll.DESEncryptor;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.VendorServer;

/**
 * Issue 5 jobs 4 (main screen), 6 (account and security), 7 (forced logout), 8 (about) and
 * 9 (tutorials), run on the real screens against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The user's number. Screens show it masked as 139****9000, keeping the first three and last
     * four digits, and sms() finds codes by the marker "SMS " + MOBILE.
     */
    static final String MOBILE = "13900139000";
    /**
     * open() compares each permission request against these arrays in order and tells them apart
     * by identity (permissions == STORAGE), so both must stay distinct array objects.
     */
    static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
    static final String[] LOCATION = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
    /**
     * Receives everything the server prints. sms() counts codes in it, and tests search it for
     * lines such as "HTTP POST mp OK".
     */
    final ByteArrayOutputStream console = new ByteArrayOutputStream();
    VendorServer server;
    Application app;
    JSONObject user;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = startServer(console, 1, null);
        // UserInfo is static and outlives each test in the JVM, so it is cleared before the new
        // user is logged in.
        UserInfo.Clear();
        user = createUser(console, MOBILE);
        UserInfo.LoginOK(app, user);
    }

    @After
    public void tearDown() {
        closeScreens();
        server.stop();
    }

    /** The n-th SMS code the server has sent, once it is there. */
    String sms(int n) {
        // Splitting on the marker yields one more piece than there are occurrences while text
        // follows the last one. For example, n = 2 waits up to 15 s until at least two codes have
        // been logged, then AppTests.sms picks the n-th one.
        waitFor(15000, () -> console.toString().split("SMS " + MOBILE).length > n);
        return AppTests.sms(console, MOBILE, n);
    }

    static String wrong(String code) {
        // Gives a four-digit code that always differs from code: "1001" when code is "1000", and
        // "1000" otherwise.
        return code.equals("1000") ? "1001" : "1000";
    }

    /** The message box showing message, or null. */
    static AlertDialog dialog(String message) {
        // Only dialogs still showing count. String.valueOf turns a null message into "null"
        // instead of throwing, and the first match wins.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                return (AlertDialog) d;
        return null;
    }

    /** Waits for the message box saying message, then clicks its button. */
    static void answer(String message, int button) {
        // The box often follows a server reply, so it is awaited and then looked up again. idle()
        // runs whatever the click posted to the main looper.
        waitFor(15000, () -> dialog(message) != null);
        dialog(message).getButton(button).performClick();
        idle();
    }

    static void ok(String message) {
        answer(message, DialogInterface.BUTTON_POSITIVE);
    }

    /** Types the texts into the fields, clicks the button and answers the message box that follows. */
    static void submit(Activity a, int button, int[] fields, String[] texts, String message) {
        // fields and texts pair up by index, and texts may be longer. The check tables pass rows
        // whose last element is the expected message, which this loop ignores.
        for (int i = 0; i < fields.length; i++) ((EditText) a.findViewById(fields[i])).setText(texts[i]);
        a.findViewById(button).performClick();
        ok(message);
    }

    /** Asks for an SMS code: with no captcha typed the server refuses, then with the one its image shows. */
    static void askSms(Activity a, Supplier<String> ac2) {
        // Waits until the screen holds its encrypted captcha (AC2), then first submits an empty
        // captcha to prove the server rejects it.
        waitFor(() -> !ac2.get().isEmpty());
        submit(a, R.id.widget_3, new int[] { R.id.widget_6 }, new String[] { "" }, "图形验证码错误，请刷新");
        ((EditText) a.findViewById(R.id.widget_6)).setText(DESEncryptor.DesDecrypt(ac2.get()));
        a.findViewById(R.id.widget_3).performClick();
    }

    static String started() {
        // Pops the application's queue of started activities, and throws if nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.app_title_center)).getText().toString();
    }

    /** Opens the main screen and answers its two permission requests as the system does. */
    static MainActivity open(int storage, int location) {
        MainActivity a = launch(MainActivity.class, null).get();
        for (String[] permissions : new String[][] { STORAGE, LOCATION }) {
            // Robolectric records each permission request as a started-for-result intent. Storage
            // must come first and location second.
            Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
            assertArrayEquals(permissions, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
            // One value answers both permissions of a group: 0 is
            // PackageManager.PERMISSION_GRANTED and -1 is PERMISSION_DENIED. It reaches the screen
            // through receiveResult, as the system's answer would.
            int grant = permissions == STORAGE ? storage : location;
            shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { grant, grant }));
        }
        idle();
        return a;
    }

    @Test
    public void mainScreenShowsQrCodeAndLeadsOn() throws Exception {
        MainActivity a = open(0, 0);
        assertFalse(a.isFinishing());
        // the QR code holds the encrypted device ID and the time
        Bitmap qr = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.widget_0)).getDrawable()).getBitmap();
        // Copies the ARGB pixels so ZXing can binarize them. decode throws if no QR code is found.
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText();
        // Only the "DeviceID|" prefix is checked, because the time after it changes from run to
        // run.
        assertTrue(DESEncryptor.DesDecrypt(text).startsWith(UserInfo.DeviceID + "|"));

        // long press on the mileage, confirmed: the service is told to clear it
        ((View) a.findViewById(R.id.widget_13).getParent()).performLongClick();
        ok("确定要清空里程吗？");
        // The newest broadcast is last in the list, so this is the one the confirmed long press
        // just sent.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("UuzoCar_UuzoXGPush", sent.getAction());
        assertEquals("ClearMileage", sent.getStringExtra("act"));

        // long press on the server time, confirmed: the debug row shows
        View debugRow = (View) a.findViewById(R.id.widget_12).getParent().getParent();
        assertEquals(View.GONE, debugRow.getVisibility());
        ((View) a.findViewById(R.id.widget_14).getParent()).performLongClick();
        ok("确定要开启调试信息吗？");
        assertEquals(View.VISIBLE, debugRow.getVisibility());

        // the ways out
        int[] rows = { R.id.widget_20, R.id.widget_22, R.id.widget_28 };
        // rows and screens pair by index. Each click must start exactly its screen, and
        // getNextStartedActivity consumes the intent so the next round sees only its own.
        Class<?>[] screens = { MemberSafeActivity.class, AboutActivity.class, TechActivity.class };
        for (int i = 0; i < rows.length; i++) {
            a.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void promptsOnTheMainScreen() throws Exception {
        // a refused permission is explained, then the requests go on
        open(0, -1);
        // Denying location (-1) brings up the explanation first. Then come the password prompt and
        // the welcome box, in that order, each answered with the positive button.
        ok("你禁止了相关权限，将会影响部分功能，请在UuzoCar应用信息页，允许相关权限");
        // no login password yet: 去设置 opens the password screen
        ok("请设置登录密码，使用密码登录更方便");
        assertEquals(UserPwdActivity.class.getName(), started());
        // first run: 查看教程 opens the tutorial page
        String welcome = "欢迎你使用UuzoCar，为了保证稳定运行，请按照教程的说明进行一些设置";
        ok(welcome);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("手机设置教程", web.getStringExtra("Title"));

        // with a password set there is no password prompt; 我已设置 is remembered
        UserInfo.LoginPwd = "x";
        open(0, 0);
        assertNull(dialog("请设置登录密码，使用密码登录更方便"));
        // The negative button stores "OK" under APPSetTip and closes the welcome box.
        answer(welcome, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("OK", Config.GetData_String(app, "APPSetTip"));
        assertNull(dialog(welcome));
    }

    @Test
    public void loginErrorsFromTheServiceLogOut() throws Exception {
        // Each case pairs a broadcast action with the title its "请重新登录" box must carry.
        String[][] cases = { { "UuzoCar_LoginErr", "提示" }, { "UuzoCar_LoginErr2", "您的帐号在另一手机登录" } };
        for (String[] c : cases) {
            // The previous round logged the user out, so each round logs in again before launching
            // a fresh main screen.
            UserInfo.LoginOK(app, user);
            ActivityController<MainActivity> main = launch(MainActivity.class, null);
            app.sendBroadcast(new Intent(c[0]));
            idle();
            assertEquals(c[1], shadowOf(dialog("请重新登录")).getTitle().toString());
            ok("请重新登录");
            // Logging out sets ID to 0, saves a UserInfo string starting with "0|", finishes the
            // main screen and starts LoginTypeActivity.
            assertEquals(0, UserInfo.ID);
            assertTrue(Config.GetData_String(app, "UserInfo").startsWith("0|"));
            assertTrue(main.get().isFinishing());
            assertEquals(LoginTypeActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
            // The finished screen is destroyed before the next round launches another one.
            main.destroy();
        }
    }

    @Test
    public void accountAndSecurityShowsTheUserAndLogsOut() throws Exception {
        ActivityController<MainActivity> main = launch(MainActivity.class, null);
        main.get().findViewById(R.id.widget_20).performClick();
        // Launches MemberSafeActivity with the very intent the main screen started, as the system
        // would.
        MemberSafeActivity a = launch(MemberSafeActivity.class, shadowOf(main.get()).getNextStartedActivity()).get();
        assertEquals(UserInfo.DeviceID, text(a, R.id.widget_0, 1));
        assertEquals("139****9000", text(a, R.id.widget_1, 1));
        a.findViewById(R.id.widget_3).performClick();
        assertEquals(UserPwdActivity.class.getName(), started());
        a.findViewById(R.id.widget_4).performClick();
        assertEquals(ZXZHActivity.class.getName(), started());

        // the server refuses a logout that does not match the user; then the real one
        UserInfo.LoginName = "13900000000";
        // LoginName no longer matches the server's user, so the logout is refused and ID stays
        // non-zero. With MOBILE restored, the same steps succeed.
        a.findViewById(R.id.widget_40).performClick();
        answer("确定要退出登录吗？", DialogInterface.BUTTON_POSITIVE);
        ok("网络忙，请重新登出");
        assertNotEquals(0, UserInfo.ID);
        UserInfo.LoginName = MOBILE;
        a.findViewById(R.id.widget_40).performClick();
        answer("确定要退出登录吗？", DialogInterface.BUTTON_POSITIVE);
        ok("登出成功");
        assertEquals(0, UserInfo.ID);
        assertTrue(Config.GetData_String(app, "UserInfo").startsWith("0|"));
        assertTrue(a.isFinishing());
        // back on the main screen, which hands over to the login
        main.pause().stop().restart();
        // Restarting the main screen after the logout makes it hand over to the login-type screen.
        assertEquals(LoginTypeActivity.class.getName(), started());
    }

    @Test
    public void loginPasswordIsSetAndChangedWithItsChecks() throws Exception {
        // The user from setUp has no login password, so the screen opens in set mode, with the
        // current-password row (widget_1's parent) and widget_5 hidden.
        UserPwdActivity a = launch(UserPwdActivity.class, null).get();
        assertEquals("设置登录密码", title(a));
        assertEquals(View.GONE, ((View) a.findViewById(R.id.widget_1).getParent()).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.widget_5).getVisibility());
        // Each row holds the new password, the confirmation and the expected message. Rows run
        // from the first rule broken to success, and success finishes the screen.
        String[][] checks = { { "", "", "新的密码不能为空" }, { "12345", "", "新的密码最少6位" }, { "123456", "", "确认密码不能为空" },
                { "123456", "123457", "请确认密码" }, { "123456", "123456", "登录密码设置成功" } };
        for (String[] c : checks) submit(a, R.id.widget_0, new int[] { R.id.widget_2, R.id.widget_3 }, c, c[2]);
        assertTrue(a.isFinishing());
        assertFalse(UserInfo.LoginPwd.isEmpty());
        assertTrue(Config.GetData_String(app, "UserInfo").contains(UserInfo.LoginPwd));

        // LoginPwd is now set, so the same screen opens in change mode with the current-password
        // field.
        a = launch(UserPwdActivity.class, null).get();
        assertEquals("修改登录密码", title(a));
        // Each row holds the current password and the expected message, while the new password and
        // its confirmation are always "abcdef". Only "123456", set above, gets through.
        String[][] change = { { "", "当前密码不能为空" }, { "654321", "当前密码错误" }, { "123456", "登录密码修改成功" } };
        for (String[] c : change) submit(a, R.id.widget_0, new int[] { R.id.widget_1, R.id.widget_2, R.id.widget_3 }, new String[] { c[0], "abcdef", "abcdef" }, c[1]);
        // Queries the server with "abcdef". An "OK" in the reply shows the change reached it.
        assertTrue(get("a=cpwd&Mobile=" + MOBILE + "&Pwd=abcdef").contains("\"OK\""));
        assertTrue(console.toString().contains("HTTP POST mp OK")); // passwords go in a POST body
        // 忘记密码 leads to its own screen
        a = launch(UserPwdActivity.class, null).get();
        a.findViewById(R.id.widget_5).performClick();
        assertEquals(ForgetPwdActivity.class.getName(), started());
        assertTrue(a.isFinishing());
    }

    @Test
    public void forgottenPasswordIsResetBySmsCode() throws Exception {
        ForgetPwdActivity a = launch(ForgetPwdActivity.class, null).get();
        assertEquals("139****9000", ((TextView) a.findViewById(R.id.widget_1)).getText().toString());
        // The send button is the first child of widget_3. Once a code has gone out, its text
        // becomes a "重新发送(" countdown.
        TextView button = (TextView) ((LinearLayout) a.findViewById(R.id.widget_3)).getChildAt(0);
        askSms(a, () -> a.AC2);
        String code = sms(2);
        waitFor(15000, () -> button.getText().toString().startsWith("重新发送("));
        // Each row holds the code, the new password, the confirmation and the expected message.
        // The wrong code is refused by the server, and the right one still works afterwards.
        String[][] checks = { { "", "", "", "如没接收到短信，请重新获取哦" }, { "12a4", "", "", "正确的短信验证码是4位数哦" },
                { code, "12345", "", "新的密码最少6位" }, { code, "123456", "1234567", "请确认密码" }, { wrong(code), "123456", "123456", "短信验证码错误或已失效" },
                { code, "123456", "123456", "登录密码设置成功" } };
        for (String[] c : checks) submit(a, R.id.widget_0, new int[] { R.id.widget_2, R.id.widget_4, R.id.widget_5 }, c, c[3]);
        assertTrue(a.isFinishing());
        // The server now accepts 123456 for this number.
        assertTrue(get("a=cpwd&Mobile=" + MOBILE + "&Pwd=123456").contains("\"OK\""));
        assertTrue(console.toString().contains("HTTP POST fpwd OK"));
    }

    @Test
    public void accountIsCancelledBySmsCodeAfterConfirmation() throws Exception {
        ZXZHActivity a = launch(ZXZHActivity.class, null).get();
        assertEquals("139****9000", ((TextView) a.findViewById(R.id.widget_1)).getText().toString());
        askSms(a, () -> a.AC2);
        String code = sms(2);
        TextView button = (TextView) ((LinearLayout) a.findViewById(R.id.widget_3)).getChildAt(0);
        waitFor(15000, () -> button.getText().toString().startsWith("重新发送("));
        // The third row has the right code but fails because the agreement box (widget_7's first
        // child) is not yet ticked. It is ticked just after.
        String[][] checks = { { "", "如没接收到短信，请重新获取哦" }, { "123", "正确的短信验证码是4位数哦" }, { code, "请勾选同意注销帐号及服务" } };
        for (String[] c : checks) submit(a, R.id.widget_4, new int[] { R.id.widget_2 }, c, c[1]);
        ((LinearLayout) a.findViewById(R.id.widget_7)).getChildAt(0).performClick();
        String confirm = "确定要注销帐号及服务吗？\n注销帐号及服务后，代表你已同意停止使用本软件及服务，并从云帆服务器上永久地删除你的数据，不可恢复。";
        a.findViewById(R.id.widget_4).performClick();
        // Cancelling the confirmation leaves the account as it was.
        answer(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertNotEquals(0, UserInfo.ID);
        // Each code goes through the confirmation. The wrong one is refused and keeps the account;
        // the right one cancels it.
        for (String c : new String[] { wrong(code), code }) {
            ((EditText) a.findViewById(R.id.widget_2)).setText(c);
            a.findViewById(R.id.widget_4).performClick();
            answer(confirm, DialogInterface.BUTTON_POSITIVE);
            ok(c.equals(code) ? "帐号已注销" : "短信验证码错误或已失效");
        }
        // Cancelling logs out the same way a logout does: ID 0, a saved "0|" string and a finished
        // screen.
        assertEquals(0, UserInfo.ID);
        assertTrue(Config.GetData_String(app, "UserInfo").startsWith("0|"));
        assertTrue(a.isFinishing());
    }

    static String text(Activity a, int row, int child) {
        // Reads child number child of the row, which must be a LinearLayout whose child is a
        // TextView, or the cast throws.
        return ((TextView) ((LinearLayout) a.findViewById(row)).getChildAt(child)).getText().toString();
    }

    /** Clicks the row and checks the web page it opens. */
    void page(Activity a, int row, String title, String url) {
        a.findViewById(row).performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(title, web.getStringExtra("Title"));
        // The URL is checked by prefix only, because parameters follow the "?".
        assertTrue(web.getStringExtra("Url").startsWith(url));
    }

    Intent chooser(Activity a, int row) {
        a.findViewById(row).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The row must start a chooser, and the intent it wraps is returned for inspection.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aboutShowsVersionAndLeadsToStorePagesAndMail() {
        AboutActivity a = launch(AboutActivity.class, null).get();
        // Both rows show the package version name "1.0", the first with a "Version " prefix.
        assertEquals("Version 1.0", text(a, R.id.widget_0, 2));
        assertEquals("1.0", text(a, R.id.widget_8, 1));
        assertEquals("market://details?id=com.android.uuzocar", chooser(a, R.id.widget_2).getDataString());
        page(a, R.id.widget_4, "示例软件许可及服务协议", "https://vendor.example/TK?");
        page(a, R.id.widget_5, "示例隐私保护指引", "https://vendor.example/YinSi?");
        page(a, R.id.widget_6, "关于我们", "https://vendor.example/About?");
        assertEquals("mailto:cs@vendor.example", chooser(a, R.id.widget_7).getDataString());
    }

    @Test
    public void ratingPrefersTheSamsungStoreAndWithoutAppsToasts() {
        AboutActivity a = launch(AboutActivity.class, null).get();
        PackageInfo samsung = new PackageInfo();
        samsung.packageName = "com.sec.android.app.samsungapps";
        // Once that store's package is installed, rating starts its Main activity directly instead
        // of a chooser.
        shadowOf(app.getPackageManager()).installPackage(samsung);
        a.findViewById(R.id.widget_2).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("com.sec.android.app.samsungapps.Main", store.getComponent().getClassName());
        assertEquals("http://www.samsungapps.com/appquery/appDetail.as?appId=com.android.uuzocar", store.getDataString());
        // no store and no mail app installed
        shadowOf(app.getPackageManager()).removePackage(samsung.packageName);
        // With activity checking on, a start that no activity resolves throws
        // ActivityNotFoundException. Each screen then shows a toast instead.
        shadowOf(app).checkActivities(true);
        a.findViewById(R.id.widget_2).performClick();
        assertEquals("你的手机没有安装应用商店", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.widget_7).performClick();
        assertEquals("你的手机没有安装邮件发送软件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tutorialsOpenTheirPages() {
        TechActivity a = launch(TechActivity.class, null).get();
        // Each tutorial row opens WebActivity with its own title and URL prefix.
        page(a, R.id.widget_1, "手机绑定教程", "https://portal.example/Tech_Car?");
        page(a, R.id.widget_2, "手机设置教程", "https://portal.example/APPSet_Car?");
        page(a, R.id.widget_3, "使用场景", "https://portal.example/UseCase?");
    }
}
