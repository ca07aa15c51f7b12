/*
 * Serves as the entry screen where the user picks one of two login screens, opens the license or
 * privacy pages, and, while Config.IsReadTK is false, must accept the terms in a dialog or exit
 * the app. On every start it asks the server for the latest version; HttpHandler parses the reply
 * and, if the server's version is newer, offers an update. If the reply cannot be parsed it
 * switches to the next configured server and retries. Accepting the update runs a chain: storage
 * permissions through CheckPermission and onRequestPermissionsResult, then the UpdateCls2
 * download, then UpdateHandler, then the install-permission check and finally InstallAPK.
 */
package com.android.uuzocar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cynoria.uuzodll.Common;
import com.cynoria.uuzodll.ExitApplication;
import com.cynoria.uuzodll.HttpCls2;
import com.cynoria.uuzodll.MessageBox;
import com.cynoria.uuzodll.UpdateCls2;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;

public class LoginTypeActivity extends Activity {
    Context ThisContext;
    Activity ThisActivity;
    LinearLayout  widget_1,widget_2,widget_3;
    /**
     * Set in onDestroy and checked first by both handlers, so network or download results that
     * arrive after the screen is gone do nothing.
     */
    Boolean IsDestroy = false;
    /**
     * Filled from the update-check reply and read by CheckPermissionOK; while it is empty, no
     * download is started.
     */
    String UpdateUrl="";
    String UpdateReadme ="";
    /**
     * Counts CheckPermission calls across the permission round trips; once the count passes six,
     * the download starts without asking again.
     */
    int CheckPermissionCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_logintype);
        Config.SetStatusBar(this);
        IsDestroy = false;
        // Common.context is a shared static; it is set again in onStart so it points at this
        // screen whenever the screen returns to the front.
        Common.context = this;
        ThisContext = this;
        ThisActivity = this;

        widget_1 = (LinearLayout) findViewById(R.id.widget_1);
        widget_2 = (LinearLayout) findViewById(R.id.widget_2);
        widget_3 = (LinearLayout) findViewById(R.id.widget_3);
        // Both login choices call finish(), which removes this screen from the back stack, so Back
        // from the login screen does not land here.
        widget_1.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            startActivity(new Intent(ThisContext, LoginActivity.class));
            finish();
        }});
        widget_2.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            startActivity(new Intent(ThisContext, Login2Activity.class));
            finish();
        }});

        // Only children 0 and 2 of widget_3 get handlers, so these indices follow the child order
        // in activity_logintype; the appended millisecond timestamp makes each opened address
        // differ from the last.
        widget_3.getChildAt(0).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Intent mIntent = new Intent(ThisContext, WebActivity.class);
            mIntent.putExtra("Title", "软件许可及服务协议");
            mIntent.putExtra("Url", "https://portal.example/TK?" + new Date().getTime());
            startActivity(mIntent);
        }});
        widget_3.getChildAt(2).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Intent mIntent = new Intent(ThisContext, WebActivity.class);
            mIntent.putExtra("Title", "隐私保护指引");
            mIntent.putExtra("Url", "https://portal.example/YinSi?" + new Date().getTime());
            startActivity(mIntent);
        }});
        if(!Config.IsReadTK){ //阅读条款
            View TipView = LayoutInflater.from(ThisContext).inflate(R.layout.yingsitip, null);
            TipView.findViewById(R.id.item_widget_1).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                Intent mIntent = new Intent(ThisContext, WebActivity.class);
                mIntent.putExtra("Title", "软件许可及服务协议");
                mIntent.putExtra("Url", "https://portal.example/TK?" + new Date().getTime());
                startActivity(mIntent);
            }});
            TipView.findViewById(R.id.item_widget_2).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                Intent mIntent = new Intent(ThisContext, WebActivity.class);
                mIntent.putExtra("Title", "隐私保护指引");
                mIntent.putExtra("Url", "https://portal.example/YinSi?" + new Date().getTime());
                startActivity(mIntent);
            }});
            // The tip view's two items open the same license and privacy pages as the links in
            // widget_3.
            AlertDialog.Builder builder = new AlertDialog.Builder(ThisContext);
            //用AlertDialog.Builder来显示Dialog
            builder.setTitle("欢迎使用"+getString(R.string.app_name));
            builder.setView(TipView);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
            } });
            builder.setPositiveButton("我已阅读并同意",
                    new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog,int which) {
                        // Config.IsReadTK is a static flag, so later creations of this screen skip
                        // the dialog for as long as it stays true.
                        Config.IsReadTK=true;
                    }});
            builder.setNeutralButton("退出应用", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog,int which) {
                ExitApplication.getInstance().exit();
            }});
            // With the dialog not cancelable, Back or an outside tap cannot close it, so the user
            // must either agree or exit the app.
            builder.setCancelable(false);
            builder.create().show();
        }
        // Overwrites the stored APPSetTip value with an empty string on every creation of this
        // screen.
        Config.SetData_String(getApplicationContext(), "APPSetTip",  "");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Common.context = this;
        // Runs on every start rather than once, so coming back to this screen repeats the check;
        // the reply reaches HttpHandler with msg.obj set to "cu".
        new HttpCls2(ThisContext, HttpHandler,"cu",0L, "", //检查更新
                Config.ServiceUrl + "?a=cu&Type="+ Common.UrlEncoded ("Android_"+Config.APPType), "Get", null, 5).Begin();
    }
    @Override
    protected void onDestroy() {
        IsDestroy = true;
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen and consumes the key; all other keys get default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Dispatches on the action tag carried in msg.obj; only "cu" replies are handled, and a
     * message without a tag is ignored.
     */
    Handler HttpHandler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            if(IsDestroy) return;

            if (msg.obj ==null) return;
            String action = msg.obj.toString();
            if(action.equals("cu")){ //检查更新
                try {
                    Bundle b = msg.getData();
                    String ReturnValue = b.getString("ReturnValue");
                    JSONObject obj = new JSONObject(ReturnValue);
                    // Any status other than OK ends silently without a prompt or a server switch.
                    if (obj.getString("Status").equals("OK") ) {
                        JSONObject Content = obj.getJSONObject("Content");
                        int Version = Integer.valueOf(Content.getString("Version"));
                        UpdateUrl = Content.getString("Url");
                        // The leading newline puts the release notes on their own line below the
                        // update prompt.
                        UpdateReadme = Content.has("UpdateReadme") ? "\n"+Content.getString("UpdateReadme") : "";
                        // Example: an installed version code of 5 and a server Version of 7 with a
                        // non-empty Url shows the prompt; 7 against 7 does not, and a version code
                        // of 0 or less never prompts.
                        if(Common.VersionCode(ThisContext)>0L && Common.VersionCode(ThisContext)<Version && !UpdateUrl.equals("")){
                            new MessageBox().Show(ThisContext, "更新提醒", "有新版本了，马上更新吧"+UpdateReadme ,
                                    getString(R.string.Cancel), getString(R.string.OK)).BtnClick = new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // Only the positive button starts the chain; permissions
                                        // come first because the download needs storage access.
                                        CheckPermission();
                                    }}};
                        }
                    }
                } catch (Exception e) {
                    // Any exception above, whether bad JSON, a missing field, a non-numeric
                    // Version or a null reply, moves to the next server: 1 to 2 and 2 to 3 each
                    // send the check again, while 3 or an unknown URL resets to 1 without a new
                    // request. A failing start therefore tries at most three servers.
                    if(Config.ServiceUrl.equals(Config.ServiceUrl_1)){
                        Config.ServiceUrl = Config.ServiceUrl_2;
                        Config.ServerIP = Config.ServerIP_2;
                        new HttpCls2(ThisContext, HttpHandler,"cu",0L, "", //检查更新
                                Config.ServiceUrl + "?a=cu&Type="+ Common.UrlEncoded ("Android_"+Config.APPType), "Get", null, 5).Begin();
                    }else if(Config.ServiceUrl.equals(Config.ServiceUrl_2)){
                        Config.ServiceUrl = Config.ServiceUrl_3;
                        Config.ServerIP = Config.ServerIP_3;
                        new HttpCls2(ThisContext, HttpHandler,"cu",0L, "", //检查更新
                                Config.ServiceUrl + "?a=cu&Type="+ Common.UrlEncoded ("Android_"+Config.APPType), "Get", null, 5).Begin();
                    }else{
                        Config.ServiceUrl = Config.ServiceUrl_1;
                        Config.ServerIP = Config.ServerIP_1;
                    }
                }
            }
        }
    };
    /**
     * A message with what equal to 1 signals a finished download and carries the file path in obj;
     * the path is stored so the install step can reuse it after a trip to the settings screen.
     */
    Handler UpdateHandler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            if(IsDestroy) return;
            if (msg.what==1) { //更新成功
                try {
                    InstallAPK_FilePath = msg.obj.toString();
                    CheckInstallAPK();
                } catch (Exception ex) {}
            }
        }
    };
    /**
     * Asks for one storage permission at a time, write first and then read. Each answer returns
     * through onRequestPermissionsResult, which calls this method again, so repeated passes move
     * on to the next permission and, once both are granted, to the download.
     */
    void CheckPermission() {
        try {
            CheckPermissionCount++;
            // Example: on the seventh call the count becomes 7, and the download starts whatever
            // the permission state.
            if(CheckPermissionCount>6) {
                CheckPermissionOK();
                return;
            }
            if (ContextCompat.checkSelfPermission(ThisContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(ThisActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                if (ContextCompat.checkSelfPermission(ThisContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ThisActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }else {
                    CheckPermissionOK();
                }
            }
        }catch (Exception ex){}
    }

    /**
     * Does nothing without an update URL; UpdateCls2 reports its result to UpdateHandler.
     */
    void CheckPermissionOK() {
        if(!UpdateUrl.equals(""))
            new UpdateCls2(ThisActivity, UpdateUrl, Config.APPType, UpdateHandler).Start(); //开始升级
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the one passed to requestPermissions in CheckPermission.
        if (requestCode == 1) {
            try{
                // Only the first result is inspected. A denial shows a box offering this app's
                // details page in system settings and returns without calling CheckPermission, so
                // the update stops until the user accepts a new prompt.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    new MessageBox().Show(ThisContext, "提示", "你禁止了相关权限，将会影响部分功能，请在" + getString(R.string.app_name) + "应用信息页，允许相关权限", "", getString(R.string.OK)).BtnClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                try {
                                    Intent intent = new Intent();
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivity(intent);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    };
                    return;
                }
            }catch (Exception ex){
            }
            // After a grant, or when the results array is empty, the chain continues with the next
            // permission check or the download.
            CheckPermission();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 here is the unknown-sources settings screen opened from CheckInstallAPK. The
        // resultCode is ignored; the check simply runs again, and if installs are still not
        // allowed the same prompt appears.
        if (requestCode == 1) {
            CheckInstallAPK();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    String InstallAPK_FilePath ="";
    /**
     * On Android O and later, installing needs the "install unknown apps" permission for this
     * package; without it, the user is sent to that settings page, and onActivityResult resumes
     * from there.
     */
    void CheckInstallAPK() {
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!getPackageManager().canRequestPackageInstalls()) {
                    new MessageBox().Show(ThisContext, "提示", "你未允许" + getString(R.string.app_name) + "安装应用，请在接下来的界面里，设置为允许",
                            "", getString(R.string.OK)).BtnClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 1);
                            }
                        }
                    };
                    return;
                }
            }
            InstallAPK();
        }catch (Exception ex){}
    }
    void InstallAPK() {
        // Returns quietly when no download path was stored or the file no longer exists.
        if(InstallAPK_FilePath.equals("")) return;
        File ApkFile = new File(InstallAPK_FilePath);
        if(!ApkFile.exists()) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // On Android N and later, the URI from Config.GetFileUri is sent with a read grant so the
        // receiving app can open it; the package-archive MIME type routes the intent to the
        // installer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(Config.GetFileUri(ThisContext, ApkFile), "application/vnd.android.package-archive");
        startActivity(intent);
    }
}
