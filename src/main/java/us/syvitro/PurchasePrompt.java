/*
 * Counts app launches in the app_purchase preferences file and, from the fifth launch on, shows a
 * dialog offering the pro version unless the user already bought or opted out. The dialog's three
 * buttons write back through the editor they are given: Buy and NEVER set the opt-out flag, and
 * Later lowers the stored count. showPrompt opens the same dialog on demand without counting a
 * launch.
 */
package us.syvitro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import us.syvitro.util.AppSettings;

public final class PurchasePrompt {

    // Package name & app name
    private static String packageName = "com.example.musicplayer.pro";
    private static String appName = "Ghost Music Player";

    /**
     * Counts a launch and shows the purchase prompt if it should
     */
    public static boolean shouldShowPrompt(final Context context) {
        packageName = context.getString(R.string.pro_package_name);
        appName = context.getString(R.string.app_name);
        SharedPreferences prefs = context.getSharedPreferences("app_purchase", 0);
        boolean dontRate = prefs.getBoolean("dontshowagain", false);
        boolean success = false;
        if (!dontRate) {
            final SharedPreferences.Editor editor = prefs.edit();
            long launch_count = prefs.getLong("launch_count", 0);
            launch_count++;
            editor.putLong("launch_count", launch_count);
            // The first-launch time is stored but the time check below adds zero, so only the
            // launch count and pro status gate the dialog.
            Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            }

            // For pro users nothing is committed, so the incremented count is dropped and the
            // dialog never appears.
            if (!AppSettings.getInstance(context).isProVersion()) {
                // The count is not reset when the dialog shows, so every launch from the fifth on
                // shows it again until a button lowers the count or sets the opt-out flag.
                if (launch_count >= 5) {
                    if (System.currentTimeMillis() >= date_firstLaunch + (0)) {
                        showPurchaseDialog(context, editor);
                        success = true;
                    }
                }
                // show returns without waiting, so this commit saves the increment before any
                // button is tapped; the button handlers later reuse the same editor.
                editor.commit();
            }
        }
        return success;
    }

    /**
     * The editor is committed later in the button handlers, which is why the lint warning about an
     * uncommitted edit is suppressed.
     */
    @SuppressLint("CommitPrefEdits")
    public static void showPrompt(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("app_purchase", 0);
        final SharedPreferences.Editor editor = prefs.edit();
        showPurchaseDialog(context, editor);
    }

    private static void showPurchaseDialog(final Context context, final SharedPreferences.Editor editor) {
        packageName = context.getString(R.string.pro_package_name);
        appName = context.getString(R.string.app_name);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog cannot be closed with back or an outside touch, so the user leaves through
        // one of the three buttons.
        builder.setMessage(context.getString(R.string.purchase_pro_message, appName))
                .setTitle("Purchase " + appName + " Pro")
                .setIcon(context.getApplicationInfo().icon)
                .setCancelable(false)
                .setPositiveButton("Buy Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editor != null) {
                            // Setting the opt-out flag makes shouldShowPrompt stop counting and
                            // always return false.
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }

                        // Open the store page of the pro version
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));

                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // Delay
                        long launch_count = context.getSharedPreferences("app_purchase", 0).getLong("launch_count", 0)
                                - 4;
                        if (editor != null) {
                            editor.putLong("launch_count", launch_count);
                            editor.commit();
                        }

                        dialog.dismiss();
                    }
                })
                .setNegativeButton("NEVER", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Never
                        if (editor != null) {
                            // Same opt-out flag as the buy button, without opening the store.
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();

    }
}
