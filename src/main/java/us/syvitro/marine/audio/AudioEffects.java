package us.syvitro.marine.audio;

import android.content.Context;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.util.Log;

import us.syvitro.util.AppSettings;

/**
 * Holds one Equalizer and one BassBoost for the whole process. While the static enabled flag is
 * false, applyEffects does nothing at all.
 */
public final class AudioEffects {
    private static AudioEffects instance;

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
     * Keeps only the application context, so the singleton never holds on to an activity.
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
     * Passing enabled as false releases both effects. Passing true creates them if needed and
     * applies the saved levels. Effects are built on the session id of the first call that creates
     * them, and later ids are ignored until release().
     */
    public final void applyEffects(int audioSessionId, boolean enabled) {
        //Equalizer Stuff
        if (AudioEffects.enabled) {
            boolean enable = enabled;
            if (!enable) {
                release();
                return;
            }

            try {
                if (equalizer == null) {
                    // Priority 0 is the normal effect priority.
                    equalizer = new Equalizer(0, audioSessionId);
                }

                equalizer.setEnabled(enable);
                Log.e("applied","applied");

                if (bassBoost == null) {
                    bassBoost = new BassBoost(0, audioSessionId);
                }

                bassBoost.setEnabled(enable);

                if (equalizer != null) {
                    // band levels are only applied when the equalizer setting is on
                    AppSettings.getInstance(appContext);
                    // With the setting off, both effects stay enabled with whatever levels and
                    // strength they already had.
                    if (!AppSettings.isEqualizerOn(appContext))return;

                    try {

                        // getBand takes a frequency in milliHertz, so these look up the bands
                        // holding 50 Hz, 130 Hz, 320 Hz, 800 Hz, 2 kHz, 5 kHz and 9 kHz.
                        short band0Freq = equalizer.getBand(50000);
                        short band1Freq = equalizer.getBand(130000);
                        short band2Freq = equalizer.getBand(320000);
                        short band3Freq = equalizer.getBand(800000);
                        short band4Freq = equalizer.getBand(2000000);
                        short band5Freq = equalizer.getBand(5000000);
                        short band6Freq = equalizer.getBand(9000000);

                        // Indexes 0 to 6 are band levels and index 8 is the bass boost strength.
                        // Worked values: level 10 gives -600 millibels, level 20 gives +400, and
                        // levels 0 and 1 both give -1500.
                        final int levels[] = EqualizerSettings.getInstance(appContext).getLevels();

                        // level 16 is 0 dB, each step is 100 millibels, level 0 is -1500 millibels

                        if(levels[0] == 16)
                            equalizer.setBandLevel(band0Freq,(short)0);
                        else if((levels[0] < 16))
                            if(levels[0] == 0)
                                equalizer.setBandLevel(band0Freq, (short) (-1500));
                            else
                                equalizer.setBandLevel(band0Freq, (short) (-1 * (16 - levels[0]) * 100));
                        else if(levels[0] > 16)
                            equalizer.setBandLevel(band0Freq,(short)((levels[0] - 16) * 100));



                        if(levels[1] == 16)
                            equalizer.setBandLevel(band1Freq,(short)0);
                        else if((levels[1] < 16))
                            if(levels[1] == 0)
                                equalizer.setBandLevel(band1Freq,(short)(-1500));
                            else
                                equalizer.setBandLevel(band1Freq,(short)(-1*(16-levels[1])*100));
                        else if(levels[1] > 16)
                            equalizer.setBandLevel(band1Freq,(short)((levels[1] - 16) * 100));


                        if(levels[2] == 16)
                            equalizer.setBandLevel(band2Freq,(short)0);
                        else if((levels[2] < 16))
                            if(levels[2] == 0)
                                equalizer.setBandLevel(band2Freq,(short)(-1500));
                            else
                                equalizer.setBandLevel(band2Freq,(short)(-1*(16-levels[2])*100));
                        else if(levels[2] > 16)
                            equalizer.setBandLevel(band2Freq,(short)((levels[2] - 16) * 100));

                        if(levels[3] == 16)
                            equalizer.setBandLevel(band3Freq,(short)0);
                        else if((levels[3] < 16))
                            if(levels[3] == 0)
                                equalizer.setBandLevel(band3Freq,(short)(-1500));
                            else
                                equalizer.setBandLevel(band3Freq,(short)(-1*(16-levels[3])*100));
                        else if(levels[3] > 16)
                            equalizer.setBandLevel(band3Freq,(short)((levels[3] - 16) * 100));

                        if(levels[4] == 16)
                            equalizer.setBandLevel(band4Freq,(short)0);
                        else if((levels[4] < 16))
                            if(levels[4] == 0)
                                equalizer.setBandLevel(band4Freq,(short)(-1500));
                            else
                                equalizer.setBandLevel(band4Freq,(short)(-1*(16-levels[4])*100));
                        else if(levels[4] > 16)
                            equalizer.setBandLevel(band4Freq,(short)((levels[4] - 16) * 100));


                        if(levels[5] == 16)
                            equalizer.setBandLevel(band5Freq,(short)0);
                        else if((levels[5] < 16))
                            if(levels[5] == 0)
                                equalizer.setBandLevel(band5Freq,(short)(-1500));
                            else
                                equalizer.setBandLevel(band5Freq,(short)(-1*(16-levels[5])*100));
                        else if(levels[5] > 16)
                            equalizer.setBandLevel(band5Freq,(short)((levels[5] - 16) * 100));


                        if(levels[6] == 16)
                            equalizer.setBandLevel(band6Freq,(short)0);
                        else if((levels[6] < 16))
                            if(levels[6] == 0)
                                equalizer.setBandLevel(band6Freq,(short)(-1500));
                            else
                                equalizer.setBandLevel(band6Freq,(short)(-1*(16-levels[6])*100));
                        else if(levels[6] > 16)
                            equalizer.setBandLevel(band6Freq,(short)((levels[6] - 16) * 100));


                        // The level at index 8 is passed unscaled as the strength.
                        if(bassBoost != null)
                            bassBoost.setStrength((short)(levels[8]));

                    }catch (UnsupportedOperationException e){

                    } catch (Exception e) {
                        // An exception part way through, including an unsupported operation,
                        // leaves the bands after it at their previous levels. Only errors other
                        // than UnsupportedOperationException are logged.
                        e.printStackTrace();
                    }
                }
            } catch (UnsupportedOperationException ignored) {
            } catch (IllegalArgumentException ignored) {
            } catch (Exception e) {
                // Failures while creating or enabling an effect are swallowed, and any effect
                // already assigned stays in its field.
                e.printStackTrace();
            }
        }
    }

    /**
     * Disables and frees both effects, then clears the fields so the next applyEffects builds new
     * ones on the session it is given.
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
        applyEffects(audioSessionId, enabled);
    }

    /**
     * Null before the first successful applyEffects and after release().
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
