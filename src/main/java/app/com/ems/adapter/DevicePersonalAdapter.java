package app.com.ems.adapter;

import android.content.Context;

/**
 * Rows of the personal connect screen: the same rows as the group connect screen's DeviceAdapter.
 */
public class DevicePersonalAdapter extends DeviceAdapter {

    public DevicePersonalAdapter(Context context) {
        super(context);
    }
}
