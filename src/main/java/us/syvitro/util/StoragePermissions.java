/*
 * Checks and requests write access to external storage. hasPermission and requestStoragePermission
 * treat every permission as granted when SystemUtils.isMarshmallow is false. When write access is
 * missing, requestStoragePermission shows a dialog, and the buttons reach one ActionCallback
 * through PositiveActionListener and NegativeActionListener. The outcome then arrives later
 * through the listener, through a settings screen, or through the host's permission result.
 */
package us.syvitro.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import us.syvitro.activities.BaseActivity;
import us.syvitro.R;
import us.syvitro.util.permission.Permission;

public final class StoragePermissions {

    public static boolean hasPermission(final Context context, Permission permission) {
        // Otherwise the name from permission.toString() is checked against the granted
        // permissions.
        return !SystemUtils.isMarshmallow() ||
                (ContextCompat.checkSelfPermission(context,
                        permission.toString()) == PackageManager.PERMISSION_GRANTED);
    }

    public final boolean requestStoragePermission(final AppCompatActivity host, final boolean showRationale, final BaseActivity.PermissionCallback listener) {

        //- Check that we have disk access
        boolean hasAllPermissions = !SystemUtils.isMarshmallow() ||
                ContextCompat.checkSelfPermission(host, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED;

        // Calls onPermissionGranted before returning true. Every other path returns false while
        // the dialog is showing.
        if (hasAllPermissions) {
            if (listener != null)
                listener.onPermissionGranted();
            return true;
        } else {

            DialogHelper.ActionCallback callback = new DialogHelper.ActionCallback() {
                @Override
                public final void onAction(DialogAction actionEnum) {
                    switch (actionEnum) {
                        case POSITIVE:

                            // With showRationale false, the permission is requested at once. With
                            // it true, the request is made only when the system would show a
                            // rationale; otherwise a toast is shown, the app's settings screen
                            // opens and the listener is told of denial. A request's result goes to
                            // the host's onRequestPermissionsResult with request code 2.
                            if (!showRationale || ActivityCompat.shouldShowRequestPermissionRationale(host, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                ActivityCompat.requestPermissions(host,
                                        new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        },
                                        2);
                            } else {
                                SystemUtils.showToastResource(host, R.string.permission_settings_hint, Toast.LENGTH_LONG);
                                String packageName = host.getPackageName();
                                // Uses the standard details-settings action with a package: URI.
                                if (SystemUtils.isGingerbread()) {
                                    ActivityNavigator.startActivityWithTransition(host, new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + packageName)));
                                } else {
                                    // Older releases open the installed app details screen directly
                                    Intent intent = new Intent();
                                    // API level 8 reads the package name from "pkg"; older
                                    // releases use the longer extra name.
                                    String extraName = Build.VERSION.SDK_INT == 8 ? "pkg" : "com.android.settings.ApplicationPkgName";
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                                    intent.putExtra(extraName, packageName);
                                    ActivityNavigator.startActivityWithTransition(host, intent);
                                }

                                if (listener != null)
                                    listener.onPermissionDenied();
                            }
                            break;

                        // Cancelling reports denial and then finishes the host activity.
                        case NEGATIVE:
                            if (listener != null)
                                listener.onPermissionDenied();
                            host.finish();
                            break;
                    }
                }
            };

            new MaterialDialog.Builder(host)
                    .title(R.string.permission_title)
                    .content(host.getString(R.string.permission_message))
                    .positiveText(R.string.permission_positive)
                    .onPositive(new PositiveActionListener(callback))
                    .negativeText(R.string.cancel)
                    .onNegative(new NegativeActionListener(callback))
                    .show();
            return false;
        }
    }

}
