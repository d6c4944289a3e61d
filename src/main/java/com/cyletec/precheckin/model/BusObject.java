package com.cyletec.precheckin.model;

/**
 * Bus event: evenParam is untyped and receivers must cast it. isOutSideApp is a boxed Boolean and
 * may be null.
 */
public class BusObject {
    private String evenName;

    private Object evenParam;

    private Boolean isOutSideApp;

    public String getEvenName() {
        return evenName;
    }

    public void setEvenName(String evenName) {
        this.evenName = evenName;
    }

    public Object getEvenParam() {
        return evenParam;
    }

    public void setEvenParam(Object evenParam) {
        this.evenParam = evenParam;
    }

    public Boolean getIsOutSideApp() {
        return isOutSideApp;
    }

    public void setIsOutSideApp(Boolean isOutSideApp) {
        this.isOutSideApp = isOutSideApp;
    }
}
