/*
 * Receives a push launch and takes its payload, then either broadcasts it to the running, visible
 * app or starts MainActivity with it; it finishes in both cases.
 */
package com.android.uuzocar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

//专用于推送的启动类，此Activity除了接收到消息外，不做其他任何操作
public class ForPushActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forpush);
        final String customContentString;
        // The payload may arrive under either extra name; customContentString wins when both
        // exist, and an absent payload becomes an empty string.
        if (getIntent().hasExtra("customContentString")) {
            customContentString = getIntent().getStringExtra("customContentString");
        } else if(getIntent().hasExtra("custom_content"))
            customContentString = getIntent().getStringExtra("custom_content");
        else
            customContentString = "";
        Log.i("UuzoTest","ForPushActivity，Config.APPIsRun="+Config.APPIsRun.toString()+"，customContentString="+customContentString);
        // When the app is not both running and shown, MainActivity is started even with an empty
        // payload; the broadcast path sends only non-empty payloads.
        if (Config.APPIsRun && Config.APPIsShow)
        {
            if(!customContentString.equals(""))
                sendBroadcast(new Intent("customContentString").putExtra("customContentString", customContentString).setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES));
        }
        else    //入口逻辑在MainActivity
        {
            Intent tmpIntent = new Intent(this, MainActivity.class);
            tmpIntent.putExtra("customContentString", customContentString);
            startActivity(tmpIntent);
        }
        finish();
    }
}
