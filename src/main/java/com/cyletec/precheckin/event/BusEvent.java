package com.cyletec.precheckin.event;

import com.cyletec.precheckin.model.BusObject;
import com.squareup.otto.Bus;

/**
 * The app's one event bus, created by HangApp. Otto delivers on the main thread, so events are
 * posted from it.
 */
public class BusEvent {
    public static Bus bus;

    public BusEvent() {
        bus = new Bus();
    }

    public static void postWithParam(String eventName, Object param) {
        BusObject busObject = new BusObject();
        busObject.setEventName(eventName);
        busObject.setEventParam(param);
        bus.post(busObject);
    }
}
