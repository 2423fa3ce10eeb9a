package versionx.autoEntry.GetterSetter;

import android.os.Bundle;

/**
 * A print job: the slip's bytes and the settings sent to the printer before them.
 */
public class Print {
    private byte[] buf;
    private Bundle bundle;

    public Print(byte[] buf, Bundle bundle) {
        this.buf = buf;
        this.bundle = bundle;
    }

    public byte[] getBuf() {
        return buf;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
