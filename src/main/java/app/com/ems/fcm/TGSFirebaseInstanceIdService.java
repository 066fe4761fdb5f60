/*
 * On each token refresh, hands fetching and saving the new FCM token to
 * TGSRegisterationIntentService.
 */
package app.com.ems.fcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class TGSFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        startService(new Intent(this, TGSRegisterationIntentService.class));
    }

}
