/*
 * Carries one sensor's id, name, type, status, trigger, firmware version and signal reading, each
 * as a plain string with a getter and a setter that does no checking, so a field that is never set
 * reads back as null.
 */
package com.evvavio.hub;

/**
 * One sensor of a hub.
 */
public class Device {
    private String id;
    private String name;
    private String type;
    private String status;
    /**
     * The trigger is kept apart from the status; both are free text, and this class gives neither
     * a fixed set of values.
     */
    private String trigger;
    private String fwVersion;
    private String rssi;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTrigger() {
        return trigger;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public String getRssi() {
        return rssi;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }
}
