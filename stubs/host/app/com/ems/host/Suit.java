/*
 * Stand-in for the EMS suit, the Bluetooth LE device the app drives, built on Robolectric's Bluetooth
 * shadows (test class path only). A suit stands by by advertising its name on the phone's LE scanner
 * and accepting the GATT connections made to its MAC.
 * - A group suit advertises a name containing "TENS EMS". After connection and service discovery it
 *   offers a write-without-response characteristic and a readable characteristic with notify; it keeps
 *   the last frame written and its readable characteristic returns it.
 * - A personal suit advertises a name containing "E104". Its first service holds a notify and a write
 *   characteristic. It puts together the command frames written to it (in pieces of at most 20 bytes)
 *   and answers each whole frame with a status frame - 00 FB, type, length 4, ~length, 01, connected,
 *   battery, 00, XOR check - notified on its notify characteristic once notifications are on.
 * - A suit's link can drop; the suit stays standing by, so a scan finds it again.
 */
package app.com.ems.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

public final class Suit {

    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String name;
    private final String mac;
    private final boolean personal;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notify;
    private final BluetoothGattDescriptor clientConfig = new BluetoothGattDescriptor(CLIENT_CONFIG,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int battery = 0x7b;
    private byte[] lastFrame;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public static Suit group(String name, String mac) {
        return new Suit(name, mac, false);
    }

    public static Suit personal(String name, String mac) {
        return new Suit(name, mac, true);
    }

    private Suit(String name, String mac, boolean personal) {
        this.name = name;
        this.mac = mac;
        this.personal = personal;
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | (personal ? 0 : BluetoothGattCharacteristic.PROPERTY_READ), BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(clientConfig);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, personal
                ? BluetoothGattCharacteristic.PROPERTY_WRITE : BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    /** The raw battery value a personal suit reports (0x7b and up is full, below 0x77 empty). */
    public Suit battery(int value) {
        battery = value;
        return this;
    }

    /** A group suit's readable characteristic takes writes without response too. */
    public Suit readableTakesWrites() {
        ReflectionHelpers.setField(notify, "mProperties", notify.getProperties() | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        return this;
    }

    /** Starts advertising. The phone's Bluetooth must be on, as only then does it have an LE scanner. */
    public Suit standBy() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException("Bluetooth is off: turn it on before a suit stands by");
        }
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::accept);
        ((ShadowBluetoothLeScanner) Shadow.extract(scanner))
                .addScanResult(new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos()));
        return this;
    }

    public boolean isConnected() {
        return gatt != null && ((ShadowBluetoothGatt) Shadow.extract(gatt)).isConnected();
    }

    /** The link drops, as when the suit goes out of range or is switched off; it keeps standing by. */
    public void drop() {
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(mac);
    }

    /** The last whole frame written to the suit, or null. */
    public byte[] lastFrame() {
        return lastFrame == null ? null : lastFrame.clone();
    }

    /** A phone opened a GATT connection: the suit accepts it and sees every write made on it. */
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        gatt = newGatt;
        app = shadowGatt.getGattCallback();
        received.reset();
        clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] data = c.getValue();
                app.onCharacteristicWrite(g, c, status);
                written(data);
            }
        });
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowGatt.notifyConnection(mac);
    }

    private void written(byte[] data) {
        if (!personal) {
            lastFrame = data.clone();
            notify.setValue(lastFrame);
            return;
        }
        received.write(data, 0, data.length);
        byte[] bytes = received.toByteArray();
        int start = 0;
        while (bytes.length - start >= 4 && !(bytes[start] == 0 && bytes[start + 1] == (byte) 0xf2)) {
            start++;
        }
        // A command frame is 00 F2, type, length, ~length, then length bytes and the check byte.
        int size = bytes.length - start >= 4 ? (bytes[start + 3] & 0xff) + 6 : Integer.MAX_VALUE;
        if (bytes.length - start < size) {
            received.reset();
            received.write(bytes, start, bytes.length - start);
            return;
        }
        byte[] frame = Arrays.copyOfRange(bytes, start, start + size);
        received.reset();
        received.write(bytes, start + size, bytes.length - start - size);
        if (xor(frame, 2, size - 1) == frame[size - 1]) {
            lastFrame = frame;
            answer(frame[2]);
        }
    }

    private void answer(byte type) {
        byte[] status = {0, (byte) 0xfb, type, 4, (byte) ~4, 1, 1, (byte) battery, 0, 0};
        status[9] = xor(status, 2, 9);
        if (Arrays.equals(clientConfig.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            notify.setValue(status);
            app.onCharacteristicChanged(gatt, notify, status);
        }
    }

    private static byte xor(byte[] bytes, int from, int to) {
        byte check = 0;
        for (int i = from; i < to; i++) {
            check ^= bytes[i];
        }
        return check;
    }
}
