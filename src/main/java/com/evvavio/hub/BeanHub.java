/*
 * Holds one alarm hub's identity, network address, signal readings and state. Apart from chirp, an
 * int, and siren, a boolean, every value is a string, so the port, strength and RSSI stay as text,
 * and a caller that needs a number must parse them itself. The setters store what they are given
 * without checks, so a field that is never set keeps its Java default: null for the strings, 0 for
 * chirp and false for siren.
 */
package com.evvavio.hub;

/**
 * The alarm hub as the cloud's device list or the install page reports it.
 */
public class BeanHub {
    private String type;
    private String hubId;
    private String serialNumber;
    private String fwVersion;
    private String status;
    private String macAddress;
    private String ip;
    /**
     * The port is text, not a number; an empty or non-numeric value is stored and returned
     * unchanged.
     */
    private String port;
    /**
     * Strength and RSSI are two separate strings, and neither setter compares, converts or limits
     * them.
     */
    private String strength;
    private String rssi;
    private String lastContactedTime;
    private int chirp;
    private boolean siren;

    public void setType(String type) {
        this.type = type;
    }

    public String getHubId() {
        return hubId;
    }

    public void setHubId(String hubId) {
        this.hubId = hubId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getStrength() {
        return strength;
    }

    public void setStrength(String strength) {
        this.strength = strength;
    }

    public String getRssi() {
        return rssi;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public void setLastContactedTime(String lastContactedTime) {
        this.lastContactedTime = lastContactedTime;
    }

    public void setChirp(int chirp) {
        this.chirp = chirp;
    }

    public void setSiren(boolean siren) {
        this.siren = siren;
    }
}
