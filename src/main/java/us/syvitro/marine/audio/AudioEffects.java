/*
 * Keeps one process-wide pair of Android Equalizer and BassBoost effects bound to a playback audio
 * session and pushes stored user levels into them. applyEffects creates both effects when missing
 * and enables them. Only when the equalizer setting is on does it then map seven stored sliders
 * onto however many bands the device reports and set bass strength. release disables and frees
 * both effects and clears the references, so the next apply builds fresh ones.
 */
package us.syvitro.marine.audio;

import android.content.Context;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.util.Log;

import us.syvitro.util.AppSettings;

public final class AudioEffects {
    /**
     * Created by the first getInstance call; later calls reuse it and ignore the context they
     * pass.
     */
    private static AudioEffects instance;

    /**
     * Global switch: while false, applyEffects does nothing at all, neither applying nor
     * releasing.
     */
    public static boolean enabled = true;

    private Equalizer equalizer;
    private BassBoost bassBoost;

    private int band0Level = 16;
    private int band1Level = 16;
    private int band2Level = 16;
    private int band3Level = 16;
    private int band4Level = 16;
    private int band5Level = 16;
    private int band6Level = 16;

    private short savedLevel0 = 0;
    private short savedLevel1 = 0;
    private short savedLevel2 = 0;

    private Context appContext;

    /**
     * Holds the application context rather than the caller's, so the shared instance does not keep
     * an activity alive.
     */
    private AudioEffects(Context context) {
        appContext = context.getApplicationContext();
    }

    public static AudioEffects getInstance(Context context) {
        if (instance == null)
            instance = new AudioEffects(context);

        return instance;
    }

    /**
     * The parameter shadows the static field: the static flag decides whether anything happens,
     * the parameter whether effects are applied or released.
     */
    public final void applyEffects(int audioSessionId, boolean enabled) {
        //Equalizer Stuff
        if (AudioEffects.enabled) {
            if (!enabled) {
                release();
                return;
            }

            try {
                if (equalizer == null) {
                    // Priority 0 on the given session; an existing effect is reused as is, so it
                    // stays on the session it was created with until release clears it.
                    equalizer = new Equalizer(0, audioSessionId);
                }

                equalizer.setEnabled(enabled);
                Log.e("applied","applied");

                if (bassBoost == null) {
                    bassBoost = new BassBoost(0, audioSessionId);
                }

                bassBoost.setEnabled(enabled);

                if (equalizer != null) {
                    // band levels are only applied when the equalizer setting is on
                    AppSettings.getInstance(appContext);
                    if (!AppSettings.isEqualizerOn(appContext))return;

                    try {

                        final int levels[] = EqualizerSettings.getInstance(appContext).getLevels();

                        // level 16 is 0 dB, each step is 100 millibels, level 0 is -1500 millibels.
                        // The seven sliders (50 Hz to 9 kHz) are spread evenly over the device's
                        // bands, lowest to highest. With seven or more bands each slider has a band
                        // of its own; with fewer (five is usual) neighbouring sliders share one,
                        // which gets the mean of their levels, so every slider has an effect.
                        final int bands = equalizer.getNumberOfBands();
                        final int[] sum = new int[bands];
                        final int[] count = new int[bands];
                        // The bands > 0 guard matters because with zero bands slider 0 would still
                        // round to index 0 of an empty array.
                        for (int i = 0; i < 7 && bands > 0; i++) {
                            // Spreads slider i over bands 0 to bands-1; with five bands, sliders 0
                            // to 6 land on bands 0,1,1,2,3,3,4, so bands 1 and 3 each average two
                            // sliders.
                            final int band = Math.round(i * (bands - 1) / 6f);
                            // Level 0 is pinned to -1500 rather than the -1600 the formula would
                            // give; sliders at 20 and 12 give 400 and -400, which average to 0 on
                            // their shared band.
                            sum[band] += levels[i] == 0 ? -1500 : (levels[i] - 16) * 100;
                            count[band]++;
                        }
                        for (short band = 0; band < bands; band++) {
                            // Integer division truncates toward zero; a band no slider reached
                            // keeps its current level.
                            if (count[band] > 0)
                                equalizer.setBandLevel(band, (short) (sum[band] / count[band]));
                        }

                        // Index 8 of the stored levels is used directly as the strength, so the
                        // array must hold at least nine entries.
                        if(bassBoost != null)
                            bassBoost.setStrength((short)(levels[8]));

                    }catch (UnsupportedOperationException e){

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (UnsupportedOperationException ignored) {
            } catch (IllegalArgumentException ignored) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each effect is disabled before it is released; nulling both afterwards makes the next
     * applyEffects create new instances, possibly on a different session.
     */
    public final void release() {
        Log.e("release","release");
        try {
            if (equalizer != null) {
                equalizer.setEnabled(false);
                equalizer.release();
            }
            if (bassBoost != null) {
                bassBoost.setEnabled(false);
                bassBoost.release();
            }

            equalizer = null;
            bassBoost = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setEnabled(int audioSessionId, boolean enabled) {
        // Same as applyEffects; passing false releases both effects.
        applyEffects(audioSessionId, enabled);
    }

    /**
     * Returns null before the first successful apply and after release.
     */
    public final Equalizer getEqualizer() {
        return equalizer;
    }

    public final BassBoost getBassBoost() {
        return bassBoost;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
