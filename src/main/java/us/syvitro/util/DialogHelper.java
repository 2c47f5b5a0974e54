package us.syvitro.util;

import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Locale;

import us.syvitro.activities.BaseActivity;
import us.syvitro.AppResources;

public final class DialogHelper {

    public interface ActionCallback {
        void onAction(DialogAction actionEnum);
    }

    public interface ConfirmCallback {
        void onConfirmed(DialogAction dialogAction);
    }

    public interface PositiveCallback{
        void onPositive();
    }

    /**
     * Shows a confirm dialog with message inserted into the confirm_message format string using
     * the default locale. Both registered button callbacks forward the pressed action, so callback
     * must be non-null and must check which button was pressed.
     */
    public static void showMessageDialog(final AppCompatActivity host, final String message, final ConfirmCallback callback) {
        // Dialog style is picked from BaseActivity.isDarkTheme().
        int t = BaseActivity.isDarkTheme() ? com.afollestad.materialdialogs.i.b : com.afollestad.materialdialogs.i.a;

        new MaterialDialog.Builder(host)
                .a(AppResources.string.confirm_title)
                .b(String.format(Locale.getDefault(), host.getString(AppResources.string.confirm_message), message))
                .b(AppResources.string.confirm_positive)
                .c(AppResources.string.cancel)
                .d(t)
                .a(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public final void onClick(MaterialDialog dialog, DialogAction which) {
                        callback.onConfirmed(which);
                    }
                })
                .b(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public final void onClick(MaterialDialog dialog, DialogAction which) {
                        callback.onConfirmed(which);
                    }
                })
                .d();
    }

}
