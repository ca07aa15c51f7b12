package com.android.uuzocar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.cynoria.uuzodll.DESEncryptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.VendorServer;

/** What the app's tests share: the main looper, the message box in front and the server stand-in. */
final class AppTests {
    private AppTests() {
    }

    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /** Builds and shows a screen (intent may be null), which closeScreens() destroys when the test ends. */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    /**
     * Destroys the screens the test left open. Their countdown threads and late server answers would
     * otherwise post to the main looper while Robolectric sets up the next test, and fail it.
     */
    static void closeScreens() {
        for (ActivityController<?> controller : screens)
            if (!controller.get().isDestroyed()) controller.destroy();
        screens.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        waitFor(20000, condition);
    }

    /** Idles the main looper until condition holds; fails after millis. */
    static void waitFor(long millis, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out");
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The message box in front (not a progress dialog), or null. */
    static AlertDialog showing() {
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }

    /** The message of the dialog in front, which OK then closes. */
    static String pressOk() {
        AlertDialog d = showing();
        assertNotNull("no dialog", d);
        String message = shadowOf(d).getMessage().toString();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return message;
    }

    /** Starts the server stand-in on free ports, printing to console, and points Config's addresses at it. */
    static VendorServer startServer(OutputStream console, int version, File apk) throws Exception {
        VendorServer server = new VendorServer(new PrintStream(console, true, "UTF-8"), version, apk);
        server.start(0, 0);
        Config.ServiceUrl = Config.ServiceUrl_1 = Config.ServiceUrl_2 = Config.ServiceUrl_3 = "http://127.0.0.1:" + server.httpPort() + "/";
        Config.ServerIP = Config.ServerIP_1 = Config.ServerIP_2 = Config.ServerIP_3 = "127.0.0.1";
        Config.ServerPort = server.tcpPort();
        return server;
    }

    /** The stand-in's answer to an HTTP API query. */
    static String get(String query) throws Exception {
        try (InputStream in = new URL(Config.ServiceUrl + "?" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The Content of the stand-in's answer, which must be OK. */
    static JSONObject content(String query) throws Exception {
        JSONObject answer = new JSONObject(get(query));
        assertEquals("OK", answer.getString("Status"));
        return answer.optJSONObject("Content");
    }

    /** The n-th SMS code the stand-in has sent to mobile, as its console shows it. */
    static String sms(ByteArrayOutputStream console, String mobile, int n) {
        Matcher m = Pattern.compile("SMS " + mobile + " (\\d{4})").matcher(console.toString(StandardCharsets.UTF_8));
        for (int i = 0; i < n; i++) assertTrue(m.find());
        return m.group(1);
    }

    /** A new user on the stand-in, signed up by SMS code through its HTTP API as LoginActivity does; its Content. */
    static JSONObject createUser(ByteArrayOutputStream console, String mobile) throws Exception {
        JSONObject cu = content("a=cu&Type=Android_UuzoCar");
        content("a=gvc&Mobile=" + mobile + "&AC=" + cu.getString("AC") + "&Code=" + DESEncryptor.DesDecrypt(cu.getString("AC2")));
        return content("a=cvc&Mobile=" + mobile + "&Code=" + sms(console, mobile, 1));
    }
}
