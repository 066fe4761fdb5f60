/*
 * Keeps one BLE device connected through FitnessService. A bound client gets this instance from
 * BleBinder and calls startBleDiscover. Its daemon timer fires every 7 seconds; while the app is
 * in the foreground, mScanable is true and BleManager reports no connected device, it sets
 * BleManager's E104 scan rule and starts a FitnessService scan. When a scan finishes, the first
 * reported device is connected unless it is already connected, its MAC is in
 * EmsApplication.disconDeviceList or some device is connected. Outcomes appear as toasts and are
 * posted on the BusProvider bus as UserBleDevice events.
 */
package app.com.ems.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.widget.Toast;

import app.com.ems.EmsApplication;
import app.com.ems.R;
import app.com.ems.common.LogUtil;
import app.com.ems.model.UserBleDevice;
import app.com.ems.provider.BusProvider;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.talronex.fitness.service.FitnessService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ble连接服务
 */
public class BlePersonalService extends Service {

    /**
     * Returned by every onBind call, so all bound clients share one binder and reach the same
     * instance.
     */
    IBinder mBinder = new BleBinder();
    /**
     * Static, so it outlives this instance; set to the first device of every non-empty scan
     * result, even one that was skipped, and again on each successful connect.
     */
    public static BleDevice globalBleDevice;

    /**
     * True from onCreate and false after onUnbind; the timer task only scans while it is true.
     */
    public boolean mScanable;
    /**
     * Holds the task from the latest startBleDiscover call so onUnbind can cancel it; a second
     * call overwrites this reference.
     */
    private TimerTask timerTask;
    private List<BleDevice> bleDeviceslist=new ArrayList<>();
    // The listener of the latest connect call; each call replaces it, and onDestroy removes it.
    private FitnessService.ServiceListener serviceListener;


    /**
     * Any message delivered to this handler starts a scan, whatever its what or payload; it runs
     * on the looper of the thread that built the service.
     */
    Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            startScan();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d("EMS","personal service start: replace the item of lists");
        // Scanning is allowed from creation, but nothing scans until a client calls
        // startBleDiscover.
        setmScanable(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Passes the listener from the last connect call, which is still null if connect never
        // ran.
        FitnessService.getInstance().removeServiceListener(serviceListener);
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.e("EMS", "unbind");
        // Clearing the flag first blocks a tick that is already running from starting a new scan,
        // and the cancel stops future ticks.
        mScanable = false;
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        return super.onUnbind(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Lets an in-process client reach this instance directly to call startBleDiscover, startScan
     * or connect.
     */
    public class BleBinder extends Binder {
        public BlePersonalService getService() {
            return BlePersonalService.this;
        }
    }


    public void startBleDiscover() {
        // Timer(true) runs the task on a daemon thread, so run() executes off the main thread and
        // does not keep the process alive; each call creates a new Timer.
        Timer timer = new Timer(true);
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (!EmsApplication.isBackground && mScanable) {
                    // A device connected through BleManager by any path pauses scanning until no
                    // device is connected.
                    if (BleManager.getInstance().getAllConnectedDevice().size() <= 0) {
                        LogUtil.d("EMS","personal scan start");
                        // The rule is set again before each scan, so it overrides a rule another
                        // caller put into the shared BleManager singleton.
                        setScanRule();
                        startScan();
                    }
                }
            }

            @Override
            public boolean cancel() {
                return super.cancel();
            }
        };
        // The first run has no delay; after that each run is scheduled 7000 ms after the previous
        // one actually started.
        timer.schedule(timerTask, 0, 7000);
    }


    public void setmScanable(boolean scanable) {
        mScanable = scanable;
    }

    public void startScan() {
        // Returns early while FitnessService reports a connection, so timer ticks or handler
        // messages never start a scan during a session.
        if (FitnessService.getInstance().isConnected()){
            return;
        }
        LogUtil.d("EMS","start:::::");
        FitnessService.getInstance().scan(new FitnessService.ScanCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFound(BleDevice bleDevice) {
            }

            @Override
            public void onFinished(List<BleDevice> devices) {
                if (devices.size() > 0) {
                    // only the first found device is handled
                    Iterator<BleDevice> iterator = devices.iterator();
                    if (iterator.hasNext()) {
                        BleDevice bleDevice = iterator.next();
                        if (!BleManager.getInstance().isConnected(bleDevice)) {
                            boolean isInList = false;
                            // Compares with getMac() by exact string equality, so a listed MAC in
                            // different letter case does not match.
                            for (String aDisconDeviceList : EmsApplication.disconDeviceList) {
                                if (aDisconDeviceList.equals(bleDevice.getMac())) {
                                    isInList = true;
                                }
                            }

                            if (!isInList) {
                                // Checked again because a connection may have come up between the
                                // timer's check and the end of the scan.
                                if (BleManager.getInstance().getAllConnectedDevice().size() <= 0) {
                                    connect(bleDevice);
                                }
                            }

                            LogUtil.d("EMS","discovered:::::"+bleDevice.getName());
                        }
                        globalBleDevice = bleDevice;
                    }
                }
            }
        });

    }

    public void setScanRule() {
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, "E104")   // 只扫描指定广播名的设备，可选
                .setAutoConnect(true)      // 连接时的autoConnect参数，可选
                .setScanTimeOut(3000)              // 扫描超时时间，可选
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    public void connect(final BleDevice bleDevice) {
        LogUtil.e("EMS", "FitnessService.getInstance()" + FitnessService.getInstance());
        LogUtil.e("EMS", "BleManager.getInstance())" + BleManager.getInstance());
        // A failed attempt only shows a toast; the next tick that finds no connected device scans
        // and tries again.
        FitnessService.getInstance().connect(bleDevice, new FitnessService.ConnectCallback() {

            @Override
            public void onStart() {
                //连接开始
            }

            @Override
            public void onFailed(BleDevice bleDevice) {
                Toast.makeText(BlePersonalService.this, getString(R.string.connect_fail), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onConnected(BleDevice bleDevice) {
                LogUtil.d("EMS", "success" + bleDevice.getMac());
                globalBleDevice = bleDevice;
                Toast.makeText(BlePersonalService.this, getString(R.string.title_activity_bluetooth_connect), Toast.LENGTH_LONG).show();
                //连接成功
                UserBleDevice device = new UserBleDevice(true, bleDevice);
                // Subscribers get a UserBleDevice with true and the device from the callback.
                BusProvider.getInstance().post(device);
            }

        });

        // The previous listener is removed before a new one is built, so this service keeps at
        // most one registered and repeated connects don't post duplicate disconnect events.
        FitnessService.getInstance().removeServiceListener(serviceListener);
        serviceListener = new FitnessService.ServiceListener() {
            @Override
            public void onBleStatusChanged(String bleName, boolean isConnect) {
                if (isConnect){
                    LogUtil.e("EMS", "connect" );
                }else {
                    LogUtil.e("EMS", "disconnect" );
                    Toast.makeText(BlePersonalService.this, getString(R.string.disconnected), Toast.LENGTH_LONG).show();
                    // The event carries the device passed to this connect call, not the name
                    // reported in bleName.
                    UserBleDevice userBleDevice = new UserBleDevice(false, bleDevice);
                    BusProvider.getInstance().post(userBleDevice);
                }
            }

            @Override
            public void onDeviceStatusChanged(int index, boolean isConnected, int batteryLevel) {
                // Device status, action and active changes are only logged; nothing is posted for
                // them.
                LogUtil.e("EMS", "index:" + index  + " connected:" + isConnected+ " batteryLevel:" + batteryLevel );
            }

            @Override
            public void onDeviceActionChanged(int index, int action) {
                LogUtil.e("EMS", "index:" + index  + " action:" + action );
            }

            @Override
            public void onDeviceActiveChanged(int index, boolean isActive) {
                LogUtil.e("EMS", "index:" + index  + " active:" + isActive );
            }
        };
        FitnessService.getInstance().addServiceListener(serviceListener);
    }

}
