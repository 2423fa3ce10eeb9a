/*
 * Shows each bonded Bluetooth device as its name and address. A tap asks the print service's work
 * thread to connect that device, and the handler added to the service hears the result. On success
 * the device's name and address are saved in the Bluetooth preferences, which the service and
 * receiver read to reconnect later, and the screen finishes. On failure a toast names the device
 * and the list stays for another try.
 */
package versionx.autoEntry.Printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import versionx.autoEntry.Util.Global;

/**
 * Lists the paired Bluetooth devices. A tap connects that printer through the print service's
 * work thread; once it is connected it is remembered and this screen closes.
 */
public class ConnectBTPairedActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Filled in the same order as the shown names, so a list position indexes this list.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private BluetoothDevice chosen;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Other messages, and connection results that arrive before any tap, are ignored.
            if (msg.what != 100005 || chosen == null) return;
            if (msg.arg1 == 1) {
                getSharedPreferences(Global.BLUETOOTH_SP, MODE_PRIVATE).edit()
                        .putString(Global.DEVICE_NAME, chosen.getName())
                        .putString(Global.BLUETOOTH_ADDRESS, chosen.getAddress()).apply();
                finish();
            } else {
                Toast.makeText(ConnectBTPairedActivity.this, "Could not connect " + chosen.getName(), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        setContentView(list);
        List<String> names = new ArrayList<>();
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            devices.add(device);
            names.add(device.getName() + "\n" + device.getAddress());
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(this);
        // Registering replaces the handler that an earlier instance of this screen added, since
        // both are the same anonymous class.
        PrintService.addHandler(handler);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        chosen = devices.get(position);
        PrintService.workThread.connectBt(chosen.getAddress());
    }
}
