/*
 * Builds the equalizer screen from the stored levels and the switch state, then writes every
 * change back. The seek bars and the preset spinner both end in EqualizerSettings.setLevel with a
 * level index: 0 to 6 for the bands and 8 for bass. Each change then calls applyEffects. The
 * preset cursor is opened in onCreate and kept open for the activity's life, because applyPreset
 * moves it to the chosen row; onDestroy closes it.
 */
package us.syvitro.marine.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.musicplayers.musicplayers.R;

import us.syvitro.activities.BaseActivity;
import us.syvitro.marine.audio.EqualizerSettings;
import us.syvitro.marine.audio.EqualizerStore;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.util.AppSettings;

/**
 * The equalizer screen: on/off, the presets, seven bands and the bass boost. Every change is
 * stored and the playback service re-applies the effects at once.
 */
public class EqualizerActivity extends BaseActivity {

    /**
     * Array position i here is level index i in EqualizerSettings, so these ids must stay in band
     * order.
     */
    private static final int[] BAND_IDS = {R.id.equalizer_band_0, R.id.equalizer_band_1,
            R.id.equalizer_band_2, R.id.equalizer_band_3, R.id.equalizer_band_4,
            R.id.equalizer_band_5, R.id.equalizer_band_6};

    /**
     * One slider per band id, filled in onCreate in the same order as BAND_IDS.
     */
    private final SeekBar[] bands = new SeekBar[BAND_IDS.length];
    private SeekBar bass;
    private EqualizerSettings settings;
    private EqualizerStore store;
    /**
     * Stays open after onCreate because applyPreset reads rows from it by spinner position.
     */
    private Cursor presets;
    /** The spinner reports its first selection on layout; that one is not the user's choice. */
    private boolean presetShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        initActionBar();
        updateStatusBarColor(primaryColor);

        settings = EqualizerSettings.getInstance(this);
        // Read once for the initial slider positions; levels[8] is the bass strength and index 7
        // is not read here.
        final int[] levels = settings.getLevels();

        final SwitchCompat onOff = (SwitchCompat) findViewById(R.id.equalizer_switch);
        onOff.setChecked(AppSettings.isEqualizerOn(this));
        onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved first, because applyEffects reads the switch state back from AppSettings.
                AppSettings.setEqualizer(EqualizerActivity.this, isChecked);
                applyEffects();
            }
        });

        for (int i = 0; i < bands.length; i++) {
            bands[i] = (SeekBar) findViewById(BAND_IDS[i]);
            bands[i].setProgress(levels[i]);
            // Each listener keeps its own index, so a drag on this slider writes only level i.
            bands[i].setOnSeekBarChangeListener(new LevelListener(i));
        }
        bass = (SeekBar) findViewById(R.id.equalizer_bass);
        // Bass uses level index 8, not the next free index 7.
        bass.setProgress(levels[8]);
        bass.setOnSeekBarChangeListener(new LevelListener(8));

        store = new EqualizerStore(this);
        // Called with the store before the query, so the cursor is read after that call returns.
        PlayQueueActivity.populateEqualizerPresets(store);
        presets = store.query();
        final Spinner spinner = (Spinner) findViewById(R.id.equalizer_presets);
        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_spinner_item, presets, new String[]{"name"},
                new int[]{android.R.id.text1}, 0);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Without this skip, opening the screen would apply the first preset and overwrite
                // the stored levels.
                if (!presetShown) {
                    presetShown = true;
                    return;
                }
                applyPreset(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Stores the preset's levels and moves the sliders to them.
     */
    private void applyPreset(int position) {
        // An out-of-range position leaves both the stored levels and the sliders unchanged.
        if (!presets.moveToPosition(position)) {
            return;
        }
        for (int i = 0; i < bands.length; i++) {
            // Columns are looked up by the names in EqualizerStore.BANDS; a missing column makes
            // getColumnIndexOrThrow throw IllegalArgumentException.
            final int level = presets.getInt(presets.getColumnIndexOrThrow(EqualizerStore.BANDS[i]));
            settings.setLevel(i, level);
            // setProgress from code reaches LevelListener with fromUser false, so the level is not
            // stored twice and applyEffects runs only once, after the loop.
            bands[i].setProgress(level);
        }
        final int strength = presets.getInt(presets.getColumnIndexOrThrow("bass"));
        settings.setLevel(8, strength);
        bass.setProgress(strength);
        applyEffects();
    }

    /**
     * Sends only the on/off flag; the levels go through what setLevel has already stored.
     */
    private void applyEffects() {
        PlaybackController.pushSetting("equalizer", AppSettings.isEqualizerOn(this));
    }

    private final class LevelListener implements SeekBar.OnSeekBarChangeListener {
        private final int index;

        LevelListener(int index) {
            this.index = index;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are stored; the setProgress calls in onCreate and applyPreset arrive
            // here with fromUser false.
            if (fromUser) {
                settings.setLevel(index, progress);
                applyEffects();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The cursor is closed before the store it was queried from.
        presets.close();
        store.close();
        super.onDestroy();
    }
}
