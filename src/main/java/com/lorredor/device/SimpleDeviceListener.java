/*
 * Gives every DeviceListener callback an empty body, so a caller can subclass it and override only
 * the events it cares about. Any event that is not overridden is ignored without a trace. This
 * includes onOperationFailed, onOperationTimeOut, onConnectedFailed and onDisconnected, so a
 * subclass that has to react to errors or lost connections must override those callbacks itself.
 */
package com.lorredor.device;

public class SimpleDeviceListener implements DeviceListener {

    @Override
    public void onGetStatus(byte[] status) {

    }

    @Override
    public void onSetPowerSuccess(boolean isOn) {

    }

    @Override
    public void onSetLockSuccess(boolean isOn) {

    }

    @Override
    public void onSetTimerSuccess(int time) {

    }

    @Override
    public void onSetSpeedSuccess(int speed) {

    }

    @Override
    public void onSetLightSuccess(int status, int brightness, String color) {

    }

    @Override
    public void onOperationFailed(byte responseCode) {

    }

    @Override
    public void onOperationTimeOut(byte responseCode) {

    }

    @Override
    public void onConnectedFailed() {

    }

    @Override
    public void onGetDeviceName(String deviceName) {

    }

    @Override
    public void onGetRawData(String rawData) {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onSetModeSuccess(int mode) {

    }

    @Override
    public void onSetMuteSuucess(boolean isMuted) {

    }
}
