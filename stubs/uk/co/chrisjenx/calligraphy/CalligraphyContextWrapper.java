/*
 * Stand-in for Calligraphy's context wrapper. No font is configured anywhere in the app, so the
 * real wrapper would change nothing: this one wraps the base context as it is.
 */
package uk.co.chrisjenx.calligraphy;

import android.content.Context;
import android.content.ContextWrapper;

public class CalligraphyContextWrapper {

    public static ContextWrapper wrap(Context base) {
        return new ContextWrapper(base);
    }
}
