/*
 * An image button that carries one arbitrary object, set and read through setUserTag and
 * getUserTag apart from the view's built-in tag; it starts as null and is held by reference.
 */
package obvetra.application.evvolin.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ImageButtonUserTag extends ImageButton {
    private static final String TAG = "ImageButtonUserTag";
    private Object userTag = null;

    public ImageButtonUserTag(Context context) {
        super(context);
    }

    public ImageButtonUserTag(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageButtonUserTag(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Object getUserTag() {
        return userTag;
    }

    public void setUserTag(Object data) {
        userTag = data;
    }
}
