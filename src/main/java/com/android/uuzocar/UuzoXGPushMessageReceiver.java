/*
 * Handles push-service callbacks. A clicked notification opens ForPushActivity with the
 * notification's custom content. A successful registration keeps the token in Config and in stored
 * data. A text message is saved, then handed to FunHandler, which rebroadcasts it 800 ms later
 * under an action built from Config.APPType.
 */
package com.android.uuzocar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

public class UuzoXGPushMessageReceiver extends XGPushBaseReceiver {

	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult result) {
		if(context == null || result == null){
			return;
		}
		
		if(result.getActionType() == XGPushClickedResult.NOTIFACTION_CLICKED_TYPE){
			Intent iClick = new Intent(context, ForPushActivity.class);
			iClick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //此处必不可少，否则会报Calling startActivity() from outside of an Activity
			// A notification with no custom content passes "Alarm" instead.
			iClick.putExtra("customContentString", (result.getCustomContent() == null)?"Alarm":result.getCustomContent());
			context.startActivity(iClick);
		}
	}

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult result) {
		String message = "onNotifactionShowedResult\n" + "title=" + result.getTitle() + "\n" + "content=" + result.getContent() + "\n" + result.getCustomContent();
		Log.i("UuzoXGPushMessage", message);
	}

	@Override
	public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result) {
		// Only errorCode 0 stores the token; any other code leaves Config.XGPushID as it was.
		if(errorCode == 0){
			Config.XGPushID = result.getToken();
			Config.SetData_String(context.getApplicationContext(), "XGPushID", Config.XGPushID);
		}
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage textMessage) {
		// The storage key is the same string FunHandler uses as the broadcast action.
		Config.SetData_String(context.getApplicationContext(), Config.APPType + "_UuzoXGPush", textMessage.getContent());
		Message msg = FunHandler.obtainMessage(0);
		// handleMessage casts obj back to Context to send the broadcast, so obj must be a Context.
		msg.obj = context.getApplicationContext();
		Bundle b = new Bundle();
		b.putString("message", textMessage.getContent());
		msg.setData(b);
		// What 0 matches the only case FunHandler handles.
		FunHandler.sendMessageDelayed(msg, 800);
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		
	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		
	}
	
	@SuppressLint("HandlerLeak")
	Handler FunHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					try {
						Intent iSend = new Intent(Config.APPType + "_UuzoXGPush");
						// Without a "message" entry, "act" is sent as an empty string.
						iSend.putExtra("act", (msg.getData() != null && msg.getData().containsKey("message"))?msg.getData().getString("message"):"");
						// The broadcast also reaches apps in the stopped state.
						iSend.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
						((Context) msg.obj).sendBroadcast(iSend);
					} catch (Exception e) {
					}
					break;
			}
		}
	};
}
