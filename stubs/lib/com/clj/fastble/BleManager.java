/*
 * Stand-in for the FastBle library (com.clj.fastble): BleManager, its one entry point. It hands the
 * work on to android.bluetooth: a BluetoothLeScanner scan that keeps the devices the scan rule names
 * and ends at the rule's time-out, connectGatt with service discovery before a connection is
 * reported, writes split at the split size, reads, and notifications through
 * setCharacteristicNotification and the 0x2902 descriptor. The GATT operations of a device run one
 * at a time, each with the operate time-out. Calls may come from any thread; every callback runs on
 * the main thread.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {

    private static final String TAG = "FastBle";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private Application context;
    private Handler handler;
    private boolean log;
    private BleScanRuleConfig rule = new BleScanRuleConfig.Builder().build();
    private int reConnectCount;
    private long reConnectInterval;
    private int splitWriteNum = 20;
    private long connectOverTime = 10000;
    private long operateTimeout = 5000;

    /** Links by device key, in connect order; touched on the main thread, read from any. */
    private final Map<String, Link> links = new LinkedHashMap<>();
    private Scan scan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    /** A connection that fails before it is made is tried count more times, interval ms apart. */
    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        splitWriteNum = num;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        rule = config;
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.enable();
        }
    }

    // ---- scan

    public void scan(final BleScanCallback callback) {
        post(() -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
            if (scanner == null || scan != null) {
                callback.onScanStarted(false);
                return;
            }
            scan = new Scan(scanner, rule, callback);
            callback.onScanStarted(true);
            // No ScanFilter is passed, and Scan.onScanResult hands the rule only the device name.
            // This stub therefore cannot narrow a scan by the service UUIDs or MAC that a FastBle
            // scan rule can name, as the library does.
            scanner.startScan(null, new ScanSettings.Builder().build(), scan);
            handler().postDelayed(scan.timeOut, rule.getScanTimeOut());
        });
    }

    public void cancelScan() {
        post(() -> {
            if (scan != null) {
                scan.finish(true);
            }
        });
    }

    private class Scan extends ScanCallback {
        final BluetoothLeScanner scanner;
        final BleScanRuleConfig rule;
        final BleScanCallback callback;
        final Map<String, BleDevice> found = new LinkedHashMap<>();
        final Runnable timeOut = () -> finish(true);

        Scan(BluetoothLeScanner scanner, BleScanRuleConfig rule, BleScanCallback callback) {
            this.scanner = scanner;
            this.rule = rule;
            this.callback = callback;
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            post(() -> {
                String name = result.getScanRecord() != null && result.getScanRecord().getDeviceName() != null
                        ? result.getScanRecord().getDeviceName() : result.getDevice().getName();
                BleDevice device = new BleDevice(result.getDevice(), name);
                if (scan == this && rule.matches(name) && !found.containsKey(device.getKey())) {
                    found.put(device.getKey(), device);
                    callback.onLeScan(device);
                    callback.onScanning(device);
                }
            });
        }

        void finish(boolean report) {
            scanner.stopScan(this);
            handler().removeCallbacks(timeOut);
            scan = null;
            if (report) {
                callback.onScanFinished(new ArrayList<>(found.values()));
            }
        }
    }

    // ---- connections

    public void connect(final BleDevice bleDevice, final BleGattCallback callback) {
        post(() -> new Link(bleDevice, callback).open());
    }

    public void connect(final String mac, final BleGattCallback callback) {
        post(() -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
                callback.onConnectFail(null, new BleException("no device at " + mac));
                return;
            }
            android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice(mac);
            new Link(new BleDevice(device, device.getName()), callback).open();
        });
    }

    public void disconnect(final BleDevice bleDevice) {
        post(() -> {
            Link link = link(bleDevice);
            if (link != null) {
                link.active = true;
                if (link.connected) {
                    link.gatt.disconnect();
                } else {
                    link.close();
                }
            }
        });
    }

    public void disconnectAllDevice() {
        for (BleDevice device : getAllConnectedDevice()) {
            disconnect(device);
        }
    }

    /** Drops every connection and the running scan, without further callbacks. */
    public void destroy() {
        post(() -> {
            if (scan != null) {
                scan.finish(false);
            }
            for (Link link : new ArrayList<>(linkList())) {
                link.close();
            }
        });
    }

    public boolean isConnected(BleDevice bleDevice) {
        Link link = bleDevice == null ? null : link(bleDevice);
        return link != null && link.connected;
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (Link link : linkList()) {
            if (link.connected) {
                devices.add(link.device);
            }
        }
        return devices;
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        Link link = link(bleDevice);
        return link == null ? null : link.gatt;
    }

    public List<BluetoothGattService> getBluetoothGattServices(BleDevice bleDevice) {
        BluetoothGatt gatt = getBluetoothGatt(bleDevice);
        return gatt == null ? new ArrayList<BluetoothGattService>() : gatt.getServices();
    }

    // ---- operations

    public void write(final BleDevice bleDevice, final String uuidService, final String uuidWrite,
                      final byte[] data, final BleWriteCallback callback) {
        post(() -> {
            final BluetoothGattCharacteristic c = characteristic(bleDevice, uuidService, uuidWrite);
            if (c == null || data == null) {
                callback.onWriteFailure(new BleException(c == null ? "not connected, or no such characteristic" : "no data"));
                return;
            }
            final List<byte[]> pieces = new ArrayList<>();
            for (int i = 0; i < data.length; i += splitWriteNum) {
                pieces.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + splitWriteNum)));
            }
            final Link link = link(bleDevice);
            link.enqueue(new Op() {
                int sent;

                @Override
                boolean start() {
                    c.setValue(pieces.get(sent));
                    return link.gatt.writeCharacteristic(c);
                }

                @Override
                boolean done(byte[] value) {
                    sent++;
                    callback.onWriteSuccess(sent, pieces.size(), pieces.get(sent - 1));
                    if (sent == pieces.size()) {
                        return true;
                    }
                    if (!start()) {
                        fail(new BleException("write refused"));
                        return true;
                    }
                    return false;
                }

                @Override
                void fail(BleException e) {
                    callback.onWriteFailure(e);
                }
            });
        });
    }

    public void read(final BleDevice bleDevice, final String uuidService, final String uuidRead,
                     final BleReadCallback callback) {
        post(() -> {
            final BluetoothGattCharacteristic c = characteristic(bleDevice, uuidService, uuidRead);
            if (c == null) {
                callback.onReadFailure(new BleException("not connected, or no such characteristic"));
                return;
            }
            final Link link = link(bleDevice);
            link.enqueue(new Op() {
                @Override
                boolean start() {
                    return link.gatt.readCharacteristic(c);
                }

                @Override
                boolean done(byte[] value) {
                    callback.onReadSuccess(value);
                    return true;
                }

                @Override
                void fail(BleException e) {
                    callback.onReadFailure(e);
                }
            });
        });
    }

    public void notify(final BleDevice bleDevice, final String uuidService, final String uuidNotify,
                       final BleNotifyCallback callback) {
        post(() -> {
            final BluetoothGattCharacteristic c = characteristic(bleDevice, uuidService, uuidNotify);
            if (c == null) {
                callback.onNotifyFailure(new BleException("not connected, or no such characteristic"));
                return;
            }
            final Link link = link(bleDevice);
            link.enqueue(new Op() {
                @Override
                boolean start() {
                    BluetoothGattDescriptor config = c.getDescriptor(CLIENT_CONFIG);
                    if (!link.gatt.setCharacteristicNotification(c, true) || config == null) {
                        return false;
                    }
                    // This stub writes the indication value when the characteristic lacks the
                    // NOTIFY property. FastBle's notify writes the notification value and leaves
                    // indications to its separate indicate method.
                    boolean indicate = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
                    config.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                            : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    return link.gatt.writeDescriptor(config);
                }

                @Override
                boolean done(byte[] value) {
                    link.notifies.put(c.getUuid(), callback);
                    callback.onNotifySuccess();
                    return true;
                }

                @Override
                void fail(BleException e) {
                    callback.onNotifyFailure(e);
                }
            });
        });
    }

    // ---- inside

    private BluetoothGattCharacteristic characteristic(BleDevice device, String uuidService, String uuidCharacteristic) {
        Link link = link(device);
        BluetoothGattService service = link == null || !link.connected ? null
                : link.gatt.getService(UUID.fromString(uuidService));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
    }

    private Link link(BleDevice device) {
        synchronized (links) {
            return links.get(device.getKey());
        }
    }

    private List<Link> linkList() {
        synchronized (links) {
            return new ArrayList<>(links.values());
        }
    }

    private synchronized Handler handler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private void post(Runnable r) {
        handler().post(r);
    }

    private void log(String message) {
        if (log) {
            Log.d(TAG, message);
        }
    }

    /** One GATT request and its answer; a split write is one Op of several requests. */
    private abstract static class Op {
        /** Sends the (next) request; false when it could not be sent. */
        abstract boolean start();

        /** The request succeeded; returns false when the Op sent a further request. */
        abstract boolean done(byte[] value);

        abstract void fail(BleException e);
    }

    /** One device's connection: the gatt, its callbacks, its notify listeners and its queued Ops. */
    private class Link extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifies = new HashMap<>();
        final ArrayDeque<Op> ops = new ArrayDeque<>();
        BluetoothGatt gatt;
        Op current;
        boolean connected;
        boolean active;
        boolean closed;
        int tries;
        final Runnable connectTimeOut = () -> failed("connect timed out");
        final Runnable operateTimeOut = () -> finish(BluetoothGatt.GATT_FAILURE, null, "timed out");

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void open() {
            Link old;
            synchronized (links) {
                old = links.put(device.getKey(), this);
            }
            if (old != null) {
                old.closed = true;
                old.gatt.close();
            }
            log("connect " + device.getMac());
            callback.onStartConnect();
            connectGatt();
        }

        void connectGatt() {
            gatt = device.getDevice().connectGatt(context, rule.isAutoConnect(), this);
            handler().postDelayed(connectTimeOut, connectOverTime);
        }

        /** The connection could not be made: tries again while tries are left, else reports it. */
        void failed(String why) {
            if (closed) {
                return;
            }
            log("connect " + device.getMac() + " failed: " + why);
            handler().removeCallbacks(connectTimeOut);
            gatt.close();
            if (tries < reConnectCount) {
                tries++;
                handler().postDelayed(this::connectGatt, reConnectInterval);
            } else {
                close();
                callback.onConnectFail(device, new BleException(why));
            }
        }

        void close() {
            closed = true;
            connected = false;
            handler().removeCallbacks(connectTimeOut);
            handler().removeCallbacks(operateTimeOut);
            synchronized (links) {
                links.remove(device.getKey(), this);
            }
            gatt.close();
        }

        void enqueue(Op op) {
            ops.add(op);
            if (current == null) {
                next();
            }
        }

        void next() {
            while (current == null && !ops.isEmpty()) {
                Op op = ops.poll();
                if (connected && op.start()) {
                    current = op;
                    handler().postDelayed(operateTimeOut, operateTimeout);
                } else {
                    op.fail(new BleException(connected ? "request refused" : "not connected"));
                }
            }
        }

        /** The answer to the current request. */
        void finish(int status, byte[] value, String why) {
            Op op = current;
            if (op == null) {
                return;
            }
            handler().removeCallbacks(operateTimeOut);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                current = null;
                op.fail(new BleException(why + " (status " + status + ")"));
            } else if (op.done(value)) {
                current = null;
            } else {
                handler().postDelayed(operateTimeOut, operateTimeout);
            }
            next();
        }

        // BluetoothGattCallback: hands every event to the main thread.

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            post(() -> {
                if (closed || g != gatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!connected && !g.discoverServices()) {
                        failed("service discovery refused");
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    if (!connected) {
                        failed("connection lost while connecting (status " + status + ")");
                        return;
                    }
                    log("disconnected " + device.getMac() + (active ? " on request" : ""));
                    close();
                    for (Op op : ops) {
                        op.fail(new BleException("disconnected"));
                    }
                    ops.clear();
                    if (current != null) {
                        current.fail(new BleException("disconnected"));
                        current = null;
                    }
                    callback.onDisConnected(active, device, g, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            post(() -> {
                if (closed || g != gatt || connected) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failed("service discovery failed (status " + status + ")");
                    return;
                }
                handler().removeCallbacks(connectTimeOut);
                connected = true;
                log("connected " + device.getMac());
                callback.onConnectSuccess(device, g, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, final int status) {
            post(() -> finish(status, null, "write failed"));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onCharacteristicRead(g, c, copy(c.getValue()), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, final byte[] value, final int status) {
            post(() -> finish(status, value, "read failed"));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, final int status) {
            post(() -> finish(status, null, "notify failed"));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            onCharacteristicChanged(g, c, copy(c.getValue()));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, final BluetoothGattCharacteristic c, final byte[] value) {
            post(() -> {
                BleNotifyCallback listener = notifies.get(c.getUuid());
                if (!closed && listener != null) {
                    listener.onCharacteristicChanged(value);
                }
            });
        }
    }

    private static byte[] copy(byte[] value) {
        return value == null ? null : value.clone();
    }
}
