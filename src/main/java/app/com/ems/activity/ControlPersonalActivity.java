/*
 * Runs a single electrical muscle stimulation suit or pants unit over BLE, using slot 0 of the
 * FitnessService singleton's DeviceConfig. onCreate picks the layout from the suit-type extra,
 * builds the views, dialogs and wheels, starts a one-second Timer and binds BlePersonalService.
 * When the binding arrives, setBleConnect starts FitnessService with the saved device or in scan
 * mode, then loads the basic preset. Mode buttons, the strength dialog and the plus/minus buttons
 * change the DeviceConfig mode and per-channel strengths. Each tick posts updater to the main
 * thread, which counts down remaindTime, starts or pauses the device, resets the screen while
 * disconnected and redraws the four timer digits.
 */
package app.com.ems.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.com.ems.R;
import app.com.ems.common.Const;
import app.com.ems.common.LogUtil;
import app.com.ems.common.Util;
import app.com.ems.dialog.TGSAlertDialog;
import app.com.ems.model.ControlBleDevice;
import app.com.ems.model.SuitModeItem;
import app.com.ems.model.UserBleDevice;
import app.com.ems.pref.AppPrefs;
import app.com.ems.provider.BusProvider;
import app.com.ems.service.BlePersonalService;

import com.aigestudio.wheelpicker.WheelPicker;
import com.clj.fastble.data.BleDevice;
import com.talronex.fitness.service.DeviceConfig;
import com.talronex.fitness.service.DeviceMode;
import com.talronex.fitness.service.FitnessService;
import com.squareup.otto.Subscribe;
import com.tsengvn.typekit.TypekitContextWrapper;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;
import com.wunderlist.slidinglayer.SlidingLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the item-selected listener for all four wheels. onItemSelected only handles the time,
 * continuous and interval wheels, so a strength wheel selection is read only when btnStrConfirm is
 * tapped.
 */
public class ControlPersonalActivity extends Activity implements WheelPicker.OnItemSelectedListener {

    private RelativeLayout btn_bluetooth;
    private Context mContext;
    private RelativeLayout iv_back;
    private ImageView iv_bluetooth;
    private LinearLayout ll_slide_play_close;
    private RelativeLayout rl_screenlayer;
    private TextView txt_play_nowfre;
    private TextView txt_play_mode;
    private SlidingLayer mSlidingLayerPlay;
    private ImageView btn_start;
    private ImageView btn_start_play;
    private TextView txt_nowpulse;

    private AlertDialog popModeDialog;
    private LinearLayout ll_slide_mode_close;
    private WheelPicker wheel_interval;
    private WheelPicker wheel_continuous;
    private WheelPicker wheel_time;
    private IndicatorSeekBar seek_bar_fre;
    private IndicatorSeekBar seek_bar_pulse;
    private SuitModeItem basicMode;
    private SuitModeItem customMode;
    private SuitModeItem relaxMode;
    private SuitModeItem strongMode;
    private Button btnModeConfirm;
    private Dialog mLoadingDialog;
    private TextView tv_title;
    /**
     * mTime, mContnious and mInterval hold the wheel values: minutes for time, seconds for the
     * other two. setTimes overwrites them whenever a preset is applied.
     */
    private int mTime;
    private int mContnious;
    private int mInterval;
    /**
     * Set on ACTION_DOWN of the plus or minus button and cleared by any ACTION_UP in
     * dispatchTouchEvent. pressAction keeps rescheduling itself while this is true.
     */
    private boolean mPressed;
    private Button btn_selected_mode1;
    private Button btn_selected_mode2;
    private Button btn_selected_mode3;
    private LinearLayout ll_selected_mode4;
    private String mTitle;
    private TextView txt_now_play_pulse;
    /**
     * The four digit image views of the countdown in MM:SS order. setImageNumber fills index 0..3
     * from setNumber.
     */
    private int[] btnPlayRes = { R.id.iv_play_time1, R.id.iv_play_time2, R.id.iv_play_time3, R.id.iv_play_time4 };
    private int[] btnPlayBodyRes = { R.id.btn_play_body1, R.id.btn_play_body2, R.id.btn_play_body3, R.id.btn_play_body4, R.id.btn_play_body5, R.id.btn_play_body6, R.id.btn_play_body7, R.id.btn_play_body8 };
    private int[] btnPlayPantsRes = { R.id.btn_play_pants1, R.id.btn_play_pants2, R.id.btn_play_pants3, R.id.btn_play_pants4 };
    private int[] btnPlayPantsSubRes = { R.id.btn_play_pants2_1, R.id.btn_play_pants3_1, R.id.btn_play_pants4_1 };
    private int[] txtPlayPantsRes = { R.id.txt_play_pants1, R.id.txt_play_pants2, R.id.txt_play_pants3, R.id.txt_play_pants4 };
    private int[] txtPlayPantsSubRes = { R.id.txt_play_pants2_1, R.id.txt_play_pants3_1, R.id.txt_play_pants4_1 };
    /**
     * Maps a pants UI position to a DeviceConfig channel. Position 0 reads and writes channel 7,
     * position 1 channel 2, position 2 channel 4 and position 3 channel 3.
     */
    private int[] idxPants = { 7, 2, 4, 3 };
    /**
     * Both of these extra suit views are lit together, and only when body part index 1 has a
     * non-zero strength (see setPlaySubBody).
     */
    private int[] btnPlayBodySubRes = { R.id.btn_play_body1_1, R.id.btn_play_body1_2 };
    /**
     * Indexed directly by a digit 0..9 from setNumber, so the order must stay count_0 through
     * count_9.
     */
    private int[] timeNumberRes = { R.drawable.count_0, R.drawable.count_1, R.drawable.count_2, R.drawable.count_3, R.drawable.count_4, R.drawable.count_5, R.drawable.count_6, R.drawable.count_7, R.drawable.count_8, R.drawable.count_9 };
    private int[] txtPlayBodyRes = { R.id.txt_play_body1, R.id.txt_play_body2, R.id.txt_play_body3, R.id.txt_play_body4, R.id.txt_play_body5, R.id.txt_play_body6, R.id.txt_play_body7, R.id.txt_play_body8 };
    private int[] strBody = { R.string.label_body1, R.string.label_body2, R.string.label_body3, R.string.label_body4, R.string.label_body5, R.string.label_body6, R.string.label_body7, R.string.label_body8 };
    private int[] strPants = { R.string.label_pants1, R.string.label_pants2, R.string.label_pants3, R.string.label_pants4 };
    private TextView playBodyTxt7;
    private TextView playBodyTxt8;
    private AlertDialog popStrengthDialog;
    private LinearLayout ll_slide_strength_close;
    private ArrayList<ImageView> playBodyBtns = new ArrayList<ImageView>();
    private ArrayList<ImageView> playBodySubBtns = new ArrayList<ImageView>();
    private ArrayList<TextView> playBodyTxts = new ArrayList<TextView>();
    private ArrayList<TextView> playBodySubTxts = new ArrayList<TextView>();
    private ArrayList<ImageView> timeBtns = new ArrayList<ImageView>();
    private WheelPicker wheel_play_strength;
    private TextView txt_str_title;
    private LinearLayout ll_str_alert;
    private Button btnStrConfirm;
    private LinearLayout btn_play_minus;
    private LinearLayout btn_play_plus;
    private TextView txt_nowfre;
    private LinearLayout ll_battery_alert;
    /**
     * Seconds left in the session. It is reset to the mode's train time times 60 whenever a mode
     * or wheel changes, so a 20-minute mode gives 1200.
     */
    private int remaindTime;
    private TimerTask updateTask;
    private Timer updateTimer;
    /**
     * start sets this and pause clears it. The updater only counts down while it is true.
     */
    private boolean timeAvailable;
    /**
     * UI position of the part whose strength dialog is open. For pants, it is mapped through
     * idxPants before it reaches the device.
     */
    private int mNowPart;
    /**
     * Shared by both seek-bar listeners and holds whichever bar moved last.
     */
    private int progress = 0;
    private boolean isService = false;
    private BlePersonalService bleService;
    private int mSuitType;
    /**
     * mFrequency and mPulse only collect the seek-bar values. They reach customMode and the device
     * only when btnModeConfirm is tapped.
     */
    private int mFrequency = 1;
    private int mPulse = 50;
    private List<String> pickerTimeDataList = new ArrayList<>();
    private List<String> pickerConDataList = new ArrayList<>();
    private List<String> pickerIntervalDataList = new ArrayList<>();
    private List<String> pickerStrDataList = new ArrayList<>();
    /**
     * On connect, stores the service instance and then runs setBleConnect. setBleConnect calls
     * bleService.setmScanable, so it can only run here, after bleService is set.
     */
    ServiceConnection connPersonal = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BlePersonalService.BleBinder binder = (BlePersonalService.BleBinder)service;
            bleService = binder.getService();
            isService = true;
            setBleConnect();
            bleService.startBleDiscover();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.d("EMS", "disconnect UNBINDE:::");
            isService = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra falls back to TYPE_SUIT. Any value other than TYPE_SUIT gets the pants
        // layout and the pants branches below.
        mSuitType = getIntent().getIntExtra(Const.SUIT_TYPE, Const.TYPE_SUIT);
        if (mSuitType == Const.TYPE_SUIT) {
            setContentView(R.layout.activity_personal_control);
        } else {
            setContentView(R.layout.activity_pants_control);
        }
        // Registers for FinishLoad events. onDestroy unregisters before anything else.
        BusProvider.getInstance().register(this);
        mLoadingDialog = Util.getInstance().getLoadingPopup(this);
        mContext = getBaseContext();
        // Binding completes asynchronously, so setBleConnect runs after onCreate has returned. By
        // then the wheels that setModeView touches already exist.
        bindService(new Intent(this, BlePersonalService.class), connPersonal, Context.BIND_AUTO_CREATE);
        // Order matters. setModeDialog and setStrengthDialog create btnModeConfirm,
        // ll_slide_mode_close and the strength views that setClickListener and the part tap
        // handlers use. initStart needs btn_start from init.
        init();
        initModes();
        setSlidingLayer();
        setModeDialog();
        setStrengthDialog();
        initPower();
        initStart();
        initWheel();
        initTimer();
        setClickListener();
        setOnTouchListener();
    }

    /**
     * Binds the header, mode, play and timer views. It also fills the parallel per-part lists:
     * playBodyBtns and playBodyTxts share indices, and the sub lists hold the extra views. Each
     * part tap opens the strength dialog with the wheel preset to that part's current strength.
     */
    private void init() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        if (mSuitType == Const.TYPE_SUIT) {
            tv_title.setText(getString(R.string.label_allbody_exercise));
        } else {
            tv_title.setText(getString(R.string.label_pants_exercise));
        }
        iv_back = (RelativeLayout) findViewById(R.id.iv_back);

        btn_bluetooth = (RelativeLayout) findViewById(R.id.btn_bluetooth);
        btn_bluetooth.setVisibility(View.VISIBLE);
        iv_bluetooth = (ImageView) findViewById(R.id.iv_bluetooth);

        ll_slide_play_close = (LinearLayout) findViewById(R.id.ll_slide_play_close);
        rl_screenlayer = (RelativeLayout) findViewById(R.id.rl_screenlayer);
        btn_start = (ImageView) findViewById(R.id.btn_start);
        btn_start_play = (ImageView) findViewById(R.id.btn_start_play);

        btn_selected_mode1 = (Button) findViewById(R.id.btn_selected_mode1);
        btn_selected_mode2 = (Button) findViewById(R.id.btn_selected_mode2);
        btn_selected_mode3 = (Button) findViewById(R.id.btn_selected_mode3);
        ll_selected_mode4 = (LinearLayout) findViewById(R.id.ll_selected_mode4);

        ll_battery_alert = (LinearLayout) findViewById(R.id.ll_battery_alert);
        btn_play_minus = (LinearLayout) findViewById(R.id.btn_play_minus);
        btn_play_plus = (LinearLayout) findViewById(R.id.btn_play_plus);

        // Starting wheel values, replaced by setTimes once a preset is applied.
        mTime = 20;
        mInterval = 10;
        mContnious = 10;
        txt_nowfre = (TextView) findViewById(R.id.txt_nowfre);
        txt_nowpulse = (TextView) findViewById(R.id.txt_nowpulse);
        txt_play_mode = (TextView) findViewById(R.id.txt_play_mode);

        txt_play_nowfre = (TextView) findViewById(R.id.txt_play_nowfre);
        txt_now_play_pulse = (TextView) findViewById(R.id.txt_now_play_pulse);


        // timeBtns is filled in display order, so index 0 is the tens-of-minutes digit.
        for (int i = 0; i < btnPlayRes.length; i++) {
            timeBtns.add((ImageView)findViewById(btnPlayRes[i]));
        }

        if (mSuitType == Const.TYPE_SUIT) {
            for (int i = 0; i < btnPlayBodyRes.length; i++) {
                playBodyBtns.add((ImageView)findViewById(btnPlayBodyRes[i]));
                playBodyBtns.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tapped view is found by reference to get its index. mNowPart is the
                        // index btnStrConfirm later writes.
                        popStrengthDialog.show();
                        int idx = 0;
                        for (ImageView item:playBodyBtns) {
                            idx++;
                            if (item == v) {
                                mNowPart = idx - 1;
                                if (mSuitType == Const.TYPE_SUIT) {
                                    wheel_play_strength.setSelectedItemPosition(getStrength(mNowPart));
                                    txt_str_title.setText(strBody[mNowPart]);
                                } else {
                                    wheel_play_strength.setSelectedItemPosition(getStrength(idxPants[mNowPart]));
                                    txt_str_title.setText(strPants[mNowPart]);
                                }
                            }
                        }
                        // The high-strength warning is hidden every time the dialog opens.
                        // onWheelSelected shows it again for position 10 or higher.
                        ll_str_alert.setVisibility(View.INVISIBLE);
                    }
                });
                // playBodyTxts gets the label at the same index as its button. btnStrConfirm and
                // pressAction rely on that pairing.
                playBodyTxts.add((TextView)findViewById(txtPlayBodyRes[i]));
            }

            // Parts 6 and 7 have a second label that btnStrConfirm, pressAction and updater keep
            // equal to the main label.
            playBodyTxt7 = (TextView) findViewById(R.id.txt_play_body7_1);
            playBodyTxt8 = (TextView) findViewById(R.id.txt_play_body8_1);

            for (int i = 0; i < btnPlayBodySubRes.length; i++) {
                playBodySubBtns.add((ImageView)findViewById(btnPlayBodySubRes[i]));
            }
        } else {
            // Pants have four positions. Their strengths are always read and written through
            // idxPants rather than by position.
            for (int i = 0; i < btnPlayPantsRes.length; i++) {
                playBodyBtns.add((ImageView)findViewById(btnPlayPantsRes[i]));
                playBodyBtns.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popStrengthDialog.show();
                        int idx = 0;
                        for (ImageView item:playBodyBtns) {
                            idx++;
                            if (item == v) {
                                mNowPart = idx - 1;
                                if (mSuitType == Const.TYPE_SUIT) {
                                    wheel_play_strength.setSelectedItemPosition(getStrength(mNowPart));
                                    txt_str_title.setText(strBody[mNowPart]);
                                } else {
                                    wheel_play_strength.setSelectedItemPosition(getStrength(idxPants[mNowPart]));
                                    txt_str_title.setText(strPants[mNowPart]);
                                }
                            }
                        }
                        ll_str_alert.setVisibility(View.INVISIBLE);
                    }
                });
                playBodyTxts.add((TextView)findViewById(txtPlayPantsRes[i]));
            }

            // The sub lists hold three entries, for pants positions 1 to 3, at indices 0 to 2.
            // Position 0 has no sub view.
            for (int i = 0; i < btnPlayPantsSubRes.length; i++) {
                playBodySubBtns.add((ImageView)findViewById(btnPlayPantsSubRes[i]));
                playBodySubTxts.add((TextView)findViewById(txtPlayPantsSubRes[i]));
                playBodySubBtns.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popStrengthDialog.show();
                        int idx = 0;
                        for (ImageView item:playBodySubBtns) {
                            idx++;
                            if (item == v) {
                                // Sub views mirror pants buttons 1 to 3, so the 1-based position
                                // already equals the main index. For example, the second sub
                                // button gives mNowPart 2, which drives channel idxPants[2] = 4.
                                mNowPart = idx;
                                if (mSuitType == Const.TYPE_SUIT) {
                                    wheel_play_strength.setSelectedItemPosition(getStrength(mNowPart));
                                    txt_str_title.setText(strBody[mNowPart]);
                                } else {
                                    wheel_play_strength.setSelectedItemPosition(getStrength(idxPants[mNowPart]));
                                    txt_str_title.setText(strPants[mNowPart]);
                                }
                            }
                        }
                        ll_str_alert.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }

    }

    /**
     * Four fixed presets. Only customMode is changed later, by the mode dialog's confirm button.
     */
    private void initModes() {
        basicMode = new SuitModeItem("Basic", 100, 150, 30, 0, 20);
        strongMode = new SuitModeItem("Strong", 120, 350, 30, 0, 20);
        relaxMode = new SuitModeItem("Relax", 7, 350, 30, 0, 5);
        customMode = new SuitModeItem("Custom", 50, 100, 30, 0, 20);
    }

    /**
     * Builds three settings wheels. Time lists "1m".."30m", so position equals minutes minus 1.
     * Continuous lists "1s".."30s", also offset by one. Interval lists "0s".."30s", so position
     * equals seconds. setModeView relies on these offsets.
     */
    private void initWheel() {
        for(int i=1; i < 31; i++){
            pickerTimeDataList.add(String.valueOf(i) + "m");
        }
        wheel_time = (WheelPicker) findViewById(R.id.wheel_time);
        wheel_time.setOnItemSelectedListener(this);
        wheel_time.setItemSpace(0);
        wheel_time.setVisibleItemCount(3);
        wheel_time.setData(pickerTimeDataList);
        wheel_time.setOnWheelChangeListener(new WheelPicker.OnWheelChangeListener() {
            @Override
            public void onWheelScrolled(int offset) {
                // While disconnected, any scroll snaps the wheel back to position 19, which is
                // "20m".
                if (!getService().isConnected() || !getK13Config().isConnected()) {
                    wheel_time.setSelectedItemPosition(19);
                }
            }

            @Override
            public void onWheelSelected(int position) {
            }

            @Override
            public void onWheelScrollStateChanged(int state) {
            }
        });

        for(int i=1; i < 31; i++){
            pickerConDataList.add(String.valueOf(i)+"s");
        }
        wheel_continuous = (WheelPicker) findViewById(R.id.wheel_continuous);
        wheel_continuous.setItemSpace(0);
        wheel_continuous.setVisibleItemCount(3);
        wheel_continuous.setData(pickerConDataList);
        wheel_continuous.setOnItemSelectedListener(this);
        wheel_continuous.setOnWheelChangeListener(new WheelPicker.OnWheelChangeListener() {
            @Override
            public void onWheelScrolled(int offset) {
                if (!getService().isConnected() || !getK13Config().isConnected()) {
                    // While disconnected, scrolling snaps back to position 29, which is "30s".
                    wheel_continuous.setSelectedItemPosition(29);
                }
            }

            @Override
            public void onWheelSelected(int position) {

            }

            @Override
            public void onWheelScrollStateChanged(int state) {
            }
        });

        for(int i=0; i < 31; i++){
            pickerIntervalDataList.add(String.valueOf(i)+"s");
        }
        wheel_interval = (WheelPicker) findViewById(R.id.wheel_interval);
        wheel_interval.setItemSpace(0);
        wheel_interval.setVisibleItemCount(3);
        wheel_interval.setData(pickerIntervalDataList);
        wheel_interval.setOnItemSelectedListener(this);
        wheel_interval.setOnWheelChangeListener(new WheelPicker.OnWheelChangeListener() {
            @Override
            public void onWheelScrolled(int offset) {
                if (!getService().isConnected() || !getK13Config().isConnected()) {
                    // While disconnected, scrolling snaps back to position 0, which is "0s".
                    wheel_interval.setSelectedItemPosition(0);
                }
            }

            @Override
            public void onWheelSelected(int position) {

            }

            @Override
            public void onWheelScrollStateChanged(int state) {
            }
        });
    }

    /**
     * A selected btn_start_play means paused. The play handler flips it and pauses when the result
     * is selected, so the screen starts in the paused state.
     */
    private void initStart() {
        btn_start.setSelected(true);
        btn_start_play.setSelected(true);
        pause();
    }

    private void initTimer() {
        // The TimerTask runs on the Timer's own thread. update therefore only posts updater to
        // mHandler, which was created on the main thread, so all view changes happen there.
        updateTask = new TimerTask() {
            @Override
            public void run() {
                update();
            }
        };
        updateTimer = new Timer();
        // The first tick runs at once, then one follows every 1000 ms. onDestroy cancels the task
        // and its timer.
        updateTimer.schedule(updateTask, 0, 1000);
    }

    /**
     * Chooses the saved suit or pants device name by mSuitType. A non-empty name starts
     * FitnessService for that name and MAC with scanning off. An empty name starts it with
     * scanning on. It then loads the basic preset into the device, the labels and the wheels, and
     * resets the countdown.
     */
    private void setBleConnect(){
        AppPrefs appPrefs = new AppPrefs(ControlPersonalActivity.this);
        if (mSuitType == Const.TYPE_SUIT) {
            if (!appPrefs.getSuitBleName().equals("")) {
                FitnessService.getInstance().init(getApplication(), appPrefs.getSuitBleName(), appPrefs.getSuitBleMAC());
                bleService.setmScanable(false);
            } else {
                FitnessService.getInstance().init(getApplication());
                bleService.setmScanable(true);
            }
        } else {
            if (!appPrefs.getPantsBleName().equals("")) {
                FitnessService.getInstance().init(getApplication(), appPrefs.getPantsBleName(), appPrefs.getPantsBleMAC());
                bleService.setmScanable(false);
            } else {
                FitnessService.getInstance().init(getApplication());
                bleService.setmScanable(true);
            }
        }

        FitnessService.getInstance().start();
        // The mode is applied after start() and before setModeView, so the wheels and remaindTime
        // reflect the basic preset.
        getK13Config().setMode(new DeviceMode(basicMode.getName(), basicMode.getHz(), basicMode.getPulse(), basicMode.getContinuous(),
                basicMode.getInterval(), basicMode.getTrainTime()));
        setModeView(basicMode);
        remaindTime = getK13Config().getMode().getTrainTime() * 60;
    }

    /**
     * Zeroes all eight channels with one sync. It runs at start-up and again whenever a
     * connected-device event arrives.
     */
    private void initPower() {
        setAllStrength(0);
    }

    /**
     * Builds the custom-mode dialog once; it is reused on every open. The seek bars only update
     * mFrequency and mPulse, and btnModeConfirm applies them.
     */
    private void setModeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ControlPersonalActivity.this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final View mViewCol = inflater.inflate(R.layout.dialog_mode, (ViewGroup) findViewById(R.id.layout_mode_dialog));
        builder.setView(mViewCol);
        btnModeConfirm = (Button) mViewCol.findViewById(R.id.btnModeConfirm);
        ll_slide_mode_close = (LinearLayout) mViewCol.findViewById(R.id.ll_slide_mode_close);

        seek_bar_fre = (IndicatorSeekBar) mViewCol.findViewById(R.id.seek_bar_fre);
        seek_bar_fre.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                progress = seekParams.progress;
                seek_bar_fre.setProgress(progress);
                mFrequency = progress;
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });

        seek_bar_pulse = (IndicatorSeekBar) mViewCol.findViewById(R.id.seek_bar_pulse);
        seek_bar_pulse.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                progress = seekParams.progress;
                seek_bar_pulse.setProgress(progress);
                mPulse = progress;
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });

        popModeDialog = builder.create();
    }

    /**
     * Builds the per-part strength dialog once. Its wheel lists "0".."30", so the selected
     * position is the strength value itself.
     */
    private void setStrengthDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ControlPersonalActivity.this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final View mViewCol = inflater.inflate(R.layout.dialog_strength, (ViewGroup) findViewById(R.id.layout_strength_dialog));

        ll_slide_strength_close = (LinearLayout) mViewCol.findViewById(R.id.ll_slide_strength_close);
        ll_slide_strength_close.setOnClickListener(mOnClickListener);
        btnStrConfirm = (Button) mViewCol.findViewById(R.id.btnStrConfirm);
        btnStrConfirm.setOnClickListener(mOnClickListener);
        ll_str_alert = mViewCol.findViewById(R.id.ll_str_alert);
        txt_str_title = mViewCol.findViewById(R.id.txt_str_title);

        btnStrConfirm = (Button) mViewCol.findViewById(R.id.btnStrConfirm);
        for(int i=0; i < 31; i++){
            pickerStrDataList.add(String.valueOf(i));
        }
        wheel_play_strength = (WheelPicker) mViewCol.findViewById(R.id.wheel_play_strength);
        wheel_play_strength.setItemSpace(0);
        wheel_play_strength.setVisibleItemCount(5);
        wheel_play_strength.setData(pickerStrDataList);
        wheel_play_strength.setOnItemSelectedListener(this);
        wheel_play_strength.setOnWheelChangeListener(new WheelPicker.OnWheelChangeListener() {
            @Override
            public void onWheelScrolled(int offset) {

            }

            @Override
            public void onWheelSelected(int position) {
                // Positions 10 and above show the strength warning, and lower ones hide it.
                if (position >= 10) {
                    ll_str_alert.setVisibility(View.VISIBLE);
                } else {
                    ll_str_alert.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onWheelScrollStateChanged(int state) {
            }
        });


        builder.setView(mViewCol);
        popStrengthDialog = builder.create();
    }

    /**
     * Sliding by gesture is disabled, so the play layer only moves through openLayer and
     * closeLayer. When it returns to offset 0, the dimming overlay is hidden.
     */
    private void setSlidingLayer() {
        mSlidingLayerPlay = this.findViewById(R.id.slidingLayerPlay);
        mSlidingLayerPlay.setOnScrollListener(new SlidingLayer.OnScrollListener() {
            @Override
            public void onScroll(int offset) {
                if (offset == 0) {
                    rl_screenlayer.setVisibility(View.GONE);
                }
            }
        });
        mSlidingLayerPlay.setSlidingEnabled(false);
    }

    /**
     * Highlights each part button whose device strength is above zero. For pants, the sub index is
     * i - 1, so position 0 gives -1, which setPlaySubBody ignores, and positions 1 to 3 reach sub
     * views 0 to 2.
     */
    private void setPlayBody() {
        for (int i = 0; i < playBodyBtns.size(); i++) {
            if (mSuitType == Const.TYPE_SUIT) {
                if (getStrength(i) > 0) {
                    playBodyBtns.get(i).setSelected(true);
                    setPlaySubBody(i, true);
                } else {
                    playBodyBtns.get(i).setSelected(false);
                    setPlaySubBody(i, false);
                }
            } else {
                if (getStrength(idxPants[i]) > 0) {
                    playBodyBtns.get(i).setSelected(true);
                    setPlaySubBody(i - 1, true);
                } else {
                    playBodyBtns.get(i).setSelected(false);
                    setPlaySubBody(i - 1, false);
                }
            }
        }
    }

    /**
     * For the suit, only part index 1 has sub views, and both follow its state. For pants, the
     * bounds check drops index -1 and anything past the list.
     */
    private void setPlaySubBody(int idx, boolean flag) {
        if (mSuitType == Const.TYPE_SUIT) {
            if (idx == 1) {
                playBodySubBtns.get(0).setSelected(flag);
                playBodySubBtns.get(1).setSelected(flag);
            }
        } else {
            if (idx >= 0 && idx < playBodySubBtns.size()) {
                playBodySubBtns.get(idx).setSelected(flag);
            }
        }
    }

    /**
     * A bus event from the BLE side. A connected device resets all strengths to zero. Otherwise
     * the matching entry is removed from controlBleDevices.
     */
    @Subscribe
    public void FinishLoad(UserBleDevice userBleDevice) {
        if (userBleDevice.isConnectedDevice) {
            initPower();
        } else {
            removeConnectedDevice(userBleDevice.bleDevice);
        }
    }

    /**
     * Tears down in order: bus, loading dialog, timer, FitnessService. If a MAC is known, it saves
     * the current device name and MAC under the suit or pants keys, so the next setBleConnect
     * connects directly instead of scanning. The unbind comes last.
     */
    @Override
    protected void onDestroy() {
        BusProvider.getInstance().unregister(this);
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }

        // Cancelling both the task and the timer stops the once-per-second posts to mHandler.
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
            updateTimer.cancel();
        }

        FitnessService.getInstance().stop();
        LogUtil.e("EMS", "name : " + FitnessService.getInstance().getBleName());
        LogUtil.e("EMS", "mac : " + FitnessService.getInstance().getBleMAC());
        if (FitnessService.getInstance().getBleMAC() != null) {
            if (mSuitType == Const.TYPE_SUIT) {
                AppPrefs appPrefs = new AppPrefs(ControlPersonalActivity.this);
                appPrefs.setSuitBleName(FitnessService.getInstance().getBleName());
                LogUtil.e("EMS", "name : " + FitnessService.getInstance().getBleName());
                LogUtil.e("EMS", "mac : " + FitnessService.getInstance().getBleMAC());
                appPrefs.setSuitBleMAC(FitnessService.getInstance().getBleMAC());
            } else {
                AppPrefs appPrefs = new AppPrefs(ControlPersonalActivity.this);
                appPrefs.setPantsBleName(FitnessService.getInstance().getBleName());
                LogUtil.e("EMS", "name : " + FitnessService.getInstance().getBleName());
                LogUtil.e("EMS", "mac : " + FitnessService.getInstance().getBleMAC());
                appPrefs.setPantsBleMAC(FitnessService.getInstance().getBleMAC());
            }
        }
        unbindService(connPersonal);
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Typekit font substitution applies to every view inflated here.
        super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
    }

    private void setClickListener() {
        btn_bluetooth.setOnClickListener(mOnClickListener);
        iv_back.setOnClickListener(mOnClickListener);

        btn_selected_mode1.setOnClickListener(mOnClickListener);
        btn_selected_mode2.setOnClickListener(mOnClickListener);
        btn_selected_mode3.setOnClickListener(mOnClickListener);
        ll_selected_mode4.setOnClickListener(mOnClickListener);
        ll_slide_mode_close.setOnClickListener(mOnClickListener);
        btnModeConfirm.setOnClickListener(mOnClickListener);

        // The overlay's click case does nothing. Giving it a listener makes it consume taps, so
        // views behind the open play layer don't react.
        rl_screenlayer.setOnClickListener(mOnClickListener);
        ll_slide_play_close.setOnClickListener(mOnClickListener);
        rl_screenlayer.setOnClickListener(mOnClickListener);
        btn_start.setOnClickListener(mOnClickListener);
        btn_start_play.setOnClickListener(mOnClickListener);
    }

    private void setOnTouchListener() {
        btn_play_minus.setOnTouchListener(mOnTouchListener);
        btn_play_plus.setOnTouchListener(mOnTouchListener);
    }

    /**
     * Only ACTION_DOWN is handled here; it starts the repeating step. Returning true keeps the
     * gesture on this view. The matching ACTION_UP is caught earlier, in dispatchTouchEvent.
     */
    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mPressed = true;
                pressAction(v.getId());
            }
            return true;
        }
    };

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            switch(v.getId()) {
                // Copies the seek-bar values into customMode, pushes that mode to the device,
                // restarts the countdown and updates the frequency and pulse labels.
                case R.id.btnModeConfirm:
                    customMode.setHz(mFrequency);
                    customMode.setPulse(mPulse);
                    getK13Config().setMode(new DeviceMode(customMode.getName(), customMode.getHz(), customMode.getPulse(), customMode.getContinuous(), customMode.getInterval(), customMode.getTrainTime()));
                    remaindTime = getK13Config().getMode().getTrainTime() * 60;
                    txt_nowfre.setText(String.valueOf(customMode.getHz()));
                    txt_nowpulse.setText(String.valueOf(customMode.getPulse()));
                    popModeDialog.cancel();
                    rl_screenlayer.setVisibility(View.GONE);
                    break;
                // Writes the wheel's value into the part label and its mirror label, then sets the
                // channel and refreshes the highlights. Example: a pants user at position 0 picks
                // 12, so the label shows "12" and channel idxPants[0] = 7 gets strength 12.
                case R.id.btnStrConfirm:
                    playBodyTxts.get(mNowPart).setText(pickerStrDataList.get(wheel_play_strength.getCurrentItemPosition()));
                    if (mSuitType == Const.TYPE_PANTS) {
                        // Pants indices 1..3 also have a sub label at mNowPart - 1.
                        if (mNowPart > 0 && mNowPart <= playBodySubBtns.size()) {
                            playBodySubTxts.get(mNowPart - 1).setText(pickerStrDataList.get(wheel_play_strength.getCurrentItemPosition()));
                        }
                        setStrength(idxPants[mNowPart], wheel_play_strength.getCurrentItemPosition());
                    } else {
                        // Suit parts 6 and 7 also have a second label to keep in step.
                        if (mNowPart == 6) { playBodyTxt7.setText(pickerStrDataList.get(wheel_play_strength.getCurrentItemPosition())); }
                        if (mNowPart == 7) { playBodyTxt8.setText(pickerStrDataList.get(wheel_play_strength.getCurrentItemPosition())); }
                        setStrength(mNowPart, wheel_play_strength.getCurrentItemPosition());
                    }
                    popStrengthDialog.cancel();
                    setPlayBody();
                    break;
                case R.id.ll_slide_strength_close:
                    popStrengthDialog.cancel();
                    break;
                // setPlayMode refreshes the play labels even when nothing toggles. The toggle
                // happens only with a connected service and time left, so at remaindTime 0 the
                // button does nothing.
                case R.id.btn_start_play:
                    setPlayMode();
                    if (isAvaliableDevice()) {
                        if (remaindTime > 0) {
                            btn_start_play.setSelected(!btn_start_play.isSelected());
                            if (btn_start_play.isSelected()) {
                                pause();
                            } else {
                                start();
                            }
                        }
                    }
                    break;
                case R.id.btn_bluetooth:
                    Intent intent = new Intent(ControlPersonalActivity.this, BluetoothConnectPersonalActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    break;

                // Applies the custom preset right away through selectMode4, before any confirm. It
                // then loads the seek bars with customMode's current values.
                case R.id.ll_selected_mode4:
                    if (getService().isConnected() && getK13Config().isConnected()) {
                        popModeDialog.show();
                        selectMode4();
                        seek_bar_fre.setProgress(customMode.getHz());
                        seek_bar_pulse.setProgress(customMode.getPulse());
                        txt_nowfre.setText(String.valueOf(customMode.getHz()));
                        txt_nowpulse.setText(String.valueOf(customMode.getPulse()));
                    }
                    break;

                case R.id.iv_back:
                    onBackPressed();
                    break;

                // With a connected service, opens the play layer and keeps the screen on until the
                // close button clears the flag. Otherwise it offers to open the Bluetooth
                // connection screen.
                case R.id.btn_start:
                    if(isAvaliableDevice()) {
                        rl_screenlayer.setVisibility(View.VISIBLE);
                        mSlidingLayerPlay.openLayer(true);
                        setPlayMode();
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        TGSAlertDialog dialog = new TGSAlertDialog(ControlPersonalActivity.this);
                        dialog.setMessage(getString(R.string.msg_check_no_device));
                        dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(ControlPersonalActivity.this, BluetoothConnectPersonalActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            }
                        });
                        dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.btn_cancle), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        dialog.show();
                        dialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#004d40"));
                        dialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#004d40"));
                    }
                    break;

                case R.id.rl_screenlayer:
                    break;

                // Marks the button paused and stops the device before closing the layer, so the
                // session never keeps running behind the closed layer.
                case R.id.ll_slide_play_close:
                    btn_start_play.setSelected(true);
                    pause();
                    mSlidingLayerPlay.closeLayer(true);
                    rl_screenlayer.setVisibility(View.GONE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;

                // The preset buttons react only when both the service and the DeviceConfig report
                // a connection.
                case R.id.btn_selected_mode1:
                    if (getService().isConnected() && getK13Config().isConnected()) {
                        selectMode1();
                    }
                    break;

                case R.id.btn_selected_mode2:
                    if (getService().isConnected() && getK13Config().isConnected()) {
                        selectMode2();
                    }
                    break;

                case R.id.btn_selected_mode3:
                    if (getService().isConnected() && getK13Config().isConnected()) {
                        selectMode3();
                    }
                    break;

                case R.id.ll_slide_mode_close:
                    popModeDialog.cancel();
                    break;

                default:
                    break;
            }
        }
    };



    Handler mHandler = new Handler();
    /**
     * Runs once per second on the main thread. With time left and the session running, it takes
     * one second off. Reaching zero pauses the session. Otherwise it restarts output if the config
     * is no longer active. Example: remaindTime 1 becomes 0, the button is marked paused and
     * output stops.
     */
    Runnable updater = new Runnable() {
        @Override
        public void run() {
            updateBatteryState();

            // 카운트 다운
            if (timeAvailable && remaindTime > 0 && getK13Config().isConnected()) {
                remaindTime--;
                if (remaindTime <= 0) {
                    btn_start_play.setSelected(true);
                    pause();
                } else {
                    if (!isPlay()) {
                        start();
                    }
                }
            }

            // 연결되지 않았을 때, UI 초기화
            if (!getService().isConnected() || !getK13Config().isConnected()) {
                btn_start_play.setSelected(true);
                pause();
                selectMode1();
                setAllStrength(0);
                setPlayBody();
                // Labels are rewritten from the device values just zeroed. Pants positions read
                // through idxPants, and positions 1 to 3 also update their sub labels.
                for (int i = 0; i < playBodyTxts.size(); i++) {
                    if (mSuitType == Const.TYPE_PANTS) {
                        playBodyTxts.get(i).setText(String.valueOf(getStrength(idxPants[i])));
                        if (i > 0 && i <= playBodySubBtns.size()) {
                            playBodySubTxts.get(i - 1).setText(String.valueOf(getStrength(idxPants[i])));
                        }
                    } else {
                        playBodyTxts.get(i).setText(String.valueOf(getStrength(i)));
                        if (i == 6) { playBodyTxt7.setText(String.valueOf(getStrength(i))); }
                        if (i == 7) { playBodyTxt8.setText(String.valueOf(getStrength(i))); }
                    }
                }
                setPlayMode();
            }

            // The icon follows the service connection only, not the DeviceConfig's.
            if (!getService().isConnected()) {
                iv_bluetooth.setBackgroundResource(R.drawable.ico_bluetooth);
            } else {
                iv_bluetooth.setBackgroundResource(R.drawable.blue_icon);
            }

            setImageNumber(setNumber());
        }
    };

    /**
     * Treats the labels as the source of truth. Every label is parsed and written to its channel,
     * through idxPants for pants. Each label must hold integer text, because parseInt throws
     * otherwise.
     */
    private void sendChangedStr() {
        for (int i = 0; i < playBodyTxts.size(); i++) {
            if (mSuitType == Const.TYPE_SUIT) {
                setStrength(i, Integer.parseInt(playBodyTxts.get(i).getText().toString()));
            } else {
                setStrength(idxPants[i], Integer.parseInt(playBodyTxts.get(i).getText().toString()));
            }
        }
        setPlayBody();
    }

    /**
     * Any ACTION_UP anywhere in the activity ends a plus/minus repeat and resends every label's
     * strength, so strengths stepped by a held button reach the device only on release.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        LogUtil.e("EMS", "action : " + ev.getAction());
        if (ev.getAction() == MotionEvent.ACTION_UP ) {
            mPressed = false;
            sendChangedStr();
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * After 100 ms, if the button is still held, steps every label by one, clamped to 0..30,
     * mirrors the sub labels and schedules itself again. A tap shorter than 100 ms changes
     * nothing. Holding plus on a label at 29 gives 30 after 100 ms, and it then stays at 30.
     */
    private void pressAction(final int id) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPressed) {
                    switch (id) {
                        case R.id.btn_play_minus:
                            for (int i = 0; i < playBodyTxts.size(); i++) {
                                int value = Integer.parseInt(playBodyTxts.get(i).getText().toString());
                                if (value > 0) {
                                    value = value - 1;
                                }
                                playBodyTxts.get(i).setText(String.valueOf(value));
                                if (mSuitType == Const.TYPE_PANTS) {
                                    if (i > 0 && i <= playBodySubBtns.size()) {
                                        playBodySubTxts.get(i - 1).setText(String.valueOf(value));
                                    }
                                } else {
                                    if (i == 6) { playBodyTxt7.setText(String.valueOf(value)); }
                                    if (i == 7) { playBodyTxt8.setText(String.valueOf(value)); }
                                }
                            }
                            break;

                        case R.id.btn_play_plus:
                            for (int i = 0; i < playBodyTxts.size(); i++) {
                                int value = Integer.parseInt(playBodyTxts.get(i).getText().toString());
                                if (value < 30) {
                                    value = value + 1;
                                }
                                playBodyTxts.get(i).setText(String.valueOf(value));
                                if (mSuitType == Const.TYPE_PANTS) {
                                    if (i > 0 && i <= playBodySubBtns.size()) {
                                        playBodySubTxts.get(i - 1).setText(String.valueOf(value));
                                    }
                                } else {
                                    if (i == 6) { playBodyTxt7.setText(String.valueOf(value)); }
                                    if (i == 7) { playBodyTxt8.setText(String.valueOf(value)); }
                                }
                            }
                            break;
                    }
                    pressAction(id);
                }
            }
        }, 100);
    }

    /**
     * Strips non-digits from the picked entry, so "12m" becomes 12, and stores the value in the
     * device's current mode. Every case resets remaindTime from the mode's train time, even
     * continuous and interval. The strength wheel's id matches no case and is ignored.
     */
    @Override
    public void onItemSelected(WheelPicker picker, Object data, int position) {
        switch (picker.getId()) {
            case R.id.wheel_time:
                mTime = Integer.parseInt(pickerTimeDataList.get(wheel_time.getCurrentItemPosition()).replaceAll("[^0-9]",""));
                getK13Config().getMode().setTrainTime(mTime);
                remaindTime = getK13Config().getMode().getTrainTime() * 60;
                break;

            case R.id.wheel_continuous:
                mContnious = Integer.parseInt(pickerConDataList.get(wheel_continuous.getCurrentItemPosition()).replaceAll("[^0-9]",""));
                getK13Config().getMode().setPulseTime(mContnious);
                remaindTime = getK13Config().getMode().getTrainTime() * 60;
                break;

            case R.id.wheel_interval:
                mInterval = Integer.parseInt(pickerIntervalDataList.get(wheel_interval.getCurrentItemPosition()).replaceAll("[^0-9]",""));
                getK13Config().getMode().setPauseTime(mInterval);
                remaindTime = getK13Config().getMode().getTrainTime() * 60;
                break;
        }
    }

    /**
     * Back does nothing while the play layer is open. The user has to close it with
     * ll_slide_play_close, which also pauses the session.
     */
    @Override
    public void onBackPressed() {
        if (mSlidingLayerPlay.isOpened()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Each selectModeN highlights its button and copies the preset into the fields, labels and
     * wheels. It then installs a new DeviceMode built from the preset and resets remaindTime to
     * its train time in seconds.
     */
    private void selectMode1() {
        btn_selected_mode1.setBackgroundResource(R.drawable.bt_m4_pressed);
        btn_selected_mode2.setBackgroundResource(R.drawable.bt_m);
        btn_selected_mode3.setBackgroundResource(R.drawable.bt_m);
        ll_selected_mode4.setBackgroundResource(R.drawable.bt_m);
        setTimes(basicMode);
        setModeView(basicMode);
        getK13Config().setMode(new DeviceMode(basicMode.getName(), basicMode.getHz(), basicMode.getPulse(), basicMode.getContinuous(), basicMode.getInterval(), basicMode.getTrainTime()));
        remaindTime = getK13Config().getMode().getTrainTime() * 60;
    }

    private void selectMode2() {
        btn_selected_mode1.setBackgroundResource(R.drawable.bt_m);
        btn_selected_mode2.setBackgroundResource(R.drawable.bt_m4_pressed);
        btn_selected_mode3.setBackgroundResource(R.drawable.bt_m);
        ll_selected_mode4.setBackgroundResource(R.drawable.bt_m);
        setModeView(strongMode);
        setTimes(strongMode);
        getK13Config().setMode(new DeviceMode(strongMode.getName(), strongMode.getHz(), strongMode.getPulse(), strongMode.getContinuous(), strongMode.getInterval(), strongMode.getTrainTime()));
        remaindTime = getK13Config().getMode().getTrainTime() * 60;
    }

    private void selectMode3() {
        btn_selected_mode1.setBackgroundResource(R.drawable.bt_m);
        btn_selected_mode2.setBackgroundResource(R.drawable.bt_m);
        btn_selected_mode3.setBackgroundResource(R.drawable.bt_m4_pressed);
        ll_selected_mode4.setBackgroundResource(R.drawable.bt_m);
        setModeView(relaxMode);
        setTimes(relaxMode);
        getK13Config().setMode(new DeviceMode(relaxMode.getName(), relaxMode.getHz(), relaxMode.getPulse(), relaxMode.getContinuous(), relaxMode.getInterval(), relaxMode.getTrainTime()));
        remaindTime = getK13Config().getMode().getTrainTime() * 60;
    }

    /**
     * Uses customMode's values as they stand, so seek-bar changes not yet confirmed are not
     * included.
     */
    private void selectMode4() {
        btn_selected_mode1.setBackgroundResource(R.drawable.bt_m);
        btn_selected_mode2.setBackgroundResource(R.drawable.bt_m);
        btn_selected_mode3.setBackgroundResource(R.drawable.bt_m);
        ll_selected_mode4.setBackgroundResource(R.drawable.bt_m4_pressed);
        setModeView(customMode);
        setTimes(customMode);
        getK13Config().setMode(new DeviceMode(customMode.getName(), customMode.getHz(), customMode.getPulse(), customMode.getContinuous(), customMode.getInterval(), customMode.getTrainTime()));
        remaindTime = getK13Config().getMode().getTrainTime() * 60;
    }


    /**
     * Checks only the FitnessService connection. Unlike the mode buttons, it does not also require
     * the DeviceConfig to be connected.
     */
    private boolean isAvaliableDevice() {
        if (getService().isConnected()) {
            return true;
        }

        return false;
    }

    /**
     * Shows the device's current mode rather than a preset object, so the play layer matches
     * whatever was last sent. It also redraws the timer.
     */
    private void setPlayMode() {
        txt_play_mode.setText(String.valueOf(getK13Config().getMode().getName()));
        txt_play_nowfre.setText(String.valueOf(getK13Config().getMode().getFrequency()));
        txt_now_play_pulse.setText(String.valueOf(getK13Config().getMode().getPulseWidth()));

        setImageNumber(setNumber());
    }

    private void update() {
        mHandler.post(updater);
    }

    /**
     * The warning shows for levels below BATTERY_LOW, except when the level equals
     * BATTERY_DEPLETED, which hides it.
     */
    private void updateBatteryState() {
        if (getBatteryLeve() != FitnessService.BATTERY_DEPLETED && getBatteryLeve() < FitnessService.BATTERY_LOW) {
            ll_battery_alert.setVisibility(View.VISIBLE);
        } else {
            ll_battery_alert.setVisibility(View.GONE);
        }
    }

    /**
     * Wheel positions follow the list offsets set in initWheel. A train time of 20 selects
     * position 19 ("20m"), a continuous value of 30 selects position 29 and an interval of 0
     * selects position 0.
     */
    private void setModeView(SuitModeItem item) {
        txt_nowfre.setText(String.valueOf(item.getHz()));
        txt_nowpulse.setText(String.valueOf(item.getPulse()));
        wheel_time.setSelectedItemPosition(item.getTrainTime() - 1);
        wheel_continuous.setSelectedItemPosition(item.getContinuous() - 1);
        wheel_interval.setSelectedItemPosition(item.getInterval());
    }

    private void setTimes(SuitModeItem item) {
        mTime = item.getTrainTime();
        mContnious = item.getContinuous();
        mInterval = item.getInterval();
    }

    /**
     * Splits remaindTime into two-digit minutes and seconds and returns their four digits.
     * Example: 754 s is 12 min 34 s, giving "1234" and {1, 2, 3, 4}. The 30-minute wheel maximum,
     * 1800 s, gives "3000".
     */
    private int[] setNumber() {
        int[] retNum = new int[4];

        String printTime = String.format("%02d", TimeUnit.SECONDS.toMinutes(remaindTime)) + String.format("%02d", TimeUnit.SECONDS.toSeconds(remaindTime) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(remaindTime)));

        retNum[0] = Integer.parseInt(printTime.substring(0, 1));
        retNum[1] = Integer.parseInt(printTime.substring(1, 2));
        retNum[2] = Integer.parseInt(printTime.substring(2, 3));
        retNum[3] = Integer.parseInt(printTime.substring(3, 4));

        return retNum;
    }

    /**
     * Each digit indexes timeNumberRes, so every value must be 0..9.
     */
    private void setImageNumber(int[] retNum) {
        timeBtns.get(0).setBackgroundResource(timeNumberRes[retNum[0]]);
        timeBtns.get(1).setBackgroundResource(timeNumberRes[retNum[1]]);
        timeBtns.get(2).setBackgroundResource(timeNumberRes[retNum[2]]);
        timeBtns.get(3).setBackgroundResource(timeNumberRes[retNum[3]]);
    }


    private ArrayList<ControlBleDevice> controlBleDevices = new ArrayList<>();

    /**
     * Matches by reference and hides the matching device image. The list is only modified after
     * the loop, because removing inside a for-each would throw ConcurrentModificationException.
     */
    private void removeConnectedDevice(BleDevice rBleDevice) {
        ControlBleDevice delDevice = null;
        for (ControlBleDevice controlBleDevice : controlBleDevices) {
            if (controlBleDevice.getBleDevice() == rBleDevice) {
                controlBleDevice.getImgDevice().setVisibility(View.GONE);
                controlBleDevice.getImgDevice().setSelected(false);
                delDevice = controlBleDevice;
            }
        }

        if (delDevice != null) {
            controlBleDevices.remove(delDevice);
        }
    }

    private void setSwitch(int i, boolean enabled) {
        getK13Config().setSwitch(i, enabled);
    }

    private void setAllSwitch(boolean enabled) {
        for (int i = 0; i < 8; i++) {
            getK13Config().setSwitch(i, enabled);
        }
    }

    /**
     * Sets channels 0 to 7, then syncs once instead of once per channel. The strength values used
     * here stay within 0..30, which fits the byte cast.
     */
    private void setAllStrength(final int strength) {
        for (int i = 0; i < 8; i++) {
            getK13Config().setStrength(i, (byte) strength);
        }

        syncConfigImmediate();
    }

    /**
     * Writes one channel and tries an immediate sync. Callers pass the device channel, already
     * mapped through idxPants for pants.
     */
    private void setStrength(int idx, int strength) {
        getK13Config().setStrength(idx, (byte) strength);
        syncConfigImmediate();
    }

    private int getStrength(int idx) {
        return getK13Config().getStrength(idx);
    }

    private FitnessService getService() {
        return FitnessService.getInstance();
    }

    /**
     * Every device read and write in this screen goes to slot 0 of the service.
     */
    protected DeviceConfig getK13Config() {
        return getService().getK13Config(0);
    }

    private boolean isActive() {
        return getK13Config().isActive();
    }

    /**
     * Writes to the config only when the state actually changes, so repeated pause or start calls
     * from the updater don't touch the device.
     */
    private void setActive(boolean active) {
        if (isActive() != active) {
            getK13Config().setActive(active);
        }
    }

    private boolean isPlay() {
        if (isActive()) return true;
        return false;
    }

    private int getBatteryLeve() {
        return getK13Config().getBatteryLevel();
    }

    /**
     * start and pause always change timeAvailable and the config's active state together. This
     * keeps the countdown and the device output in step.
     */
    private void start() {
        timeAvailable = true;
        setActive(true);
    }

    private void pause() {
        timeAvailable = false;
        setActive(false);
    }

    /**
     * Pushes the config only when it is active and its main switch is on, and then calls start on
     * the service. Otherwise nothing is sent from here.
     */
    private void syncConfigImmediate() {
        DeviceConfig k13Config = getK13Config();
        if (k13Config.isActive() && k13Config.getMainSwitch()) {
            k13Config.syncImmediate();
            getService().start();
        }
    }
}
