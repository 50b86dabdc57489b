package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's client settings.
 */
public class LocationClientOption {

    boolean openGps;
    String coorType;
    int scanSpan;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /**
     * The stand-in passes coordinates on as Android's LocationManager gives them (WGS84), whatever the type.
     */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /**
     * @param scanSpan least time between fixes, in milliseconds
     */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
