/*
 * Passes a dialog's clicked DialogAction to an ActionCallback. The callback is called without a
 * null check, so it must be set.
 */
package us.syvitro.util;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

final class PositiveActionListener implements MaterialDialog.SingleButtonCallback {
    final DialogHelper.ActionCallback callback;

    PositiveActionListener(DialogHelper.ActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(MaterialDialog dialog, DialogAction which) {
        callback.onAction(which);
    }
}
