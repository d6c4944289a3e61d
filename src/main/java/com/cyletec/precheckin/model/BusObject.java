package com.cyletec.precheckin.model;

/**
 * Bus event: eventParam is untyped and receivers must cast it. isOutSideApp is a boxed Boolean and
 * may be null.
 */
public class BusObject {
    private String eventName;

    private Object eventParam;

    private Boolean isOutSideApp;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public Object getEventParam() {
        return eventParam;
    }

    public void setEventParam(Object eventParam) {
        this.eventParam = eventParam;
    }

    public Boolean getIsOutSideApp() {
        return isOutSideApp;
    }

    public void setIsOutSideApp(Boolean isOutSideApp) {
        this.isOutSideApp = isOutSideApp;
    }
}
