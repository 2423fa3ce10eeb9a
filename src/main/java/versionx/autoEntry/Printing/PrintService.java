/*
 * Runs one static work thread that owns the printer's Bluetooth socket and does every connect and
 * write in order on its own looper, so callers on any thread only post work. Handlers added by
 * screens receive the result codes through report. Starting the service creates the thread once
 * and connects the saved printer when the thread has no stream; START_STICKY asks the system to
 * restart the service after it is killed.
 */
package versionx.autoEntry.Printing;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import versionx.autoEntry.Util.Global;

/**
 * Keeps the Bluetooth printer's connection on a work thread. The work thread reports to every
 * added handler: 100005 after a connection attempt (arg1 1 connected, 0 failed) and 100101 after a
 * write (arg1 1 written, 0 failed).
 */
public class PrintService extends Service {
    /**
     * The standard serial port profile UUID, which RFCOMM serial devices expose.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final List<Handler> handlers = new ArrayList<>();
    public static WorkThread workThread;

    /**
     * A screen made again adds a new handler of the same class, which takes the old one's place.
     */
    public static void addHandler(Handler handler) {
        // Locked because addHandler and report are called from the main thread and from the work
        // thread.
        synchronized (handlers) {
            for (Iterator<Handler> it = handlers.iterator(); it.hasNext(); ) {
                if (it.next().getClass() == handler.getClass()) it.remove();
            }
            handlers.add(handler);
        }
    }

    private static void report(int what, int arg1) {
        synchronized (handlers) {
            // Each handler gets its own message, delivered on that handler's own looper.
            for (Handler handler : handlers) handler.obtainMessage(what, arg1, 0).sendToTarget();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread is static and outlives service instances, so a recreated service reuses it.
        if (workThread == null) {
            workThread = new WorkThread();
            workThread.start();
        }
    }

    /**
     * Connects the printer remembered in the Bluetooth preferences.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String address = getSharedPreferences(Global.BLUETOOTH_SP, MODE_PRIVATE).getString(Global.BLUETOOTH_ADDRESS, "");
        if (!address.isEmpty() && !workThread.isConnected()) {
            workThread.connectBt(address);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class WorkThread extends HandlerThread {
        private Handler handler;
        private BluetoothSocket socket;
        /**
         * Volatile because isConnected reads it from other threads while the work thread sets and
         * clears it; null means not connected.
         */
        private volatile OutputStream out;

        WorkThread() {
            super("PrintService");
        }

        /**
         * Created lazily on the thread's looper; getLooper waits for a started thread, so start
         * must come before any connect or command.
         */
        private synchronized Handler handler() {
            if (handler == null) handler = new Handler(getLooper());
            return handler;
        }

        public boolean isConnected() {
            return out != null;
        }

        public void connectBt(final String address) {
            handler().post(new Runnable() {
                @Override
                public void run() {
                    // Drops any earlier socket first, so a reconnect never leaves two open.
                    close();
                    try {
                        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT);
                        socket.connect();
                        out = socket.getOutputStream();
                        report(100005, 1);
                    } catch (IOException | RuntimeException e) {
                        // Runtime exceptions are caught too, such as an invalid address from
                        // getRemoteDevice, so a failed attempt reports 0 instead of ending the
                        // thread.
                        close();
                        report(100005, 0);
                    }
                }
            });
        }

        /**
         * 100100 writes "bytespara1" from offset "intpara1" for "intpara2" bytes; 100122 sends a
         * job's setup bytes ("bytespara1") ahead of the job.
         */
        public void handleCmd(final int cmd, final Bundle data) {
            handler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (cmd == 100100) {
                            out.write(data.getByteArray("bytespara1"), data.getInt("intpara1"), data.getInt("intpara2"));
                        } else if (cmd == 100122) {
                            out.write(data.getByteArray("bytespara1"));
                        }
                        out.flush();
                        // Only the slip write reports 100101; the setup write reports nothing, so
                        // listeners see one result per job.
                        if (cmd == 100100) report(100101, 1);
                    } catch (IOException | RuntimeException e) {
                        // With no stream, out is null and the write throws a NullPointerException,
                        // which lands here and reports a failed write.
                        close();
                        if (cmd == 100100) report(100101, 0);
                    }
                }
            });
        }

        private void close() {
            out = null;
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }
}
