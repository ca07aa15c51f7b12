/*
 * Checks the self-update path: the server offers version 2 together with a small zip file built in
 * setUp. download() accepts the update prompt, waits for the progress dialog to show and close,
 * and compares the saved file with the served bytes byte for byte. assertInstallIntent then checks
 * the installer intent. The main-screen test, with installs not allowed, must first pass through
 * the unknown-sources settings, while the login-type screen installs directly.
 */
package com.android.uuzocar;

import static com.android.uuzocar.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.widget.ProgressBar;

import com.cynoria.uuzodll.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stub.VendorServer;

/** Issue 5 job 5: the server offers version 2 (the app is 1); the update is downloaded and handed to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * A fresh folder for each test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private VendorServer server;
    private File apk;
    private Application app;

    @Before
    public void setUp() throws Exception {
        apk = tmp.newFile("UuzoCar_v2.apk");
        // Seed 2 makes the 20000 bytes the same on every run. They are later compared byte for
        // byte with the download.
        byte[] dex = new byte[20000];
        new Random(2).nextBytes(dex);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(dex);
        }
        // The server's log is not needed here, so it goes to a throwaway stream.
        server = startServer(new ByteArrayOutputStream(), 2, apk);
        Config.IsReadTK = true;
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the folders of the first test in the JVM; every Robolectric test has new ones
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // All four permissions are granted up front, whereas ScreensTest.open() answers the main
        // screen's requests one by one.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        closeScreens();
        server.stop();
    }

    @Test
    public void mainScreenUpdateFirstAsksToAllowInstalls() throws Exception {
        // A saved, logged-in user with a password, plus APPSetTip "OK", keeps the password and
        // welcome boxes from showing on the main screen.
        UserInfo.Clear();
        UserInfo.ID = 7;
        UserInfo.LoginName = "13800138000";
        UserInfo.LoginPwd = "set";
        UserInfo.DeviceID = "0A:0B:0C:0D:0E:0F";
        UserInfo.Save(app, 0);
        Config.SetData_String(app, "APPSetTip", "OK");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        Activity main = launch(MainActivity.class, null).get();

        download(main);
        // pressOk gives back the text of the box it confirmed. The allow-installs notice leads to
        // the unknown-sources settings for this package.
        assertEquals("你未允许UuzoCar安装应用，请在接下来的界面里，设置为允许", pressOk());
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.android.uuzocar", settings.getDataString());
        // Nothing else is started until the settings screen returns.
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true); // allowed there, then back
        // Installs are allowed first, and the settings result is then delivered, as if the user
        // came back from there.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        assertInstallIntent(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void loginTypeScreenUpdateInstallsWhenAllowed() throws Exception {
        UserInfo.Clear();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Activity type = launch(LoginTypeActivity.class, null).get();

        download(type);
        assertInstallIntent(shadowOf(type).getNextStartedActivity());
    }

    /** Accepts the update prompt and waits for the download to end, checking its progress and the saved file. */
    private void download(Activity screen) throws Exception {
        waitFor(() -> showing() != null);
        // The prompt carries the version the server offers.
        assertEquals("有新版本了，马上更新吧\n模拟服务器版本 2", pressOk());
        // The progress dialog appears while downloading and closes at the end, so "shown and no
        // longer showing" means the download is over.
        waitFor(() -> downloadDialog() != null && !downloadDialog().isShowing()); // shown, then closed when done
        ProgressBar bar = findProgressBar(downloadDialog().getWindow().getDecorView());
        assertTrue("progress " + bar.getProgress(), bar.getProgress() >= 99); // the last update counts the end-of-stream -1
        // The file lands in the UuzoCar folder under the SD card path, keeping the served name.
        File saved = new File(Common.GetSDCardPath(screen) + "/UuzoCar/" + apk.getName());
        assertTrue("not saved: " + saved, saved.isFile());
        assertEquals(saved.getParent(), Config.DirPath(screen)); // the app's folder, as a file path
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(saved.toPath()));
    }

    private void assertInstallIntent(Intent install) {
        assertNotNull("no install intent", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The file goes to the installer as a content URI from the app's FileProvider, with read
        // permission granted so the installer can open it.
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.android.uuzocar.fileprovider", uri.getAuthority());
        assertTrue(uri.toString(), uri.getPath().endsWith("/UuzoCar/" + apk.getName()));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** UpdateCls2's dialog: the one shown with a progress bar. */
    private static Dialog downloadDialog() {
        // ProgressDialog is skipped because it has a progress bar of its own. The first other
        // shown dialog that contains a bar is returned.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (!(d instanceof ProgressDialog) && findProgressBar(d.getWindow().getDecorView()) != null) return d;
        return null;
    }

    private static ProgressBar findProgressBar(android.view.View v) {
        // A depth-first search over the view tree that returns the first ProgressBar it meets, or
        // null.
        if (v instanceof ProgressBar) return (ProgressBar) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ProgressBar p = findProgressBar(((android.view.ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        return null;
    }
}
