/*
 * Does the same discovery job directly on FastBle's BleManager. A bound client gets this instance
 * through BleBinder and calls startBleDiscover, whose daemon timer scans every 7 seconds while the
 * app is in the foreground and mScanable is true. Each finished scan tries to connect every found
 * device that is not connected and whose MAC is not in EmsApplication.disconDeviceList, so one
 * pass can connect several devices. Results appear as toasts and are posted on the BusProvider bus
 * as UserBleDevice events.
 */
package app.com.ems.service;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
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
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ble连接服务
 */
public class BleService extends Service {

    /**
     * Returned by every onBind call, so every bound client reaches this same instance.
     */
    IBinder mBinder = new BleBinder();

    /**
     * True from onCreate and false after onUnbind; the timer task scans only while it is true.
     */
    public boolean mScanable;
    /**
     * Only the latest task from startBleDiscover is kept, and onUnbind cancels that one.
     */
    private TimerTask timerTask;


    Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            startScan();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d("EMS","start: replace the item of lists");
        setmScanable(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clearing the flag stops a tick already in progress from scanning, and cancelling the
        // task stops later ticks.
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

    public class BleBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }


    public void startBleDiscover() {
        // The daemon Timer runs the task off the main thread; each call creates a new Timer.
        Timer timer = new Timer(true);
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // There is no check for existing connections, so a scan starts every tick even
                // while a device is connected.
                if (!EmsApplication.isBackground && mScanable) {
                    startScan();
                }
            }

            @Override
            public boolean cancel() {
                return super.cancel();
            }
        };
        // The first run has no delay; later runs start 7000 ms after the previous run began.
        timer.schedule(timerTask, 0, 7000);
    }


    public void setmScanable(boolean scanable) {
        mScanable = scanable;
    }

    public void startScan() {
        // Uses whatever scan rule the shared BleManager holds at that moment, since the timer
        // never calls setScanRule.
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
            }

            @Override
            public void onScanFinished(List<BleDevice> devices) {
                if (devices.size() > 0) {
                    // Every found device is tried, not just the first, so one scan can start
                    // several connections.
                    for (BleDevice bleDevice : devices) {
                        if (!BleManager.getInstance().isConnected(bleDevice)) {
                            boolean isInList = false;
                            // Exact string match against getMac(); a listed MAC keeps that device
                            // from being connected automatically.
                            for (String aDisconDeviceList : EmsApplication.disconDeviceList) {
                                if (aDisconDeviceList.equals(bleDevice.getMac())) {
                                    isInList = true;
                                }
                            }
                            if (!isInList) {
                                connect(bleDevice);
                            }
                        }
                    }
                }
            }
        });
    }

    public void setScanRule() {
        // Replaces the rule on the BleManager singleton, which other callers of initScanRule also
        // set.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, "TENS EMS")   // 只扫描指定广播名的设备，可选
                .setAutoConnect(true)      // 连接时的autoConnect参数，可选
                .setScanTimeOut(3000)              // 扫描超时时间，可选
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    public void connect(final BleDevice bleDevice) {
        // The callback reports the result asynchronously; a failure only shows a toast, and a
        // later scan may retry it.
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {

            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Toast.makeText(BleService.this, getString(R.string.connect_fail), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Toast.makeText(BleService.this, getString(R.string.title_activity_bluetooth_connect), Toast.LENGTH_LONG).show();
                UserBleDevice device = new UserBleDevice(true, bleDevice);
                BusProvider.getInstance().post(device);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // The flag separates a disconnect the app asked for from one that came from the
                // link, and only changes the toast text.
                if (isActiveDisConnected) {
                    Toast.makeText(BleService.this, getString(R.string.active_disconnected), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(BleService.this, getString(R.string.disconnected), Toast.LENGTH_LONG).show();
                }
                // Both kinds of disconnect post the same false event for the device.
                UserBleDevice device = new UserBleDevice(false, bleDevice);
                BusProvider.getInstance().post(device);
            }
        });
    }

}
