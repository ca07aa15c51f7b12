/*
 * Shows the logged-in user's account and security screen: the device ID, a masked login name,
 * links to change the password and to the ZXZHActivity screen, and a logout action. Logout asks
 * for confirmation, sends an encrypted request to the server, and clears the local user data only
 * after the user confirms the success message. The screen closes whenever UserInfo.ID is 0, both
 * on creation and on each start.
 */
package com.android.uuzocar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynoria.uuzodll.Common;
import com.cynoria.uuzodll.DESEncryptor;
import com.cynoria.uuzodll.HttpCls2;
import com.cynoria.uuzodll.MessageBox;
import com.cynoria.uuzodll.UuzoImageView;

import org.json.JSONObject;

public class MemberSafeActivity extends Activity {
    Context ThisContext;
    TextView app_title_center,app_title_right2;
    UuzoImageView app_title_left,app_title_right;
    LinearLayout  widget_0,widget_1,widget_3,widget_4;
    Boolean IsDestroy = false;
    TextView widget_40;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_membersafe);
        Config.SetStatusBar(this);
        IsDestroy = false;
        ThisContext = this;

        app_title_center = (TextView) findViewById(R.id.app_title_center);
        app_title_left = (UuzoImageView) findViewById(R.id.app_title_left);
        app_title_right = (UuzoImageView) findViewById(R.id.app_title_right);
        app_title_right2 = (TextView) findViewById(R.id.app_title_right2);

        app_title_right.setVisibility(View.GONE);
        app_title_right2.setVisibility(View.GONE);

        app_title_center.setText("帐号与安全");
        app_title_left.setImageResource(R.drawable.back);
        app_title_left.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            finish();
        }});

        // With no logged-in user, the screen closes before any widget field is assigned, which is
        // why onStart repeats the check before using them.
        if(UserInfo.ID==0) {
            finish();
            return;
        }

        widget_0 = (LinearLayout) findViewById(R.id.widget_0);
        widget_1 = (LinearLayout) findViewById(R.id.widget_1);
        widget_3 = (LinearLayout) findViewById(R.id.widget_3);
        widget_4 = (LinearLayout) findViewById(R.id.widget_4);
        widget_40= (TextView) findViewById(R.id.widget_40);

        widget_3.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            startActivity(new Intent(ThisContext, UserPwdActivity.class));
        }});

        widget_4.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            startActivity(new Intent(ThisContext, ZXZHActivity.class));
        }});

        // Only the OK button sends the request. The ID and the login name are each DES-encrypted
        // through DESEncryptor and URL-encoded before going into the query, and the reply reaches
        // HttpHandler tagged "logout".
        widget_40.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            new MessageBox().Show(ThisContext, "提示", "确定要退出登录吗？",
                    getString(R.string.Cancel), getString(R.string.OK)).BtnClick = new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        new HttpCls2(ThisContext, HttpHandler,"logout",0L,"正在登出...", //登出
                                Config.ServiceUrl + "?a=logout&ID="+ Common.UrlEncoded(DESEncryptor.DesEncrypt(UserInfo.ID+""))+
                                "&UserName="+ Common.UrlEncoded(DESEncryptor.DesEncrypt(UserInfo.LoginName)), "Get", null, 10).Begin();
                    }
                }};


        }});
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Here the flag is set after super.onDestroy(); the handler checks it so a late logout
        // reply does nothing.
        IsDestroy = true;
    }
    Handler HttpHandler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            if(IsDestroy) return;

            // The tag in msg.obj selects the case; an untagged message is dropped.
            if (msg.obj ==null) return;
            String action = msg.obj.toString();
            switch (action) {
                case "logout": //登出
                    try {
                        Bundle b = msg.getData();
                        String ReturnValue = b.getString("ReturnValue");
                        JSONObject obj = new JSONObject(ReturnValue);
                        // The user data is cleared, saved and the screen closed only when the
                        // success box's OK button is pressed; the return skips the failure message
                        // below.
                        if (obj.getString("Status").equals("OK") ) {
                            new MessageBox().Show(ThisContext, "提示", "登出成功","", getString(R.string.OK))
                                    .BtnClick = new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        UserInfo.Clear();
                                        UserInfo.Save(ThisContext,0L);
                                        finish();
                                    }}};
                            return;
                        }
                    } catch (Exception e) { }
                    // Reached on a non-OK status or any exception, such as an unparsable reply;
                    // the user stays logged in and can try again.
                    new MessageBox().Show(ThisContext, "提示", "网络忙，请重新登出", "", getString(R.string.OK));
                    break;
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Repeated on each start so the screen closes if the ID has become 0 while another screen
        // was on top.
        if(UserInfo.ID==0) {
            finish();
            return;
        }
        // Child index 1 of widget_0 and widget_1 holds the value text, so this depends on the
        // child order in activity_membersafe.
        TextView TV = (TextView) widget_0.getChildAt(1);
        TV.setText(UserInfo.DeviceID);//设备ID

        ((TextView) widget_1.getChildAt(1)).setText(
                (UserInfo.LoginName.length() == 11 ? UserInfo.LoginName.substring(0, 3) +"****"+UserInfo.LoginName.substring(7) : UserInfo.LoginName));
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
