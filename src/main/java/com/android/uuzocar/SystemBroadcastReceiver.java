/*
 * Each received broadcast calls Config.CheckAndStartServie and then Config.StartAlarmManager with
 * the application context, so every alarm arms the next one.
 */
package com.android.uuzocar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//Config.StartAlarmManager的一次性闹钟：检查服务，并设置下一次闹钟（每分钟一次）
public class SystemBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Config.CheckAndStartServie(context.getApplicationContext());
        Config.StartAlarmManager(context.getApplicationContext());
    }
}
