// Stand-in for firebase-iid's FirebaseInstanceIdService (com.google.firebase.iid), the base of the
// app's InstanceIDService. A plain Service: each start (the token-refresh event, action
// com.google.firebase.INSTANCE_ID_EVENT) gives FirebaseInstanceId a new token, then calls
// onTokenRefresh on the main thread and stops. Nothing binds to it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FirebaseInstanceId.getInstance().refreshToken();
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // The new token is FirebaseInstanceId.getInstance().getToken().
    public void onTokenRefresh() {
    }
}
