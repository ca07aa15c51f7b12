/*
 * Stand-in for the push SDK's receiver base class (the SDK is served by no registry here).
 * It turns this stand-in's own broadcasts into the callbacks an app receiver implements:
 *   ACTION_PUSH_MESSAGE  extra content                                 -> onTextMessage
 *   ACTION_FEEDBACK      extra TYPE, one of the TYPE_* values below, with
 *                        errorCode (int), token, tagName, title, content,
 *                        custom_content and actionType (long)          -> the matching callback
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcasts with a null intent or action, any other action, a missing TYPE or an unrecognised
 * TYPE are dropped without a callback; a missing errorCode arrives as 0 and a missing actionType
 * as NOTIFACTION_CLICKED_TYPE, while missing string extras are passed on as null.
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    public static final String TYPE_REGISTER = "register", TYPE_UNREGISTER = "unregister", TYPE_SET_TAG = "settag",
            TYPE_DELETE_TAG = "deltag", TYPE_SHOWED = "showed", TYPE_CLICKED = "clicked";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        String title = intent.getStringExtra("title"), content = intent.getStringExtra("content"), custom = intent.getStringExtra("custom_content");
        if (intent.getAction().equals(ACTION_PUSH_MESSAGE)) {
            onTextMessage(context, new XGPushTextMessage(content));
            return;
        }
        if (!intent.getAction().equals(ACTION_FEEDBACK) || intent.getStringExtra("TYPE") == null) return;
        int errorCode = intent.getIntExtra("errorCode", 0);
        String tagName = intent.getStringExtra("tagName");
        switch (intent.getStringExtra("TYPE")) {
            case TYPE_REGISTER: onRegisterResult(context, errorCode, new XGPushRegisterResult(intent.getStringExtra("token"))); break;
            case TYPE_UNREGISTER: onUnregisterResult(context, errorCode); break;
            case TYPE_SET_TAG: onSetTagResult(context, errorCode, tagName); break;
            case TYPE_DELETE_TAG: onDeleteTagResult(context, errorCode, tagName); break;
            case TYPE_SHOWED: onNotifactionShowedResult(context, new XGPushShowedResult(title, content, custom)); break;
            case TYPE_CLICKED: onNotifactionClickedResult(context, new XGPushClickedResult(intent.getLongExtra("actionType", XGPushClickedResult.NOTIFACTION_CLICKED_TYPE), custom)); break;
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);
    public abstract void onUnregisterResult(Context context, int errorCode);
    public abstract void onSetTagResult(Context context, int errorCode, String tagName);
    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);
    public abstract void onTextMessage(Context context, XGPushTextMessage message);
    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);
    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);
}
