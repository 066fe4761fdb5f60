package app.com.ems.fcm;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import app.com.ems.common.LogUtil;
import app.com.ems.common.storage.DBHelper;
import app.com.ems.common.storage.PrefHelper;
import app.com.ems.model.PushModel;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

public class TGSFireBaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Messages are stored only while PUSH_CHECKING is true. A missing preference reads as
        // false, so nothing is stored until it is set.
        if(PrefHelper.getPrefValueBoolean(PrefHelper.PUSH_CHECKING)) {

            PushModel now_pushModel = new PushModel();
            // Reads data keys id, title, content, landing, type and image. A missing key gives
            // null, and addPushTable stores a null id as "-1".
            now_pushModel.pushIdx = remoteMessage.getData().get("id");
            now_pushModel.title = remoteMessage.getData().get("title");
            now_pushModel.content = remoteMessage.getData().get("content");
            now_pushModel.landingUrl = remoteMessage.getData().get("landing");
            now_pushModel.type = remoteMessage.getData().get("type");
            now_pushModel.imgUrl = remoteMessage.getData().get("image");
            now_pushModel.read = false;

            LogUtil.d("SEO", "onMessageReceived   landingUrl   : " + now_pushModel.landingUrl);

            // Opens a database helper per message; addPushTable closes it after the insert.
            DBHelper dbHelper = new DBHelper(this);
            dbHelper.addPushTable(now_pushModel);

            sendPushNotification(now_pushModel);

        }
    }


    /**
     * True only when the first process in the running list is this package and it is in the
     * foreground.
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
    }



}
