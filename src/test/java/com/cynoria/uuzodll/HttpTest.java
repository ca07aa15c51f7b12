/*
 * Runs the library's HTTP helpers against a JDK HttpServer on loopback, whose handlers run on a
 * cached pool. Every Handler message the helpers post is copied into got. Text requests report
 * ReturnValue and Cookies in the message data, images a Bitmap in obj, and downloads their
 * progress in arg1 and arg2. send writes each body in two halves, and /files/hold paths block
 * between the halves until release is counted down. That freezes a download at 50% for the
 * progress and cancel tests.
 */
package com.cynoria.uuzodll;

import static com.cynoria.uuzodll.LibTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The library's HTTP jobs (HttpCls, HttpCls2, GetHttpImage, DownFile, UpdateCls2) and MD5Util, on a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    /**
     * Download targets go here and are deleted after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    HttpServer server;
    /**
     * Runs the server's exchanges and the raw socket in httpCls2CookiesGetAndPost; shutdownNow in
     * tearDown interrupts any handler still waiting on release.
     */
    ExecutorService pool = Executors.newCachedThreadPool();
    String url;
    /**
     * Counting it down once lets every held /files/hold response finish.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final List<Message> got = new ArrayList<>();
    final Handler h = new Handler(Looper.getMainLooper()) {
        // Stores a copy, because the looper recycles a Message after handleMessage returns and
        // would clear the recorded fields.
        @Override public void handleMessage(Message m) { got.add(Message.obtain(m)); }
    };

    @Before
    public void setUp() throws Exception {
        server = loopbackServer();
        server.setExecutor(pool);
        // "/echo": method, query, form body and Cookie header; it sets two cookies.
        server.createContext("/echo", x -> {
            // Joins method, query, request body and Cookie header with spaces, so a GET with no
            // body gives two spaces in a row.
            String body = x.getRequestMethod() + " " + x.getRequestURI().getQuery() + " "
                    + new String(x.getRequestBody().readAllBytes(), "UTF-8") + " " + x.getRequestHeaders().getFirst("Cookie");
            x.getResponseHeaders().add("Set-Cookie", "sid=ab; Path=/");
            x.getResponseHeaders().add("Set-Cookie", "u=1");
            send(x, 200, body.getBytes("UTF-8"), false);
        });
        server.createContext("/err", x -> send(x, 500, "no".getBytes(), false));
        server.createContext("/slow", x -> {
            try { Thread.sleep(3000); } catch (InterruptedException e) { }
            send(x, 200, "late".getBytes(), false);
        });
        server.createContext("/img.png", x -> send(x, 200, png(3, 2), false));
        // "/files/...": 2048 bytes; "/files/hold/..." waits for release after the first half.
        server.createContext("/files", x -> send(x, 200, new byte[2048], x.getRequestURI().getPath().contains("hold")));
        server.start();
        url = url(server);
    }

    void send(com.sun.net.httpserver.HttpExchange x, int code, byte[] b, boolean hold) throws java.io.IOException {
        // The full length is declared first, so a client can compute progress while only half has
        // arrived: 2048 bytes go out as 1024, then the rest.
        x.sendResponseHeaders(code, b.length);
        OutputStream os = x.getResponseBody();
        os.write(b, 0, b.length / 2);
        os.flush();
        // An interrupted wait falls through and finishes the body.
        if (hold) try { release.await(); } catch (InterruptedException e) { }
        os.write(b, b.length / 2, b.length - b.length / 2);
        os.close();
    }

    @After
    public void tearDown() {
        server.stop(0);
        pool.shutdownNow();
    }

    private String value(int i) { return got.get(i).getData().getString("ReturnValue"); }

    @Test
    public void httpClsGetAndPost() throws Exception {
        new HttpCls(h, "g", 0, "", url + "echo?a=1", "Get", null).Begin();
        waitFor(() -> got.size() == 1);
        assertEquals("g", got.get(0).obj);
        // Query a=1, an empty body and no Cookie header.
        assertEquals("GET a=1  null", value(0));
        // Parameters alternate name and value and are form-encoded as UTF-8, so 中 becomes
        // %E4%B8%AD and 5 becomes "5".
        new HttpCls(h, "p", 0, "", url + "echo", "Post", new Object[] {"n", 5, "t", "中"}).Begin();
        waitFor(() -> got.size() == 2);
        assertEquals("p", got.get(1).obj);
        assertEquals("POST null n=5&t=%E4%B8%AD null", value(1));
    }

    @Test
    public void httpClsNetErrorAndParms() throws Exception {
        new HttpCls(h, "e", 0, "", url + "err", "Get", null).Begin();
        new HttpCls(h, "e", 0, "", "http://127.0.0.1:1/", "Post", null).Begin();
        // "post" in any case posts; an odd trailing element is not sent
        new HttpCls(h, "o", 0, "", url + "echo", "post", new Object[] {"a", 1, "b"}).Begin();
        waitFor(() -> got.size() == 3);
        List<String> v = new ArrayList<>();
        for (int i = 0; i < 3; i++) v.add(value(i));
        // Status 500 and a refused connection both give NetError; the three answers arrive in no
        // fixed order, so the values are checked as a set.
        assertEquals(2, v.stream().filter("NetError"::equals).count());
        assertTrue(v.contains("POST null a=1 null"));
    }

    @Test
    public void httpCls2CookiesGetAndPost() throws Exception {
        // a raw answer: the JDK's HttpServer would spell the header "Set-cookie"
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        pool.submit((Callable<Void>) () -> {
            try (Socket c = ss.accept()) {
                String l, cookie = "";
                BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
                while (!(l = r.readLine()).isEmpty()) if (l.startsWith("Cookie: ")) cookie = l.substring(8);
                // Connection: close with no length, so the body ends when the socket closes.
                c.getOutputStream().write(("HTTP/1.1 200 OK\r\nSet-Cookie: sid=ab; Path=/\r\n"
                        + "Connection: close\r\n\r\nGET\n" + cookie).getBytes());
            }
            return null;
        });
        // 10 is the time limit in seconds, and k=v goes out as the Cookie header.
        new HttpCls2(RuntimeEnvironment.getApplication(), h, "g", 0, "", "http://127.0.0.1:" + ss.getLocalPort() + "/", "Get", null, 10, "k=v").Begin();
        waitFor(() -> got.size() == 1);
        ss.close();
        assertEquals("g", got.get(0).obj);
        // The body "GET\n" + "k=v" comes back as "GET\nk=v\n", with a newline after each line
        // read.
        assertEquals("GET\nk=v\n", value(0));
        // Cookies keeps name=value pairs, each ended by "; ", and drops attributes such as Path.
        assertEquals("sid=ab; ", got.get(0).getData().getString("Cookies"));
        new HttpCls2(RuntimeEnvironment.getApplication(), h, "p", 0, "", url + "echo", "Post", new Object[] {"n", "中"}, 10, "k=v").Begin();
        waitFor(() -> got.size() == 2);
        assertEquals("POST null n=%E4%B8%AD k=v", value(1));
        // Both Set-Cookie headers from /echo are kept, in order.
        assertEquals("sid=ab; u=1; ", got.get(1).getData().getString("Cookies"));
    }

    @Test
    public void httpCls2TimeLimitAndErrors() throws Exception {
        // the limit passes before /slow answers: NetError once, the late answer dropped
        HttpCls2 slow = new HttpCls2(RuntimeEnvironment.getApplication(), h, "s", 0, "", url + "slow", "Get", null, 2);
        long t0 = System.currentTimeMillis();
        slow.Begin();
        waitFor(() -> got.size() == 1);
        // The answer comes in under 2.5 s although /slow sleeps 3 s, so the 2 s limit ended the
        // wait.
        assertTrue(System.currentTimeMillis() - t0 < 2500);
        assertEquals("NetError", value(0));
        assertEquals("", got.get(0).getData().getString("Cookies"));
        // Joining the thread gives the late answer time to arrive; got still holding one message
        // shows it was dropped.
        slow.join(10000);
        waitFor(() -> true);
        assertEquals(1, got.size());
        // status 500 and a refused connection, GET and POST
        new HttpCls2(RuntimeEnvironment.getApplication(), h, "e", 0, "", url + "err", "Get", null, 10).Begin();
        new HttpCls2(RuntimeEnvironment.getApplication(), h, "e", 0, "", url + "err", "Post", null, 10).Begin();
        new HttpCls2(RuntimeEnvironment.getApplication(), h, "e", 0, "", "http://127.0.0.1:1/", "Get", null, 10).Begin();
        waitFor(() -> got.size() == 4);
        for (int i = 1; i < 4; i++) assertEquals("NetError", value(i));
    }

    @Test
    public void getHttpImage() throws Exception {
        Bundle b = new Bundle();
        b.putString("k", "v");
        new GetHttpImage(RuntimeEnvironment.getApplication(), h, 7, 8, 9, 0, url + "img.png", b).Begin();
        new GetHttpImage(RuntimeEnvironment.getApplication(), h, 3, 4, 5, 0, url + "missing.png").Begin();
        waitFor(() -> got.size() == 2);
        // The two requests finish in either order; their what values tell them apart.
        Message ok = got.get(0).what == 7 ? got.get(0) : got.get(1), bad = got.get(0).what == 7 ? got.get(1) : got.get(0);
        assertEquals(3, ((Bitmap) ok.obj).getWidth());
        assertEquals(2, ((Bitmap) ok.obj).getHeight());
        assertEquals(8, ok.arg1);
        assertEquals(9, ok.arg2);
        // The Bundle passed in comes back as the message data.
        assertEquals("v", ok.getData().getString("k"));
        // A 404 gives a null obj but keeps the caller's what, arg1 and arg2.
        assertNull(bad.obj);
        assertEquals(3, bad.what);
        assertEquals(4, bad.arg1);
        assertEquals(5, bad.arg2);
    }

    @Test
    public void downFile() throws Exception {
        // The a/b folders don't exist yet, so the successful download shows DownFile creates them.
        File dir = new File(tmp.getRoot(), "a/b");
        new DownFile(RuntimeEnvironment.getApplication(), h, 6, 0, url + "files/x.bin", dir.getPath(), "y.bin").Begin();
        // arg1 is 1 on progress messages; the wait ends at the first message with any other value.
        waitFor(() -> !got.isEmpty() && got.get(got.size() - 1).arg1 != 1);
        Message last = got.get(got.size() - 1);
        assertEquals(6, last.what);
        // arg1 2 means finished, with arg2 at 100 percent; the first message was progress.
        assertEquals(2, last.arg1);
        assertEquals(100, last.arg2);
        assertEquals(1, got.get(0).arg1);
        assertEquals(2048, new File(dir, "y.bin").length());
    }

    @Test
    public void downFileNameAndFailure() throws Exception {
        Bundle b = new Bundle();
        b.putInt("id", 4);
        String dir = tmp.getRoot().getPath();
        // An empty name makes DownFile take the URL's last segment, z.bin.
        new DownFile(RuntimeEnvironment.getApplication(), h, 1, 0, url + "files/z.bin", dir, "", b).Begin();
        waitFor(() -> !got.isEmpty() && got.get(got.size() - 1).arg1 != 1);
        assertEquals(2, got.get(got.size() - 1).arg1);
        assertEquals(4, got.get(got.size() - 1).getData().getInt("id"));
        assertEquals(2048, new File(dir, "z.bin").length());
        got.clear();
        // A null name on a 404 gives arg1 0, keeps the Bundle attached and leaves no file behind.
        new DownFile(RuntimeEnvironment.getApplication(), h, 1, 0, url + "missing.bin", dir, null, b).Begin();
        waitFor(() -> !got.isEmpty());
        assertEquals(0, got.get(0).arg1);
        assertEquals(4, got.get(0).getData().getInt("id"));
        assertFalse(new File(dir, "missing.bin").exists());
    }

    @Test
    public void updateCls2DownloadsWithProgress() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Start shows a dialog with a progress bar at once; the held response stops at 1024 of
        // 2048 bytes, which the bar shows as 50.
        new UpdateCls2(a, url + "files/hold/up.zip", "Upd", h).Start();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ProgressBar bar = find(d.getWindow().getDecorView(), ProgressBar.class);
        waitFor(() -> bar.getProgress() == 50);
        release.countDown();
        waitFor(() -> !got.isEmpty());
        assertFalse(d.isShowing());
        assertEquals(100, bar.getProgress());
        assertEquals(1, got.get(0).what);
        File f = new File((String) got.get(0).obj);
        // The file is saved in the Upd folder under the SD card path, with .zip turned into .apk:
        // up.zip becomes up.apk.
        assertEquals(new File(Common.GetSDCardPath(a), "Upd/up.apk"), f);
        assertEquals(2048, f.length());
    }

    @Test
    public void updateCls2CancelFailureAndInstall() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateCls2 u = new UpdateCls2(a, url + "files/hold/c.apk", "Upd", h);
        u.Start();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ProgressBar bar = find(d.getWindow().getDecorView(), ProgressBar.class);
        waitFor(() -> bar.getProgress() == 50);
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        release.countDown();
        // Releasing and then joining means the download thread has ended before got is read, so
        // exactly one message, what 0, is expected.
        u.Thread_Download.join(10000);
        waitFor(() -> !got.isEmpty());
        assertFalse(d.isShowing());
        assertEquals(1, got.size());
        assertEquals(0, got.get(0).what);
        got.clear();
        // a failed download shows the failure box; its OK reports 0
        new UpdateCls2(a, url + "missing.apk", "Upd", h).Start();
        Dialog p = ShadowDialog.getLatestDialog();
        // The failure box takes the progress dialog's place as the latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != p);
        assertFalse(p.isShowing());
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Download failed", shadowOf(box).getMessage().toString());
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !got.isEmpty());
        assertEquals(0, got.get(0).what);
        // without a ReturnHandler the finished download is handed to the installer
        new UpdateCls2(a, url + "files/i.zip", "Upd").Start();
        Intent[] install = new Intent[1];
        waitFor(() -> {
            // Drains every started activity and keeps the last ACTION_VIEW one, since other
            // activities may have been started first.
            for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
                if (Intent.ACTION_VIEW.equals(i.getAction())) install[0] = i;
            return install[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // i.zip is saved and offered to the installer as i.apk.
        assertEquals(new File(Common.GetSDCardPath(a), "Upd/i.apk").getPath(), install[0].getData().getPath());
    }

    @Test
    public void md5Encode() {
        // A null or empty charset still gives a digest; a null input or an unknown charset gives
        // an empty string.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.MD5Encode("abc", null));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Util.MD5Encode("", ""));
        assertEquals("aed1dfbc31703955e64806b799b67645", MD5Util.MD5Encode("中", "UTF-8"));
        assertEquals("", MD5Util.MD5Encode(null, "UTF-8"));
        assertEquals("", MD5Util.MD5Encode("abc", "no-such-charset"));
    }

    /**
     * Depth-first search that returns the first view of type c in pre-order, or null when there is
     * none.
     */
    static <T> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        return null;
    }
}
