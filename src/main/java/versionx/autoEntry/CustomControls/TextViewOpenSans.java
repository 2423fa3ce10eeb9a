package versionx.autoEntry.CustomControls;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * A TextView in the Open Sans font from the app's assets.
 */
public class TextViewOpenSans extends TextView {

    public TextViewOpenSans(Context context) {
        super(context);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
    }
}
