/*
 * Shows a confirmation dialog and declares the callback interfaces used by the package's dialog
 * listener classes. The dialog is themed dark or light from BaseActivity.isDarkTheme. The message
 * is formatted into the confirm_message string. Both buttons report to one ConfirmCallback.
 */
package us.syvitro.util;

import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Locale;

import us.syvitro.activities.BaseActivity;
import us.syvitro.R;

public final class DialogHelper {

    /**
     * Wrapped by PositiveActionListener and NegativeActionListener, which forward the clicked
     * DialogAction.
     */
    public interface ActionCallback {
        void onAction(DialogAction actionEnum);
    }

    public interface ConfirmCallback {
        void onConfirmed(DialogAction dialogAction);
    }

    /**
     * Wrapped by PositiveCallbackListener and NoOpDialogListener.
     */
    public interface PositiveCallback{
        void onPositive();
    }

    public static void showMessageDialog(final AppCompatActivity host, final String message, final ConfirmCallback callback) {
        com.afollestad.materialdialogs.Theme t = BaseActivity.isDarkTheme() ? com.afollestad.materialdialogs.Theme.DARK : com.afollestad.materialdialogs.Theme.LIGHT;

        new MaterialDialog.Builder(host)
                .title(R.string.confirm_title)
                .content(String.format(Locale.getDefault(), host.getString(R.string.confirm_message), message))
                .positiveText(R.string.confirm_positive)
                .negativeText(R.string.cancel)
                .theme(t)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public final void onClick(MaterialDialog dialog, DialogAction which) {
                        // Positive and negative both call onConfirmed, so callback must not be
                        // null and must check which to tell them apart.
                        callback.onConfirmed(which);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public final void onClick(MaterialDialog dialog, DialogAction which) {
                        callback.onConfirmed(which);
                    }
                })
                .show();
    }

}
