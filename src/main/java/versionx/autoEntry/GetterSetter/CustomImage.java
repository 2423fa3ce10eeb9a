package versionx.autoEntry.GetterSetter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * A custom image field: its image view, the path of its photo (null when none) and the label that
 * turns red when a mandatory photo is missing.
 */
public class CustomImage {
    private ImageView imageView;
    private String path;
    private TextView errorTextView;

    public CustomImage(ImageView imageView, String path, TextView errorTextView) {
        this.imageView = imageView;
        this.path = path;
        this.errorTextView = errorTextView;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public TextView getErrorTextView() {
        return errorTextView;
    }
}
