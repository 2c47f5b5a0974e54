/*
 * Holds a PositiveCallback but ignores every click, so the dialog button does nothing beyond its
 * default handling.
 */
package us.syvitro.util;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

final class NoOpDialogListener implements MaterialDialog.SingleButtonCallback {
    final DialogHelper.PositiveCallback callback;

    NoOpDialogListener(DialogHelper.PositiveCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(MaterialDialog dialog, DialogAction which) {
    }
}
