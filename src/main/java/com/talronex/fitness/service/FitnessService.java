/*
 * Runs a single Bluetooth LE link to the device through FastBle and keeps one DeviceConfig per
 * device address. Two daemon timers drive it: a 100 ms tick queues command frames built from the
 * configs, and a 1 s tick ages status replies and reconnects to the remembered MAC. A WriteThread
 * sends queued frames 20 ms apart, but only once a notify and a write characteristic have been
 * found. Notified bytes are reassembled by parseFrames, decoded by PacketCodec and applied to the
 * matching config. Config events are posted through a Handler on the main looper, while link
 * events go to listeners directly; init must run before start, and start creates the configs the
 * timers read.
 */
package com.talronex.fitness.service;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.IntDef;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.talronex.fitness.bytes.ByteUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bluetooth connection and order service.
 */

public class FitnessService {
    /**
     * Pulse output state of the device.
     */
    @Keep
    public static final int ACTION_PULSE = 0;

    /**
     * Paused state of the device.
     */
    @Keep
    public static final int ACTION_PAUSE = 1;

    /**
     * Battery has been completely depleted.
     */
    @Keep
    public static final int BATTERY_DEPLETED = 0;

    /**
     * Battery level is lower.
     */
    @Keep
    public static final int BATTERY_LOWER = 1;

    /**
     * Battery level is low.
     */
    @Keep
    public static final int BATTERY_LOW = 2;

    /**
     * The battery is fully charged.
     */
    @Keep
    public static final int BATTERY_FULL = 3;


    /**
     * Number of device configurations.
     */
    private static final int DEVICE_COUNT = 1;

    /**
     * Capacity of rxBuffer. A partial frame that would grow past it is dropped together with the
     * new chunk.
     */
    private static final int BUFFER_SIZE = 2048;

    /**
     * Indicates the status of the unit associated with the configuration group.
     */
    private static final int MSG_ACTIVE_CHANGED = 0x01;

    /**
     * Indicates the working state of the associated configuration group of the device.
     */
    private static final int MSG_ACTION_CHANGED = 0x02;

    /**
     * Indicates the status of the handset associated with the configuration group and the battery information
     */
    private static final int MSG_STATUS_CHANGED = 0x03;

    private static final String TAG = "FitnessService";

    /**
     * Created eagerly, so both timers start when the class is loaded. They do nothing until start
     * sets active.
     */
    private static final FitnessService INSTANCE = new FitnessService();

    private String bleName;
    private String bleMac;

    private Application application;
    /**
     * Set by start and cleared by stop. The timers and the write thread stop working while it is
     * false.
     */
    private boolean active = false;
    private boolean connected = false;
    /**
     * True once both a notify and a write characteristic were found. The write thread sends frames
     * only while it is set, and losing the link clears it.
     */
    private boolean notifyReady = false;
    /**
     * Raised only by gattCallback, so only reconnects by MAC set it. While it is true,
     * onSecondTick starts no further attempt.
     */
    private boolean connecting = false;
    /**
     * Cleared by disconnect so the second tick stops reconnecting. It is set again by start and by
     * every new connection.
     */
    private boolean autoReconnect = true;
    private boolean scanning = false;

    private BleDevice connectedDevice;

    /**
     * Private and never reassigned, so the pulse tick always sends for config 0.
     */
    private int configIndex = 0;

    /**
     * Counts 100 ms ticks from 0 to 10, so a multiple of 5 comes round every half second.
     */
    private int pulseTick = 0;
    private int reconnectTick = 0;

    /**
     * Shared by the add and remove methods and the notify loops. The handler-driven notifies run
     * on the main thread.
     */
    private List<ServiceListener> listeners = new ArrayList<>();

    /**
     * Number of currently active devices
     */
    private int activeCount = 0;

    /**
     * Handles the messages built by the post methods on the main looper, so the listener callbacks
     * they trigger run on the main thread whichever thread posted them.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            PendingMessage pendingMessage;

            switch (msg.what) {
                case MSG_ACTIVE_CHANGED:
                    pendingMessage = (PendingMessage) msg.obj;
                    notifyActiveChanged(pendingMessage.configIndex, pendingMessage.active);
                    break;
                case MSG_ACTION_CHANGED:
                    pendingMessage = (PendingMessage) msg.obj;
                    notifyActionChanged(pendingMessage.configIndex, pendingMessage.action);
                    break;
                case MSG_STATUS_CHANGED:
                    pendingMessage = (PendingMessage) msg.obj;
                    notifyStatusChanged(pendingMessage.configIndex, pendingMessage.connected, pendingMessage.battery);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Callback used for reconnects by MAC. It tracks the connecting flag so the second tick does
     * not start overlapping attempts.
     */
    private BleGattCallback gattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            connecting = true;
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            reconnectTick = 0;
            connecting = false;
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            connecting = false;
            onDeviceConnected(bleDevice);
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            reconnectTick = 0;
            // Only a drop of the device currently held counts. A disconnect reported for another
            // device key leaves the link state alone.
            if(isConnected() && connectedDevice.getKey().equals(device.getKey())) {
                updateConnection(false, false);
            }
        }
    };

    /**
     * One config per device address. Entries are null until start calls createConfigs, and each
     * start replaces them with new objects.
     */
    private final DeviceConfig[] configs = new DeviceConfig[DEVICE_COUNT];

    /**
     * Holds the unparsed tail of earlier notifications. rxLength is its used size, and 0 means
     * empty.
     */
    private byte[] rxBuffer = new byte[BUFFER_SIZE];
    private int rxLength;

    private FitnessService() {
        // Fires every 100 ms after a 1 s delay, on this timer's own daemon thread.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                onPulseTick();
            }
        }, 1000, 100);

        // Fires once a second after a 1 s delay, on a second daemon thread.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                onSecondTick();
            }
        }, 1000, 1000);

        // One queue lasts for the whole life of the service, and each start's writer drains this
        // same queue.
        sendQueue = new LinkedBlockingQueue<>();
    }

    private void onPulseTick() {
        // While inactive the counter is held at 0, so counting restarts from a fresh cycle after
        // start.
        if(! isActive()) {
            pulseTick = 0;
            return;
        }

        pulseTick ++;

        // Every 5 ticks send the configuration command
        boolean halfSecond = pulseTick % 5 == 0;

        if(halfSecond) {
            // Every config ticks each half second, though only configIndex gets a command.
            for(DeviceConfig config : configs) {
                config.tick();
            }

            DeviceConfig config = configs[configIndex];
            // An active config gets a command every half second. An inactive one keeps getting
            // them while stopDelay counts down, then gets one every 6 half-seconds, that is every
            // 3 s.
            if(config.isActive()) {
                sendQuery(configIndex);
            } else {
                if (config.stopDelay > 0) {
                    sendQuery(configIndex);
                    config.stopDelay --;
                } else {
                    config.stopCounter ++;

                    // An inactive configuration is still sent every 6th round
                    if (config.stopCounter >= 6) {
                        sendQuery(configIndex);
                        config.stopCounter = 0;
                    }
                }
            }
        }

        // Wrapping at 10 keeps the counter small. Since 10 is a multiple of 5, the half-second
        // rhythm is not broken.
        if(pulseTick >= 10) {
            pulseTick = 0;
        }
    }

    // Synchronized with applyStatus: both change the configs' counters and battery samples, this
    // one on the timer thread.
    private synchronized void onSecondTick() {
        if(! isActive()) {
            return;
        }

        // After 5 seconds without a status reply, a config's battery samples are cleared and
        // applyConnection(false) is called. applyStatus resets the count on every valid reply.
        for(int index = 0; index < DEVICE_COUNT; index ++) {
            DeviceConfig config = configs[index];
            config.secondsWithoutStatus ++;
            if(config.secondsWithoutStatus >= 5) {
                config.secondsWithoutStatus = 0;
                config.batterySum = 0;
                config.batterySampleCount = 0;
                config.applyConnection(false);
            }
        }

        // Reconnects only while idle, allowed and with a remembered MAC. reconnectTick reaches 1
        // on the first such tick, so an attempt starts every second until one is under way.
        if(! connected && ! connecting) {
            if(autoReconnect && ! TextUtils.isEmpty(bleMac)) {
                reconnectTick ++;
                if(reconnectTick >= 1) {
                    connectByMac(bleMac);
                    reconnectTick = 0;
                }
            }
        }
    }

    private void feedBytes(byte[] buffer, int bytesRead) {
        parseFrames(buffer, bytesRead);
    }

    /**
     * Reassembles frames across notifications. New bytes are appended to any saved tail, each
     * complete frame is decoded, and the bytes from the next possible frame start are kept for the
     * next call.
     */
    private void parseFrames(byte[] buffer, int bytesRead) {
        int currentLength = bytesRead;
        byte[] currentBuffer = buffer;

        // With no saved tail, the incoming array is parsed in place without a copy.
        if (rxLength != 0) {
            // On overflow, both the saved tail and this chunk are discarded, and parsing resumes
            // with the next notification.
            if(rxLength + bytesRead > BUFFER_SIZE) {
                rxLength = 0;
                return;
            }

            System.arraycopy(buffer, 0, rxBuffer, rxLength, bytesRead);
            rxLength += bytesRead;
            currentLength = rxLength;
            currentBuffer = rxBuffer;
        }

        int i = 0;
        for (; i < currentLength; ) {
            // A positive result decodes a frame and -1 skips one byte. A result of 0 or -2 ends
            // the loop, because more bytes are needed.
            int length = PacketCodec.findFrameLength(currentBuffer, i, currentLength - i);
            if (length > 0) {
                // One byte past the frame is copied when available, so checkCrc can see a second
                // nibble checksum byte; for example, a 10-byte status frame with more data behind
                // it is copied as 11 bytes. i still advances only by the frame length, so that
                // byte is scanned again.
                byte[] packet = ByteUtil.copyBytes(currentBuffer, i,
                        (currentLength - i) > length ? length + 1 : length);
                parseStatus(packet);
                i += length;
                continue;
            }

            if (length == -1) {
                i ++;
                continue;
            }

            break;
        }

        // Keep the rest from the next possible frame start
        for (; i < currentLength; i++) {
            if (currentBuffer[i] == 0) {
                if (i + 1 >= currentLength || currentBuffer[i + 1] == PacketCodec.HEADER_MARK) {
                    break;
                }
            }
        }

        // The tail is moved to the start of rxBuffer. System.arraycopy handles the overlap when
        // the source is rxBuffer itself.
        if (i < currentLength) {
            rxLength = currentLength - i;
            System.arraycopy(currentBuffer, i, rxBuffer, 0, rxLength);
        } else {
            rxLength = 0;
        }
    }

    /**
     * Packets that failed their checks are passed on too, and applyStatus logs their error
     * message.
     */
    private void parseStatus(byte[] packet) {
        StatusPacket statusPacket = PacketCodec.decodeStatus(packet);
        applyStatus(statusPacket);
    }

    /**
     * Keeps activeCount in step with each reported change and posts the change to the main thread.
     */
    void postActiveChanged(int configIndex, boolean active) {
        if (active) {
            activeCount ++;
        } else {
            activeCount --;
        }

        PendingMessage m = new PendingMessage();
        m.active = active;

        Message message = handler.obtainMessage(MSG_ACTIVE_CHANGED, m);
        handler.sendMessage(message);
    }

    void postActionChanged(int configIndex, int action) {
        PendingMessage m = new PendingMessage();
        m.configIndex = configIndex;
        m.action = action;

        Message message = handler.obtainMessage(MSG_ACTION_CHANGED, m);
        handler.sendMessage(message);
    }

    void postStatusChanged(int configIndex, boolean connected, int battery) {
        PendingMessage m = new PendingMessage();
        m.configIndex = configIndex;
        m.connected = connected;
        m.battery = battery;

        Message message = handler.obtainMessage(MSG_STATUS_CHANGED, m);
        handler.sendMessage(message);
    }

    /**
     * Returns the singleton service instance.
     */
    @Keep
    public static FitnessService getInstance() {
        return INSTANCE;
    }

    /**
     * Same as the three-argument form with no remembered name or MAC, so nothing reconnects until
     * a device has been connected.
     */
    @Keep
    public void init(@NonNull Application application) {
        init(application, null, null);
    }

    @Keep
    public void init(@NonNull Application application, String name, String mac) {
        // Only the first call takes effect. Later calls are ignored, including their name and MAC.
        if (this.application == null) {
            this.application = application;

            BleManager.getInstance().init(application);
            // FastBle settings: no automatic reconnect retries, writes split into 20-byte pieces
            // (so a 24-byte command goes out in two), a 4 s connect timeout and a 2 s operation
            // timeout.
            BleManager.getInstance()
                    .enableLog(false)
                    .setReConnectCount(0, 1000)
                    .setSplitWriteNum(20)
                    .setConnectOverTime(4000)
                    .setOperateTimeout(2000);

            // A non-empty MAC turns on automatic reconnection from the second tick after start.
            bleName = name;
            bleMac = mac;
        }
    }

    /**
     * Gets a specific k13 config.
     *
     * @param index Device index
     * @return The config for this index
     */
    @Keep
    public DeviceConfig getK13Config(int index) {
        // Out of range it returns null. In range, the entry is still null until start has run.
        if (index < 0 || index >= configs.length) {
            return null;
        }

        return configs[index];
    }

    /**
     * Returns the number of devices that are set to on.
     */
    @Keep
    public int getActiveCount() {
        // Maintained by postActiveChanged, which adds or subtracts one per reported change.
        return activeCount;
    }

    /**
     * Obtain devices that are set to open.
     *
     * @return The first active config, or null
     */
    @Keep
    public DeviceConfig getActiveConfig() {
        // Needs start to have created the configs. Returns the lowest-index config that is active.
        for (int i = 0; i < DEVICE_COUNT; i++) {
            DeviceConfig config = getK13Config(i);
            if (config.isActive()) {
                return config;
            }
        }

        return null;
    }

    private void createConfigs() {
        for (int index = 0; index < DEVICE_COUNT; index++) {
            configs[index] = new DeviceConfig(index);
        }

        // Keeps currentConfig pointing at the new config 0 after the array is refilled.
        selectConfig(0);
    }

    private void selectConfig(int index) {
        if (index < 0 || index >= configs.length) {
            return;
        }

        currentConfig = configs[index];
    }

    DeviceConfig currentConfig;

    @Keep
    public boolean isActive() {
        return active;
    }

    @Keep
    public void start() {
        // A second start while active does nothing. After stop, start builds fresh configs and a
        // new writer.
        if (active) {
            return;
        }

        autoReconnect = true;
        connecting = false;
        // Discards any partial frame left over from the previous session.
        rxLength = 0;

        // The configs must exist before active is set, because the timer threads read them as soon
        // as isActive returns true.
        createConfigs();

        active = true;

        // The writer compares this field with itself in its loop, so the thread must be stored
        // before it is started.
        writeThread = new WriteThread();
        writeThread.start();
    }

    @Keep
    public void stop() {
        if (! active) {
            return;
        }

        // Clearing active first stops the timers from queuing new commands before the queue is
        // cleared.
        active = false;

        if(isConnected()) {
            BleManager.getInstance().disconnect(connectedDevice);
        }

        for (int index = 0; index < DEVICE_COUNT; index++) {
            // Uses the configs of the finished session. They stay readable until the next start
            // replaces them.
            getK13Config(index).setActive(false);
        }

        sendQueue.clear();

        // The terminator frame wakes a writer blocked in take, so it can see that active is false
        // and exit.
        enqueueTerminator();
    }

    @Keep
    public void scan(@NonNull final ScanCallback callback) {
        // The scanning flag follows the scan, so cancelScan calls FastBle only while a scan is
        // running.
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                scanning = true;
                callback.onStart();
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
            }

            @Override
            public void onScanning(BleDevice result) {
                callback.onFound(result);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                scanning = false;
                callback.onFinished(scanResultList);
            }
        });
    }

    @Keep
    public void cancelScan() {
        if (scanning) {
            BleManager.getInstance().cancelScan();
            scanning = false;
        }
    }

    /**
     * Connects a chosen device with its own callback. Unlike gattCallback, it does not touch the
     * connecting flag or reconnectTick, and a success still goes through onDeviceConnected.
     */
    @Keep
    public void connect(@NonNull BleDevice bleDevice, @NonNull final ConnectCallback callback) {
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                callback.onStart();
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                callback.onFailed(bleDevice);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // The service state is updated before the caller hears of the success.
                onDeviceConnected(bleDevice);
                callback.onConnected(bleDevice);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                if(isConnected() && connectedDevice.getKey().equals(device.getKey())) {
                    updateConnection(false, false);
                }
            }
        });
    }

    /**
     * Reconnect path used by the second tick; it reports through gattCallback.
     */
    private void connectByMac(String mac) {
        BleManager.getInstance().connect(mac, gattCallback);
    }

    @Keep
    public void disconnect() {
        // The old name is kept only to decide, after the fields are cleared, whether to notify.
        String name = bleName;
        autoReconnect = false;
        bleName = null;
        bleMac = null;

        // When connected, the disconnect callback reports the change. Otherwise, if a name had
        // been known, listeners get a repeat of the current state with a null name.
        if (isConnected()) {
            BleManager.getInstance().disconnect(connectedDevice);
        } else {
            updateConnection(connected, ! TextUtils.isEmpty(name));
        }
    }

    @Keep
    public boolean isConnected() {
        return connected;
    }

    @Keep
    public boolean isConnected(BleDevice device) {
        return BleManager.getInstance().isConnected(device);
    }

    /**
     * Notifies listeners on a real change of state, or when notify is set even without one. The
     * event carries the current bleName.
     */
    private void updateConnection(boolean connected, boolean notify) {
        if (this.connected != connected) {
            this.connected = connected;

            if(this.connected) {
                // Any new connection turns reconnects back on, even after an earlier disconnect
                // call.
                autoReconnect = true;
            } else {
                // Stops the writer from sending until onDeviceConnected finds the characteristics
                // again.
                notifyReady = false;
            }

            notifyBleStatus(bleName, this.connected);
        } else if(notify) {
            notifyBleStatus(bleName, this.connected);
        }
    }

    /**
     * Records the device, plus its name and MAC for reconnects, and reports the link. It then
     * finds the characteristics and subscribes to notifications.
     */
    private void onDeviceConnected(BleDevice bleDevice) {
        connectedDevice = bleDevice;
        if(connectedDevice == null) {
            return;
        }

        boolean statusChanged = false;
        // A differing non-empty name is adopted and forces a status event, even if the link state
        // did not change.
        if(! TextUtils.isEmpty(connectedDevice.getName()) && ! connectedDevice.getName().equals(bleName)) {
            bleName = connectedDevice.getName();
            statusChanged = true;
        }

        bleMac = connectedDevice.getMac();

        updateConnection(true, statusChanged);

        BluetoothGattService gattService = null;
        BluetoothGattCharacteristic notifyCharacteristic = null;
        BluetoothGattCharacteristic writeCharacteristic = null;

        // Takes the first service that has a notify characteristic, then the first write
        // characteristic of that same service. Other services are not searched for a write one.
        List<BluetoothGattService> services = BleManager.getInstance().getBluetoothGattServices(connectedDevice);
        for(BluetoothGattService service : services) {
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

            notifyCharacteristic = findCharacteristic(characteristics, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            if(notifyCharacteristic != null) {
                writeCharacteristic = findCharacteristic(characteristics, BluetoothGattCharacteristic.PROPERTY_WRITE);
                gattService = service;
                break;
            }
        }

        // Without both characteristics, notifyReady stays false, so queued frames are taken from
        // the queue but not written.
        if(notifyCharacteristic != null && writeCharacteristic != null) {
            notifyReady = true;
            serviceUuid = gattService.getUuid().toString();
            characteristicUuid = writeCharacteristic.getUuid().toString();

            BleManager.getInstance().notify(connectedDevice, gattService.getUuid().toString(),
                    notifyCharacteristic.getUuid().toString(), new BleNotifyCallback() {
                        @Override
                        public void onNotifySuccess() {}

                        @Override
                        public void onNotifyFailure(BleException exception) {}

                        @Override
                        public void onCharacteristicChanged(byte[] data) {
                            // Every notification goes through the same reassembly buffer.
                            feedBytes(data, data.length);
                        }
                    });
        }
    }

    /**
     * Returns the first characteristic that has any of the given property bits set, or null.
     */
    private BluetoothGattCharacteristic findCharacteristic(
            List<BluetoothGattCharacteristic> characteristics, int properties) {
        for(BluetoothGattCharacteristic characteristic : characteristics) {
            if((characteristic.getProperties() & properties) > 0) {
                return characteristic;
            }
        }

        return null;
    }

    /**
     * Returns the BLE name of the device.
     */
    @Keep
    public String getBleName() {
        return bleName;
    }

    /**
     * Returns the BLE MAC address of the device.
     */
    @Keep
    public String getBleMAC() {
        return bleMac;
    }

    /**
     * Send instruction
     */
    private LinkedBlockingQueue<Frame> sendQueue;
    private String serviceUuid;
    private String characteristicUuid;

    /**
     * offer on this unbounded LinkedBlockingQueue does not block, so the timer thread is not held
     * up.
     */
    private void enqueueFrame(byte[] data) {
        Frame frame = new Frame(data);
        sendQueue.offer(frame);

    }

    /**
     * Queues the command frame built from the specified device's config.
     *
     * @param index Device index
     */
    void sendQuery(int index) {
        // The address byte is the 1-based index, so config 0 is sent as 1, matching type - 1 in
        // applyStatus.
        CommandPacket commandPacket = new CommandPacket();
        commandPacket.setType((byte) (index + 1));

        DeviceConfig config = getK13Config(index);
        // Attaching the config copies its checksum mode, so the command uses the mode seen in the
        // device's last valid status.
        commandPacket.setConfig(config);

        byte[] data = PacketCodec.encodeCommand(commandPacket);
        enqueueFrame(data);
    }

    private volatile WriteThread writeThread;

    private void enqueueTerminator() {
        // Null data marks the terminator, and only stop queues it.
        Frame terminator = new Frame(null);
        sendQueue.offer(terminator);
    }


    /**
     * Drains sendQueue until stop or a newer start. take blocks while the queue is empty.
     */
    private class WriteThread extends Thread {

        /**
         * Write results are ignored, and a failed frame is not sent again.
         */
        private BleWriteCallback writeCallback = new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {

            }

            @Override
            public void onWriteFailure(BleException exception) {

            }
        };

        // A thread that start has replaced ends too, so only the newest one writes.
        @Override
        public void run() {
            while (isActive() && writeThread == this) {
                try {
                    Frame frame = sendQueue.take();
                    // Frames taken while no link is ready are dropped rather than kept.
                    if(notifyReady) {
                        BleManager.getInstance().write(connectedDevice, serviceUuid,
                                characteristicUuid, frame.getData(), writeCallback);
                    }

                    // Waits 20 ms between frames, so at most about 50 frames go out per second.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Add a service listener
     */
    @Keep
    public void addServiceListener(ServiceListener listener) {
        // Adding the same listener twice has no effect.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a service listener
     */
    @Keep
    public void removeServiceListener(ServiceListener listener) {
        listeners.remove(listener);
    }

    private void notifyStatusChanged(int configIndex, boolean connected, int battery) {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onDeviceStatusChanged(configIndex, connected, battery);
            }
        }
    }

    /**
     * @param action The working state of the device
     */
    private void notifyActionChanged(int configIndex, @FitnessService.Action int action) {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onDeviceActionChanged(configIndex, action);
            }
        }
    }

    private void notifyActiveChanged(int configIndex, boolean active) {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onDeviceActiveChanged(configIndex, active);
            }
        }
    }

    /**
     * Called directly by updateConnection, so it runs on that caller's thread rather than through
     * the handler.
     */
    private void notifyBleStatus(String bleName, boolean opened) {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onBleStatusChanged(bleName, opened);
            }
        }
    }

    /**
     * The address is 1-based, so with one config only type 1 is accepted, and it maps to config 0.
     */
    private synchronized void applyStatus(StatusPacket packet) {
        if (packet.isValid()) {
            int type = packet.getType();
            if (type <= 0 || type > configs.length) {
                Log.e(TAG, "wrong k13 address.");
                return;
            }
            DeviceConfig config = getK13Config(type - 1);
            DeviceStatus status = packet.getStatus();
            // A valid reply passes the reported connection state to the config, adds a battery
            // sample and restarts the 5 s timeout.
            config.applyConnection(status.isConnected());
            config.addBatterySample(status.getBatteryValue());
            config.secondsWithoutStatus = 0;

            // Storing the reply's checksum mode makes the next command for this device use that
            // mode.
            config.nibbleChecksum = packet.nibbleChecksum;
        } else {
            Log.e(TAG, packet.getErrorMessage());
        }
    }

    /**
     * Appends a timestamped line to a per-day file in a folder on external storage. It gives up
     * silently if the folder cannot be created, and any exception is only printed.
     */
    private void writeLog(String content) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd",
                    Locale.CHINESE);
            SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss",
                    Locale.CHINESE);

            String filename = "k13-" + formatter.format(new Date()) + ".log";
            String dirName = Environment.getExternalStorageDirectory().getPath() + "/k11/";

            File dir = new File(dirName);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    return;
                }
            }

            String line = timeFormatter.format(new Date()) + "> " + content + "\r\n";

            FileOutputStream stream = new FileOutputStream(dirName + filename, true);

            stream.write(line.getBytes());
            stream.flush();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A queue entry. Null data is the writer's stop signal.
     */
    private static class Frame {
        private byte[] data;

        public Frame(byte[] data) {
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }
    }

    /**
     * Carries event fields from a post method to the handler. Each message type reads only its own
     * fields.
     */
    private static class PendingMessage {
        int configIndex;
        boolean connected;
        int battery;
        int action;
        boolean active;
    }

    /**
     * Work state of the device.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ACTION_PULSE, ACTION_PAUSE})
    @Keep
    public @interface Action {
    }

    /**
     * Event listener
     */
    @Keep
    public interface ServiceListener {

        /**
         * Associated BLE status of the device.
         *
         * @param bleName The name of the linked BLE device
         * @param opened Indicates whether to connect
         */
        void onBleStatusChanged(String bleName, boolean opened);

        /**
         * Indicates the state of the device.
         *
         * @param configIndex   Device index
         */
        void onDeviceActionChanged(int configIndex, int action);

        /**
         * The associated status of the configuration group.
         *
         * @param configIndex   Device index
         * @param active  Whether the configuration group is valid
         */
        void onDeviceActiveChanged(int configIndex, boolean active);

        /**
         * Device power-related information.
         *
         * @param configIndex   Device index
         * @param opened  Operating status of the device
         * @param battery Device battery level (battery status)
         */
        void onDeviceStatusChanged(int configIndex, boolean opened, int battery);
    }

    /**
     * Scanning callback
     */
    @Keep
    public interface ScanCallback {

        /**
         * The scan started
         */
        void onStart();

        /**
         * Device scanned
         */
        void onFound(BleDevice device);

        /**
         * Scanning complete
         *
         * @param devices Devices were scanned
         */
        void onFinished(List<BleDevice> devices);
    }

    /**
     * Connection callback
     */
    @Keep
    public interface ConnectCallback {

        /**
         * The connection started
         */
        void onStart();

        /**
         * Connection failed
         */
        void onFailed(BleDevice device);

        /**
         * Connection succeeded
         */
        void onConnected(BleDevice device);
    }

}
