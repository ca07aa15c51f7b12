package com.android.uuzocar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UuzoService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
