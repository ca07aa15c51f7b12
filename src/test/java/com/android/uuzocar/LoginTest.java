/*
 * Drives the login-type, web, SMS-login and password-login screens under Robolectric against a
 * VendorServer started fresh for each test. The tests check dialogs, started intents and the saved
 * user. The app's requests run on background threads, so the tests wait, through waitFor, on the
 * server's captured console lines or on a dialog appearing. setUp resets the static Config and
 * UserInfo state that the screens read. Every test depends on that reset.
 */
package com.android.uuzocar;

import static com.android.uuzocar.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynoria.uuzodll.DESEncryptor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.VendorServer;

/** Issue 5 jobs 1-3: the login-type screen, SMS login and password login against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Everything the server prints lands here, and sms(), captchaImages() and console() parse it,
     * so these tests depend on its line formats such as "SMS <mobile> <code>" and lines ending in
     * " image".
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        // startServer repoints every Config address at this instance on free ports, so each test
        // talks to its own server.
        server = startServer(console, 1, null);
        // With IsReadTK false, LoginTypeActivity shows its terms dialog. The first test needs that
        // dialog and then sees the flag turn true after OK.
        Config.IsReadTK = false;
        UserInfo.Clear();
        UserInfo.LoginName = "";
    }

    @After
    public void tearDown() {
        closeScreens();
        server.stop();
    }

    @Test
    public void startShowsTermsThenLoginTypeLeadsToBothLogins() {
        // With the user cleared in setUp, MainActivity starts LoginTypeActivity instead of
        // staying.
        Activity main = launch(MainActivity.class, null).get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginTypeActivity.class.getName(), next.getComponent().getClassName());
        Activity type = launch(LoginTypeActivity.class, next).get();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("欢迎使用UuzoCar", shadowOf(terms).getTitle().toString());
        // its texts take the dialog theme's text colour, which reads on the dialog's dark background
        int readable = terms.getContext().obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary}).getColor(0, 0);
        // The test walks up from the link view: its row's second child is a text, and the first
        // child of the row's parent is the intro text.
        ViewGroup row = (ViewGroup) terms.findViewById(R.id.item_widget_1).getParent();
        assertEquals(readable, ((TextView) ((ViewGroup) row.getParent()).getChildAt(0)).getCurrentTextColor());
        assertEquals(readable, ((TextView) row.getChildAt(1)).getCurrentTextColor());
        terms.findViewById(R.id.item_widget_2).performClick();
        assertEquals("隐私保护指引", shadowOf(type).getNextStartedActivity().getStringExtra("Title"));
        // 退出应用 (BUTTON_NEUTRAL) calls ExitApplication.exit(): it finishes every screen, then System.exit(0); not clicked here.
        assertEquals("退出应用", terms.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // Accepting closes the dialog and records IsReadTK, which later launches read.
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(terms.isShowing());
        assertTrue(Config.IsReadTK);

        // The children of widget_3 are the links: child 0 opens the licence page and child 2 opens
        // the privacy guide, as webPageLoadsItsUrlUnderItsTitle uses.
        LinearLayout links = type.findViewById(R.id.widget_3);
        links.getChildAt(0).performClick();
        assertEquals("软件许可及服务协议", shadowOf(type).getNextStartedActivity().getStringExtra("Title"));
        type.findViewById(R.id.widget_1).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(type).getNextStartedActivity().getComponent().getClassName());
        Activity again = launch(LoginTypeActivity.class, null).get();
        // The latest dialog is still the first one, so the second launch, with IsReadTK now true,
        // showed no new terms dialog.
        assertSame(terms, ShadowAlertDialog.getLatestAlertDialog()); // read once: no second terms dialog
        // widget_1 leads to the SMS login and widget_2 to the password login.
        again.findViewById(R.id.widget_2).performClick();
        assertEquals(Login2Activity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void webPageLoadsItsUrlUnderItsTitle() {
        Activity type = launch(LoginTypeActivity.class, null).get();
        ((LinearLayout) type.findViewById(R.id.widget_3)).getChildAt(2).performClick();
        Intent open = shadowOf(type).getNextStartedActivity();
        Activity web = launch(WebActivity.class, open).get();
        assertEquals("隐私保护指引", ((TextView) web.findViewById(R.id.app_title_center)).getText().toString());
        String url = shadowOf((WebView) web.findViewById(R.id.widget_0)).getLastLoadedUrl();
        // WebActivity loads the Url extra unchanged, and only its prefix is fixed by this test.
        assertEquals(open.getStringExtra("Url"), url);
        assertTrue(url, url.startsWith("https://portal.example/YinSi?"));
    }

    @Test
    public void smsLoginSavesTheUserAndOpensTheMainScreen() throws Exception {
        Activity login = launch(LoginActivity.class, null).get();
        ImageView captcha = login.findViewById(R.id.widget_5);
        // The check waits on both the server's image count and the drawn width, because the 120 px
        // placeholder shows until the background fetch's 100 px image replaces it.
        waitFor(() -> captchaImages() == 1 && captchaWidth(captcha) == 100);
        Bitmap first = ((BitmapDrawable) captcha.getDrawable()).getBitmap();
        captcha.performClick(); // a tap fetches a new captcha
        // The identity check on the bitmap proves the drawable itself changed, not just that the
        // server logged a second image.
        waitFor(() -> captchaImages() == 2 && captchaWidth(captcha) == 100 && ((BitmapDrawable) captcha.getDrawable()).getBitmap() != first);

        setText(login, R.id.widget_1, "13800138000");
        View send = login.findViewById(R.id.widget_3);
        send.performClick(); // no captcha typed
        // This refusal comes from the server after a background request, hence waitFor before
        // pressOk.
        waitFor(() -> showing() != null);
        assertEquals("图形验证码错误，请刷新", pressOk());
        // Decrypting AC2 gives the code the captcha image shows.
        setText(login, R.id.widget_6, DESEncryptor.DesDecrypt(((LoginActivity) login).AC2)); // as read off the image
        send.performClick();
        waitFor(() -> console().contains("SMS 13800138000 "));
        TextView sendText = (TextView) ((LinearLayout) send).getChildAt(0);
        // The pattern accepts 50 to 59, so the wait passes at any tick in the countdown's first
        // ten seconds.
        waitFor(() -> sendText.getText().toString().matches("重新发送\\(5\\d\\)"));
        String code = sms(console, "13800138000", 1);

        ((LinearLayout) login.findViewById(R.id.widget_7)).getChildAt(0).performClick(); // agree
        setText(login, R.id.widget_2, "0000"); // never sent: codes are 1000-9999
        login.findViewById(R.id.widget_4).performClick();
        waitFor(() -> showing() != null);
        assertEquals("短信验证码错误或已失效", pressOk());

        // the refusal ends the countdown: a second request on the same captcha sends a second code
        waitFor(() -> sendText.getText().toString().equals("获取验证码"));
        send.performClick();
        // Two occurrences split the console into three pieces, so a length above 2 means the
        // second code was sent.
        waitFor(() -> console().split("SMS 13800138000 ").length > 2);
        code = sms(console, "13800138000", 2);
        setText(login, R.id.widget_2, code);
        login.findViewById(R.id.widget_4).performClick();
        assertMainScreenOpens(login, "13800138000");
    }

    @Test
    public void smsLoginChecksItsInputs() {
        Activity login = launch(LoginActivity.class, null).get();
        View send = login.findViewById(R.id.widget_3), ok = login.findViewById(R.id.widget_4);
        send.performClick();
        assertEquals("为防止用户信息被盗用，请输入本机号码哦", pressOk());
        setText(login, R.id.widget_1, "1380013800");
        send.performClick();
        assertEquals("正确的手机号码是11位数哦", pressOk());

        setText(login, R.id.widget_1, "");
        ok.performClick();
        assertEquals("为防止用户信息被盗用，请输入本机号码哦", pressOk());
        // Eleven characters with a letter get the same message as ten digits, so the check covers
        // digits as well as length.
        setText(login, R.id.widget_1, "1380013800a");
        ok.performClick();
        assertEquals("正确的手机号码是11位数哦", pressOk());
        setText(login, R.id.widget_1, "13800138000");
        ok.performClick();
        // The mobile now passes, so the empty SMS code field is refused next.
        assertEquals("如没接收到短信，请重新获取哦", pressOk());
        setText(login, R.id.widget_2, "123");
        ok.performClick();
        assertEquals("正确的短信验证码是4位数哦", pressOk());
        setText(login, R.id.widget_2, "1234");
        ok.performClick();
        assertEquals("请先阅读并同意《软件许可及服务协议》和《隐私保护指引》", pressOk());
    }

    @Test
    public void passwordLoginShowsTheServerRefusalThenOpensTheMainScreen() throws Exception {
        // a member with a password, set up on the server as the SMS login and password screens would
        int id = createUser(console, "13900139000").getInt("ID");
        get("a=mp&MemberID=" + enc(String.valueOf(id)) + "&NewPwd=" + enc("pw123456"));

        // The member and password were created straight through the HTTP API, so this screen is
        // the only part of the app under test here.
        Activity login = launch(Login2Activity.class, null).get();
        ((LinearLayout) login.findViewById(R.id.widget_7)).getChildAt(0).performClick(); // agree
        setText(login, R.id.widget_1, "13900139000");
        setText(login, R.id.widget_2, "wrong");
        login.findViewById(R.id.widget_4).performClick();
        // The wrong password is refused by the server, which answers asynchronously.
        waitFor(() -> showing() != null);
        assertEquals("手机号码或密码错误", pressOk());

        setText(login, R.id.widget_2, "pw123456");
        login.findViewById(R.id.widget_4).performClick();
        assertMainScreenOpens(login, "13900139000");
        assertTrue(console().contains("HTTP POST cpwd OK")); // the password goes in a POST body
    }

    @Test
    public void passwordLoginChecksItsInputs() {
        // These checks run in order: empty mobile, wrong length, empty password, then agreement.
        Activity login = launch(Login2Activity.class, null).get();
        View ok = login.findViewById(R.id.widget_4);
        ok.performClick();
        assertEquals("请输入手机号码", pressOk());
        setText(login, R.id.widget_1, "1380013800");
        ok.performClick();
        assertEquals("请输入正确11位数的手机号码", pressOk());
        setText(login, R.id.widget_1, "13800138000");
        ok.performClick();
        assertEquals("请输入登录密码", pressOk());
        // Even a two-letter password passes the local checks, so only the missing agreement stops
        // it.
        setText(login, R.id.widget_2, "pw");
        ok.performClick();
        assertEquals("请先阅读并同意《软件许可及服务协议》和《隐私保护指引》", pressOk());
    }

    /**
     * Waits for the login to start MainActivity, then checks that the login finishes and that the
     * saved "UserInfo" preference is the user ID, the mobile and the rest, separated by "|".
     */
    private void assertMainScreenOpens(Activity login, String mobile) {
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        String saved = login.getSharedPreferences("data", Context.MODE_PRIVATE).getString("UserInfo", "");
        // The ID must be a positive integer without leading zeros: "12|13800138000|x" matches,
        // "0|13800138000|x" does not.
        assertTrue(saved, saved.matches("[1-9]\\d*\\|" + mobile + "\\|.*"));
        // Unlike the first test's launch, a saved user is now present, so MainActivity keeps
        // running.
        Activity main = launch(MainActivity.class, next).get();
        assertFalse(main.isFinishing()); // stays: no hand-over back to login
    }

    /** The stand-in's captcha is 100 px wide, the placeholder shown before it 120. */
    private static int captchaWidth(ImageView v) {
        return ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
    }

    private int captchaImages() {
        // The limit -1 keeps trailing empty pieces, so the count equals the occurrences of "
        // image" followed by a line break: two such lines split into 3 pieces and give 2.
        return console().split(" image\\R", -1).length - 1;
    }

    private String console() {
        return console.toString(StandardCharsets.UTF_8);
    }

    private static String enc(String text) {
        // Parameters are encrypted with the server's own desEncrypt and then URL-encoded, as
        // Base64 may contain '+', '/' and '='.
        return java.net.URLEncoder.encode(VendorServer.desEncrypt(text), StandardCharsets.UTF_8);
    }

    /**
     * The cast covers edit fields too, since they are TextViews.
     */
    private static void setText(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }
}
