package com.evvavio.hub;

import java.util.ArrayList;
import java.util.List;

/**
 * A hub with its sensors, as GetDevicesInfo answers it.
 */
public class BeanDevices {
    private BeanHub hub;
    private final List<Device> sensors = new ArrayList<>();

    public BeanHub getHub() {
        return hub;
    }

    public void setHub(BeanHub hub) {
        this.hub = hub;
    }

    public List<Device> getSensors() {
        return sensors;
    }
}
