/*
 * Opens the camera screen with a back camera and a 480P recording profile registered. It drives
 * the take button with raw touch events and the surface holder callbacks by hand, then checks the
 * result intent, the recorder state, and the zoom, focus and flash parameters. Permission tests
 * deny CAMERA or RECORD_AUDIO and expect a dialog whose OK opens the app's settings page and
 * finishes the screen. One further test checks ExitApplication's registry with TechActivity and
 * WebActivity. The field a holds the screen last built by open(), which touch and
 * assertDialogOpensSettings act on.
 */
package com.cynoria.uuzodll;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.android.uuzocar.TechActivity;
import com.android.uuzocar.UserInfo;
import com.android.uuzocar.WebActivity;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The library's activities: ExitApplication's registry and UuzoCameraActivity. The camera runs on Robolectric's Camera and MediaRecorder shadows. Where they fall short:
 * no surface is ever created, so the test calls the holder's surfaceCreated as the platform
 * would; takePicture hands over an empty JPEG (legacy graphics decode it anyway); the recorder
 * writes no .mp4, so the video's thumbnail .jpg is not made and only the recorder's settings
 * are checked.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    UuzoCameraActivity a;

    @Before
    public void setUp() {
        // Both permissions are granted by default; tests that need a refusal deny one afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is registered as back-facing.
        ShadowCamera.addCameraInfo(0, back);
        // Lets CamcorderProfile lookups for camera 0 at QUALITY_480P find a profile.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(10, 0, 2, 2, 3000000, 30, 720, 480, 3, 96000, 44100, 1));
    }

    @After
    public void tearDown() {
        // The registry test sets ID 1; resetting it lets every other test start with 0.
        UserInfo.ID = 0;
    }

    private static Activity open(Class<? extends Activity> c) {
        // The Url extra is read by WebActivity; setup() takes each screen through to resumed.
        return Robolectric.buildActivity(c, new Intent().putExtra("Url", "about:blank")).setup().get();
    }

    @Test
    public void exitApplicationRegistryReturnsAndFinishes() {
        // filled as the app fills it: Config.SetStatusBar in each screen's onCreate
        ExitApplication ex = ExitApplication.getInstance();
        ex.finish(); // screens of earlier tests: finished, so the next add drops them
        UserInfo.ID = 1;
        Activity tech = open(TechActivity.class), web = open(WebActivity.class);
        Activity tech2 = open(TechActivity.class), web2 = open(WebActivity.class);
        ex.ReturnToActivity(tech); // by class: pops back to the last TechActivity
        assertTrue(web2.isFinishing());
        assertFalse(tech2.isFinishing() || web.isFinishing());
        ex.ReturnFirstActivity();
        assertTrue(tech2.isFinishing() && web.isFinishing());
        assertFalse(tech.isFinishing());
        ex.finish();
        assertTrue(tech.isFinishing());
        Activity web3 = open(WebActivity.class), tech3 = open(TechActivity.class);
        ex.ReturnFirstActivity(); // finished entries were dropped: web3 is now the first
        assertTrue(tech3.isFinishing());
        assertFalse(web3.isFinishing());
    }

    private UuzoCameraActivity open() {
        a = Robolectric.buildActivity(UuzoCameraActivity.class).setup().get();
        SurfaceView sv = a.findViewById(R.id.main_surface_view);
        // Each callback gets the view's own holder, as the platform would pass it.
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(sv.getHolder());
        return a;
    }

    private void touch(int action) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, at (10, 10) inside the button; action
        // selects press or release.
        a.findViewById(R.id.main_btn_take).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
    }

    @Test
    public void tapTakesPhoto() {
        open();
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        // A quick press and release takes a photo: the screen finishes with result code 1, an
        // empty VideoUrl and a non-empty .jpg at ImageUrl.
        assertTrue(a.isFinishing());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("", r.getStringExtra("VideoUrl"));
        assertTrue(r.getStringExtra("ImageUrl").endsWith(".jpg") && new File(r.getStringExtra("ImageUrl")).length() > 0);
    }

    @Test
    public void holdRecordsVideo() throws Exception {
        open();
        touch(MotionEvent.ACTION_DOWN);
        // Real time and looper time are advanced separately: 600 ms of sleep, then 1600 ms of
        // queued looper work.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600)); // two ticks
        assertEquals(2, ((android.widget.ProgressBar) a.findViewById(R.id.main_pb_take)).getProgress());
        // The recorder is read while it records; its output path is compared with the result after
        // release.
        ShadowMediaRecorder rec = shadowOf(a.mMediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        assertEquals(MediaRecorder.VideoSource.CAMERA, rec.getVideoSource());
        touch(MotionEvent.ACTION_UP);
        assertTrue(a.isFinishing());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals(rec.getOutputPath(), r.getStringExtra("VideoUrl"));
        // The thumbnail path is the video path with .mp4 swapped for .jpg, so v.mp4 gives v.jpg.
        assertEquals(r.getStringExtra("VideoUrl").replace(".mp4", ".jpg"), r.getStringExtra("ImageUrl"));
    }

    @Test
    public void holdWithoutMicShowsOneDialogAndReturnsNoVideo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        open();
        touch(MotionEvent.ACTION_DOWN);
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600)); // three ticks
        // Three ticks pass but only one dialog is shown, so the missing microphone is reported
        // once, not on each tick.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        touch(MotionEvent.ACTION_UP);
        assertTrue(a.isFinishing());
        // No video was made, so the result is RESULT_CANCELED instead of 1.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void pinchOutAtMaximumZoomKeepsIt() {
        open();
        // These are the keys Camera.Parameters reads for isZoomSupported and getMaxZoom.
        a.parameters.set("zoom-supported", "true");
        a.parameters.set("max-zoom", "2");
        a.parameters.setZoom(2);
        // Zooming in at max-zoom 2 leaves the zoom at 2 rather than passing the maximum.
        a.handleZoom(true);
        assertEquals(2, a.parameters.getZoom());
    }

    @Test
    public void focusRunsAgainAfterSurfaceGoesMidFocus() {
        open();
        SurfaceView sv = a.findViewById(R.id.main_surface_view);
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceChanged(sv.getHolder(), 0, 720, 1280); // focus starts, never answered
            cb.surfaceDestroyed(sv.getHolder());
            cb.surfaceCreated(sv.getHolder());
            cb.surfaceChanged(sv.getHolder(), 0, 720, 1280);
        }
        // The camera held after the surface came back has requested focus again, even though the
        // first request was never answered.
        assertTrue(shadowOf(a.mCamera).hasRequestedAutoFocus());
    }

    @Test
    public void flashButtonCyclesThreeStates() {
        open();
        ImageView light = a.findViewById(R.id.main_btn_light);
        int[] icons = {R.drawable.btn_light_1, R.drawable.btn_light_2, R.drawable.btn_light_0};
        String[] modes = {Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF};
        for (int i = 0; i < 3; i++) {
            // Each click moves one step through auto, on and off; the icon and the camera's flash
            // mode change together.
            light.performClick();
            assertEquals(icons[i], shadowOf(light.getDrawable()).getCreatedFromResId());
            assertEquals(modes[i], a.mCamera.getParameters().getFlashMode());
        }
    }

    @Test
    public void deniedPermissionsShowDialogsThatOpenAppSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        open();
        // With CAMERA denied, the dialog appears on open, before any touch.
        assertDialogOpensSettings("摄像头");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        open();
        touch(MotionEvent.ACTION_DOWN);
        // With RECORD_AUDIO denied, the dialog only comes after a press held for 600 ms of looper
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertDialogOpensSettings("麦克风");
    }

    private void assertDialogOpensSettings(String what) {
        // Acts on a, the screen from the latest open().
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertTrue(shadowOf(d).getMessage().toString().contains(what));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        // The URI is "package:" plus the app's package name, the form the application details
        // screen takes.
        assertEquals("package:" + a.getPackageName(), i.getDataString());
        assertTrue(a.isFinishing());
    }
}
