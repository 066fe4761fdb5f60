/*
 * Handles incoming Firebase data messages. When the setting stored under PUSH_CHECKING is true,
 * the message fields are copied into a PushModel, saved as an unread row through DBHelper, and
 * then shown as a system notification that opens NoticeActivity. When that setting is false or
 * absent, the message is dropped without being stored. The pushIdx ties the stored row, the
 * notification id and the tap intent together.
 */
package app.com.ems.fcm;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import app.com.ems.R;
import app.com.ems.activity.NoticeActivity;
import app.com.ems.common.LogUtil;
import app.com.ems.common.storage.DBHelper;
import app.com.ems.common.storage.PrefHelper;
import app.com.ems.model.PushModel;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

public class TGSFireBaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMsgService";
    private static final String CHANNEL_ID = "ems_push";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if(PrefHelper.getPrefValueBoolean(PrefHelper.PUSH_CHECKING)) {

            PushModel now_pushModel = new PushModel();
            // Data keys are read by name; a missing key gives null. addPushTable later replaces a
            // null or empty id with "-1" on this same model.
            now_pushModel.pushIdx = remoteMessage.getData().get("id");
            now_pushModel.title = remoteMessage.getData().get("title");
            now_pushModel.content = remoteMessage.getData().get("content");
            now_pushModel.landingUrl = remoteMessage.getData().get("landing");
            now_pushModel.type = remoteMessage.getData().get("type");
            now_pushModel.imgUrl = remoteMessage.getData().get("image");
            now_pushModel.read = false;

            LogUtil.d("SEO", "onMessageReceived   landingUrl   : " + now_pushModel.landingUrl);

            DBHelper dbHelper = new DBHelper(this);
            // addPushTable opens, inserts and closes the database itself, so no cleanup is needed
            // here.
            dbHelper.addPushTable(now_pushModel);

            sendPushNotification(now_pushModel);

        }
    }


    /**
     * Looks only at the first entry of the running-process list and reports true when that entry
     * is this package at foreground importance.
     */
    private boolean isAppRunning(Context context) {


        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();

        if (procInfos.get(0).processName.equals(context.getPackageName()) && procInfos.get(0).importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {

            LogUtil.d("SEO", "context.getPackageName()  : " + context.getPackageName());
            LogUtil.d("SEO_CODE", "procInfos.get(0).importance  : " + procInfos.get(0).importance);
            return true;
        }

        return false;
    }

    private void sendPushNotification(PushModel model) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. Creating one that already exists keeps the
        // settings the user has chosen for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // A tap opens the notices, which mark this push read by its pushIdx.
        Intent intent = new Intent(this, NoticeActivity.class);
        intent.putExtra("isNoti", true);
        intent.putExtra("pushidx", model.pushIdx);
        // NEW_TASK is required to start an activity from a service context. CLEAR_TOP reuses an
        // existing NoticeActivity instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // One notification, and one pending intent, per pushIdx.
        int notificationId = String.valueOf(model.pushIdx).hashCode();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request code equals the notification id, so each push gets its own
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes only that one's extras.
            // FLAG_IMMUTABLE is mandatory when targeting API 31 and later.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ui_logo)
                .setContentTitle(model.title)
                .setContentText(model.content)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // setAutoCancel removes the notification when it is tapped.
        manager.notify(notificationId, builder.build());
    }



}
