/*
 * Replaces Toast.makeText under Robolectric: the shadow's own makeText builds the toast, then a
 * TextView holding the same text is set as its view, so tests can read the text from the toast's
 * view.
 */
package us.syvitro;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host part: a text toast has a view, as on a device for an app that targets SDK 23 (Robolectric's
 * own toast has none).
 */
@Implements(Toast.class)
public class DeviceToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setText(text);
        toast.setView(view);
        return toast;
    }
}
