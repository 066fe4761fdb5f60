/*
 * Hosts the signed-in main screen: a tab pager holding a single MainFragment, plus a side drawer
 * whose entries open other screens or log out. onCreate marks a tapped push notification as read,
 * then init builds the views and initializes BleManager before checkBluetoothEnabled uses it.
 * Bluetooth setup runs as a chain: enable Bluetooth and poll on a timer, then checkPermissions,
 * onRequestPermissionsResult or onPermissionGranted, and a prompt to open the location settings if
 * GPS is off. Back uses a static flag, cleared by a delayed handler message, so two presses within
 * three seconds end the process. Logout clears the same preference keys that LoginActivity writes.
 */
package app.com.ems.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.com.ems.R;
import app.com.ems.adapter.MainTabAdapter;
import app.com.ems.common.Const;
import app.com.ems.common.NoSwipeViewPager;
import app.com.ems.common.ToastUtil;
import app.com.ems.common.Util;
import app.com.ems.common.storage.DBHelper;
import app.com.ems.common.storage.PrefHelper;
import app.com.ems.dialog.TGSAlertDialog;
import app.com.ems.fragment.MainFragment;

import com.clj.fastble.BleManager;
import com.talronex.fitness.service.FitnessService;
import com.tsengvn.typekit.TypekitContextWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main screen that LoginActivity opens after a successful login.
 */
public class MainActivity extends AppCompatActivity{

    /**
     * Static, so the timer callback and other code can reach it; it holds the base context
     * assigned in onCreate.
     */
    public static Context mContext;
    private DrawerLayout mDrawer;

    public NoSwipeViewPager pager_main;
    private TabLayout tabs_main;
    private MainTabAdapter mainTabAdapter;

    private Dialog mLoadingDialog;

    /**
     * Static, so one pending "press again to exit" state is shared by every instance of this
     * activity.
     */
    private static boolean showTerminateMsg;
    /**
     * Created with no looper argument, so it uses the looper of the thread that first loads the
     * class. Its only job is to clear the exit flag when the delayed message arrives.
     */
    private static Handler terminateHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            showTerminateMsg = false;
        }
    };

    // side menu
    private RelativeLayout rl_close;
    private LinearLayout linear_myinfo;
    private LinearLayout linear_modify_passwd;
    private LinearLayout linear_use_policy;
    private LinearLayout linear_private_policy;
    private LinearLayout linear_notice;
    private LinearLayout linear_logout;
    private RelativeLayout btn_bluetooth;

    private ArrayList<String> mEventTitleArray;

    private Intent mIntent;

    //설정
    private RelativeLayout btn_menu;

    /**
     * Request code for the location settings screen, checked again in onActivityResult.
     */
    public static final int REQUEST_CODE_OPEN_GPS = 1;
    /**
     * Request code for the fine-location permission request, matched in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE_PERMISSION_LOCATION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = getBaseContext();

        mEventTitleArray = new ArrayList<>();

        mLoadingDialog = Util.getInstance().getLoadingPopup(this);

        mIntent = getIntent();

        // Set when the activity opens from a notification: the push identified by the "pushidx"
        // extra is marked read and the "ems_push_check" flag is cleared.
        if(getIntent().getBooleanExtra("isNoti", false)){
            DBHelper dbHelper = new DBHelper(this);

            dbHelper.readPush(getIntent().getStringExtra("pushidx"));

            PrefHelper.setPrefValueBoolean("ems_push_check", false);
        }

        // init must run first, since it calls BleManager's init that checkBluetoothEnabled then
        // relies on.
        init();
        checkBluetoothEnabled();
    }

    @Override
    protected void onDestroy(){
        if(mLoadingDialog != null){
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }

        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
    }

    private void init(){
        btn_bluetooth = (RelativeLayout)findViewById(R.id.btn_bluetooth);
        // The Bluetooth button stays hidden, but it still gets the shared click listener in
        // setClickLietener.
        btn_bluetooth.setVisibility(View.INVISIBLE);

        rl_close = (RelativeLayout)findViewById(R.id.rl_close);

		btn_menu = (RelativeLayout)findViewById(R.id.btn_menu);
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        linear_myinfo = (LinearLayout)findViewById(R.id.linear_myinfo);
        linear_modify_passwd = (LinearLayout)findViewById(R.id.linear_modify_passwd);
        linear_use_policy = (LinearLayout)findViewById(R.id.linear_use_policy);
        linear_private_policy = (LinearLayout)findViewById(R.id.linear_private_policy);
        linear_notice = (LinearLayout)findViewById(R.id.linear_notice);
        linear_logout = (LinearLayout)findViewById(R.id.linear_logout);

        pager_main = (NoSwipeViewPager)findViewById(R.id.pager_main);
        mainTabAdapter = new MainTabAdapter(getSupportFragmentManager());

        // The adapter holds one fragment with an empty title, so the TabLayout shows a single tab.
        mainTabAdapter.addFragment(new MainFragment(), "");
        pager_main.setOffscreenPageLimit(3);
        pager_main.setAdapter(mainTabAdapter);

        tabs_main = (TabLayout) findViewById(R.id.tab_main);
        tabs_main.setupWithViewPager(pager_main);
        // Unselected tabs use the pale green and the selected tab uses white, matching the white
        // indicator.
        tabs_main.setTabTextColors(Color.parseColor("#c4e0ca"), Color.WHITE);
        tabs_main.setSelectedTabIndicatorColor(Color.WHITE);

        btn_menu.setVisibility(View.VISIBLE);

        FitnessService.getInstance().start();

        setClickLietener();

        // Initialized with the application context, so BleManager does not hold on to this
        // activity.
        BleManager.getInstance().init(getApplication());
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void setClickLietener(){
        btn_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawer.openDrawer(Gravity.START);
            }
        });

        // One listener serves all drawer items and picks the action from the view id.
        rl_close.setOnClickListener(mOnClickListener);
        linear_myinfo.setOnClickListener(mOnClickListener);
        linear_modify_passwd.setOnClickListener(mOnClickListener);
        linear_use_policy.setOnClickListener(mOnClickListener);
        linear_private_policy.setOnClickListener(mOnClickListener);
        linear_notice.setOnClickListener(mOnClickListener);
        linear_logout.setOnClickListener(mOnClickListener);
        btn_bluetooth.setOnClickListener(mOnClickListener);
    }

    /**
     * Every branch, and an id with no case such as rl_close, falls through to closing the drawer,
     * so the close button works by that shared last step. FLAG_ACTIVITY_SINGLE_TOP reuses a target
     * activity that is already at the top instead of stacking a copy.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_dologin:
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    break;
                case R.id.linear_myinfo:
                    Intent myinfo_intent = new Intent(MainActivity.this, ModifyUserActivity.class);
                    myinfo_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(myinfo_intent);
                    break;
                case R.id.linear_modify_passwd:
                    Intent modifypass_intent = new Intent(MainActivity.this, ModifyPasswdActivity.class);
                    modifypass_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(modifypass_intent);
                    break;
                case R.id.linear_use_policy:
                    Intent service_intent = new Intent(MainActivity.this, WebViewerActivity.class);
                    service_intent.putExtra("title", getString(R.string.label_setting_service_policy));
                    service_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(service_intent);
                    break;
                case R.id.linear_private_policy:
                    Intent privacy_intent = new Intent(MainActivity.this, WebViewerActivity.class);
                    privacy_intent.putExtra("title", getString(R.string.label_setting_privacy_policy));
                    privacy_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(privacy_intent);
                    break;
                case R.id.linear_notice:
                    Intent noti_intent = new Intent(MainActivity.this, NoticeActivity.class);
                    noti_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(noti_intent);
                    break;
                case R.id.linear_logout:
                    // Logout only asks for confirmation here; the preferences are cleared in the
                    // dialog's positive button.
                    popDoLogout(getString(R.string.msg_logout_title), getString(R.string.msg_logout_descript));
                    break;
                case R.id.btn_bluetooth:
                    Intent btIntent = new Intent(MainActivity.this, BluetoothConnectActivity.class);
                    btIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(btIntent);
                    break;
            }

            mDrawer.closeDrawer(Gravity.START);
        }
    };

    @Override
    public void onBackPressed() {
        // An open drawer takes Back first; exit handling starts only once it is closed.
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        } else {
            // First press: sets the flag, shows the toast and schedules the reset in 3000 ms. A
            // press at 2 s finds the flag still set and ends the process; a press at 4 s finds it
            // cleared and shows the toast again.
            if (showTerminateMsg == false) {
                showTerminateMsg = true;
                ToastUtil.showToast(getString(R.string.msg_app_finish));
                terminateHandler.sendEmptyMessageDelayed(0, 3 * 1000);
            } else {
                showTerminateMsg = false;
                moveTaskToBack(true);
                finish();
                // Killing the process after finish() ends the app's process rather than leaving it
                // cached.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    private void popDoLogout(String title, String body){
        TGSAlertDialog dialog = new TGSAlertDialog(this);
        dialog.setTitle(title);
        dialog.setMessage(body);

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only a NORMAL login type clears the user data and returns to LoginActivity; for
                // any other type the confirm button just closes the dialog.
                if(PrefHelper.getPrefIntValue("ems_login_type") == Const.NORMAL){
                    deleteUserInfo();

                    ToastUtil.showToast(getString(R.string.msg_logout));

                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    finish();
                }
            }
        });
        // An empty handler: cancel only closes the dialog.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.btn_cancle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        dialog.show();

        // The button text colors are set after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#004d40"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#004d40"));
    }

    private void deleteUserInfo(){
        // Setting the type to NONE makes LoginActivity's next request send the password in the
        // last argument, with no user idx prefix.
        PrefHelper.setPrefValue("ems_login_type", Const.NONE);
        PrefHelper.setPrefValue("ems_user_pass", "");
        PrefHelper.setPrefValue("ems_user_id", "");
        PrefHelper.setPrefValue("ems_user_idx", "");
        PrefHelper.setPrefValue("ems_user_gender", "");
        PrefHelper.setPrefValue("ems_user_birth", "");
        PrefHelper.setPrefValue("ems_user_weight", "");
        PrefHelper.setPrefValue("ems_user_height", "");
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                 @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location request is handled; each granted entry is passed on and denied ones
        // are dropped with no new request. An empty result array, as on an interrupted request,
        // does nothing.
        if (requestCode == REQUEST_CODE_PERMISSION_LOCATION) {
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        onPermissionGranted(permissions[i]);
                    }
                }
            }
        }
    }

    private void checkBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth, so neither the enable request nor the
        // permission check runs.
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                //! 블루투스가 꺼져 있습니다. 블루투스를 켜준다
                BleManager.getInstance().enableBluetooth();

                //! 5초 안에 블루투스가 켜지지 않을 경우 종료하도록 구현
                final BluetoothAdapter bluetoothAdapter = mBluetoothAdapter;
                // Start time for the five-second limit checked on each tick.
                final long lastTime = System.currentTimeMillis();
                // A daemon timer, so its thread does not keep the process alive.
                final Timer timer = new Timer(true);
                // First tick runs at once, then one per second. If Bluetooth is enabled at 2.3 s,
                // the tick at 3 s sees it; if it is never enabled, the first tick past 5000 ms
                // elapsed (near 6 s) cancels the timer, and checkPermissions is never called.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Both the adapter and BleManager must report Bluetooth on before the
                        // chain goes on.
                        if (bluetoothAdapter.isEnabled() && BleManager.getInstance().isBlueEnable()) {
                            // The timer runs on its own thread, so the toast is posted to the UI
                            // thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, getString(R.string.msg_bluetooth_msg), Toast.LENGTH_LONG).show();
                                }
                            });
                            timer.cancel();
                            // Called from the timer thread, which is why onPermissionGranted wraps
                            // its dialog in runOnUiThread.
                            checkPermissions();
                        }

                        long currentTime = System.currentTimeMillis();
                        if (currentTime - lastTime > 5 * 1000) {
                            timer.cancel();
                        }
                    }

                    @Override
                    public boolean cancel() {
                        return super.cancel();
                    }
                }, 0L, 1000L);
            } else {
                // Bluetooth is already on, so the permission step runs at once on the UI thread.
                checkPermissions();
            }
        }
    }

    private void checkPermissions() {
        String[] permissions = {
            Manifest.permission.ACCESS_FINE_LOCATION
        };

        // Granted permissions are handled right away; denied ones are gathered so a single request
        // covers them all.
        List<String> permissionDeniedList = new ArrayList<>();
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission);
            } else {
                permissionDeniedList.add(permission);
            }
        }
        if (!permissionDeniedList.isEmpty()) {
            String[] deniedPermissions = permissionDeniedList.toArray(new String[permissionDeniedList.size()]);
            // The answer comes back through onRequestPermissionsResult with
            // REQUEST_CODE_PERMISSION_LOCATION.
            ActivityCompat.requestPermissions(this, deniedPermissions, REQUEST_CODE_PERMISSION_LOCATION);
        }
    }

    private void onPermissionGranted(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                // The GPS prompt is only shown on Android 6.0 (API 23) and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!checkGPSIsOpen()) {
                        // runOnUiThread is needed because this method can be reached from the
                        // Bluetooth polling timer's thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A non-cancelable dialog must be closed with one of its two
                                // buttons: cancel does nothing, settings opens the location
                                // settings.
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle(R.string.notifyTitle)
                                        .setMessage(R.string.gpsNotifyMsg)
                                        .setNegativeButton(R.string.cancel,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                        .setPositiveButton(R.string.setting,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                        // The result arrives in onActivityResult under
                                                        // REQUEST_CODE_OPEN_GPS.
                                                        startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                                                    }
                                                })
                                        .setCancelable(false)
                                        .show();
                            }
                        });
                    }
                }
                break;
        }
    }

    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as GPS off, so the settings prompt is shown.
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the GPS settings request code is handled; any other code goes only to super.
        switch (requestCode) {
            case REQUEST_CODE_OPEN_GPS:
                checkGPSIsOpen();
                break;
        }
    }
}
