/*
 * Resets the login password of the signed-in user in three steps: it fetches an image captcha,
 * uses the typed captcha text to request an SMS code for UserInfo.LoginName, and then posts the
 * SMS code and the new password. Every request goes through HttpCls2 with HttpHandler, which tells
 * the replies apart by the action string in msg.obj ("cu", "gvc", "fpwd"). AC and AC2 come from
 * the latest "cu" reply, and AC is sent with the next "gvc" request. A one-second thread counts
 * miaoCount down, and FunHandler redraws the SMS button from it. The button's tag (0 idle, 1
 * requesting, 2 counting down) blocks repeat taps.
 */
package com.android.uuzocar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynoria.uuzodll.Common;
import com.cynoria.uuzodll.DESEncryptor;
import com.cynoria.uuzodll.GetHttpImage;
import com.cynoria.uuzodll.HttpCls2;
import com.cynoria.uuzodll.MessageBox;
import com.cynoria.uuzodll.UuzoImageView;

import org.json.JSONObject;

//忘记密码：图片验证码和短信验证码（同ZXZHActivity的获取方式）+ 新密码
public class ForgetPwdActivity extends Activity {
    Context ThisContext;
    /**
     * Set in onDestroy; the countdown loop and both handlers check it, so nothing touches the
     * views after the screen is gone.
     */
    volatile Boolean IsDestroy = false;
    UuzoImageView app_title_left, app_title_right;
    TextView app_title_center, app_title_right2;
    TextView widget_0, widget_1;
    EditText widget_2, widget_4, widget_5, widget_6;
    LinearLayout widget_3;
    UuzoImageView widget_7;
    /**
     * Filled from the latest "cu" reply and cleared when the captcha image is tapped; AC goes out
     * with the SMS code request, while AC2 is only stored.
     */
    String AC = "", AC2 = "";

    /**
     * IsGo and miaoCount are written by HttpHandler and read by the countdown thread, hence
     * volatile; miaoCount is the seconds left before the SMS button can be used again.
     */
    volatile Boolean IsGo = false;
    volatile int miaoCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgetpwd);
        Config.SetStatusBar(this);

        IsDestroy = false;
        Common.context = this;
        ThisContext = this;

        app_title_center = (TextView) findViewById(R.id.app_title_center);
        app_title_left = (UuzoImageView) findViewById(R.id.app_title_left);
        app_title_right = (UuzoImageView) findViewById(R.id.app_title_right);
        app_title_right2 = (TextView) findViewById(R.id.app_title_right2);
        app_title_right.setVisibility(View.GONE);
        app_title_right2.setVisibility(View.GONE);

        app_title_center.setText("忘记密码");
        app_title_left.setImageResource(R.drawable.back);
        app_title_left.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            finish();
        }});

        // Without a signed-in user there is no LoginName to send a code to, so the screen closes
        // and the countdown thread is never started.
        if (UserInfo.ID == 0) {
            finish();
            return;
        }

        widget_0 = (TextView) findViewById(R.id.widget_0);
        widget_1 = (TextView) findViewById(R.id.widget_1);
        widget_2 = (EditText) findViewById(R.id.widget_2);
        widget_3 = (LinearLayout) findViewById(R.id.widget_3);
        widget_4 = (EditText) findViewById(R.id.widget_4);
        widget_5 = (EditText) findViewById(R.id.widget_5);
        widget_6 = (EditText) findViewById(R.id.widget_6);
        widget_7 = (UuzoImageView) findViewById(R.id.widget_7);

        // Masks an 11-character login name, e.g. 13812345678 shows as 138****5678; a name of any
        // other length is shown unchanged.
        widget_1.setText(UserInfo.LoginName.length() == 11 ? (UserInfo.LoginName.substring(0, 3) + "****" + UserInfo.LoginName.substring(7)) : UserInfo.LoginName);
        ((TextView) widget_3.getChildAt(0)).setText("获取验证码");
        // The click handler below proceeds only at tag 0, so taps while requesting (1) or counting
        // down (2) are ignored.
        widget_3.setTag(0);
        widget_3.setBackgroundResource(R.drawable.btnbg_blue);
        widget_3.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if ((Integer) widget_3.getTag() != 0) return;
            ((TextView) widget_3.getChildAt(0)).setText("正在获取..");
            widget_3.setTag(1);
            widget_3.setBackgroundResource(R.drawable.btnbg_gray);
            // widget_6 holds the text typed from the captcha image; it is sent together with the
            // AC of the captcha currently shown.
            new HttpCls2(ThisContext, HttpHandler, "gvc", 0, "", Config.ServiceUrl + "?a=gvc&Mobile=" + Common.UrlEncoded(UserInfo.LoginName) + "&AC=" + Common.UrlEncoded(AC) + "&Code=" + Common.UrlEncoded(widget_6.getText().toString().trim()) + "&APPType=" + Common.UrlEncoded(Config.APPType), "Get", null, 10).Begin();
        }});
        widget_7.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // AC is cleared first, so a "gvc" request made before the new captcha arrives carries
            // an empty AC.
            AC = AC2 = "";
            widget_7.setImageResource(R.drawable.clickref);
            new HttpCls2(ThisContext, HttpHandler, "cu", 500, "正在获取中...", Config.ServiceUrl + "?a=cu&Type=" + Common.UrlEncoded("Android_" + Config.APPType), "Get", null, 10).Begin();
        }});
        // Loads the first captcha when the screen opens; the reply takes the same path as a tap on
        // widget_7.
        new HttpCls2(ThisContext, HttpHandler, "cu", 1000, "", Config.ServiceUrl + "?a=cu&Type=" + Common.UrlEncoded("Android_" + Config.APPType), "Get", null, 10).Begin();

        widget_0.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            String Code = widget_2.getText().toString().trim();
            String NewPwd = widget_4.getText().toString().trim();
            String NewPwd1 = widget_5.getText().toString().trim();

            // Checks run in order, and each one shows its own dialog and stops, so only the first
            // problem is reported.
            if (Code.equals("")) {
                new MessageBox().Show(ThisContext, "请输入短信验证码", "如没接收到短信，请重新获取哦", "", getString(R.string.OK));
                return;
            }
            // Only a 4-digit numeric code gets past here, e.g. "0123" passes, while "123" and
            // "12a4" do not.
            if (Code.length() != 4 || !Common.isInteger(Code)) {
                new MessageBox().Show(ThisContext, "请输入正确的短信验证码", "正确的短信验证码是4位数哦", "", getString(R.string.OK));
                return;
            }
            if (!UserPwdActivity.CheckNewPwd(ThisContext, NewPwd, NewPwd1)) {
                return;
            }

            Common.HideSoftInput(ForgetPwdActivity.this);
            // MemberID, Code and NewPwd are each DES-encrypted separately before posting; the
            // reply is handled under the "fpwd" action.
            new HttpCls2(ThisContext, HttpHandler, "fpwd", 0, "正在操作中...", Config.ServiceUrl + "?a=fpwd", "Post",
                    new Object[]{"MemberID", DESEncryptor.DesEncrypt(String.valueOf(UserInfo.ID)), "Code", DESEncryptor.DesEncrypt(Code), "NewPwd", DESEncryptor.DesEncrypt(NewPwd)}, 10).Begin();
        }});

        // Started last, after all views are bound, because its ticks make FunHandler touch
        // widget_3.
        Thread_TimeToDoing.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IsDestroy = true;
    }

    //倒计时线程
    Thread Thread_TimeToDoing = new Thread() {
        @Override
        public void run() {
            // Counts only while IsGo is set; e.g. after a "gvc" success sets miaoCount to 60,
            // sixty ticks bring it to 0, the last tick clears IsGo and FunHandler resets the
            // button.
            while (!IsDestroy) {
                if (IsGo) {
                    miaoCount--;
                    FunHandler.sendEmptyMessage(0);
                    if (miaoCount <= 0) IsGo = false;
                }
                try { Thread.sleep(1000); } catch (Exception ex) { }
            }
        }
    };

    Handler FunHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (IsDestroy) return;
            // GetHttpImage, started in HttpHandler, was given FunHandler and 2; a null bitmap
            // falls back to R.drawable.clickref.
            if (msg.what == 2) { //图片验证码加载完成
                widget_7.setImageBitmap(msg.obj != null ? (Bitmap) msg.obj : BitmapFactory.decodeResource(getResources(), R.drawable.clickref));
                return;
            }
            // Any other message redraws the SMS button from miaoCount: at 0 or below it becomes
            // idle, otherwise it shows the seconds left (59 gives 重新发送(59)) and keeps tag 2 so
            // taps are ignored.
            if (miaoCount <= 0) {
                ((TextView) widget_3.getChildAt(0)).setText("获取验证码");
                widget_3.setTag(0);
                widget_3.setBackgroundResource(R.drawable.btnbg_blue);
            } else {
                ((TextView) widget_3.getChildAt(0)).setText("重新发送(" + miaoCount + ")");
                widget_3.setTag(2);
                widget_3.setBackgroundResource(R.drawable.btnbg_gray);
            }
        }
    };

    Handler HttpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj carries the action name given to HttpCls2, and the reply body is in the
            // ReturnValue string of msg.getData().
            if (IsDestroy || msg.obj == null) return;
            String action = msg.obj.toString();
            try {
                JSONObject J = new JSONObject(msg.getData().getString("ReturnValue"));
                if (action.equals("cu")) {
                    // A "cu" reply that is not OK returns without a dialog and without loading a
                    // new image.
                    if (J.getString("Status").equals("OK")) {
                        JSONObject Content = J.getJSONObject("Content");
                        AC = Content.getString("AC");
                        AC2 = Content.getString("AC2");
                        new GetHttpImage(ThisContext, FunHandler, 2, 0, 0, 0, Content.getString("ImageUrl")).start();
                    }
                    return;
                } else if (action.equals("gvc") && J.getString("Status").equals("OK")) {
                    // The button stays at tag 1 until the countdown thread's first tick, up to a
                    // second later, switches it to the countdown text.
                    miaoCount = 60;
                    IsGo = true;
                    return;
                } else if (action.equals("gvc") && J.getString("Status").equals("Err")) {
                    // Zeroing miaoCount and posting a message makes FunHandler put the button back
                    // to idle so the user can retry.
                    miaoCount = 0;
                    FunHandler.sendEmptyMessage(0);
                    new MessageBox().Show(ThisContext, "获取失败", J.getString("Content"), "", getString(R.string.OK));
                    return;
                } else if (action.equals("fpwd") && J.getString("Status").equals("OK")) {
                    // The Content of a successful reply is saved as the login password before the
                    // dialog; the screen closes only on the positive button.
                    UserInfo.LoginPwd = J.getString("Content");
                    UserInfo.Save(ThisContext, 0);
                    new MessageBox().Show(ThisContext, "提示", "登录密码设置成功", "", getString(R.string.OK)).BtnClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) finish();
                        }
                    };
                    return;
                } else if (action.equals("fpwd") && J.getString("Status").equals("Err")) {
                    new MessageBox().Show(ThisContext, "提示", J.getString("Content"), "", getString(R.string.OK));
                    return;
                }
            } catch (Exception e) { }
            // Reached when the JSON cannot be parsed or lacks a key, or when a "gvc" or "fpwd"
            // status is neither OK nor Err; for code requests the button is reset so the user can
            // ask again.
            if (!action.equals("fpwd")) {
                miaoCount = 0;
                FunHandler.sendEmptyMessage(0);
            }
            new MessageBox().Show(ThisContext, action.equals("fpwd") ? "提示" : "获取失败", action.equals("fpwd") ? "网络忙，请稍候再试" : "网络忙，请重新获取短信验证码", "", getString(R.string.OK));
        }
    };
}
