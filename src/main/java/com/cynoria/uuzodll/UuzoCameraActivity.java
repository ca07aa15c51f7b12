/*
 * Runs a full-screen camera screen: a short tap on the shutter button saves a JPEG photo, while
 * holding it records an MP4 video of up to about ten seconds, and either path finishes the
 * activity with the saved file paths as its result. The surface callbacks open and release the
 * Camera through startPreView and stopPreView. Touches on the preview set metering and focus or
 * pinch-zoom, and accelerometer motion triggers refocus. A held button starts a chain of handler
 * messages that calls RecordVideo and advances the progress bar, and releasing it calls
 * StopRecordVideo. The shared fields mCamera, parameters, isRecording, FlashType and the touch
 * times tie these paths together, and the save folder is emptied on every create.
 */
package com.cynoria.uuzodll;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UuzoCameraActivity extends Activity {

    Context ThisContext;
    Activity ThisActivity;

    SurfaceView mSurfaceView;
    ImageView mBtn;
    ProgressBar mProgressBar;
    SurfaceHolder mSurfaceHolder;

    /**
     * Number of one-second handler ticks a recording may run; it is also the progress bar's
     * maximum, so a full bar means the limit is reached.
     */
    @SuppressWarnings({"FieldCanBeLocal", "CanBeFinal"})
    int MaxTimeLong = 10;

    /**
     * Builds the window, wires the shutter, preview and flash listeners, registers the
     * accelerometer, clears old captures and creates the orientation listener. The camera is not
     * opened here; it opens when the surface is created.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title request must come before setContentView or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and later the navigation bar is drawn translucent over the content as
            // well.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        setContentView(R.layout.activity_uuzocamera);

        ThisContext = this;
        ThisActivity = this;

        mProgressBar = findViewById(R.id.main_pb_take);
        // Progress counts ticks, not milliseconds: each tick that keeps recording adds one.
        mProgressBar.setMax(MaxTimeLong);
        mProgressBar.setProgress(0);

        mBtn = findViewById(R.id.main_btn_take);
        mBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN marks the button as held. IsMouseDown is cleared only by the first
                // handler tick, so a second press before that tick is ignored. Resetting
                // Touch_EndTime to 0 is what lets the ticks know the button is still down.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!IsMouseDown) {
                            IsMouseDown = true;
                            Touch_BeginTime = (new Date()).getTime();
                            Touch_EndTime = 0L;
                            FunHandler.sendEmptyMessageDelayed(1, 500);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A short tap takes a photo, a long press records a video
                        Touch_EndTime = (new Date()).getTime();
                        // The 500 ms threshold matches the first tick's delay. A 300 ms press
                        // takes a photo, and the tick at 500 ms finds Touch_EndTime set and does
                        // nothing. A 2500 ms press stops the recording. Exactly 500 ms goes to the
                        // stop branch.
                        if (Touch_EndTime - Touch_BeginTime < 500) {
                            TakePhoto();
                        } else {
                            // Also reached when recording never started, for example after a
                            // refused microphone permission; StopRecordVideo then finishes without
                            // a result.
                            StopRecordVideo();
                        }
                        break;
                    default:
                        break;

                }

                return true;
            }
        });

        mSurfaceView = findViewById(R.id.main_surface_view);
        mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every one-finger event, moves and lifts included, sets the metering area and
                // refocuses. Two or more fingers are handled as pinch zoom instead.
                if (event.getPointerCount() == 1) {
                    int viewWidth = mSurfaceView.getWidth();
                    int viewHeight = mSurfaceView.getHeight();
                    Rect focusRect = calculateTapArea(event.getX(), event.getY(), viewWidth, viewHeight);
                    if (mCamera != null && parameters != null) {
                        if (parameters.getMaxNumMeteringAreas() > 0) {
                            List<Camera.Area> meteringAreas = new ArrayList<>();
                            // Weight 800 lies within the camera's 1 to 1000 area weight range. The
                            // area is only applied when the device supports at least one metering
                            // area, but focus is requested either way.
                            meteringAreas.add(new Camera.Area(focusRect, 800));
                            parameters.setMeteringAreas(meteringAreas);
                            mCamera.setParameters(parameters);
                        }
                        AutoFocus();
                    }
                } else {
                    // Masking strips the pointer index, so ACTION_POINTER_DOWN matches whichever
                    // extra finger goes down.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_POINTER_DOWN:
                            oldDist = getFingerSpacing(event);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float newDist = getFingerSpacing(event);
                            // Each move event changes zoom by at most one step, comparing against
                            // the spacing of the previous event. The zoom speed therefore follows
                            // the rate of move events, not the distance pinched.
                            if (newDist > oldDist) {
                                handleZoom(true);
                            } else if (newDist < oldDist) {
                                handleZoom(false);
                            }
                            oldDist = newDist;
                            break;
                        default:
                            break;
                    }
                }

                return true;
            }
        });

        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.setKeepScreenOn(true);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The holder passed here is stored before the camera is opened and attached to it
                // in startPreView.
                mSurfaceHolder = holder;
                startPreView();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Size changes only trigger a refocus; preview and picture sizes are not
                // recalculated.
                AutoFocus();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                stopPreView();
            }
        });

        main_btn_light = findViewById(R.id.main_btn_light);
        main_btn_light.setImageResource(R.drawable.btn_light_0);
        main_btn_light.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button cycles FlashType 0 off, 1 auto, 2 on, then back to 0, and each icon
                // resource matches the new value. In state 2, torch is used during recording
                // because it lights continuously, while ON only fires with a still capture.
                if (FlashType == 0) {
                    main_btn_light.setImageResource(R.drawable.btn_light_1);
                    FlashType = 1;
                    // Failures from setParameters are swallowed, but the icon and FlashType still
                    // change. TakePhoto and RecordVideo apply FlashType again before each capture.
                    try {
                        if (mCamera != null && parameters != null) {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                            mCamera.setParameters(parameters);
                        }
                    } catch (Exception ignored) {
                    }
                } else if (FlashType == 1) {
                    main_btn_light.setImageResource(R.drawable.btn_light_2);
                    FlashType = 2;
                    try {
                        if (mCamera != null && parameters != null) {
                            if (isRecording) {
                                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            } else {
                                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                            }
                            mCamera.setParameters(parameters);
                        }
                    } catch (Exception ignored) {
                    }
                } else if (FlashType == 2) {
                    main_btn_light.setImageResource(R.drawable.btn_light_0);
                    FlashType = 0;
                    try {
                        if (mCamera != null && parameters != null) {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            mCamera.setParameters(parameters);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });

        try {
            // The listener is registered here and again in startPreView whenever the surface is
            // created.
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (mSensor != null) {
                mSensorManager.registerListener(_SensorEventListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception ignored) {
        }

        try {
            // GetSavePath creates the folder, and deleteFile then removes it together with every
            // file it holds. Later captures recreate it through GetSavePath.
            String filesPath = GetSavePath(ThisContext);
            deleteFile(new File(filesPath));
        } catch (Exception ignored) {
        }

        // Stores the latest device orientation in degrees for GetAngle. The listener only runs
        // between onResume and onPause.
        mOrientationListener = new OrientationEventListener(ThisContext) {
            @Override
            public void onOrientationChanged(int orientation) {
                orientations = orientation;
            }
        };
    }

    // Ticks once per second while the button is held, advancing the recording progress
    private class FunHandler extends Handler {
        /**
         * Runs on the thread the handler field was built on, so progress bar and recorder calls
         * happen on the UI thread.
         */
        @Override
        public void handleMessage(Message msg) {
            // onDestroy sets IsDestroy first, so any tick still queued when the activity goes away
            // returns at once.
            if (IsDestroy) {
                return;
            }
            if (msg.what == 1) {
                try {
                    // Cleared on every tick so that the next ACTION_DOWN is accepted once
                    // recording has begun.
                    IsMouseDown = false;
                    // Touch_EndTime stays 0 until ACTION_UP, so ticks after release do nothing.
                    // RecordVideo runs on every tick but returns at once while isRecording is
                    // true. A tick where it did not start recording ends the ticks, so its dialog
                    // shows once.
                    if (Touch_BeginTime != 0L && Touch_EndTime <= 0L) {
                        // Worked case: ticks arrive at 0.5 s, 1.5 s and so on after the press.
                        // Ticks 1 to 10 find nTimeLong from 1 to 10 and keep recording. Tick 11,
                        // at about 10.5 s, finds 11 > 10 and stops.
                        int nTimeLong = mProgressBar.getProgress() + 1;
                        if (nTimeLong <= MaxTimeLong) {
                            RecordVideo();
                            if (!isRecording) {
                                return;
                            }
                            mProgressBar.setProgress(mProgressBar.getProgress() + 1);
                            // Schedules the next tick. The chain ends when the button is released,
                            // the limit is reached, or recording fails to start.
                            FunHandler.sendEmptyMessageDelayed(1, 1000);
                        } else {
                            mProgressBar.setProgress(0);
                            StopRecordVideo();
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    int mX = 0;
    int mY = 0;
    int mZ = 0;
    SensorManager mSensorManager;
    Sensor mSensor;
    SensorEventListener _SensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    // Readings are truncated to whole units, so changes under one unit on an axis
                    // are ignored.
                    int _x = (int) event.values[0];
                    int _y = (int) event.values[1];
                    int _z = (int) event.values[2];
                    int _dx = Math.abs(mX - _x);
                    int _dy = Math.abs(mY - _y);
                    int _dz = Math.abs(mZ - _z);
                    // Moving from (0, 9, 0) to (1, 9, 1) gives a length of about 1.414, which is
                    // above 1.4 and refocuses. A change of 1 on a single axis gives 1.0 and does
                    // not.
                    double _length = Math.sqrt(_dx * _dx + _dy * _dy + _dz * _dz);
                    // Refocus when the device has moved noticeably
                    if (_length > 1.4) {
                        AutoFocus();
                    }
                    mX = _x;
                    mY = _y;
                    mZ = _z;
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * mCamera is null while the camera is closed, and each feature checks it. parameters is a
     * cached copy: code changes it and then pushes it with setParameters, so later changes build
     * on earlier ones.
     */
    Camera mCamera = null;
    Camera.Parameters parameters = null;
    /**
     * Created in startPreView, then released and set back to null by both StopRecordVideo and
     * stopPreView.
     */
    MediaRecorder mMediaRecorder = null;

    /**
     * Opens camera 0 if it is closed and CAMERA is granted, then sets up preview and picture
     * sizes, focus and flash, and starts the preview. A camera left open is reused, and only the
     * settings are applied again.
     */
    private void startPreView() {
        if (mCamera == null) {
            boolean HasPermissions = false;
            try {
                if (ContextCompat.checkSelfPermission(ThisContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    mCamera = Camera.open(0);
                    HasPermissions = true;
                }
            } catch (Exception ignored) {
            }
            // HasPermissions also stays false when Camera.open throws, so a camera that fails to
            // open shows the same dialog as a refused permission.
            if (!HasPermissions) {
                MessageBox ShowMsg = new MessageBox();
                ShowMsg.Show(ThisContext, "提示", "你禁止了摄像头/相机权限，不能使用此功能，请在应用信息页，允许相关权限后再试", "", "确定");
                // The positive button opens this app's system settings page and closes the camera
                // screen.
                ShowMsg.BtnClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            try {
                                Intent intent = new Intent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", ThisContext.getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                                finish();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                };
                return;
            }
        }

        // Registered again here because stopPreView unregisters it when the surface goes.
        if (mSensor != null) {
            mSensorManager.registerListener(_SensorEventListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // A recorder kept from before is reused, and a new one is created after StopRecordVideo or
        // stopPreView has released it.
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        }

        if (mCamera != null) {
            // Rotates the preview 90 degrees for portrait display; calculateTapArea maps touches
            // with the same rotation.
            mCamera.setDisplayOrientation(90);
            try {
                mCamera.setPreviewDisplay(mSurfaceHolder);
                parameters = mCamera.getParameters();
                parameters.setPictureFormat(ImageFormat.JPEG);

                int ScreenW;
                int ScreenH;
                Point point = new Point(0, 0);
                Display display = getWindowManager().getDefaultDisplay();
                display.getSize(point);
                ScreenH = point.y;
                ScreenW = point.x;
                // Screen ratio is height over width, compared with camera sizes given as width
                // over height. On a 1080 x 1920 screen, Ratio is 1.778: a 1920 x 1080 size (1.778)
                // qualifies, but 1280 x 960 (1.333, off by 0.444) does not.
                double Ratio = ScreenH / (double) ScreenW;
                // Pick the widest size whose aspect ratio is close to the screen's
                int Buffer_W = 0;
                int Buffer_H = 0;
                // Width is checked before ratio, so the result is the widest qualifying size
                // whatever order the list is in. On equal widths, the first one listed is kept.
                for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                    if (size.width > Buffer_W) {
                        double ratioDiff = size.width / (double) size.height - Ratio;
                        if (Math.abs(ratioDiff) <= 0.2) {
                            Buffer_W = size.width;
                            Buffer_H = size.height;
                        }
                    }
                }
                // When no size is within 0.2 of the screen ratio, the camera keeps its default
                // size.
                if (Buffer_W > 0 && Buffer_H > 0) {
                    parameters.setPreviewSize(Buffer_W, Buffer_H);
                }
                Buffer_W = 0;
                Buffer_H = 0;
                for (Camera.Size size : parameters.getSupportedPictureSizes()) {
                    if (size.width > Buffer_W) {
                        double ratioDiff = size.width / (double) size.height - Ratio;
                        if (Math.abs(ratioDiff) <= 0.2) {
                            Buffer_W = size.width;
                            Buffer_H = size.height;
                        }
                    }
                }
                if (Buffer_W > 0 && Buffer_H > 0) {
                    parameters.setPictureSize(Buffer_W, Buffer_H);
                }

                // Auto focus mode is set only if the camera lists it; otherwise the default mode
                // stays and AutoFocus still calls autoFocus.
                List<String> FocusModes = parameters.getSupportedFocusModes();
                if (FocusModes != null) {
                    for (String Buffer : FocusModes) {
                        if (Buffer.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        }
                    }
                }

                // Preview always starts with flash off, whatever FlashType holds; capture methods
                // apply FlashType later.
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
                mCamera.startPreview();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Turns the flash off, then stops and releases the camera and the recorder. Every step catches
     * its own failure so the later releases still run.
     */
    void stopPreView() {
        // startPreView registers the accelerometer listener again, so motion refocus resumes
        // when the surface comes back.
        if (mSensor != null) {
            try {
                mSensorManager.unregisterListener(_SensorEventListener, mSensor);
            } catch (Exception ignored) {
            }
        }
        if (mCamera != null) {
            try {
                if (parameters != null) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(parameters);
                }
            } catch (Exception ignored) {
            }
            try {
                mCamera.stopPreview();
                mCamera.release();
            } catch (Exception ignored) {
            }
            // Resetting to null lets the next surfaceCreated open the camera again through
            // startPreView.
            mCamera = null;
            // A focus still in progress never calls back on the released camera.
            IsAutoFocusing = false;
        }
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.release();
            } catch (Exception ignored) {
            }
            mMediaRecorder = null;
        }
    }

    // Maps a touch point to the camera's -1000..1000 area coordinates
    Rect calculateTapArea(float x, float y, int width, int height) {
        int areaSize = 450;
        // The preview is shown rotated 90 degrees from the sensor, so the view's y runs along the
        // sensor's x and the view's x against the sensor's y. A touch at y = 960 in a height of
        // 1920 maps to x = 0, and y = 0 maps to -1000. A touch at x = 0 maps to y = 1000.
        int centerX = (int) (y / height * 2000f - 1000f);
        int centerY = (int) (1000f - x / width * 2000f);
        // The area is 450 units wide. Clamping makes it narrower at the edges: a tap at y = 0
        // spans -1000 to -775 instead of -1225 to -775.
        int halfSize = areaSize / 2;
        RectF rectF = new RectF(clamp(centerX - halfSize), clamp(centerY - halfSize), clamp(centerX + halfSize), clamp(centerY + halfSize));
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }

    /**
     * Keeps a coordinate within the -1000 to 1000 range that Camera.Area requires; for example
     * 1225 becomes 1000.
     */
    int clamp(int x) {
        return x > 1000 ? 1000 : (x < -1000 ? -1000 : x);
    }

    /**
     * Straight-line distance between the first two pointers. It is only called from the
     * multi-finger branch, so pointer 1 exists.
     */
    float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Finger spacing at the previous pinch event. It stays 0 until the first ACTION_POINTER_DOWN.
     */
    float oldDist = 0F;

    /**
     * Moves zoom by one step, staying within 0 to getMaxZoom. With maxZoom 30 and zoom at 30,
     * zooming in leaves it at 30, but the parameters are still pushed.
     */
    void handleZoom(boolean isZoomIn) {
        if (mCamera != null && parameters != null) {
            if (parameters.isZoomSupported()) {
                int maxZoom = parameters.getMaxZoom();
                int zoom = parameters.getZoom();
                if (isZoomIn && zoom < maxZoom) {
                    zoom++;
                } else if (!isZoomIn && zoom > 0) {
                    zoom--;
                }
                parameters.setZoom(zoom);
                mCamera.setParameters(parameters);
            }
        }
    }

    /**
     * Cleared in the focus callback, when autoFocus throws, and when stopPreView releases the
     * camera. Until then, every later AutoFocus call does nothing.
     */
    Boolean IsAutoFocusing = false;

    /**
     * Starts one focus run at a time; calls that arrive while a run is active are dropped, not
     * queued.
     */
    void AutoFocus() {
        if (mCamera != null) {
            if (IsAutoFocusing) {
                return;
            }
            IsAutoFocusing = true;
            // Cancel first so autoFocus starts fresh rather than joining a focus already in
            // progress.
            // autoFocus throws when the preview is not running, for example after preview
            // setup failed.
            try {
                mCamera.cancelAutoFocus();
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        IsAutoFocusing = false;
                    }
                });
            } catch (Exception ignored) {
                IsAutoFocusing = false;
            }
        }
    }

    /**
     * Set at the start of onDestroy and checked by FunHandler.
     */
    Boolean IsDestroy = false;
    ImageView main_btn_light;
    /**
     * Press and release times in milliseconds. Touch_EndTime is 0 while the button is held.
     */
    long Touch_BeginTime = 0L;
    long Touch_EndTime = 0L;
    /**
     * Set by ACTION_DOWN and cleared by the first handler tick.
     */
    Boolean IsMouseDown = false;
    /**
     * Set only after MediaRecorder.start returns, so a failed start leaves it false.
     * StopRecordVideo clears it.
     */
    Boolean isRecording = false;
    /**
     * Base path without an extension. The video adds .mp4 and its thumbnail adds .jpg, so both
     * share one timestamp name.
     */
    String RecordVideoFilePath = "";
    /**
     * 0 off, 1 auto, 2 on (torch while recording); changed only by the flash button.
     */
    int FlashType = 0;

    OrientationEventListener mOrientationListener = null;
    /**
     * Last degrees reported by the orientation listener, kept while paused; 0 until the first
     * report.
     */
    int orientations = 0;
    /**
     * This field has the same name as the nested class. In expressions such as
     * FunHandler.sendEmptyMessageDelayed the name refers to this instance. It is created during
     * activity construction, so its messages run on the main thread.
     */
    Handler FunHandler = new FunHandler();

    @Override
    protected void onResume() {
        super.onResume();
        if (mOrientationListener != null) {
            // Orientation is tracked only while the activity is in the foreground.
            mOrientationListener.enable();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected void onDestroy() {
        IsDestroy = true;
        super.onDestroy();
        // Releases the camera and recorder here as well, for the case where surfaceDestroyed has
        // not already done so.
        stopPreView();
    }

    /**
     * Maps the device orientation to a rotation for photos and the recorder hint. 0 to 45, 326 to
     * 359, and -1 (unknown) give 90. 46 to 135 give 180. 136 to 224 give 270. 225 to 325 give 0.
     */
    int GetAngle() {
        int tAngle = 0;
        if (orientations <= 325 && orientations > 45) {
            if (orientations <= 135) {
                tAngle = 180;
            } else if (orientations < 225) {
                tAngle = 270;
            }
        } else {
            tAngle = 90;
        }
        return tAngle;
    }

    /**
     * Applies FlashType as a still-capture flash mode, then captures. Only the JPEG callback is
     * set, so the shutter and raw stages report nothing.
     */
    void TakePhoto() {
        if (mCamera != null) {
            try {
                if (parameters != null) {
                    if (FlashType == 2) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    } else if (FlashType == 1) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    } else {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    mCamera.setParameters(parameters);
                }
            } catch (Exception ignored) {
            }
            try {
                mCamera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        try {
                            // Named by the current time in milliseconds, inside the folder that
                            // GetSavePath recreates if needed.
                            String ImageFileName = GetSavePath(ThisContext) + System.currentTimeMillis() + ".jpg";
                            // The JPEG is decoded, rotated by GetAngle and re-encoded at quality
                            // 100, so the saved file holds upright pixels rather than the camera's
                            // original bytes.
                            Bitmap mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                            // rotateBitmap returns null on failure. compress then throws, the
                            // catch swallows it, and the activity stays open with no result.
                            mBitmap = rotateBitmap(GetAngle(), mBitmap);

                            FileOutputStream fileOutputStream = new FileOutputStream(ImageFileName);
                            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

                            fileOutputStream.flush();
                            fileOutputStream.close();

                            mBitmap.recycle();

                            // Result code 1, equal to RESULT_FIRST_USER. A photo result carries an
                            // empty VideoUrl.
                            Intent result = new Intent();
                            result.putExtra("ImageUrl", ImageFileName);
                            result.putExtra("VideoUrl", "");
                            setResult(1, result);
                            finish();

                        } catch (Exception ignored) {
                        }
                    }
                });
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Starts recording once and is a no-op while isRecording is true, so the repeated handler
     * ticks can call it safely.
     */
    void RecordVideo() {
        if (mCamera != null && !isRecording) {
            boolean HasPermissions = false;
            try {
                // Only the microphone permission is checked here; camera access is implied by
                // mCamera being open.
                if (ContextCompat.checkSelfPermission(ThisContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    RecordVideoFilePath = GetSavePath(ThisContext) + System.currentTimeMillis();
                    try {
                        if (FlashType == 2) {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        } else if (FlashType == 1) {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        } else {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                        mCamera.setParameters(parameters);
                    } catch (Exception ignored) {
                    }
                    // The camera must be unlocked before MediaRecorder can use it through
                    // setCamera.
                    mCamera.unlock();
                    mMediaRecorder.setCamera(mCamera);
                    mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                    mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mMediaRecorder.setOrientationHint(GetAngle());
                    mMediaRecorder.setOutputFile(RecordVideoFilePath + ".mp4");
                    mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P));
                    // A 10 s recorder limit, matching the ten-tick limit in FunHandler.
                    mMediaRecorder.setMaxDuration(10000);
                    mMediaRecorder.prepare();
                    mMediaRecorder.start();

                    // Both flags are set only after start succeeds. Any exception above, from
                    // preparing or starting as well as from the permission check, leaves
                    // HasPermissions false and shows the same dialog.
                    isRecording = true;
                    HasPermissions = true;
                }
            } catch (Exception ignored) {
            }
            if (!HasPermissions) {
                MessageBox ShowMsg = new MessageBox();
                ShowMsg.Show(ThisContext, "提示", "你禁止了麦克风/录音权限，不能使用此功能，请在应用信息页，允许相关权限后再试", "", "确定");
                ShowMsg.BtnClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            try {
                                Intent intent = new Intent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", ThisContext.getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                                finish();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                };
            }
        }
    }

    /**
     * Stops and releases the recorder, writes a thumbnail next to the video, and finishes the
     * activity. It runs when the button is released after 500 ms or when the tick limit is
     * reached.
     */
    void StopRecordVideo() {
        // isRecording is cleared below, so its value is saved first to decide on the result.
        boolean recorded = isRecording;
        // stop throws if recording never started. Each step has its own catch so reset and release
        // still run.
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (Exception ignored) {
            }
            try {
                mMediaRecorder.reset();
            } catch (Exception ignored) {
            }
            try {
                mMediaRecorder.release();
            } catch (Exception ignored) {
            }
            // Set to null so the next startPreView creates a new recorder.
            mMediaRecorder = null;
        }
        isRecording = false;

        // Save the first frame of the video as its thumbnail
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(RecordVideoFilePath + ".mp4");
            Bitmap bitmap = retriever.getFrameAtTime();
            if (bitmap != null) {
                FileOutputStream fos = new FileOutputStream(RecordVideoFilePath + ".jpg");
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            }
        } catch (Exception ignored) {
        }
        try {
            retriever.release();
        } catch (Exception ignored) {
        }

        // The activity always finishes. A result is returned only when recording started, even
        // if the thumbnail failed; otherwise the caller gets RESULT_CANCELED.
        if (recorded) {
            Intent data = new Intent();
            data.putExtra("ImageUrl", RecordVideoFilePath + ".jpg");
            data.putExtra("VideoUrl", RecordVideoFilePath + ".mp4");
            setResult(1, data);
        }
        finish();
    }

    /**
     * Uses the external storage root when it is mounted and the app files directory otherwise,
     * including when the state check throws. The returned path ends in a slash so callers can
     * append a file name.
     */
    String GetSavePath(Context context) {
        File sdDir;
        try {
            boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (sdCardExist) {
                sdDir = Environment.getExternalStorageDirectory();
            } else {
                sdDir = context.getFilesDir();
            }
        } catch (Exception ignored) {
            sdDir = context.getFilesDir();
        }
        String Path = sdDir.getAbsolutePath() + "/UuzoCamera/";
        try {
            File destDir = new File(Path);
            if (!destDir.exists()) {
                // The mkdirs result is not checked; if the folder is missing, the later
                // FileOutputStream throws and the caller's catch swallows it.
                destDir.mkdirs();
            }
        } catch (Exception ignored) {
        }
        return Path;
    }

    /**
     * Returns a rotated copy of the bitmap, with filtering on. For 90 and 270, width and height
     * are swapped. Any exception, including a null bitmap, gives null.
     */
    Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Deletes depth first, removing every child before its directory, since File.delete does not
     * remove a directory that still has entries. A failure ends the whole call without a report,
     * because the single catch covers the loop.
     */
    void deleteFile(File file) {
        try {
            if (!file.exists()) {
                return;
            }
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File f : files) {
                    deleteFile(f);
                }
                file.delete();
            } else {
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception ignored) {
        }
    }
}
