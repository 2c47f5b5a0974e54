/*
 * Calls onPositive on click whatever the action, doing nothing when the callback is null.
 */
package us.syvitro.util;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

final class PositiveCallbackListener implements MaterialDialog.SingleButtonCallback {
    final DialogHelper.PositiveCallback callback;

    PositiveCallbackListener(DialogHelper.PositiveCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(MaterialDialog dialog, DialogAction which) {
        if(callback != null)
            callback.onPositive();
    }
}
