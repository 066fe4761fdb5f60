package app.com.ems.provider;

import com.squareup.otto.Bus;

/**
 * The one Otto Bus of the app. It carries UserBleDevice events from the BLE callbacks to the
 * connect and control screens. Events are posted from the BLE callbacks, which run on the main
 * thread, and the subscribers update views, so the bus keeps Otto's default main-thread rule.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus();

    private BusProvider() {}

    public static Bus getInstance() {
        return BUS;
    }
}
