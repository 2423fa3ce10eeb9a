/*
 * On each Bluetooth discovery result, asks the print service's work thread to reconnect when the
 * found device's address equals the one saved in the Bluetooth preferences and the thread exists
 * but has no open stream.
 */
package versionx.autoEntry.BroadcastReceiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import versionx.autoEntry.Printing.PrintService;
import versionx.autoEntry.Util.Global;

/**
 * Reconnects the remembered printer when discovery finds it while the print service is not
 * connected.
 */
public class BluetoothReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) return;
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String address = context.getSharedPreferences(Global.BLUETOOTH_SP, Context.MODE_PRIVATE).getString(Global.BLUETOOTH_ADDRESS, "");
        // With no saved address the default is empty, which no device address equals, so nothing
        // happens.
        if (device != null && device.getAddress().equals(address)
                && PrintService.workThread != null && !PrintService.workThread.isConnected()) {
            PrintService.workThread.connectBt(address);
        }
    }
}
