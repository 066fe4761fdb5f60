/*
 * Keeps the BLE devices shown on the connect screens and builds one row per device. addDevice goes
 * through removeDevice so each key appears once, and the two clear methods split the list by
 * BleManager's connection state at the moment they run. getView reads that same state on every
 * bind to choose between the connect and disconnect buttons, and routes button and row taps to the
 * listener. None of the mutating methods calls notifyDataSetChanged, so the caller must call it
 * after changing the list for the rows to redraw.
 */
package app.com.ems.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.com.ems.R;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the connect screens: connected and scanned devices with name and MAC. A connected
 * device shows a disconnect button, any other a connect button; tapping the row asks for the
 * device's detail.
 */
public class DeviceAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * List order is display order; addDevice keeps keys unique, and re-adding a device moves it to
     * the end.
     */
    private List<BleDevice> mDeviceList = new ArrayList<>();
    /**
     * Can stay null; every click handler checks it first, so taps without a listener do nothing.
     */
    private OnDeviceClickListener mListener;

    public interface OnDeviceClickListener {
        void onConnect(BleDevice bleDevice);

        void onDisConnect(BleDevice bleDevice);

        void onDetail(BleDevice bleDevice);
    }

    public DeviceAdapter(Context context) {
        mContext = context;
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        mListener = listener;
    }

    /**
     * Adds the device, replacing an entry with the same key, so a device is listed once.
     */
    public void addDevice(BleDevice bleDevice) {
        // Removing first moves a re-added device to the end: with [A, B], adding A again gives [B,
        // A].
        removeDevice(bleDevice);
        mDeviceList.add(bleDevice);
    }

    private void removeDevice(BleDevice bleDevice) {
        // Walks backwards so removing index i does not shift entries not yet visited; every entry
        // with the key is removed.
        for (int i = mDeviceList.size() - 1; i >= 0; i--) {
            if (mDeviceList.get(i).getKey().equals(bleDevice.getKey())) {
                mDeviceList.remove(i);
            }
        }
    }

    // 연결된 기기만 지운다.
    public void clearConnectedDevice() {
        for (int i = mDeviceList.size() - 1; i >= 0; i--) {
            // Connection state is asked of BleManager at call time rather than stored, so a device
            // connected since it was scanned counts as connected.
            if (BleManager.getInstance().isConnected(mDeviceList.get(i))) {
                mDeviceList.remove(i);
            }
        }
    }

    // 연결되지 않은(스캔된) 기기만 지운다.
    public void clearScanDevice() {
        for (int i = mDeviceList.size() - 1; i >= 0; i--) {
            if (!BleManager.getInstance().isConnected(mDeviceList.get(i))) {
                mDeviceList.remove(i);
            }
        }
    }

    @Override
    public int getCount() {
        return mDeviceList.size();
    }

    @Override
    public BleDevice getItem(int position) {
        return mDeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it is not stable when entries are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates only when there is no recycled row; a reused row carries its holder in the tag,
        // so the lookups below run once per row view.
        if (convertView == null) {
            // Passes the parent so layout params are resolved, with attachToRoot false because the
            // list adds the row itself.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device, parent, false);
            holder = new ViewHolder();
            holder.tv_device_name = (TextView) convertView.findViewById(R.id.tv_device_name);
            holder.tv_device_mac = (TextView) convertView.findViewById(R.id.tv_device_mac);
            holder.btn_device_connect = (Button) convertView.findViewById(R.id.btn_device_connect);
            holder.btn_device_disconnect = (Button) convertView.findViewById(R.id.btn_device_disconnect);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Final so the listeners below capture this position's device; they are set again on every
        // bind because a recycled row still holds the previous device's listeners.
        final BleDevice bleDevice = getItem(position);
        // Read once per bind, so a row keeps its buttons until the list redraws after a connect or
        // disconnect.
        boolean isConnected = BleManager.getInstance().isConnected(bleDevice);

        holder.tv_device_name.setText(bleDevice.getName());
        holder.tv_device_mac.setText(bleDevice.getMac());
        // The two buttons are set opposite ways, so exactly one is visible in each row.
        holder.btn_device_connect.setVisibility(isConnected ? View.GONE : View.VISIBLE);
        holder.btn_device_disconnect.setVisibility(isConnected ? View.VISIBLE : View.GONE);

        holder.btn_device_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onConnect(bleDevice);
                }
            }
        });
        holder.btn_device_disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDisConnect(bleDevice);
                }
            }
        });
        // A tap on either button goes to that button's listener; only a tap elsewhere on the row
        // asks for the detail.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDetail(bleDevice);
                }
            }
        });

        return convertView;
    }

    /**
     * Caches the four views found at inflation so binding a reused row needs no findViewById
     * calls.
     */
    static class ViewHolder {
        TextView tv_device_name;
        TextView tv_device_mac;
        Button btn_device_connect;
        Button btn_device_disconnect;
    }
}
