/*
 * Runs the phone-and-password login screen. The phone field is prefilled from UserInfo.LoginName.
 * Tapping widget_4 sends message 1 to FunHandler, which checks the phone, the password and the
 * agreement checkbox, then posts a "cpwd" request through HttpCls2. The reply arrives on
 * HttpHandler, where a successful login is stored with UserInfo.LoginOK and MainActivity opens.
 * Both handlers read the shared IsDestroy flag so they ignore messages that arrive after
 * onDestroy. The title back icon and the back key both return to LoginTypeActivity.
 */
package com.android.uuzocar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.cynoria.uuzodll.HttpCls2;
import com.cynoria.uuzodll.MessageBox;
import com.cynoria.uuzodll.UuzoImageView;

import java.util.Date;

import org.json.JSONObject;

public class Login2Activity extends Activity {

    /**
     * Set to true in onDestroy and checked first by both handlers, so a late message such as an
     * HTTP reply never touches views of a destroyed screen.
     */
    Boolean IsDestroy = false;
    Activity ThisActivity;
    Context ThisContext;

    TextView app_title_center, app_title_right2;
    UuzoImageView app_title_left, app_title_right;

    LinearLayout widget_0, widget_7;
    EditText widget_1, widget_2;
    TextView widget_4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);
        Config.SetStatusBar(this);

        IsDestroy = false;
        // Points the static Common.context at this activity each time the screen is created.
        Common.context = this;
        ThisContext = this;
        ThisActivity = this;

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
                // Back goes explicitly to LoginTypeActivity and then finishes, the same path
                // onKeyDown takes for the hardware back key.
                startActivity(new Intent(ThisContext, LoginTypeActivity.class));
                finish();
            }
        });

        widget_0 = (LinearLayout) findViewById(R.id.widget_0);
        widget_1 = (EditText) findViewById(R.id.widget_1);
        widget_2 = (EditText) findViewById(R.id.widget_2);
        widget_4 = (TextView) findViewById(R.id.widget_4);
        widget_7 = (LinearLayout) findViewById(R.id.widget_7);

        widget_1.setText(UserInfo.LoginName);
        widget_2.setText("");

        ((ImageView) widget_7.getChildAt(0)).setImageResource(R.drawable.check_big_false);
        // The tag holds the agreement checkbox state as a Boolean, starting unchecked. The click
        // handler below and the login check both cast it to Boolean, so it must always be set to a
        // Boolean.
        widget_7.setTag(false);
        widget_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click only queues message 1, so all validation and the request run inside
                // FunHandler.
                FunHandler.sendEmptyMessage(1);
            }
        });
        widget_7.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the tag and the checkbox image together, so the picture always matches
                // the state the login check reads.
                if ((Boolean) widget_7.getTag()) {
                    ((ImageView) widget_7.getChildAt(0)).setImageResource(R.drawable.check_big_false);
                    widget_7.setTag(false);
                } else {
                    ((ImageView) widget_7.getChildAt(0)).setImageResource(R.drawable.check_big_true);
                    widget_7.setTag(true);
                }
            }
        });
        //使用条款
        ((LinearLayout) ((LinearLayout) widget_7.getChildAt(1)).getChildAt(1)).getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent toWeb = new Intent(ThisContext, WebActivity.class);
                toWeb.putExtra("Title", "示例软件许可及服务协议");
                // The current time in milliseconds is appended as the query, so the URL differs on
                // each tap.
                toWeb.putExtra("Url", "https://provider.example/TK?" + new Date().getTime());
                startActivity(toWeb);
            }
        });
        //隐私保护指引
        ((LinearLayout) ((LinearLayout) widget_7.getChildAt(1)).getChildAt(1)).getChildAt(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent toWeb = new Intent(ThisContext, WebActivity.class);
                toWeb.putExtra("Title", "示例隐私保护指引");
                toWeb.putExtra("Url", "https://provider.example/YinSi?" + new Date().getTime());
                startActivity(toWeb);
            }
        });

        // The listener fires on every layout pass, including when the soft keyboard opens or
        // closes, and resizes the form to fit the visible area.
        widget_0.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getKeyboardHeight();
            }
        });
    }

    /**
     * Bottom edge of the visible window frame from the last resize. It starts at 0, so the first
     * layout pass always applies a height.
     */
    int SoftKeyVisibleHeight = 0;

    private void getKeyboardHeight() {
        Rect r = new Rect();
        widget_0.getWindowVisibleDisplayFrame(r);
        // Bottom of the visible frame: for example, top 50 and height 1200 give 1250. When the
        // keyboard opens, the visible height shrinks and h drops.
        int h = r.top + r.height();
        // Returning when nothing changed matters because setLayoutParams triggers another layout
        // pass, which calls this method again.
        if (SoftKeyVisibleHeight == h) {
            return;
        }
        SoftKeyVisibleHeight = h;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) widget_0.getLayoutParams();
        // The cast requires widget_0's parent to be a FrameLayout. A non-positive height falls
        // back to MATCH_PARENT.
        lp.height = SoftKeyVisibleHeight <= 0 ? FrameLayout.LayoutParams.MATCH_PARENT : SoftKeyVisibleHeight;
        widget_0.setLayoutParams(lp);
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so queued handler messages see it at once.
        IsDestroy = true;
        super.onDestroy();
    }

    Handler FunHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (IsDestroy) {
                return;
            }
            if (msg.what == 1) {
                try {
                    // Checks run in order: phone not empty, then exactly 11 characters accepted by
                    // Common.isInteger, then a non-empty password, then the agreement tag. The
                    // first failure shows a dialog and stops.
                    String Mobile = widget_1.getText().toString().trim();
                    if (Mobile.equals("")) {
                        new MessageBox().Show(ThisContext, "提示", "请输入手机号码", "", getString(R.string.OK));
                        return;
                    }
                    // For example, a 10-digit number fails the length test, and 11 characters
                    // containing a letter fail Common.isInteger.
                    if (Mobile.length() != 11 || !Common.isInteger(Mobile)) {
                        new MessageBox().Show(ThisContext, "提示", "请输入正确11位数的手机号码", "", getString(R.string.OK));
                        return;
                    }
                    String Pwd = widget_2.getText().toString().trim();
                    if (Pwd.equals("")) {
                        new MessageBox().Show(ThisContext, "提示", "请输入登录密码", "", getString(R.string.OK));
                        return;
                    }
                    if (!(Boolean) widget_7.getTag()) {
                        new MessageBox().Show(ThisContext, "提示", "请先阅读并同意《软件许可及服务协议》和《隐私保护指引》", "", getString(R.string.OK));
                        return;
                    }
                    // Hides the keyboard before the request starts.
                    Common.HideSoftInput(ThisActivity);
                    // The "cpwd" string is the tag HttpHandler matches on msg.obj. The Object
                    // array lists the request parameters as alternating name and value pairs.
                    new HttpCls2(ThisContext, HttpHandler, "cpwd", 0, "正在验证中...",
                            Config.ServiceUrl + "?a=cpwd",
                            "Post", new Object[]{"Mobile", Mobile, "Pwd", Pwd, "PushID", Config.XGPushID, "APPType", 2}, 60).Begin();
                } catch (Exception e) {
                }
            }
        }
    };

    Handler HttpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (IsDestroy) {
                return;
            }
            // Messages without an obj carry no tag and are dropped.
            if (msg.obj == null) {
                return;
            }
            if (msg.obj.toString().equals("cpwd")) {
                try {
                    String ReturnValue = msg.getData().getString("ReturnValue");
                    JSONObject json = new JSONObject(ReturnValue);
                    // "OK" stores the Content object as the logged-in user and opens MainActivity.
                    // "Err" shows Content as text. Any other status does nothing.
                    if (json.getString("Status").equals("OK")) {
                        UserInfo.LoginOK(ThisContext, json.getJSONObject("Content"));
                        startActivity(new Intent(ThisContext, MainActivity.class));
                        finish();
                    } else if (json.getString("Status").equals("Err")) {
                        new MessageBox().Show(ThisContext, "提示", json.getString("Content"), "", getString(R.string.OK));
                    }
                } catch (Exception e) {
                    // Reached when ReturnValue is not valid JSON or lacks Status or Content.
                    new MessageBox().Show(ThisContext, "提示", "网络忙，请重新获取验证码", "", getString(R.string.OK));
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and follows the same route as the title back icon.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(ThisContext, LoginTypeActivity.class));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
