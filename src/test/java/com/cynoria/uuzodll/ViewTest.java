/*
 * Uses the library's custom views as a caller would, under Robolectric. Each test gets a fresh
 * loopback HTTP server with a 4x3 image path and a 404 path, both counted in hits, plus a
 * temporary cache folder. Common.UuzoImageView_UrlCachePath is a static shared by every image
 * view, so setUp and tearDown reset it to "" to keep the tests independent. Image loads are
 * watched through the width of the drawable's bitmap with waitFor, while the text, scroll and seek
 * bar checks measure, scroll and touch directly and assert at once.
 */
package com.cynoria.uuzodll;

import static com.cynoria.uuzodll.LibTests.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** UuzoImageView, UuzoTextView, UuzoScrollView and VerticalSeekBar used as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class ViewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Counts requests to both paths, so a test can prove that a load came from the cache copy and
     * not from the network.
     */
    final AtomicInteger hits = new AtomicInteger();
    HttpServer server;
    String url, cache;

    @Before
    public void setUp() throws Exception {
        server = loopbackServer();
        // A 4x3 PNG as application/octet-stream: for image/* the desktop JDK's
        // URLConnection.getContent() gives an ImageProducer where Android gives the stream.
        server.createContext("/a.png", x -> {
            hits.incrementAndGet();
            byte[] png = png(4, 3);
            x.getResponseHeaders().add("Content-Type", "application/octet-stream");
            x.sendResponseHeaders(200, png.length);
            x.getResponseBody().write(png);
            x.close();
        });
        // A length of -1 sends the 404 with no body.
        server.createContext("/none.png", x -> { hits.incrementAndGet(); x.sendResponseHeaders(404, -1); x.close(); });
        server.start();
        url = url(server);
        cache = tmp.newFolder("cache").getPath() + "/";
        Common.UuzoImageView_UrlCachePath = "";
    }

    @After
    public void tearDown() {
        server.stop(0);
        Common.UuzoImageView_UrlCachePath = "";
    }

    private static int width(UuzoImageView v) {
        // Gives -1 until a bitmap drawable is set, so waits never match an empty view.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : -1;
    }

    @Test
    public void imageViewLoadsUrlAndKeepsCacheCopy() throws Exception {
        Common.UuzoImageView_UrlCachePath = cache;
        UuzoImageView v = new UuzoImageView(ctx), v2 = new UuzoImageView(ctx);
        v.setImageUrl(url + "a.png");
        waitFor(() -> width(v) == 4);
        assertTrue(new File(cache, (url + "a.png").replaceAll("[.:/]+", "+")).length() > 0);
        v2.setImageUrl(url + "a.png", 0); // from the cache copy
        waitFor(() -> width(v2) == 4);
        // One request in all shows the second view read the cache file.
        assertEquals(1, hits.get());
    }

    @Test
    public void imageViewAlternativesFilesAndEmptyMarkers() throws Exception {
        File f = tmp.newFile("p.png");
        ImageIO.write(new BufferedImage(5, 2, BufferedImage.TYPE_INT_RGB), "png", f);
        UuzoImageView v = new UuzoImageView(ctx);
        // no cache folder: the failing URL gives way to the file; -1 loads at once
        v.setImageUrl(url + "none.png|" + f.getPath(), -1);
        // Asserted with no wait, because a delay of -1 loads on the calling thread.
        assertEquals(5, width(v));
        // with a cache folder a total failure leaves empty markers and the error image
        Common.UuzoImageView_UrlCachePath = cache;
        // "?1" and "?2" make the two URLs, and so their marker names, distinct.
        String both = url + "none.png?1|" + url + "none.png?2";
        v.setImageUrl(both, -1, Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888));
        assertEquals(7, width(v));
        File[] markers = new File(cache).listFiles();
        assertEquals(2, markers.length);
        // Both markers must be empty files.
        assertEquals(0, markers[0].length() + markers[1].length());
        // a marker for every path: no new request, the error image again
        v.setImageUrl(both, 0, Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888));
        waitFor(() -> width(v) == 9);
        // One request for the first none.png, plus one each for ?1 and ?2; the third call adds
        // none.
        assertEquals(3, hits.get());
    }

    @Test
    public void imageViewShowsLatestOfOverlappingLoads() throws Exception {
        File f = tmp.newFile("n.png");
        ImageIO.write(new BufferedImage(5, 2, BufferedImage.TYPE_INT_RGB), "png", f);
        UuzoImageView v = new UuzoImageView(ctx);
        // This network load is started first, and the comment expects it to finish after the file
        // load below; the view must still end with the file's 5-wide image, not the 4-wide one.
        v.setImageUrl(url + "a.png", 300); // the older load ends last
        v.setImageUrl(f.getPath());
        // Joins every live GetImageThread so both loads are done before the check; threads that
        // have already ended are not listed.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof UuzoImageView.GetImageThread) t.join();
        // Still needed, because the result is applied through the main looper.
        waitFor(() -> width(v) > 0);
        assertEquals(5, width(v));
    }

    @Test
    public void textViewHeightFromLinesAndToDBC() {
        // Robolectric's legacy Paint measures 1 px per char with zero font metrics, so a line is
        // as tall as the line spacing extra (10) here.
        LinearLayout parent = new LinearLayout(ctx);
        parent.setPadding(10, 0, 10, 0);
        UuzoTextView t = new UuzoTextView(ctx);
        parent.addView(t);
        t.setLineSpacing(10, 1);
        t.setPadding(0, 3, 0, 2);
        t.setText("abcdefghijklmnopqrstuvwxy\nz");
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        t.measure(MeasureSpec.makeMeasureSpec(10, MeasureSpec.EXACTLY), unspecified);
        // At 10 px wide and 1 px per char, 25 letters wrap to 3 lines and "z" adds a fourth: 4 ×
        // 10 + padding 3 + 2 = 45.
        assertEquals(10 * (3 + 1) + 5, t.getMeasuredHeight()); // 27 chars over 10 px, one newline
        // unspecified width: the screen width less own and parent padding is the line width
        int w = ctx.getResources().getDisplayMetrics().widthPixels;
        // Available width is the screen width less the parent's 10 + 10 padding, so w − 19 chars
        // is one too many and wraps to a second line: 2 × 10 + 5 = 25.
        t.setText(new String(new char[w - 20 + 1]).replace('\0', 'x'));
        t.measure(unspecified, unspecified);
        assertEquals(10 * 2 + 5, t.getMeasuredHeight());
        // Full-width letters, digits and punctuation, and the ideographic space, map to their
        // ASCII forms; 中 and 、 stay unchanged.
        assertEquals("AZaz09 !~,中、", UuzoTextView.ToDBC("ＡＺａｚ０９　！～，中、"));
    }

    @Test
    public void scrollViewReportsEachScroll() {
        UuzoScrollView s = new UuzoScrollView(ctx);
        TextView tall = new TextView(ctx);
        tall.setHeight(1000);
        s.addView(tall);
        s.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        s.layout(0, 0, 100, 200);
        List<String> seen = new ArrayList<>();
        // The listener gets the view, the new x,y and the previous x,y.
        s.setOnScrollListener((v, x, y, ox, oy) -> seen.add((v == s) + " " + x + "," + y + " " + ox + "," + oy));
        s.scrollTo(0, 150);
        s.scrollBy(0, 50);
        s.scrollTo(0, 5000); // clamped to the child's end
        // The third scroll stops at 800, the child's 1000 px less the 200 px viewport.
        assertEquals(List.of("true 0,150 0,0", "true 0,200 0,150", "true 0,800 0,200"), seen);
    }

    @Test
    public void seekBarTouchCountsFromBottom() {
        VerticalSeekBar b = new VerticalSeekBar(ctx);
        b.setMax(100);
        b.layout(0, 0, 40, 400);
        // Touching at y=100 on a 400 px bar counts from the bottom: (400 − 100) / 400 × 100 = 75;
        // true means the event was consumed.
        assertTrue(touch(b, MotionEvent.ACTION_MOVE, 100));
        assertEquals(75, b.getProgress());
        touch(b, MotionEvent.ACTION_DOWN, 300); // a press alone moves nothing
        assertEquals(75, b.getProgress());
        // y=400 is the bottom edge, so progress is 0.
        touch(b, MotionEvent.ACTION_UP, 400);
        assertEquals(0, b.getProgress());
        b.setEnabled(false);
        // A disabled bar refuses the touch and keeps its progress.
        assertFalse(touch(b, MotionEvent.ACTION_MOVE, 0));
        assertEquals(0, b.getProgress());
    }

    private static boolean touch(VerticalSeekBar b, int action, float y) {
        long t = SystemClock.uptimeMillis();
        // x=20 is the middle of the 40 px wide bar.
        return b.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 20, y, 0));
    }
}
