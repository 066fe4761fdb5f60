/*
 * Variant of the device screen for devices named "E104". It scans and connects through the
 * FitnessService singleton, while it still uses BleManager for connected-state checks and for
 * listing connected devices. A new connection is allowed only when BleManager reports no connected
 * devices at all. The last scanned or connected device is kept in
 * BlePersonalService.globalBleDevice. A FitnessService listener added in onCreate uses it to post
 * a disconnect UserBleDevice when Bluetooth closes. As on the other screen, results reach
 * FinishLoad over the Otto bus, and one loading dialog with a 6-second hide timer covers scans and
 * connects.
 */
package app.com.ems.activity;

import android.app.Dialog;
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
import app.com.ems.adapter.DevicePersonalAdapter;
import app.com.ems.common.LogUtil;
import app.com.ems.common.ToastUtil;
import app.com.ems.common.Util;
import app.com.ems.model.UserBleDevice;
import app.com.ems.provider.BusProvider;
import app.com.ems.service.BlePersonalService;
import app.com.ems.service.BleService;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.talronex.fitness.service.FitnessService;
import com.squareup.otto.Subscribe;

import java.util.List;

public class BluetoothConnectPersonalActivity extends AppCompatActivity {

    private static final String TAG = "BluetoothConnectPersonalActivity";

    private Animation operatingAnim;
    private DevicePersonalAdapter mDeviceAdapter;

    private RelativeLayout iv_back, rl_scan;
    private TextView tv_title;
    private BleService bleService;

    private Dialog mLoadingDialog;
    private boolean isService = false;
    /**
     * Kept so onDestroy can remove the same instance it added. Otherwise FitnessService would keep
     * calling into a destroyed activity.
     */
    private FitnessService.ServiceListener mServiceListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_connect);
        mLoadingDialog = Util.getInstance().getLoadingPopup(this);
        initView();
        setClickListener();

        BusProvider.getInstance().register(this);

        LogUtil.e("EMS", "gogo:" + FitnessService.getInstance().isActive());

        // Installs the E104 rule at creation. setScanRule sets the same rule again before each
        // scan, because the other screen can replace BleManager's shared rule.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, "E104")
                .setAutoConnect(true)
                .setScanTimeOut(3000)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);

        // Adds the listener on every onCreate and removes it in onDestroy. The callback posts a
        // disconnect event for the last known device.
        addBleListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showConnectedDevice();
    }

    @Override
    protected void onDestroy() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
        BusProvider.getInstance().unregister(this);
        // Removed before super.onDestroy, matching the add in addBleListener.
        FitnessService.getInstance().removeServiceListener(mServiceListener);
        super.onDestroy();
    }


    private void addBleListener() {
        mServiceListener = new FitnessService.ServiceListener() {
            @Override
            public void onDeviceStatusChanged(int deviceIndex, boolean isConnect, int batteryLevel) {

            }

            @Override
            public void onDeviceActionChanged(int deviceIndex, int command) {

            }

            @Override
            public void onDeviceActiveChanged(int deviceIndex, boolean isActivated) {

            }

            @Override
            public void onBleStatusChanged(String bleName, boolean isOpen) {
                // Only the closed case is handled, and isOpen == true is ignored. A disconnect
                // event is posted only if a device was recorded by a scan or a connect.
                if (!isOpen) {
                    LogUtil.e("EMS", "disconnect" + bleName);
                    if (mLoadingDialog != null) {
                        mLoadingDialog.hide();
                    }
                    Toast.makeText(BluetoothConnectPersonalActivity.this, getString(R.string.disconnected), Toast.LENGTH_LONG).show();
                    if (BlePersonalService.globalBleDevice != null) {
                        UserBleDevice userBleDevice = new UserBleDevice(false, BlePersonalService.globalBleDevice);
                        BusProvider.getInstance().post(userBleDevice);
                    }
                }
            }
        };
        FitnessService.getInstance().addServiceListener(mServiceListener);
    }

    @Subscribe
    public void FinishLoad(UserBleDevice bleDevice) {
        // Connected events add the device. Every event, connected or not, ends in one redraw.
        if (bleDevice.isConnectedDevice) {
            mDeviceAdapter.addDevice(bleDevice.bleDevice);
        }
        mDeviceAdapter.notifyDataSetChanged();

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

        mDeviceAdapter = new DevicePersonalAdapter(this);
        mDeviceAdapter.setOnDeviceClickListener(new DevicePersonalAdapter.OnDeviceClickListener() {
            @Override
            public void onConnect(BleDevice bleDevice) {
                // The last test requires BleManager's connected list to be empty. With one device
                // already connected, the size is 1 and 1 <= 0 fails, so the tap does nothing. This
                // keeps connects made from this screen to one device at a time.
                if (!BleManager.getInstance().isConnected(bleDevice) && !BleManager.getInstance().isConnected(bleDevice) && BleManager.getInstance().getAllConnectedDevice().size() <= 0) {
                    connect(bleDevice);
                    EmsApplication.disconDeviceList.remove(bleDevice.getMac());
                }
            }

            @Override
            public void onDisConnect(BleDevice bleDevice) {
                if (BleManager.getInstance().isConnected(bleDevice)) {
                    BleManager.getInstance().disconnect(bleDevice);
                    // Drops the link in BleManager and also tells FitnessService before recording
                    // the MAC as disconnected by the user.
                    FitnessService.getInstance().disconnect();
                    EmsApplication.disconDeviceList.add(bleDevice.getMac());

                }
            }

            @Override
            public void onDetail(BleDevice bleDevice) {
                if (BleManager.getInstance().isConnected(bleDevice)) {
                    Intent intent = new Intent(BluetoothConnectPersonalActivity.this, MainActivity.class);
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

    private void showConnectedDevice() {
        List<BleDevice> deviceList = BleManager.getInstance().getAllConnectedDevice();
        mDeviceAdapter.clearConnectedDevice();
        for (BleDevice bleDevice : deviceList) {
            mDeviceAdapter.addDevice(bleDevice);
        }
        mDeviceAdapter.notifyDataSetChanged();
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back:
                    onBackPressed();
                    break;
                case R.id.rl_scan:
                    if (BleManager.getInstance().isBlueEnable()) {
                        // Here the rule is set in the click handler before each scan, and not
                        // inside startScan.
                        setScanRule();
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
        // The scan goes through FitnessService, so the BleManager rule set just before is the only
        // name filter applied in the code shown.
        FitnessService.getInstance().scan(new FitnessService.ScanCallback() {
            @Override
            public void onStart() {
                mDeviceAdapter.notifyDataSetChanged();
                // Same 6000 ms fallback hide as on the other screen, and it is never cancelled
                // either.
                delayHandler.sendMessageDelayed(new Message(), 6000);
            }

            @Override
            public void onFound(BleDevice device) {

            }

            @Override
            public void onFinished(List<BleDevice> devices) {
                if (mLoadingDialog != null) {
                    mLoadingDialog.hide();
                }
                // Clears old scan entries, then adds and redraws each found device in turn.
                mDeviceAdapter.clearScanDevice();
                for (BleDevice bleDevice : devices) {
                    mDeviceAdapter.addDevice(bleDevice);
                    mDeviceAdapter.notifyDataSetChanged();
                    // While no device is connected, this holds the last device in the list after
                    // the loop. An empty result, or a connected device, leaves the value unchanged.
                    if (!FitnessService.getInstance().isConnected()) {
                        BlePersonalService.globalBleDevice = bleDevice;
                    }
                }
            }
        });
    }

    Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mLoadingDialog != null && mLoadingDialog.isShowing())
                mLoadingDialog.hide();
        }

    };

    private void connect(final BleDevice bleDevice) {
        // Logs name and MAC for each connect attempt.
        LogUtil.e("EMS", "name" + bleDevice.getName());
        LogUtil.e("EMS", "mac" + bleDevice.getMac());
        FitnessService.getInstance().connect(bleDevice, new FitnessService.ConnectCallback() {
            @Override
            public void onStart() {
                if (mLoadingDialog != null)
                    mLoadingDialog.show();
                LogUtil.e("EMS", "start");
            }

            @Override
            public void onFailed(BleDevice bleDevice) {
                if (mLoadingDialog != null)
                    mLoadingDialog.hide();
                Toast.makeText(BluetoothConnectPersonalActivity.this, getString(R.string.connect_fail), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onConnected(BleDevice globalBleDevice) {
                LogUtil.e("EMS","connect::");
                if (mLoadingDialog != null)
                    mLoadingDialog.hide();
                // Overwrites any device stored by a scan, so a later Bluetooth-off event reports
                // the device that actually connected.
                BlePersonalService.globalBleDevice = globalBleDevice;
                UserBleDevice userBleDevice = new UserBleDevice(true, globalBleDevice);
                // FinishLoad receives this event and adds the device to the list.
                BusProvider.getInstance().post(userBleDevice);
            }
        });
    }

    /**
     * Uses the same config as onCreate: fuzzy match on "E104", 3000 ms timeout, auto-connect on.
     */
    public void setScanRule() {
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, "E104")
                .setAutoConnect(true)
                .setScanTimeOut(3000)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);

    }
}
