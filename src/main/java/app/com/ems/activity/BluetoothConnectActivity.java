/*
 * Screen that scans for BLE devices whose name matches "TENS EMS" and connects or disconnects them
 * through FastBle's BleManager singleton. Each resume reloads the currently connected devices into
 * the adapter, and each finished scan replaces the adapter's scanned entries. Connection results
 * from BleGattCallback are wrapped in UserBleDevice and posted on the Otto bus. This activity's
 * own FinishLoad, registered in onCreate and unregistered in onDestroy, receives them and updates
 * the list. One loading dialog is shown during scans and connects and hidden by the callbacks or
 * by a 6-second timer.
 */
package app.com.ems.activity;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.com.ems.EmsApplication;
import app.com.ems.R;
import app.com.ems.adapter.DeviceAdapter;
import app.com.ems.common.ToastUtil;
import app.com.ems.common.Util;
import app.com.ems.model.UserBleDevice;
import app.com.ems.provider.BusProvider;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.squareup.otto.Subscribe;

import java.util.List;

public class BluetoothConnectActivity extends AppCompatActivity {

    private static final String TAG = "BluetoothConnectActivity";

    private Animation operatingAnim;
    private DeviceAdapter mDeviceAdapter;

    private RelativeLayout iv_back, rl_scan;
    private TextView tv_title;

    /**
     * Built once in onCreate and only shown or hidden until onDestroy, which dismisses it and sets
     * it to null. The null checks in callbacks then skip it if they run late.
     */
    private Dialog mLoadingDialog;
    private boolean isService = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_connect);
        mLoadingDialog = Util.getInstance().getLoadingPopup(this);
        initView();
        setClickListener();

        // Must be registered before any connect callback posts, or FinishLoad misses the event.
        // Registering in onCreate and unregistering in onDestroy keeps events flowing even while
        // the screen is paused.
        BusProvider.getInstance().register(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so connections made or lost on other screens show up when the user
        // returns.
        showConnectedDevice();
    }

    @Override
    protected void onDestroy() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void FinishLoad(UserBleDevice bleDevice) {
        // A connect event adds the device. A disconnect event only redraws, and nothing is removed
        // from the adapter here.
        if (bleDevice.isConnectedDevice) {
            mDeviceAdapter.addDevice(bleDevice.bleDevice);
            mDeviceAdapter.notifyDataSetChanged();
        } else {
            mDeviceAdapter.notifyDataSetChanged();
        }

    }

    private void initView() {
        iv_back = (RelativeLayout) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(R.string.label_bluetooth_list);
        rl_scan = (RelativeLayout) findViewById(R.id.rl_scan);
        rl_scan.setVisibility(View.VISIBLE);

        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);

        mDeviceAdapter = new DeviceAdapter(this);
        mDeviceAdapter.setOnDeviceClickListener(new DeviceAdapter.OnDeviceClickListener() {
            @Override
            public void onConnect(BleDevice bleDevice) {
                if (!BleManager.getInstance().isConnected(bleDevice) && !BleManager.getInstance().isConnected(bleDevice)) {
                    // Runs only when the device is not connected. Its MAC leaves disconDeviceList
                    // right away, before the connection result arrives.
                    connect(bleDevice);
                    EmsApplication.disconDeviceList.remove(bleDevice.getMac());
                }
            }

            @Override
            public void onDisConnect(BleDevice bleDevice) {
                if (BleManager.getInstance().isConnected(bleDevice)) {
                    BleManager.getInstance().disconnect(bleDevice);
                    // Records the MAC only when a connected device is actually disconnected.
                    EmsApplication.disconDeviceList.add(bleDevice.getMac());

                }
            }

            @Override
            public void onDetail(BleDevice bleDevice) {
                // Opens MainActivity only for a connected device. Tapping details on any other row
                // does nothing.
                if (BleManager.getInstance().isConnected(bleDevice)) {
                    Intent intent = new Intent(BluetoothConnectActivity.this, MainActivity.class);
                    startActivity(intent);
                }
            }
        });
        ListView listView_device = (ListView) findViewById(R.id.list_device);
        listView_device.setAdapter(mDeviceAdapter);
    }

    private void setClickListener() {
        iv_back.setOnClickListener(mOnClickListener);
        rl_scan.setOnClickListener(mOnClickListener);
    }

    /**
     * Clears the adapter's connected entries, adds each device BleManager reports as connected,
     * then redraws once. An empty list leaves the connected section empty.
     */
    private void showConnectedDevice() {
        List<BleDevice> deviceList = BleManager.getInstance().getAllConnectedDevice();
        mDeviceAdapter.clearConnectedDevice();
        for (BleDevice bleDevice : deviceList) {
            mDeviceAdapter.addDevice(bleDevice);
        }
        mDeviceAdapter.notifyDataSetChanged();
    }

    public void setScanRule() {
        // The boolean passed to setDeviceName turns on FastBle's fuzzy name matching. The scan
        // stops after 3000 ms. BleManager is a shared singleton, and the personal screen installs
        // an "E104" rule, so this rule is set again before every scan.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, "TENS EMS")
                .setAutoConnect(true)
                .setScanTimeOut(3000)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);

    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back:
                    onBackPressed();
                    break;
                case R.id.rl_scan:
                    // With Bluetooth off, the scan is skipped and only a toast is shown.
                    if (BleManager.getInstance().isBlueEnable()) {
                        startScan();
                    } else {
                        ToastUtil.showToast(R.string.please_open_blue);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void startScan() {
        if (mLoadingDialog != null)
            mLoadingDialog.show();
        setScanRule();
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                mDeviceAdapter.notifyDataSetChanged();
                // Fallback that hides the dialog 6000 ms after the scan starts, later than the
                // 3000 ms scan timeout. The message is never cancelled, so a second scan started
                // within that window can have its dialog hidden early.
                delayHandler.sendMessageDelayed(new Message(), 6000);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {

            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                if (mLoadingDialog != null) {
                    mLoadingDialog.hide();
                }
                // Clears the previous scan's entries first, so the list shows only this scan's
                // devices next to the connected ones.
                mDeviceAdapter.clearScanDevice();
                for (BleDevice bleDevice : scanResultList) {
                    mDeviceAdapter.addDevice(bleDevice);
                    mDeviceAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Checks for null because the delayed message can arrive after onDestroy has released
            // the dialog.
            if (mLoadingDialog != null && mLoadingDialog.isShowing())
                mLoadingDialog.hide();
        }

    };

    private void connect(final BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                if (mLoadingDialog != null)
                    mLoadingDialog.show();
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                if (mLoadingDialog != null)
                    mLoadingDialog.hide();
                Toast.makeText(BluetoothConnectActivity.this, getString(R.string.connect_fail), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                if (mLoadingDialog != null)
                    mLoadingDialog.hide();
                // The adapter is not updated directly. The event goes over the bus, and FinishLoad
                // adds the device.
                UserBleDevice userBleDevice = new UserBleDevice(true, bleDevice);
                BusProvider.getInstance().post(userBleDevice);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                if (mLoadingDialog != null)
                    mLoadingDialog.hide();

                // FastBle reports true when the app itself called disconnect, and false when the
                // link dropped.
                if (isActiveDisConnected) {
                    Toast.makeText(BluetoothConnectActivity.this, getString(R.string.active_disconnected), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(BluetoothConnectActivity.this, getString(R.string.disconnected), Toast.LENGTH_LONG).show();
                }

                // Posted so FinishLoad redraws the list after the link is gone.
                UserBleDevice userBleDevice = new UserBleDevice(false, device);
                BusProvider.getInstance().post(userBleDevice);
            }
        });
    }
}
