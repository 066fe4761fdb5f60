/*
 * Drives a screen that controls up to six Bluetooth LE devices. It binds BleService, places
 * connected devices into image slots, and sends hex command frames for start, pause, mode, time
 * and power to every held device whose slot image is selected. When the service connects, initBle
 * adopts the devices that are already connected, sends a start frame and a mode frame after one
 * second, and starts a two-second read poll. FinishLoad later adds or removes devices from bus
 * events. Each send method builds its frame with getDataCode and getHexData, then passes it to
 * writeData for all selected devices or to writeDataToOne for a single device. The selected state
 * of btn_start means paused; together with isAvaliableDevice it gates the power seek bar and the
 * time and mode buttons.
 */
package app.com.ems.activity;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.com.ems.R;
import app.com.ems.common.LogUtil;
import app.com.ems.common.ToastUtil;
import app.com.ems.common.Util;
import app.com.ems.dialog.TGSAlertDialog;
import app.com.ems.model.ControlBleDevice;
import app.com.ems.model.ControlItem;
import app.com.ems.model.UserBleDevice;
import app.com.ems.provider.BusProvider;
import app.com.ems.service.BleService;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.squareup.otto.Subscribe;
import com.tsengvn.typekit.TypekitContextWrapper;
import com.wunderlist.slidinglayer.SlidingLayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.tankery.lib.circularseekbar.CircularSeekBar;

public class ControlActivity extends Activity {
    /**
     * The same frame getHexData builds for TYPE_OFF: header "01", payload "0003" and checksum 1 +
     * 0 + 3 = 4 give "01000304". deviceOff writes it as this literal instead of building it.
     */
    private static final String OFF_CODE = "01000304";
    /**
     * Mode indexes 0 to 7, one for each entry of arrayModes and modeBtns. The mode number placed
     * in a frame is the index plus one, so MODE_1 goes out as 1.
     */
    public static final int MODE_1 = 0;
    public static final int MODE_2 = 1;
    public static final int MODE_3 = 2;
    public static final int MODE_4 = 3;
    public static final int MODE_5 = 4;
    public static final int MODE_6 = 5;
    public static final int MODE_7 = 6;
    public static final int MODE_8 = 7;

    /**
     * TYPE_ values only choose an encoding in the getDataCode overloads and are never sent
     * themselves. OFF, PAUSE and START share the header STR_BASE and differ only in their fixed
     * payload.
     */
    public static final int TYPE_OFF = 0; // 끔
    public static final int TYPE_PAUSE = 1; // 일시멈춤
    public static final int TYPE_START = 2; // 시작
    public static final int TYPE_POWER = 3; // 강도설정
    public static final int TYPE_TIME = 4;  // 시간설정
    public static final int TYPE_MODE = 5;  // 모드설정
    public static final int TYPE_PULSE = 6; // 펄스설정
    public static final int TYPE_HERZ = 7; // 헐츠설정
    public static final int TYPE_CONTINOUS = 8; // 근지구력설정
    public static final int TYPE_SLOT = 9; // Slot Time 설정

    /**
     * Header of the off, pause and start frames. Every header is one byte written as two hex
     * digits, and it also counts toward the checksum in getHexData.
     */
    public static final String STR_BASE = "01"; // 공통부분

    /**
     * Header of the power frame. The payload is the bar level times five, so level 20 gives 100 =
     * 0x64, the checksum is 3 + 0 + 100 = 103 = 0x67, and the frame is "03006467".
     */
    public static final String STR_POWER = "03"; // 강도설정
    /**
     * Header of the time frame. Tapping the third time button sends index 3 and 30 minutes: the
     * payload is "3" + "01E" = "301E", the checksum is 5 + 48 + 30 = 83 = 0x53, and the frame is
     * "05301E53".
     */
    public static final String STR_TIME = "05";  // 시간설정
    /**
     * Header of the mode frame. Mode index 0 goes out as 1: the payload is "0001", the checksum is
     * 6 + 0 + 1 = 7, and the frame is "06000107".
     */
    public static final String STR_MODE = "06";  // 모드설정
    public static final String STR_PULSE = "08"; // 펄스설정
    public static final String STR_HERZ = "09"; // 헐츠설정
    public static final String STR_CONTINOUS = "0A"; // 근지구력설정
    public static final String STR_SLOTTIME = "0E"; // SlotTime 설정

    /**
     * Set once the binding connects. It is used there to apply the scan rule and start discovery.
     */
    private BleService bleService;

    /**
     * True from onServiceConnected until onServiceDisconnected.
     */
    private boolean isService = false;

    private LinearLayout ll_slide_time_close, ll_slide_mode_close;
    /**
     * Three panels for choosing body parts, time and mode. Each one opens only while the other two
     * are closed.
     */
    private SlidingLayer mSlidingLayerTime, mSlidingLayerMode, mSlidingLayerBody;

    /**
     * rl_screenlayer is the single scrim shown behind whichever panel is open. Every way of
     * closing a panel hides it again.
     */
    private RelativeLayout rl_select_body, rl_select_time, rl_select_mode, rl_screenlayer, iv_back, btn_bluetooth, rl_allbody_nocheck;
    private Button btn_read, btnBodyConfirm;

    private TextView txt_selected_time, txt_selected_mode, txt_selected_body, tv_title, txt_level;
    /**
     * The selected state of btn_start is the pause flag: selected means a pause frame was sent.
     * While it holds, the seek bar, the time buttons and the mode buttons stay locked.
     */
    private ImageView iv_bluetooth, iv_alldevice_check, btn_start;

    private TextView txt_alldevice_check;

    private Context mContext;

    /**
     * mNowMode indexes arrayModes and modeBtns, and mNowTime indexes arrayTimes and timeBtns. Both
     * are sent as the index plus one.
     */
    private int mNowMode, mNowTime;
    /**
     * Minutes for each time button, in the same order as btnTimeRes. The default index 2 is 30
     * minutes. Every value fits in three hex digits (540 = 0x21C), which is the width the time
     * payload gives the minutes.
     */
    private int[] arrayTimes = {10, 20, 30, 40, 50, 60, 90, 120, 540};
    /**
     * Label resource for each mode, indexed by mode index.
     */
    private int[] arrayModes = {R.string.btn_mode1, R.string.btn_mode2, R.string.btn_mode3, R.string.btn_mode4, R.string.btn_mode5, R.string.btn_mode6, R.string.btn_mode7, R.string.btn_mode8};

    private List<ControlItem> controlDataList = new ArrayList<>();

    private String mTitle;
    private CircularSeekBar seekBar;

    private Dialog mLoadingDialog;

    /**
     * Six slot images. Their count is the most devices the screen can hold, so initBle and
     * FinishLoad limit adoption to six.
     */
    private int[] deviceRes = {R.id.iv_device_check1, R.id.iv_device_check2, R.id.iv_device_check3, R.id.iv_device_check4, R.id.iv_device_check5, R.id.iv_device_check6};
    /**
     * Seven body-part toggles. When the body panel is confirmed, the number checked is compared
     * with the number of selected devices.
     */
    private int[] btnBodyRes = {R.id.btn_body1, R.id.btn_body2, R.id.btn_body3, R.id.btn_body4, R.id.btn_body5, R.id.btn_body6, R.id.btn_body7};
    private int[] btnTimeRes = {R.id.btn_time1, R.id.btn_time2, R.id.btn_time3, R.id.btn_time4, R.id.btn_time5, R.id.btn_time6, R.id.btn_time7, R.id.btn_time8, R.id.btn_time9};
    private int[] btnModeRes = {R.id.btn_mode1, R.id.btn_mode2, R.id.btn_mode3, R.id.btn_mode4, R.id.btn_mode5, R.id.btn_mode6, R.id.btn_mode7, R.id.btn_mode8};

    /**
     * Filled in init in resource order, so position i is slot i, which matches the index that
     * checkDeviceAction receives.
     */
    private ArrayList<ImageView> deviceImages = new ArrayList<>();
    private ArrayList<ToggleButton> bodyBtns = new ArrayList<>();
    private ArrayList<TextView> timeBtns = new ArrayList<>();
    private ArrayList<TextView> modeBtns = new ArrayList<>();


    /**
     * Set only by the positive button of the over-power dialog, and never cleared in this class.
     * Until it is set, the seek bar is held at 10.
     */
    private boolean mOverable;//用于过载检测
    /**
     * Keeps dialogs from stacking. Change events keep arriving while the bar is dragged past 10,
     * so only the first one opens a dialog, and a button or a cancel clears this flag.
     */
    private boolean mOverChecking;//过载是否在检测中

    /**
     * Text of each checked body toggle. It is rebuilt on a valid confirm and cleared whenever the
     * body panel is opened.
     */
    private ArrayList<String> checkedBodys = new ArrayList<>();

    /**
     * Last seek-bar level after clamping. It is sent when the bar is released and to any device
     * selected later, each time multiplied by five.
     */
    private int progress = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        // Registers for bus events, which arrive in FinishLoad. onDestroy unregisters before the
        // activity goes away.
        BusProvider.getInstance().register(this);
        mLoadingDialog = Util.getInstance().getLoadingPopup(this);

        mContext = getBaseContext();
        mTitle = getString(R.string.title_product);

        Intent i = new Intent(this, BleService.class);
        // Binding is asynchronous. Device adoption waits for onServiceConnected, which the main
        // thread runs after onCreate has finished finding the views that initBle uses.
        bindService(i, conn, Context.BIND_AUTO_CREATE);

        // init finds the views, so it must run before initMode and initTime, which write to
        // txt_selected_mode and txt_selected_time.
        init();

        setSlidingLayer();

        // txt_level and seekBar are looked up here rather than in init, so initPower and
        // checkPowerSeek must stay below these lines.
        txt_level = (TextView) findViewById(R.id.txt_level);

        seekBar = (CircularSeekBar) findViewById(R.id.seek_bar);

        /**
         * 滑动事件（调节强度）
         */
        seekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            /**
             * 滑动取值变化事件
             * @param circularSeekBar 滑动条控件
             * @param progressNum 滑动值
             * @param fromUser 是否用户操作
             */
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, float progressNum, boolean fromUser) {
                // The cast truncates the float, so a reading of 9.7 shows and sends as 9.
                progress = (int) progressNum;
                // Until the over-power confirmation is given, any value of 10 or more is pulled
                // back to 10 and the dialog opens once. For example, dragging to 14 shows 10 and
                // sends 50 on release.
                if (progress >= 10) {
                    if (!mOverable) {
                        progress = 10;
                        seekBar.setProgress(progress);
                        if (!mOverChecking) {
                            checkOverable();
                        }
                    }
                }
                String powerVal = String.format("%d", progress);
                txt_level.setText(powerVal);

            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar circularSeekBar) {
            }

            /**
             * 滑动结束事件
             * @param circularSeekBar 滑动条控件
             */
            @Override
            public void onStopTrackingTouch(CircularSeekBar circularSeekBar) {
                // A power frame goes out once per drag, on release, using the clamped value.
                // Change events on their own send nothing.
                sendPower(progress);
            }
        });

        initMode();
        initTime();
        initPower();
        checkPowerSeek();
    }

    private void initBle() {

        // Adopts the devices already connected when the service binds. Devices that connect later
        // arrive through FinishLoad.
        List<BleDevice> devices = BleManager.getInstance().getAllConnectedDevice();
        if (devices != null) {
            // More than six would leave no free slot, so only the first six in the manager's order
            // are adopted.
            if (devices.size() > 6) {//当只能连接6个以下时，截取前六条数据
                devices = devices.subList(0, 6);
            }
            if (devices != null) {
                for (BleDevice bleDevice :
                        devices) {
                    addConnectedDevice(bleDevice);
                }
            }
        }



        /**
         * 操作开始
         */
        TimerTask useDelay = new TimerTask() {
            @Override
            public void run() {
                sendStart();//定时发送开始信号
                sendMode(mNowMode + 1);//定时发送模式信号
            }
        };
        // Runs once, one second later, on a Timer thread rather than the main thread. It sends
        // start and the current mode to every selected device.
        new Timer().schedule(useDelay, 1000);

        TimerTask readTask = new TimerTask() {
            @Override
            public void run() {
                update();
            }

        };
        // Polls every 2 s after a 0.5 s delay on the Timer thread, until onDestroy cancels it. update
        // posts the icon change to mHandler so the view is touched only on the main thread.
        mReadTimer = new Timer();
        mReadTimer.schedule(readTask, 500, 2000);
    }

    private void update() {
        // Runs on the read Timer thread. readData's callbacks and mHandler bring results and the
        // icon change back to the main thread.
        readData();
        mHandler.post(updater);
    }


    private void setBleConnect() {
        // Library-wide settings: logging on, one reconnect after 2000 ms, a 20000 ms connect
        // timeout and 5000 ms per operation. They are applied before discovery starts in
        // onServiceConnected.
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 2000)
                .setConnectOverTime(20000)
                .setOperateTimeout(5000);
    }

    /**
     * Shows and selects the free slot image, then walks every characteristic of every GATT service
     * of the device. A characteristic that allows write-without-response becomes the write target.
     * A readable one becomes the read target and gets a notify subscription. When several
     * characteristics match, the last one in service order wins. The entry joins controlBleDevices
     * only after the walk, so writeData and readData never see it half set up.
     */
    private synchronized void addConnectedDevice(BleDevice bleDevice) {
        // The device takes the first image slot that no connected device holds. With all six held
        // there is none, which is why callers cap the count at six.
        ImageView freeImage = null;
        for (ImageView image : deviceImages) {
            if (holderOf(image) == null) {
                freeImage = image;
                break;
            }
        }
        ControlBleDevice controlBleDevice = new ControlBleDevice(bleDevice, freeImage, true);
        controlBleDevice.getImgDevice().setVisibility(View.VISIBLE);
        controlBleDevice.getImgDevice().setSelected(true);
        BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
        List<BluetoothGattService> services = gatt.getServices();
        for (BluetoothGattService service : services) {
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                int charaProp = characteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    controlBleDevice.setWriteChracteristics(characteristic);
                    // continue stops a characteristic that allows both write-without-response and
                    // read from also becoming the read target.
                    continue;
                }
                /**
                 * 如果有可读属性
                 */
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    controlBleDevice.setReadChracteristics(characteristic);
                    /**
                     * 监听读写回调
                     */
                    BleManager.getInstance().notify(
                            bleDevice,
                            characteristic.getService().getUuid().toString(),
                            characteristic.getUuid().toString(),
                            new BleNotifyCallback() {
                                @Override
                                public void onNotifySuccess() {
                                    // 打开通知操作成功
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                        }
                                    });
                                }

                                @Override
                                public void onNotifyFailure(final BleException exception) {
                                    // 打开通知操作失败
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                        }
                                    });
                                }

                                @Override
                                public void onCharacteristicChanged(byte[] data) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                        }
                                    });
                                }
                            });
                }
            }
        }
        controlBleDevices.add(controlBleDevice);
    }

    /**
     * Matches by reference, so the BleDevice must be the same object that was adopted. The slot
     * image is hidden and deselected, which frees that slot for the next addConnectedDevice. A
     * device that is not held is ignored.
     */
    private synchronized void removeConnectedDevice(BleDevice bleDevice) {
        ControlBleDevice temp = null;
        for (ControlBleDevice controlBleDevice :
                controlBleDevices) {
            if (controlBleDevice.getBleDevice() == bleDevice) {
                controlBleDevice.getImgDevice().setVisibility(View.GONE);
                controlBleDevice.getImgDevice().setSelected(false);
                temp = controlBleDevice;
            }
        }

        if (temp != null) {
            controlBleDevices.remove(temp);
        }
    }

    /**
     * Asks for confirmation before power goes past the limit. Only the positive button sets
     * mOverable; every other way out leaves it false, so the next drag past 10 asks again.
     */
    private void checkOverable() {//检测是否过载
        mOverChecking = true;
        TGSAlertDialog dialog = new TGSAlertDialog(ControlActivity.this);//重写了样式的dialog
        dialog.setMessage(getString(R.string.msg_over_power));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mOverable = true;
                mOverChecking = false;
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mOverChecking = false;
                dialog.cancel();
            }
        });
        // Back or a touch outside cancels the dialog like the negative button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mOverChecking = false;
            }
        });
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#004d40"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#004d40"));
    }

    /**
     * Resets the mode label to the first mode without sending anything. Callers send the mode
     * frame separately.
     */
    private void initMode() {
        mNowMode = MODE_1;
        txt_selected_mode.setText(arrayModes[mNowMode]);
    }

    /**
     * Resets the local time choice to index 2, which is 30 minutes. No time frame is sent, and the
     * time buttons keep their current highlight.
     */
    private void initTime() {
        mNowTime = 2;
        txt_selected_time.setText(arrayTimes[mNowTime] + getString(R.string.label_minute));
    }

    /**
     * Zeroes the power label and the bar on screen without sending a power frame. The progress
     * field is not changed here.
     */
    private void initPower() {
        txt_level.setText("0");
        seekBar.setProgress(0);
    }

    /**
     * 初始化滑动控件
     */
    private void setSlidingLayer() {
        // Each scroll listener hides the shared scrim when its panel's scroll progress reaches 0,
        // so the scrim clears however the panel closes.
        mSlidingLayerBody = (SlidingLayer) findViewById(R.id.slidingLayerBody);
        mSlidingLayerBody.setOnScrollListener(new SlidingLayer.OnScrollListener() {
            @Override
            public void onScroll(int progress) {
                if (progress == 0) {
                    rl_screenlayer.setVisibility(View.GONE);
                }
            }
        });
        mSlidingLayerTime = (SlidingLayer) findViewById(R.id.slidingLayerTime);
        mSlidingLayerTime.setOnScrollListener(new SlidingLayer.OnScrollListener() {
            @Override
            public void onScroll(int progress) {
                if (progress == 0) {//判断是否关闭，进行留白控件显隐的处理
                    rl_screenlayer.setVisibility(View.GONE);
                }
            }
        });
        mSlidingLayerMode = (SlidingLayer) findViewById(R.id.slidingLayerMode);
        mSlidingLayerMode.setOnScrollListener(new SlidingLayer.OnScrollListener() {
            @Override
            public void onScroll(int progress) {
                if (progress == 0) {
                    rl_screenlayer.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Reads all selected devices once, the same as one poll tick but without the icon refresh.
     */
    public void read(View view) {
        //读
        readData();

    }

    /**
     * Builds one command frame: the header byte, then the first two bytes of payload, then a checksum
     * that is the sum of those three bytes mod 256, written as two hex digits. Example:
     * sendPower(10) sends level 50, so header "03" and payload "0032" give 3 + 0 + 50 = 53 = 0x35, and
     * the frame is "03003235". payload needs at least four hex digits or substring throws. Any digits
     * past the fourth go into the frame but not into the checksum.
     */
    private String getHexData(String header, String payload) {//生成校验码，用户确认蓝牙包头
        String result = header + payload;

        long add1 = Long.parseLong(header, 16);
        long add2 = Long.parseLong(payload.substring(0, 2), 16);
        long add3 = Long.parseLong(payload.substring(2, 4), 16);
        long resultHex = add1 + add2 + add3;

        // Keeps the low byte. Three bytes of at most 255 sum to less than 768; for example, 0x06 +
        // 0xFF + 0xFF = 516 leaves 4, which is written "04".
        long resultTotal = resultHex % 256;

        // %02X pads to two upper-case digits, so a checksum of 7 becomes "07" and the frame keeps
        // an even number of digits for hexStringToBytes.
        result += String.format("%02X", resultTotal);

        return result;

    }

    /**
     * Writes four upper-case hex digits for every listed type, so 5 becomes "0005". Values over
     * 0xFFFF produce more digits. Any other type, TYPE_TIME included, yields an empty string.
     */
    private String getDataCode(int type, int data) {
        String dataCode = "";

        switch (type) {
            case TYPE_POWER:
            case TYPE_MODE:
            case TYPE_PULSE:
                dataCode = String.format("%04X", data);
                break;
            case TYPE_HERZ:
                dataCode = String.format("%04X", data);
                break;
            case TYPE_CONTINOUS:
            case TYPE_SLOT:
                dataCode = String.format("%04X", data);
                break;

        }
        return dataCode;
    }

    /**
     * Packs the time index as one hex digit followed by the minutes as three. Index 9 with 540
     * minutes gives "9" + "21C" = "921C", and getHexData adds the checksum 5 + 0x92 + 0x1C = 5 +
     * 146 + 28 = 179 = 0xB3. Any type other than TYPE_TIME yields an empty string.
     */
    private String getDataCode(int type, int time, int minute) {
        String dataCode = "";

        switch (type) {
            case TYPE_TIME:
                dataCode = String.format("%X", time) + String.format("%03X", minute);
                break;
        }

        return dataCode;
    }

    /**
     * Finds the views, fills the slot, time, mode and body lists from their resource arrays, and
     * wires every click handler. The loop bounds 6, 9, 8 and 7 must not exceed the lengths of
     * deviceRes, btnTimeRes, btnModeRes and btnBodyRes, or the array index goes out of range.
     */
    private void init() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(mTitle);
        iv_back = (RelativeLayout) findViewById(R.id.iv_back);

        txt_selected_time = (TextView) findViewById(R.id.txt_selected_time);
        // Shows index 2, the same default that initTime sets again later in onCreate.
        txt_selected_time.setText(arrayTimes[2] + getString(R.string.label_minute));

        txt_selected_mode = (TextView) findViewById(R.id.txt_selected_mode);
        txt_selected_body = (TextView) findViewById(R.id.txt_selected_body);

        btn_bluetooth = (RelativeLayout) findViewById(R.id.btn_bluetooth);

        btn_bluetooth.setVisibility(View.VISIBLE);
        iv_bluetooth = (ImageView) findViewById(R.id.iv_bluetooth);

        btn_read = (Button) findViewById(R.id.btn_read);

        rl_select_body = (RelativeLayout) findViewById(R.id.rl_select_body);
        rl_select_time = (RelativeLayout) findViewById(R.id.rl_select_time);
        rl_select_mode = (RelativeLayout) findViewById(R.id.rl_select_mode);
        ll_slide_time_close = (LinearLayout) findViewById(R.id.ll_slide_time_close);
        ll_slide_mode_close = (LinearLayout) findViewById(R.id.ll_slide_mode_close);
        btnBodyConfirm = (Button) findViewById(R.id.btnBodyConfirm);
        rl_screenlayer = (RelativeLayout) findViewById(R.id.rl_screenlayer);
        iv_alldevice_check = (ImageView) findViewById(R.id.iv_alldevice_check);
        txt_alldevice_check = (TextView) findViewById(R.id.txt_alldevice_check);
        rl_allbody_nocheck = (RelativeLayout) findViewById(R.id.rl_allbody_nocheck);
        btn_start = (ImageView) findViewById(R.id.btn_start);

        /**
         * 控制[장비]代码
         */
        for (int i = 0; i < 6; i++) {
            deviceImages.add((ImageView) findViewById(deviceRes[i]));
            // All slots share mOnClickListener, which maps each view id to its slot index for
            // checkDeviceAction.
            deviceImages.get(i).setOnClickListener(mOnClickListener);
        }

        /**
         * 控制[시간]代码
         */
        for (int i = 0; i < 9; i++) {
            timeBtns.add((TextView) findViewById(btnTimeRes[i]));
            timeBtns.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A selected btn_start fails this guard, so msg_no_device also shows while
                    // paused, even when a device is present.
                    if (isAvaliableDevice() && !btn_start.isSelected()) {
                        // num counts positions from 1, so the tapped view's index is num - 1.
                        // Every button is greyed first, and only the tapped one is turned white.
                        int num = 0;
                        for (TextView item :
                                timeBtns) {
                            num++;
                            item.setTextColor(Color.parseColor("#666666"));
                            item.setSelected(false);
                            if (item == v) {
                                mNowTime = num - 1;
                                txt_selected_time.setText(arrayTimes[mNowTime] + getString(R.string.label_minute));
                                TextView textView = (TextView) v;
                                textView.setSelected(true);
                                textView.setTextColor(Color.parseColor("#FFFFFF"));
                                // Sends the index plus one and the minutes; for example, the
                                // fourth button sends 4 and 40.
                                sendTime(mNowTime + 1, arrayTimes[mNowTime]);
                            }
                        }
                    } else {
                        ToastUtil.showToast(R.string.msg_no_device);
                    }
                }
            });
        }

        /**
         * 控制[모드]代码
         */
        for (int i = 0; i < 8; i++) {
            modeBtns.add((TextView) findViewById(btnModeRes[i]));
            modeBtns.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAvaliableDevice() && !btn_start.isSelected()) {
                        int num = 0;
                        for (TextView item :
                                modeBtns) {
                            num++;
                            item.setTextColor(Color.parseColor("#666666"));
                            item.setSelected(false);
                            if (item == v) {
                                mNowMode = num - 1;
                                txt_selected_mode.setText(arrayModes[mNowMode]);
                                TextView textView = (TextView) v;
                                textView.setSelected(true);
                                textView.setTextColor(Color.parseColor("#FFFFFF"));
                                // After the mode frame, time and power are reset only on screen.
                                // No time or power frame is sent here.
                                sendMode(mNowMode + 1);
                                initTime();
                                initPower();
                            }
                        }
                    } else {
                        ToastUtil.showToast(R.string.msg_no_device);
                    }
                }
            });
        }

        /**
         * 控制[부위]代码
         */
        for (int i = 0; i < 7; i++) {
            bodyBtns.add((ToggleButton) findViewById(btnBodyRes[i]));
            bodyBtns.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the text color follows the toggle here. Which parts are chosen is read
                    // from isChecked when the body panel is confirmed.
                    ToggleButton btn = (ToggleButton) v;
                    if (btn.isChecked()) {
                        btn.setTextColor(Color.parseColor("#FFFFFF"));
                    } else {
                        btn.setTextColor(Color.parseColor("#666666"));
                    }
                }
            });
        }

        setClickListener();

    }

    /**
     * 设置实体官当前level
     *
     * @param level
     */
    private void setLevel(String level) {
        // Sets the level on every selected item in controlDataList and shows it in that item's
        // label. Integer.valueOf throws NumberFormatException if level is not a decimal integer.
        for (ControlItem item :
                controlDataList) {
            if (item.selected) {
                item.level = Integer.valueOf(level);
                item.tvLevel.setText(level);
            }
        }
    }

    @Subscribe
    public void FinishLoad(UserBleDevice userBleDevice) {
        if (userBleDevice.isConnectedDevice) {//连接后的设备处理
            if (BleManager.getInstance().getAllConnectedDevice().size() <= 6) {
                addConnectedDevice(userBleDevice.bleDevice);
            }
            TimerTask useDelay = new TimerTask() {
                @Override
                public void run() {
                    sendStart();
                    sendMode(mNowMode + 1);
                }
            };
            new Timer().schedule(useDelay, 1000);
            initTime();
            initPower();
            checkPowerSeek();
        } else {//解除守信的设备处理
            removeConnectedDevice(userBleDevice.bleDevice);
            checkPowerSeek();
        }
    }

    /**
     * True when any slot image is both selected and visible, that is, a held device switched on
     * for control. A null connected list returns false before any image is looked at.
     */
    private boolean isAvaliableDevice() {//是否有可使用设备
        boolean isAvaliableDevice = false;
        if (BleManager.getInstance().getAllConnectedDevice() == null) {
            return false;
        }
        for (ImageView item :
                this.deviceImages) {
            if (item.isSelected() && item.getVisibility() == View.VISIBLE) {
                isAvaliableDevice = true;
            }
        }
        return isAvaliableDevice;
    }

    /**
     * Enables the bar only when a device is active and the screen is not paused. Otherwise it also
     * zeroes progress and the bar, so a device selected afterwards gets power 0 until the bar
     * moves.
     */
    private void checkPowerSeek() {
        if (isAvaliableDevice() && !btn_start.isSelected()) {
            seekBar.setEnabled(true);
        } else {
            progress = 0;
            seekBar.setProgress(progress);
            seekBar.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops FinishLoad from running while the activity is being torn down.
        BusProvider.getInstance().unregister(this);
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
        if (mReadTimer != null) {
            // Stops the two-second poll before the off frames and the manager shutdown in
            // deviceOff.
            mReadTimer.cancel();
        }
        if (controlBleDevices.size() > 0) {
            // The off frame goes out only when this screen holds at least one device, but
            // deviceOff then writes to every device the manager reports connected.
            deviceOff();
        }
        // Releases the BleService binding made in onCreate.
        unbindService(conn);//解除bindService连接
        super.onDestroy();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Typekit can apply its fonts to this activity's views.
        super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
    }

    /**
     * 控制器设置回调函数
     */
    private void setClickListener() {

        // Every listener set here is mOnClickListener, which dispatches on the view id.
        btn_bluetooth.setOnClickListener(mOnClickListener);
        iv_back.setOnClickListener(mOnClickListener);

        rl_select_time.setOnClickListener(mOnClickListener);
        rl_select_body.setOnClickListener(mOnClickListener);
        rl_select_mode.setOnClickListener(mOnClickListener);

        ll_slide_time_close.setOnClickListener(mOnClickListener);
        ll_slide_mode_close.setOnClickListener(mOnClickListener);
        btnBodyConfirm.setOnClickListener(mOnClickListener);

        iv_alldevice_check.setOnClickListener(mOnClickListener);
        txt_alldevice_check.setOnClickListener(mOnClickListener);
        rl_allbody_nocheck.setOnClickListener(mOnClickListener);
        btn_start.setOnClickListener(mOnClickListener);

    }

    /**
     * 滑动控件回调函数，按钮回调函数
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            switch (v.getId()) {
                case R.id.iv_back://返回按钮
                    onBackPressed();
                    break;

                case R.id.btn_bluetooth:
                    Intent newIntent = new Intent(ControlActivity.this, BluetoothConnectActivity.class);
                    // SINGLE_TOP reuses the connect screen if it is already at the top of the
                    // stack.
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(newIntent);
                    break;
                case R.id.rl_select_body:
                    rl_screenlayer.setVisibility(View.VISIBLE);
                    // The scrim shows even when another panel is already open and this one stays
                    // shut.
                    if (!mSlidingLayerTime.isOpened() && !mSlidingLayerMode.isOpened()) {
                        mSlidingLayerBody.openLayer(true);
                    }
                    // Opening the panel discards the last confirmed list; only a valid confirm
                    // rebuilds it.
                    checkedBodys.clear();
                    break;
                case R.id.btnBodyConfirm:

                    checkedBodys.clear();
                    int selectedBodyCount = 0;
                    for (ToggleButton item :
                            bodyBtns) {
                        if (item.isChecked()) {
                            checkedBodys.add(item.getText().toString());
                            selectedBodyCount++;
                        }
                    }
                    int selectedDeviceCount = 0;
                    for (int i = 0; i < controlBleDevices.size(); i++) {
                        if (controlBleDevices.get(i).getImgDevice().isSelected()) {
                            selectedDeviceCount++;
                        }
                    }
                    // A choice with more parts than selected devices is refused and the panel
                    // stays open; for example, three parts with two selected devices shows
                    // msg_body_overflow. Zero parts passes and shows label_no_select.
                    if (selectedBodyCount > selectedDeviceCount) {
                        ToastUtil.showToast(R.string.msg_body_overflow);
                    } else {
                        String contents = "";
                        for (String item :
                                checkedBodys) {
                            // Each part name is followed by two spaces, so parts A and B show as
                            // "A  B  ".
                            contents += item + "  ";
                        }
                        if (contents.equals("")) {
                            txt_selected_body.setText(getString(R.string.label_no_select));
                        } else {
                            txt_selected_body.setText(contents);
                        }

                        mSlidingLayerBody.closeLayer(true);
                        rl_screenlayer.setVisibility(View.GONE);
                    }
                    break;
                case R.id.rl_select_time://选择时间滑动条
                    rl_screenlayer.setVisibility(View.VISIBLE);
                    if (!mSlidingLayerBody.isOpened() && !mSlidingLayerMode.isOpened()) {
                        mSlidingLayerTime.openLayer(true);//滑动方案
                    }
                    break;
                case R.id.rl_select_mode://选择模式滑动条
                    rl_screenlayer.setVisibility(View.VISIBLE);
                    if (!mSlidingLayerBody.isOpened() && !mSlidingLayerTime.isOpened()) {
                        mSlidingLayerMode.openLayer(true);//滑动方案
                    }
                    break;
                case R.id.ll_slide_time_close:
                    mSlidingLayerTime.closeLayer(true);
                    rl_screenlayer.setVisibility(View.GONE);
                    break;
                case R.id.ll_slide_mode_close:
                    mSlidingLayerMode.closeLayer(true);
                    rl_screenlayer.setVisibility(View.GONE);
                    break;
                case R.id.iv_alldevice_check://点击 all设备
                case R.id.txt_alldevice_check:
                    if (!mSlidingLayerTime.isOpened() && !mSlidingLayerBody.isOpened() && !mSlidingLayerMode.isOpened()) {
                        // The toggle flips first, then every held device is set to its new state,
                        // so one tap selects or deselects all of them. Newly selected devices get
                        // start and the current power unless paused; deselected ones get pause.
                        iv_alldevice_check.setSelected(!iv_alldevice_check.isSelected());
                        for (ControlBleDevice item :
                                controlBleDevices) {
                            if (iv_alldevice_check.isSelected()) {
                                item.getImgDevice().setSelected(true);
                                if (!btn_start.isSelected()) {
                                    sendStartToOne(item);
                                    sendPowerToOne(item, progress);
                                }
                            } else {
                                item.getImgDevice().setSelected(false);
                                sendPauseToOne(item);
                            }
                        }
                        checkPowerSeek();
                    }
                    break;
                case R.id.rl_allbody_nocheck://다시 選擇하기
                    for (ToggleButton item :
                            bodyBtns) {
                        item.setChecked(false);
                        item.setTextColor(Color.parseColor("#666666"));
                    }
                    break;
                case R.id.btn_start:
                    if (isAvaliableDevice()) {
                        // Selected means paused: the first tap sends pause and locks the bar, and
                        // the next sends start and unlocks it. Without an active device the tap
                        // does nothing.
                        btn_start.setSelected(!btn_start.isSelected());
                        if (btn_start.isSelected()) {
                            sendPause();
                            seekBar.setEnabled(false);
                        } else {
                            sendStart();
                            seekBar.setEnabled(true);
                        }
                    }
                    break;
                case R.id.iv_device_check1:
                    // The six slot ids map to positions 0 to 5 in deviceImages.
                    checkDeviceAction(0);
                    break;
                case R.id.iv_device_check2:
                    checkDeviceAction(1);
                    break;
                case R.id.iv_device_check3:
                    checkDeviceAction(2);
                    break;
                case R.id.iv_device_check4:
                    checkDeviceAction(3);
                    break;
                case R.id.iv_device_check5:
                    checkDeviceAction(4);
                    break;
                case R.id.iv_device_check6:
                    checkDeviceAction(5);
                    break;
            }

        }
    };

    /** The connected device that holds the given image slot, or null. */
    private ControlBleDevice holderOf(ImageView image) {
        for (ControlBleDevice item : controlBleDevices) {
            if (item.getImgDevice() == image) {
                return item;
            }
        }
        return null;
    }

    /**
     * index is an image slot position, and the tap acts on the connected device that holds that
     * slot. It follows the same rules as the all-devices toggle.
     */
    private void checkDeviceAction(int index) {
        ControlBleDevice device = holderOf(deviceImages.get(index));
        // Slot taps are ignored while any panel is open.
        if (!mSlidingLayerTime.isOpened() && !mSlidingLayerBody.isOpened() && !mSlidingLayerMode.isOpened()) {
            // Flipping the image's selected state is what adds the device to, or removes it from,
            // the writes and reads of writeData and readData.
            device.getImgDevice().setSelected(!device.getImgDevice().isSelected());
            if (device.getImgDevice().isSelected()) {
                if (!btn_start.isSelected()) {
                    sendStartToOne(device);
                    sendPowerToOne(device, progress);
                }
            } else {
                sendPauseToOne(device);
            }
            checkPowerSeek();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the first open panel, checked in the order body, time, mode, and hides the
        // scrim. Only when no panel is open does it leave the screen.
        if (mSlidingLayerBody.isOpened()) {
            rl_screenlayer.setVisibility(View.GONE);
            mSlidingLayerBody.closeLayer(true);
        } else if (mSlidingLayerTime.isOpened()) {
            rl_screenlayer.setVisibility(View.GONE);
            mSlidingLayerTime.closeLayer(true);
        } else if (mSlidingLayerMode.isOpened()) {
            rl_screenlayer.setVisibility(View.GONE);
            mSlidingLayerMode.closeLayer(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Writes OFF_CODE to every write-without-response characteristic of every device the manager
     * reports connected, not only the held ones. Whichever write callback comes first, success or
     * failure, disconnects every device and destroys the manager on the main thread.
     */
    private void deviceOff() {
        List<BleDevice> bleDevices = BleManager.getInstance().getAllConnectedDevice();
        for (int i = 0; i < bleDevices.size(); i++) {
            BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(bleDevices.get(i));
            List<BluetoothGattService> services = gatt.getServices();
            for (BluetoothGattService service : services) {
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    final int charaProp = characteristic.getProperties();
                    /**
                     * 如果有可写属性
                     */
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                        BleManager.getInstance().write(
                                bleDevices.get(i),
                                characteristic.getService().getUuid().toString(),
                                characteristic.getUuid().toString(),
                                HexUtil.hexStringToBytes(OFF_CODE),
                                new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(final int current, final int total, final byte[] justWritten) {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                LogUtil.e("EMS", "success");
                                                BleManager.getInstance().disconnectAllDevice();
                                                BleManager.getInstance().destroy();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onWriteFailure(final BleException exception) {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                LogUtil.e("EMS", "fail");
                                                BleManager.getInstance().disconnectAllDevice();
                                                BleManager.getInstance().destroy();
                                            }
                                        });
                                    }
                                });
                    }
                }
            }
        }

    }


    /**
     * Sends one frame to each held device whose slot is selected, through the write characteristic
     * found in addConnectedDevice. The callbacks post empty runnables, so results are not checked.
     * A NullPointerException for one device is caught, and the loop moves on to the next device.
     */
    private synchronized void writeData(String strData) {
        for (int i = 0; i < controlBleDevices.size(); i++) {
            if (controlBleDevices.get(i).getImgDevice().isSelected()) {
                try {
                    BleManager.getInstance().write(
                            controlBleDevices.get(i).getBleDevice(),
                            controlBleDevices.get(i).getWriteChracteristics().getService().getUuid().toString(),
                            controlBleDevices.get(i).getWriteChracteristics().getUuid().toString(),
                            HexUtil.hexStringToBytes(strData),
                            new BleWriteCallback() {
                                @Override
                                public void onWriteSuccess(final int current, final int total, final byte[] justWritten) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                        }
                                    });
                                }

                                @Override
                                public void onWriteFailure(final BleException exception) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                        }
                                    });
                                }
                            });
                } catch (NullPointerException e) {
                }
            }
        }
    }

    /**
     * Performs the same write as writeData for a single device, whatever its selected state. There
     * is no catch here, so an exception reaches the caller.
     */
    private void writeDataToOne(String strData, ControlBleDevice device) {
        BleManager.getInstance().write(
                device.getBleDevice(),
                device.getWriteChracteristics().getService().getUuid().toString(),
                device.getWriteChracteristics().getUuid().toString(),
                HexUtil.hexStringToBytes(strData),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(final int current, final int total, final byte[] justWritten) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }

                    @Override
                    public void onWriteFailure(final BleException exception) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                });
    }

    /**
     * Created on the main thread when the activity is constructed, so runnables posted to it run
     * there.
     */
    Handler mHandler = new Handler();

    /**
     * Shows the connected icon when isAvaliableDevice is true and the plain icon otherwise. It
     * runs on every poll tick.
     */
    Runnable updater = new Runnable() {
        @Override
        public void run() {
            if (isAvaliableDevice() == false) {
                iv_bluetooth.setBackgroundResource(R.drawable.ico_bluetooth);
            } else {
                iv_bluetooth.setBackgroundResource(R.drawable.blue_icon);
            }
        }
    };

    /**
     * Starts a read on each selected device that has a read characteristic. Every successful read
     * replaces btn_read's text with the bytes in hex, so with several devices the last reply to
     * arrive is the one that stays shown.
     */
    private synchronized void readData() {

        for (int i = 0; i < controlBleDevices.size(); i++) {
            if (controlBleDevices.get(i).getImgDevice().isSelected() && controlBleDevices.get(i).getReadChracteristics() != null) {
                BleManager.getInstance().read(
                        controlBleDevices.get(i).getBleDevice(),
                        controlBleDevices.get(i).getReadChracteristics().getService().getUuid().toString(),
                        controlBleDevices.get(i).getReadChracteristics().getUuid().toString(),
                        new BleReadCallback() {

                            @Override
                            public void onReadSuccess(final byte[] data) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btn_read.setText(HexUtil.formatHexString(data, true));
                                    }
                                });
                            }

                            @Override
                            public void onReadFailure(final BleException exception) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                });
                            }
                        });

            }


        }
    }

    /**
     * mode is the protocol number, which is one more than the mode index.
     */
    private void sendMode(int mode) {
        String modeCode = getHexData(STR_MODE, getDataCode(TYPE_MODE, mode));

        writeData(modeCode);
    }

    /**
     * time is the button index plus one, and minute is the matching value from arrayTimes.
     */
    private void sendTime(int time, int minute) {
        String timeCode = getHexData(STR_TIME, getDataCode(TYPE_TIME, time, minute));

        writeData(timeCode);
    }

    /**
     * powerLevel is multiplied by five before encoding, so the clamp level of 10 sends 50.
     */
    private void sendPower(int powerLevel) {
        String powerCode = getHexData(STR_POWER, getDataCode(TYPE_POWER, powerLevel * 5));

        writeData(powerCode);

    }

    /**
     * Sends the same frame as sendPower, to one device whether or not its slot is selected.
     */
    private void sendPowerToOne(ControlBleDevice device, int powerLevel) {
        String powerCode = getHexData(STR_POWER, getDataCode(TYPE_POWER, powerLevel * 5));
        writeDataToOne(powerCode, device);
    }

    /**
     * Start frame "0100090A": the checksum is 1 + 0 + 9 = 10 = 0x0A. It goes to every selected
     * device.
     */
    private void sendStart() {
        String startCode = getHexData(STR_BASE, getDataCode(TYPE_START));

        writeData(startCode);
    }

    private void sendStartToOne(ControlBleDevice device) {
        String startCode = getHexData(STR_BASE, getDataCode(TYPE_START));
        writeDataToOne(startCode, device);
    }

    /**
     * Pause frame "01000607": the checksum is 1 + 0 + 6 = 7. It goes to every selected device.
     */
    private void sendPause() {
        String pauseCode = getHexData(STR_BASE, getDataCode(TYPE_PAUSE));


        writeData(pauseCode);
    }

    private void sendPauseToOne(ControlBleDevice device) {
        String pauseCode = getHexData(STR_BASE, getDataCode(TYPE_PAUSE));

        writeDataToOne(pauseCode, device);
    }

    private void sendOff() {
        String offCode = getHexData(STR_BASE, getDataCode(TYPE_OFF));

        writeData(offCode);
    }

    /**
     * Fixed two-byte payloads for the frames sent under STR_BASE. Any other type gives an empty
     * string.
     */
    private String getDataCode(int type) {
        String dataCode = "";

        switch (type) {
            case TYPE_OFF:
                dataCode = "0003";
                break;
            case TYPE_PAUSE:
                dataCode = "0006";
                break;
            case TYPE_START:
                dataCode = "0009";
                break;

        }
        return dataCode;
    }

    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LogUtil.d("EMS", "connect BINDE:::");
            BleService.BleBinder binder = (BleService.BleBinder) iBinder;
            bleService = binder.getService();
            isService = true;
            setBleConnect();
            bleService.setScanRule();
            bleService.startBleDiscover();
            initBle();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; bleService keeps its last reference.
            isService = false;
        }
    };


    /**
     * Entry order follows the order of taking over, and each entry keeps the image slot it got
     * from deviceImages, the first one free then; so an entry's position is not its slot. It changes
     * on the main thread and is read on the timer threads too, so the methods that add, remove,
     * write or read through it are synchronized.
     */
    private ArrayList<ControlBleDevice> controlBleDevices = new ArrayList<>();

    // The timer of the periodic read started in initBle.
    private Timer mReadTimer;


}
