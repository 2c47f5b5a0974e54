/*
 * Base for settings screens. It opens a palette dialog for either the primary colour (type 0) or
 * the accent colour (any other type), preselected at the stored palette position, and forwards the
 * pick to abstract hooks that subclasses implement. The pro variant adds a second callback that is
 * routed to onColorReset. Back navigation, including the toolbar home button, pops the fragment
 * back stack first and only leaves the activity once that stack is empty.
 */
package us.syvitro.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.afollestad.materialdialogs.Theme;

import us.syvitro.ColorSelectorDialog;
import us.syvitro.ProColorSelectorDialog;
import us.syvitro.R;
import us.syvitro.util.AppSettings;

public abstract class BaseSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
    }

    /**
     * type selects both which stored position is preselected and which hook receives the result.
     * currentColor holds a palette position, not a colour value.
     */
    public final void showColorPicker(final int type) {
        Theme theme = isDarkTheme() ? Theme.DARK : Theme.LIGHT;

        int currentColor;

        if (type == 0) {
            currentColor = AppSettings.getInstance(this).getThemeColorPosition();
        } else {
            currentColor = AppSettings.getInstance(this).getAccentColorPosition();
        }

        ColorSelectorDialog colorSelector = new ColorSelectorDialog();

        colorSelector.showColorSelector(this,
                currentColor,
                new ColorSelectorDialog.ColorSelectionListener() {
                    @Override
                    public final void onColorSelected(int position, int selectedColor) {
                        if (type == 0) {
                            onPrimaryColorChanged(selectedColor, position);
                        } else {
                            onAccentColorChanged(selectedColor, position);
                        }
                    }
                },
                theme);
    }

    /**
     * Same flow as showColorPicker but with the pro dialog, whose listener has one more callback.
     */
    public final void showColorPickerWithReset(final int type) {
        Theme theme = isDarkTheme() ? Theme.DARK : Theme.LIGHT;
        int currentColor;

        if (type == 0) {
            currentColor = AppSettings.getInstance(this).getThemeColorPosition();
        } else {
            currentColor = AppSettings.getInstance(this).getAccentColorPosition();
        }

        ProColorSelectorDialog proColorSelectorDialog = new ProColorSelectorDialog();

        proColorSelectorDialog.showColorSelector(this,
                currentColor,
                new ProColorSelectorDialog.ColorSelectionListener() {
                    @Override
                    public final void onColorSelected(int position, int selectedColor) {
                        if (type == 0) {
                            onPrimaryColorChanged(selectedColor, position);
                        } else {
                            onAccentColorChanged(selectedColor, position);
                        }
                    }

                    @Override
                    public final void onBuyProRequested() {
                        // The dialog's buy-pro request is handled here as a colour reset.
                        onColorReset();
                    }
                },
                theme);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // home is routed through onBackPressed, so the up button pops settings sub-screens the
        // same way the back key does. The superclass result is still returned afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Read before popping, because popBackStack is asynchronous and the count would not yet
        // reflect the pop.
        int backStackEntryCount = fm.getBackStackEntryCount();
        if (backStackEntryCount == 0) {
            super.onBackPressed();
        } else {
            // pop the backstack
            fm.popBackStack();
            // With one entry the pop empties the stack, so the title goes back to the settings
            // title. With 2 entries, for example, one screen remains and the title stays as it is.
            if (backStackEntryCount == 1) {
                setTitle(R.string.action_settings);
            }
        }
    }

    /**
     * The listener receives (position, selectedColor), but these hooks take the colour first.
     * The call sites swap the order.
     */
    protected abstract void onPrimaryColorChanged(int selectedColor, int position);

    protected abstract void onAccentColorChanged(int selectedColor, int position);

    protected abstract void onColorReset();
}
