/*
 * Fetches the current FCM token on the IntentService worker thread, saves it under FCM_TOKEN, and
 * announces the start and the end through local broadcasts; the end broadcast carries the token as
 * the "token" extra.
 */
package app.com.ems.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import app.com.ems.common.Const;
import app.com.ems.common.LogUtil;
import app.com.ems.common.storage.PrefHelper;

import com.google.firebase.iid.FirebaseInstanceId;

public class TGSRegisterationIntentService extends IntentService {
    private static final String TAG = "SEO";

    public TGSRegisterationIntentService() {
        // The name labels the worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Const.REGISTRATION_GENERATING));
        LogUtil.d(TAG, "in Registerservice");
        // Can be null before a token exists. putString with null removes the key, so getPrefValue
        // then returns an empty string.
        String token = FirebaseInstanceId.getInstance().getToken();
        PrefHelper.setPrefValue(PrefHelper.FCM_TOKEN, token);

        LogUtil.i(TAG, "FCM Registration Token: " + token);

        //as the token is generated we are sending a broadcast
        Intent registrationComplete = new Intent(Const.REGISTRATION_COMPLETE);
        registrationComplete.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

    }



}
