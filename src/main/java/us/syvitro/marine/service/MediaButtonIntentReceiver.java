/*
 * Turns media-button key events into MusicService commands, sent as wakeful service starts, and
 * lets the headset hook be clicked one to three times or held. Hook presses are not sent at once:
 * onReceive counts them and posts a delayed message to a static Handler, which later sends the
 * counted command. Holding a toggle or play key posts a message that opens MainActivity instead.
 * All click and press state is static, so it carries from one broadcast to the next, and a partial
 * wake lock covers each posted message until none is pending.
 */
package us.syvitro.marine.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.view.KeyEvent;

import us.syvitro.marine.activities.MainActivity;
import us.syvitro.util.AppSettings;

/**
 * Handles headset and media-button broadcasts and forwards each as a wakeful service command.
 * Nothing is done unless the obey-headset setting is on. Unplugging (AUDIO_BECOMING_NOISY) is left
 * to the service, which pauses as pause_on_disconnect says.
 */
public class MediaButtonIntentReceiver extends WakefulBroadcastReceiver {
    
    /**
     * Created lazily by sendDelayed and set back to null when released, so each burst of presses
     * gets a fresh lock.
     */
    private static PowerManager.WakeLock wakeLock = null;
    /**
     * Hook clicks in the current burst; reset when a click comes 800 ms or more after the last
     * one, after a third click, and when a key is held.
     */
    private static int clickCounter = 0;
    private static long lastClickTime = 0;
    /**
     * Set on the first ACTION_DOWN of a press and cleared on key up, so later ACTION_DOWN events
     * before the release count as a held key.
     */
    private static boolean down = false;
    /**
     * Keeps a held key from opening the activity more than once per press; each new press clears
     * it.
     */
    private static boolean handled = false;
    
    /**
     * Message 1 opens MainActivity after a long press; message 2 carries the click count in arg1
     * and the Context in obj.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            String command = null;
            switch (msg.what) {
            case 1:
                if (!handled) {
                    final Context context = (Context)msg.obj;
                    final Intent mainact = new Intent();
                    mainact.setClass(context, MainActivity.class);
                    mainact.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(mainact);
                    handled = true;
                }
                break;
            case 2:
                switch (msg.arg1) {
                case 1:
                    command = "MusicService.TOGGLEPLAYPAUSE";
                    break;
                case 2:
                    command = "MusicService.NEXT";
                    break;
                case 3:
                    command = "MusicService.PREV";
                    break;
                default:
                    break;
                }
                
                if (command != null) {
                    final Context context = (Context)msg.obj;
                    sendCommand(context, command, true);
                }
                break;
            default:
                break;
            }
            // Runs after every message, so the wake lock from sendDelayed is let go once the last
            // pending message has been handled.
            releaseWakeLockIfIdle();
        }
    };
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String intentAction = intent.getAction();
        final AppSettings settings = AppSettings.getInstance(context);

        if (settings.isObeyHeadset()) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return;
                }

                final int keycode = event.getKeyCode();
                final int action = event.getAction();
                final long eventtime = event.getEventTime();

                String command = null;
                switch (keycode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    command = "MusicService.TOGGLEPLAYPAUSE";
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    command = "MusicService.NEXT";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    command = "MusicService.PLAY";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    command = "MusicService.PAUSE";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    command = "MusicService.PREV";
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    command = "MusicService.STOP";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    command = "MusicService.TOGGLEPLAYPAUSE";
                    break;
                default:
                    break;
                }
                if (command != null) {
                    if (action == KeyEvent.ACTION_DOWN) {
                        // down already set means this ACTION_DOWN repeats a key that is still
                        // held.
                        if (down) {
                            if ("MusicService.TOGGLEPLAYPAUSE".equals(command)
                                || "MusicService.PLAY".equals(command)) {
                                // A held hook is no click: drop the pending click message.
                                handler.removeMessages(2);
                                clickCounter = 0;
                                // long press opens the main activity
                                if (eventtime - event.getDownTime() > 1000) {
                                    final Message msg = handler.obtainMessage(1, context);
                                    sendDelayed(context, msg, 0);
                                }
                            }
                        } else if (event.getRepeatCount() == 0) {
                            if (keycode == KeyEvent.KEYCODE_HEADSETHOOK) {
                                // count repeated headset clicks: 1 toggles, 2 skips, 3 goes back
                                if (eventtime - lastClickTime >= 800) {
                                    clickCounter = 0;
                                }
                                clickCounter++;
                                
                                handler.removeMessages(2);
                                final Message msg = handler.obtainMessage(2, clickCounter, 0, context);
                                // A first or second click waits 800 ms for another click; a third
                                // needs no wait, since no higher count exists.
                                final long delay = clickCounter < 3 ? 800 : 0;
                                
                                if (clickCounter >= 3) {
                                    clickCounter = 0;
                                }
                                lastClickTime = eventtime;
                                sendDelayed(context, msg, delay);
                            } else {
                                // Other keys go out at once, with headsetclick false.
                                sendCommand(context, command, false);
                            }
                            handled = false;
                            down = true;
                        }
                    } else {
                        // Key up cancels a long-press launch that has not run yet.
                        handler.removeMessages(1);
                        down = false;
                    }
                    // Ordered broadcasts stop here for any mapped key, so lower-priority receivers
                    // do not act on it too.
                    if (isOrderedBroadcast()) {
                        abortBroadcast();
                    }
                    releaseWakeLockIfIdle();
                }
            }
        }
    }
    
    /**
     * The command string becomes the intent action, and the extras mark the intent as coming from
     * a media button and, for the headset hook's counted clicks, as a click. startWakefulService
     * keeps the device awake until the service completes the intent.
     */
    private static void sendCommand(final Context context, final String command, final boolean headsetClick) {
        final Intent i = new Intent(command);
        i.setComponent(new ComponentName(context, MusicService.class));
        i.putExtra("frommediabutton", true);
        i.putExtra("headsetclick", headsetClick);
        startWakefulService(context, i);
    }
    
    /**
     * The lock is not reference counted, so repeated acquire calls don't stack and one release
     * frees it. acquire(10000) lets it lapse after 10 seconds even if it is never released.
     */
    private static void sendDelayed(final Context context, final Message msg, final long delay) {
        if (wakeLock == null) {
            final PowerManager pm =
                    (PowerManager)context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Apollo headset button");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire(10000);
        handler.sendMessageDelayed(msg, delay);
    }
    
    /**
     * Releases only when no message of either kind is queued, then clears the field.
     */
    private static void releaseWakeLockIfIdle() {
        if (!handler.hasMessages(1) && !handler.hasMessages(2)) {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

}
