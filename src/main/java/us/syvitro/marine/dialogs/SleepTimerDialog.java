/*
 * Lets the user start a sleep timer in minutes, optionally letting the current song finish, or
 * stop one that is running. The form is fixed when the dialog is created. With no timer active it
 * shows the minutes field and checkbox; with one active it hides both and shows the minutes left
 * and a Stop button. On the positive button the callback checks the timer state again. It then
 * either saves the start time, duration and flag in AppSettings and starts the timer through
 * PlaybackController, or cancels the timer.
 */
package us.syvitro.marine.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.musicplayers.musicplayers.R;

import us.syvitro.activities.BaseActivity;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.util.AppSettings;
import us.syvitro.util.SystemUtils;

public final class SleepTimerDialog extends DialogFragment {
    /**
     * Switched to the Stop label when a timer is already running.
     */
    int buttonLabel = R.string.ok;

    EditText timeInput;
    CheckBox letSongCompleteCheckBox;

    private AppCompatActivity activity;
    private View view;
    private DialogFragment dialog;

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        activity = (AppCompatActivity) getActivity();
        // The button callbacks dismiss the fragment through this reference.
        dialog = this;

        view = activity.getLayoutInflater().inflate(R.layout.dialog_sleep_timer, null, false);

        timeInput = (EditText) view.findViewById(R.id.time);
        letSongCompleteCheckBox = (CheckBox) view.findViewById(R.id.letsongcomplete);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(R.string.sleep_timer);

        if (PlaybackController.isSleepTimerActive()) {
            long sleepTimerStartTime = AppSettings.getInstance(activity).getLong("sleep_timer_started");
            long currentTime = System.currentTimeMillis();
            long difference = currentTime - sleepTimerStartTime;
            // Only whole elapsed minutes are subtracted, so a 30-minute timer started 750000 ms
            // ago (12.5 minutes) shows 30 - 12 = 18 left.
            long minutesLeft = AppSettings.getInstance(activity).getInt("sleep_timer", 0) - difference / 60000L;

            builder.title(String.format(getString(R.string.minutes_left), (int)minutesLeft));

            buttonLabel = R.string.stop;

            // Hidden so the running-timer form offers only Stop and Cancel.
            timeInput.setVisibility(View.GONE);
            letSongCompleteCheckBox.setVisibility(View.GONE);
        }

        Theme theme = (BaseActivity.isDarkTheme()) ? Theme.DARK : Theme.LIGHT;

        return builder
                .customView(view, false)
                .positiveText(buttonLabel)
                .negativeText(R.string.cancel)
                .theme(theme)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        // Checked again when the button is pressed rather than relying on the form
                        // chosen at creation.
                        if (!PlaybackController.isSleepTimerActive()) {
                            // An empty field stores and starts nothing, but the dialog is still
                            // dismissed below.
                            if (!timeInput.getText().toString().equalsIgnoreCase("")) {
                                int timeValue;
                                try {
                                    timeValue = Integer.parseInt(timeInput.getText().toString());
                                } catch (NumberFormatException e) {
                                    // Returns before anything is stored and before the explicit
                                    // dismiss call.
                                    SystemUtils.showToastResource(activity, R.string.not_a_number_error, Toast.LENGTH_LONG);
                                    return;
                                }

                                // The start time and duration saved here are read back when the
                                // dialog is next created to compute the minutes left.
                                AppSettings.getInstance(activity).setLong("sleep_timer_started", System.currentTimeMillis());
                                AppSettings.getInstance(activity).setInt("sleep_timer", timeValue);
                                AppSettings.getInstance(activity).setBoolean("sleep_timer_complete", letSongCompleteCheckBox.isChecked());

                                PlaybackController.startSleepTimer(timeValue, letSongCompleteCheckBox.isChecked());

                                // The toast shows the raw typed text, not the parsed number, so an
                                // input of 05 appears as 05.
                                SystemUtils.showToast(activity, String.format(getString(R.string.sleep_timer_set), timeInput.getText().toString()), Toast.LENGTH_LONG);
                            }
                        } else {
                            PlaybackController.cancelSleepTimer();
                            SystemUtils.showToastResource(activity, R.string.sleep_timer_cancelled, Toast.LENGTH_LONG);
                        }

                        // Reached after starting, after cancelling and after an empty input; only
                        // the number-error path skips it.
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog materialDialog) {
                        /** closes the dialog */
                        dialog.dismiss();
                    }
                }).build();
    }
}
