/*
 * Screen for setting a login password when none exists yet, or for changing the current one.
 * onCreate picks the title from whether UserInfo.LoginPwd is empty, and it hides the
 * current-password row when there is no password. A submit click validates the input and posts
 * DES-encrypted values through HttpCls2 with the tag "mp". HttpHandler receives the reply and, on
 * success, stores the returned Content as the new LoginPwd. IsDestroy stops replies from being
 * handled after the activity is gone.
 */
package com.android.uuzocar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynoria.uuzodll.Common;
import com.cynoria.uuzodll.DESEncryptor;
import com.cynoria.uuzodll.HttpCls2;
import com.cynoria.uuzodll.MessageBox;
import com.cynoria.uuzodll.UuzoImageView;

import org.json.JSONObject;

public class UserPwdActivity extends Activity {
    Context ThisContext;

    Boolean IsDestroy = false;
    UuzoImageView app_title_left, app_title_right;
    TextView app_title_center, app_title_right2;
    TextView widget_0, widget_4, widget_5;
    EditText widget_1, widget_2, widget_3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_pwd);
        Config.SetStatusBar(this);

        IsDestroy = false;
        ThisContext = this;

        app_title_center = (TextView) findViewById(R.id.app_title_center);
        app_title_left = (UuzoImageView) findViewById(R.id.app_title_left);
        app_title_right = (UuzoImageView) findViewById(R.id.app_title_right);
        app_title_right2 = (TextView) findViewById(R.id.app_title_right2);
        app_title_right.setVisibility(View.GONE);
        app_title_right2.setVisibility(View.GONE);


        app_title_center.setText(UserInfo.LoginPwd.equals("") ? "设置登录密码" : "修改登录密码");
        app_title_left.setImageResource(R.drawable.back);
        app_title_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // With no signed-in member (ID 0), the screen closes. The return keeps the widgets below
        // from being wired.
        if (UserInfo.ID == 0) {
            finish();
            return;
        }

        widget_0 = (TextView) findViewById(R.id.widget_0);
        widget_1 = (EditText) findViewById(R.id.widget_1);
        widget_2 = (EditText) findViewById(R.id.widget_2);
        widget_3 = (EditText) findViewById(R.id.widget_3);
        widget_4 = (TextView) findViewById(R.id.widget_4);
        widget_5 = (TextView) findViewById(R.id.widget_5);

        widget_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String OldPwd = widget_1.getText().toString().trim();
                String NewPwd = widget_2.getText().toString().trim();
                String NewPwd1 = widget_3.getText().toString().trim();


                // The current password is only required when its row is shown
                LinearLayout ll = (LinearLayout) widget_1.getParent();
                if (ll.getVisibility() != View.GONE && OldPwd.equals("")) {
                    new MessageBox().Show(ThisContext, "请输入当前密码", "当前密码不能为空", "", getString(R.string.OK));
                    return;
                }

                // CheckNewPwd shows its own dialog on failure, so this only stops.
                if (!CheckNewPwd(ThisContext, NewPwd, NewPwd1)) {
                    return;
                }


                Common.HideSoftInput(UserPwdActivity.this);
                // The array alternates parameter names and values. The "mp" tag is echoed back in
                // msg.obj and is what HttpHandler matches on. When the old-password row is hidden,
                // OldPwd is the empty string, encrypted like the rest.
                HttpCls2 hClass = new HttpCls2(ThisContext, HttpHandler, "mp", 0, "正在操作中...", Config.ServiceUrl + "?a=mp", "Post",
                        new Object[]{"MemberID", DESEncryptor.DesEncrypt(String.valueOf(UserInfo.ID)), "OldPwd", DESEncryptor.DesEncrypt(OldPwd), "NewPwd", DESEncryptor.DesEncrypt(NewPwd)}, 10);
                hClass.Begin();
            }
        });
        // Only 11-character login names are masked, keeping the first three and the last four
        // characters: "12345678901" is shown as "123****8901".
        widget_4.setText(UserInfo.LoginName.length() == 11 ? (UserInfo.LoginName.substring(0, 3) + "****" + UserInfo.LoginName.substring(7)) : UserInfo.LoginName);
        widget_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen so that returning from the reset flow does not land back
                // here.
                Intent intent = new Intent(ThisContext, ForgetPwdActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // With no password yet, there is nothing to verify or recover. Hiding this row also makes
        // the click handler skip its empty-current-password check.
        if (UserInfo.LoginPwd.equals("")) {
            LinearLayout ll = (LinearLayout) widget_1.getParent();
            ll.setVisibility(View.GONE);
            widget_5.setVisibility(View.GONE);
        }


    }


    // 新密码的检查（ForgetPwdActivity也用）
    static boolean CheckNewPwd(Context ThisContext, String NewPwd, String NewPwd1) {
        // Checks run in order and stop at the first failure, showing one dialog for it. For
        // example, "12345" fails the minimum-length rule, and "123456" with a confirmation of
        // "123457" fails only at the mismatch check. The callers pass trimmed text.
        if (NewPwd.equals("")) {
            new MessageBox().Show(ThisContext, "请输入新的密码", "新的密码不能为空", "", ThisContext.getString(R.string.OK));
            return false;
        }
        if (NewPwd.length() < 6) {
            new MessageBox().Show(ThisContext, "新的密码不正确", "新的密码最少6位", "", ThisContext.getString(R.string.OK));
            return false;
        }
        if (NewPwd1.equals("")) {
            new MessageBox().Show(ThisContext, "请再次输入新的密码", "确认密码不能为空", "", ThisContext.getString(R.string.OK));
            return false;
        }
        if (!NewPwd1.equals(NewPwd)) {
            new MessageBox().Show(ThisContext, "两次输入的密码不一致", "请确认密码", "", ThisContext.getString(R.string.OK));
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set after super so that any HTTP reply arriving later is ignored by HttpHandler.
        IsDestroy = true;
    }


    Handler HttpHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (!IsDestroy) {
                if (msg.obj != null) {
                    String action = msg.obj.toString();
                    if (action.equals("mp")) {
                        try {
                            String ReturnValue = msg.getData().getString("ReturnValue");
                            JSONObject J = new JSONObject(ReturnValue);
                            if (J.getString("Status").equals("OK")) {
                                // Computed before LoginPwd is overwritten, because the message
                                // depends on whether a password existed before.
                                String TipText = UserInfo.LoginPwd.equals("") ? "登录密码设置成功" : "登录密码修改成功";
                                UserInfo.LoginPwd = J.getString("Content");
                                // Persists the new LoginPwd. Passing 0 stores Mileage unchanged.
                                UserInfo.Save(ThisContext, 0);
                                MessageBox Mb = new MessageBox().Show(ThisContext, "提示", TipText, "", getString(R.string.OK));
                                // The screen closes only once the user confirms the success
                                // dialog.
                                Mb.BtnClick = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            finish();
                                        }
                                    }
                                };
                                // Returning skips the generic busy message at the end.
                                return;
                            } else if (J.getString("Status").equals("Err")) {
                                new MessageBox().Show(ThisContext, "提示", J.getString("Content"), "", getString(R.string.OK));
                                return;
                            }
                        } catch (Exception e) {

                        }
                        // Reached when Status is neither "OK" nor "Err", or when the reply is not
                        // valid JSON or lacks a key.
                        new MessageBox().Show(ThisContext, "提示", "网络忙，请稍候再试", "", getString(R.string.OK));
                    }
                }
            }
        }
    };
}
