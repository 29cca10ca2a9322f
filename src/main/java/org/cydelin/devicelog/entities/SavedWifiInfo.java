/*
 * Holds an immutable snapshot of Wi-Fi connection details and compares snapshots by value. The
 * snapshot is either read from an Android WifiInfo or given field by field. Both constructors fill
 * the same nine final fields, and equals checks every one of them.
 */
package org.cydelin.devicelog.entities;

import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;

import org.cydelin.devicelog.common.Utils;

public class SavedWifiInfo {

    public final String bssid;
    public final boolean isHiddenSsid;
    public final int ipAddress;
    public final int linkSpeed;
    public final String macAddress;
    public final int networkId;
    public final int rssi;
    public final String ssid;
    public final SupplicantState supplicantState;

    /**
     * Reads each getter once. The fields hold primitives, Strings and an enum constant, so later
     * changes to the WifiInfo object do not reach this snapshot.
     */
    public SavedWifiInfo(WifiInfo wi) {
        bssid = wi.getBSSID();
        isHiddenSsid = wi.getHiddenSSID();
        ipAddress = wi.getIpAddress();
        linkSpeed = wi.getLinkSpeed();
        macAddress = wi.getMacAddress();
        networkId = wi.getNetworkId();
        rssi = wi.getRssi();
        ssid = wi.getSSID();
        supplicantState = wi.getSupplicantState();
    }

    /**
     * Takes the nine values directly, in the same order as the fields are declared, so a snapshot
     * can be rebuilt without a live WifiInfo.
     */
    public SavedWifiInfo(
            String bssid,
            boolean isHiddenSsid,
            int ipAddress,
            int linkSpeed,
            String macAddress,
            int networkId,
            int rssi,
            String ssid,
            SupplicantState supplicantState) {
        this.bssid = bssid;
        this.isHiddenSsid = isHiddenSsid;
        this.ipAddress = ipAddress;
        this.linkSpeed = linkSpeed;
        this.macAddress = macAddress;
        this.networkId = networkId;
        this.rssi = rssi;
        this.ssid = ssid;
        this.supplicantState = supplicantState;
    }

    /**
     * Requires the exact same class, so an instance of a subclass never equals a SavedWifiInfo.
     * Fields are compared one by one through Utils.equal, and the method returns false at the
     * first field that differs.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj.getClass() != getClass()) return false;
        SavedWifiInfo o = (SavedWifiInfo) obj;
        if (!Utils.equal(bssid, o.bssid)) return false;
        if (!Utils.equal(isHiddenSsid, o.isHiddenSsid)) return false;
        if (!Utils.equal(ipAddress, o.ipAddress)) return false;
        if (!Utils.equal(linkSpeed, o.linkSpeed)) return false;
        if (!Utils.equal(macAddress, o.macAddress)) return false;
        if (!Utils.equal(networkId, o.networkId)) return false;
        if (!Utils.equal(rssi, o.rssi)) return false;
        if (!Utils.equal(ssid, o.ssid)) return false;
        if (!Utils.equal(supplicantState, o.supplicantState)) return false;
        return true;
    }
}
