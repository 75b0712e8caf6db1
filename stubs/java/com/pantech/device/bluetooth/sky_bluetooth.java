// Stand-in for the other vendor's Bluetooth-address reader (com.pantech.device.bluetooth.sky_bluetooth):
// answers the device's Bluetooth address from the Bluetooth adapter, without separators.
package com.pantech.device.bluetooth;

import android.bluetooth.BluetoothAdapter;

public class sky_bluetooth {
    public String sky_bt_get_bd_addr() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String address = adapter == null ? null : adapter.getAddress();
        return address == null ? "" : address.replace(":", "");
    }
}
