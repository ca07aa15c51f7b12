/*
 * Runs a login screen that signs in with a phone number and an SMS code. On create it requests
 * "cu", which returns the AC and AC2 values and an image URL; GetHttpImage loads that image into
 * widget_5 through FunHandler message 2. Tapping widget_3 asks for a code with "gvc", first going
 * through "cu2" when AC or AC2 is empty. An OK reply starts a 60-second countdown that the
 * background thread drives by posting message 0 each second. widget_4 posts message 1, which
 * checks the inputs and the agreement checkbox and then sends "cvc"; an OK reply saves the user
 * and opens MainActivity.
 */
package com.android.uuzocar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynoria.uuzodll.Common;
import com.cynoria.uuzodll.GetHttpImage;
import com.cynoria.uuzodll.HttpCls2;
import com.cynoria.uuzodll.MessageBox;
import com.cynoria.uuzodll.UuzoImageView;

import java.util.Date;

import org.json.JSONObject;

public class LoginActivity extends Activity {
    /**
     * Root layout whose height follows the visible window area, so the form stays above the soft
     * keyboard.
     */
    LinearLayout widget_0;
    EditText widget_1;
    EditText widget_2;
    LinearLayout widget_3;
    TextView widget_4;
    UuzoImageView widget_5;
    EditText widget_6;
    LinearLayout widget_7;
    /**
     * IsDestroy stops the countdown thread and makes both handlers drop messages. IsGo lets the
     * thread count down. These and miaoCount are volatile because the worker thread and the UI
     * thread both touch them.
     */
    volatile Boolean IsDestroy, IsGo;
    volatile int miaoCount;
    /**
     * Values from the "cu" or "cu2" reply. Empty means not fetched yet, which sends a widget_3 tap
     * through "cu2" before "gvc". Only AC goes into the "gvc" query.
     */
    String AC, AC2;
    /**
     * Last visible bottom edge that was applied. Starting at 0 makes the first layout pass always
     * resize widget_0.
     */
    int SoftKeyVisibleHeight;
    Activity ThisActivity;
    Context ThisContext;

    TextView app_title_center, app_title_right2;
    UuzoImageView app_title_left, app_title_right;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Config.SetStatusBar(this);
        IsGo = IsDestroy = false;miaoCount = 0;AC = "";AC2 = "";SoftKeyVisibleHeight = 0;
        // Common.context is shared static state, so it now points at this activity.
        Common.context = this;ThisContext = this;ThisActivity = this;

        app_title_center = (TextView) findViewById(R.id.app_title_center);
        app_title_left = (UuzoImageView) findViewById(R.id.app_title_left);
        app_title_right = (UuzoImageView) findViewById(R.id.app_title_right);
        app_title_right2 = (TextView) findViewById(R.id.app_title_right2);
        app_title_right.setVisibility(View.GONE);
        app_title_right2.setVisibility(View.GONE);
        app_title_right2.setText("");
        app_title_center.setText("");
        app_title_left.setImageResource(R.drawable.back);
        app_title_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exit as the hardware back key in onKeyDown.
                startActivity(new Intent(ThisContext, LoginTypeActivity.class));
                finish();
            }
        });


        widget_0 = (LinearLayout)findViewById(R.id.widget_0);
        widget_1 = (EditText)findViewById(R.id.widget_1);
        widget_2 = (EditText)findViewById(R.id.widget_2);
        widget_3 = (LinearLayout)findViewById(R.id.widget_3);
        widget_4 = (TextView)findViewById(R.id.widget_4);
        widget_5 = (UuzoImageView)findViewById(R.id.widget_5);
        widget_6 = (EditText)findViewById(R.id.widget_6);
        widget_7 = (LinearLayout)findViewById(R.id.widget_7);

        // The tag on widget_3 is its state: 0 idle, 1 request in flight, 2 counting down. Only 0
        // accepts taps.
        widget_1.setText(UserInfo.LoginName);widget_2.setText("");((TextView)widget_3.getChildAt(0)).setText("获取验证码");widget_3.setTag(0);
        // widget_7's tag is the source of truth for agreement acceptance; false blocks login until
        // the checkbox is tapped.
        AC = "";AC2 = "";widget_5.setImageResource(R.drawable.clickref);widget_6.setText("");
        ((ImageView)widget_7.getChildAt(0)).setImageResource(R.drawable.check_big_false);widget_7.setTag(false);

        widget_3.setBackgroundResource(R.drawable.btnbg_blue);
        widget_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a code request or countdown is running. The cast relies on
                // the tag always being an Integer.
                if ((Integer)widget_3.getTag()!=0) {return;}
                String mobile = widget_1.getText().toString().trim();
                if (mobile.equals("")) {new MessageBox().Show(ThisContext,"请输入手机号码","为防止用户信息被盗用，请输入本机号码哦","",getString(R.string.OK));return;}
                // The number must be exactly 11 characters and pass Common.isInteger, so a
                // 10-digit entry is rejected.
                if (mobile.length()!=11 || !Common.isInteger(mobile)) {new MessageBox().Show(ThisContext,"请输入正确的手机号码","正确的手机号码是11位数哦","",getString(R.string.OK));return;}

                ((TextView)widget_3.getChildAt(0)).setText("正在获取..");widget_3.setTag(1);widget_3.setBackgroundResource(R.drawable.btnbg_gray);
                // Without AC and AC2, the "cu2" reply handler fetches them and then sends "gvc"
                // itself. Otherwise "gvc" goes out at once with AC and widget_6's text as Code.
                if (AC.equals("")||AC2.equals("")) {
                    new HttpCls2(ThisContext, HttpHandler, "cu2", 0, "", Config.ServiceUrl + "?a=cu&Type=" + Common.UrlEncoded("Android_" + Config.APPType), "Get", null,10).Begin();
                } else {
                    new HttpCls2(ThisContext, HttpHandler, "gvc", 0, "", Config.ServiceUrl + "?a=gvc&Mobile=" + Common.UrlEncoded(mobile) + "&AC=" + Common.UrlEncoded(AC) + "&Code=" + Common.UrlEncoded(widget_6.getText().toString().trim()), "Get", null,10).Begin();
                }
            }
        });
        widget_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FunHandler.sendEmptyMessage(1);
            }
        });
        widget_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears AC and AC2 and shows the placeholder before refetching. Any widget_3 tap
                // before the reply arrives therefore goes through "cu2".
                AC = "";AC2 = "";widget_5.setImageResource(R.drawable.clickref);
                new HttpCls2(ThisContext, HttpHandler, "cu", 500, "正在获取中...", Config.ServiceUrl + "?a=cu&Type=" + Common.UrlEncoded("Android_" + Config.APPType), "Get", null,10).Begin();
            }
        });
        widget_7.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips both the image and the tag that message 1 checks before login.
                if ((Boolean)widget_7.getTag()) {
                    ((ImageView)widget_7.getChildAt(0)).setImageResource(R.drawable.check_big_false);widget_7.setTag(false);
                } else {
                    ((ImageView)widget_7.getChildAt(0)).setImageResource(R.drawable.check_big_true);widget_7.setTag(true);
                }
            }
        });
        ((LinearLayout)((LinearLayout)widget_7.getChildAt(1)).getChildAt(1)).getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The millisecond timestamp appended to the URL makes each request distinct.
                Intent intent = new Intent(ThisContext, WebActivity.class);intent.putExtra("Title", "软件许可及服务协议");intent.putExtra("Url", "https://vendor.example/TK?" + (new Date()).getTime());startActivity(intent);
            }
        });
        ((LinearLayout)((LinearLayout)widget_7.getChildAt(1)).getChildAt(1)).getChildAt(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ThisContext, WebActivity.class);intent.putExtra("Title", "隐私保护指引");intent.putExtra("Url", "https://vendor.example/YinSi?" + (new Date()).getTime());startActivity(intent);
            }
        });

        // First "cu" fetch; its handler fills AC and AC2 and starts the image load.
        new HttpCls2(ThisContext, HttpHandler, "cu", 1000, "", Config.ServiceUrl + "?a=cu&Type=" + Common.UrlEncoded("Android_" + Config.APPType), "Get", null,10).Begin();

        // Runs on every layout pass, including when the soft keyboard shows or hides.
        widget_0.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout() {
                getKeyboardHeight();
            }
        });

        // Started once per activity. It ends on its own after IsDestroy becomes true.
        Thread_TimeToDoing.start();
    }
    private void getKeyboardHeight(){
        Rect r = new Rect();
        widget_0.getWindowVisibleDisplayFrame(r);
        // Gives the bottom of the visible frame. With top 72 and height 1200 it is 1272; if a
        // keyboard cuts the height to 500, it becomes 572.
        int VisibleHeight = r.height() + r.top;
        // Without this early return, setLayoutParams would start another layout pass, which would
        // call this method again.
        if (SoftKeyVisibleHeight == VisibleHeight) {return;}

        SoftKeyVisibleHeight = VisibleHeight;

        FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) widget_0.getLayoutParams();
        // A non-positive result falls back to full height. The cast above requires widget_0's
        // parent to be a FrameLayout.
        linearParams.height = SoftKeyVisibleHeight <=0 ? FrameLayout.LayoutParams.MATCH_PARENT : SoftKeyVisibleHeight;
        widget_0.setLayoutParams(linearParams);
    }

    @Override
    protected void onDestroy() {
        // Set before super so the thread loop and both handlers stop acting on this activity.
        IsDestroy = true;
        super.onDestroy();
    }

    Thread Thread_TimeToDoing = new Thread() {
        @Override
        public void run() {
            while (!IsDestroy) {
                // Each tick after a successful "gvc" lowers miaoCount and posts message 0. From
                // 60, the first tick shows "重新发送(59)"; the 60th tick reaches 0, which restores the
                // button and clears IsGo.
                try {if (IsGo) {miaoCount--;FunHandler.sendEmptyMessage(0);if (miaoCount <= 0) {IsGo = false;}}
                } catch (Exception ex) {}
                // The sleep runs on every pass, so the loop checks the flags once a second even
                // when idle.
                try {Thread.sleep(1000);
                } catch (Exception ex) {}
            }
        }
    };
    Handler FunHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops messages that arrive after onDestroy.
            if (IsDestroy) {return;}
            switch (msg.what){
                case 0://更新倒计时
                    try {
                        // Reaching zero puts the tag back to 0, so widget_3 accepts taps again.
                        // Any other count shows the remaining seconds with tag 2.
                        if (miaoCount <= 0) {((TextView)widget_3.getChildAt(0)).setText("获取验证码");widget_3.setTag(0);widget_3.setBackgroundResource(R.drawable.btnbg_blue);
                        } else {((TextView)widget_3.getChildAt(0)).setText("重新发送(" + miaoCount + ")");widget_3.setTag(2);widget_3.setBackgroundResource(R.drawable.btnbg_gray);}
                    } catch (Exception ex) {}break;
                case 1://登录
                    try {
                    String mobile = widget_1.getText().toString().trim();
                    if (mobile.equals("")) {new MessageBox().Show(ThisContext,"请输入手机号码","为防止用户信息被盗用，请输入本机号码哦","",getString(R.string.OK));return;}
                    // Runs the same phone checks as the widget_3 tap, because the field can change
                    // after a code is requested.
                    if (mobile.length()!=11 || !Common.isInteger(mobile)) {new MessageBox().Show(ThisContext,"请输入正确的手机号码","正确的手机号码是11位数哦","",getString(R.string.OK));return;}

                    String VCode = widget_2.getText().toString().trim();
                    if (VCode.equals("")) {new MessageBox().Show(ThisContext,"请输入短信验证码","如没接收到短信，请重新获取哦","",getString(R.string.OK));return;}
                    // The code must be exactly 4 characters and pass Common.isInteger, so "123" or
                    // "12a4" is refused.
                    if (VCode.length()!=4 || !Common.isInteger(VCode)) {new MessageBox().Show(ThisContext,"请输入正确的短信验证码","正确的短信验证码是4位数哦","",getString(R.string.OK));return;}

                    // Login stays blocked until the agreement checkbox tag is true.
                    if ((Boolean)widget_7.getTag() == false) {new MessageBox().Show(ThisContext,"提示","请先阅读并同意《软件许可及服务协议》和《隐私保护指引》","",getString(R.string.OK));return;}

                    Common.HideSoftInput(ThisActivity);
                    // The "cvc" reply arrives in HttpHandler, which either logs the user in or
                    // resets widget_3.
                    new HttpCls2(ThisContext, HttpHandler, "cvc", 0, "正在验证中...", Config.ServiceUrl + "?a=cvc&Mobile=" + Common.UrlEncoded(mobile) + "&Code=" + Common.UrlEncoded(VCode)+"&PushID=" + Common.UrlEncoded(Config.XGPushID)+"&APPType=2", "Get", null,60).Begin();
                    } catch (Exception ex) {}break;
                case 2://转图片
                    try {
                        Bitmap bitmap = (Bitmap)msg.obj;
                       // A null bitmap means the image load failed. It shows the placeholder and
                       // requests a new "cu", whose reply starts another image load.
                       if (null == bitmap) {bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.clickref);new HttpCls2(ThisContext, HttpHandler, "cu", 500, "", Config.ServiceUrl + "?a=cu&Type=" + Common.UrlEncoded("Android_" + Config.APPType), "Get", null,10).Begin();}
                        widget_5.setImageBitmap(bitmap);
                    } catch (Exception ex) {}break;
            }
        }
    };

    Handler HttpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (IsDestroy) {return;}
            if (msg.obj == null){return;}
            // msg.obj carries the request tag given to HttpCls2, and that tag picks the branch
            // below.
            String ReturnType = msg.obj.toString();

            if (ReturnType.equals("gvc")) {
                try {
                    String ReturnValue = msg.getData().getString("ReturnValue");
                    JSONObject jo = new JSONObject(ReturnValue);
                    // The tag stays 1 until the first tick, about a second later, switches it to
                    // 2.
                    if (jo.getString("Status").equals("OK")) {miaoCount = 60;IsGo = true;
                    } else if (jo.getString("Status").equals("Err")) {
                        // Setting miaoCount to 0 and posting message 0 puts widget_3 back to idle;
                        // the server's Content is then shown to the user.
                        miaoCount = 0;FunHandler.sendEmptyMessage(0);
                        new MessageBox().Show(ThisContext,"获取失败",jo.getString("Content"),"",getString(R.string.OK));
                    }
                } catch (Exception ex) {
                    // A missing field or bad JSON is treated as a busy network, and the button is
                    // reset the same way.
                    try {miaoCount = 0;FunHandler.sendEmptyMessage(0);
                        new MessageBox().Show(ThisContext,"获取失败","网络忙，请重新获取短信验证码","",getString(R.string.OK));
                    } catch (Exception ex2) {}
                }
            } else if (ReturnType.equals("cvc")) {
                try {
                    String ReturnValue = msg.getData().getString("ReturnValue");
                    JSONObject jo = new JSONObject(ReturnValue);
                    if (jo.getString("Status").equals("OK")) {
                        JSONObject UserJO = jo.getJSONObject("Content");
                        // Saves the Content object through UserInfo.LoginOK before moving on to
                        // MainActivity.
                        UserInfo.LoginOK(ThisContext, UserJO);
                        startActivity(new Intent(ThisContext, MainActivity.class));
                        finish();
                    } else if (jo.getString("Status").equals("Err")) {
                        // A failed check also clears any running countdown, so a new code can be
                        // requested at once.
                        miaoCount = 0;FunHandler.sendEmptyMessage(0);
                        new MessageBox().Show(ThisContext,"提示",jo.getString("Content"),"",getString(R.string.OK));
                    }
                } catch (Exception ex) {
                    try {miaoCount = 0;FunHandler.sendEmptyMessage(0);
                        new MessageBox().Show(ThisContext,"提示","网络忙，请重新获取验证码","",getString(R.string.OK));
                    } catch (Exception ex2) {}
                }
            } else if (ReturnType.equals("cu")) {
                try {
                    String ReturnValue = msg.getData().getString("ReturnValue");
                    JSONObject jo = new JSONObject(ReturnValue);
                    // A non-OK "cu" reply is ignored, which leaves AC and AC2 empty.
                    if (jo.getString("Status").equals("OK")) {
                        JSONObject ACJO = jo.getJSONObject("Content");
                        AC = ACJO.getString("AC");AC2 = ACJO.getString("AC2");
                        // The image arrives in FunHandler as message 2 with the bitmap in msg.obj.
                        new GetHttpImage(ThisContext, FunHandler, 2, 0, 0, 0,ACJO.getString("ImageUrl")).start();
                    }
                } catch (Exception ex) {}
            } else if (ReturnType.equals("cu2")) {
                try {
                    String ReturnValue = msg.getData().getString("ReturnValue");
                    JSONObject jo = new JSONObject(ReturnValue);
                    if (jo.getString("Status").equals("OK")) {
                        JSONObject ACJO = jo.getJSONObject("Content");
                        AC = ACJO.getString("AC");AC2 = ACJO.getString("AC2");
                        String mobile = widget_1.getText().toString().trim();
                        // The phone number is checked again because the field may have changed
                        // while "cu2" was in flight.
                        if (mobile.equals("")) {new MessageBox().Show(ThisContext,"请输入手机号码","为防止用户信息被盗用，请输入本机号码哦","",getString(R.string.OK));return;}
                        if (mobile.length()!=11 || !Common.isInteger(mobile)) {new MessageBox().Show(ThisContext,"请输入正确的手机号码","正确的手机号码是11位数哦","",getString(R.string.OK));return;}

                        new HttpCls2(ThisContext, HttpHandler, "gvc", 0, "", Config.ServiceUrl + "?a=gvc&Mobile=" + Common.UrlEncoded(mobile) + "&AC=" + Common.UrlEncoded(AC) + "&Code=" + Common.UrlEncoded(widget_6.getText().toString().trim()), "Get", null,10).Begin();
                    } else {
                        // Both a non-OK reply and an exception reset widget_3 so the user can try
                        // again.
                        miaoCount = 0;FunHandler.sendEmptyMessage(0);
                        new MessageBox().Show(ThisContext,"获取失败","网络忙，请重新获取短信验证码","",getString(R.string.OK));
                    }
                } catch (Exception ex) {
                    miaoCount = 0;FunHandler.sendEmptyMessage(0);
                    new MessageBox().Show(ThisContext,"获取失败","网络忙，请重新获取短信验证码","",getString(R.string.OK));
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns to LoginTypeActivity and consumes the key, just like the title bar's back arrow.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            startActivity(new Intent(ThisContext, LoginTypeActivity.class));
            finish();
            return true;
        } else return super.onKeyDown(keyCode, event);
    }
}
