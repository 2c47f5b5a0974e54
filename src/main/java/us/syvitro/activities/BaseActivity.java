/*
 * Base activity that keeps the app-wide theme and colour state in static fields and applies it to
 * each screen's window, toolbar, status bar and navigation bar. It also routes storage permission
 * requests. onCreate applies the stored light or dark theme before the superclass runs. Subclasses
 * then call setContentView, initActionBar and setupStatusBarSpace in that order, because each step
 * reads views or state that the step before it set. reloadColors refreshes the static primary,
 * secondary and accent colours from AppSettings and pushes the accent into the dialog library's
 * ThemeSingleton. Permission results on request code 2 either notify the PermissionCallback or ask
 * again, and onResume replays a pending request.
 */
package us.syvitro.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.afollestad.materialdialogs.util.DialogUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import us.syvitro.R;
import us.syvitro.logger.DebugLog;
import us.syvitro.util.StoragePermissions;
import us.syvitro.util.AppSettings;
import us.syvitro.util.SystemUtils;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Static, so the chosen theme is shared by every activity in the process. 1 means dark and 0
     * means light, as applyTheme and isDarkTheme read it, and loadTheme overwrites it from
     * AppSettings.
     */
    public static int currentTheme = 1;
    
    /**
     * Process-wide colours read by activities and fragments alike. reloadColors and the colour
     * receiver in ToolbarFragmentActivity overwrite them, so these literals only hold until then.
     */
    public static int primaryColor = 0xFFFF0000;
    public static int accentColor = 0xFFFF0000;

    /**
     * The primary colour darkened, for dividers and ripples on primary-coloured bars.
     */
    public static int secondaryColor = 0xFFCC0000;

    /**
     * When a subclass sets this, the next onResume on Marshmallow or later shows the storage
     * permission dialog once and then clears the flag.
     */
    protected boolean permissionPending = false;

    // Holds the System UI status bar tint manager which is used to theme the status bar
    protected SystemBarTintManager tintManager;

    // Holds the view that fills the status bar area. On KitKat and above its height
    // is set to the status bar height
    protected View contentView;

    /**
     * Set in onCreate only when the activity itself implements PermissionCallback. Otherwise it
     * stays null, and null is what StoragePermissions receives.
     */
    private PermissionCallback permissionCallback;

    /**
     * Reads the base theme from settings into currentTheme and copies its dark/light state into
     * the dialog library's ThemeSingleton so dialogs match. The stored value is returned for
     * applyTheme's switch.
     */
    protected final int loadTheme() {
        currentTheme = AppSettings.getInstance(this).getBaseTheme();
        ThemeSingleton.get()
                .darkTheme = isDarkTheme();
        return currentTheme;
    }

    public static int getAccentColor() {
        return accentColor;
    }

    public static boolean isDarkTheme() {
        return currentTheme == 1;
    }

    public static boolean isLightTheme() {
        return !isDarkTheme();
    }

    /**
     * True when the primary colour is light, so icons drawn on it take their dark (inverse) form.
     */
    public static boolean isColorInverted() {
        // Relative luminance above 0.5 counts as light. White gives 1.0 and is inverted, while the
        // default 0xFFFF0000 gives about 0.21 and is not.
        return ColorUtils.calculateLuminance(primaryColor) > 0.5;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate so the selected style is in effect when AppCompat sets up
        // the window.
        applyTheme(this);
        super.onCreate(savedInstanceState);

        if (this instanceof PermissionCallback) {
            permissionCallback = (PermissionCallback) this;
        } else {
            DebugLog.logError("permission", "permission callback not implemented");
        }
    }

    /**
     * Passes the stored permission_denied flag, false when absent, to StoragePermissions along
     * with the callback, and returns whatever requestStoragePermission reports.
     */
    public final boolean showPermissionDialog() {
        return new StoragePermissions().requestStoragePermission(this,
                AppSettings.getInstance(this).getBoolean2("permission_denied", Boolean.valueOf(false)),
                permissionCallback);
    }

    /**
     * Lollipop and later only. With tinted_navigation_bar on (default true), the window draws its
     * own system bar backgrounds in the given colour. With it off the flag is cleared and the
     * system bar background is left to the system.
     */
    public final void applyNavigationBarColor(final int color) {
        if (SystemUtils.isLollipop()) {
            if (AppSettings.getInstance(this).getBoolean2("tinted_navigation_bar", Boolean.valueOf(true))) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setNavigationBarColor(color);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
        }
    }

    /**
     * Needs setContentView to have run, since setupToolbar looks the toolbar up by id. The action
     * bar colour can only be set after setSupportActionBar has installed the toolbar as the action
     * bar.
     */
    protected final void initActionBar() {
        setupToolbar();
        applyDefaultActionBarColor();
    }
    
    protected final void setupToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);

        // On KitKat and above the toolbar is pushed down by the status bar height through its top
        // margin. Toolbars whose layout params are not margin params are left untouched.
        if (SystemUtils.isKitKat() && toolbar.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) toolbar.getLayoutParams()).setMargins(0, SystemUtils.getStatusBarHeight(this), 0, 0);
            toolbar.requestLayout();
        }

        setSupportActionBar(toolbar);
    }

    protected final void setupStatusBarSpace(View statusBarSpaceView) {
        // Stored so applyContentBackground can recolour it later, so this method must run before
        // that one.
        contentView = statusBarSpaceView;
        // Only the height changes, which makes the view exactly as tall as the status bar on
        // KitKat and above.
        if (SystemUtils.isKitKat() && contentView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) contentView.getLayoutParams()).height = SystemUtils.getStatusBarHeight(this);
            contentView.requestLayout();
        }
        
        applyContentBackground();
    }

    /**
     * Sets the background of the status bar space view to the primary color and clears
     * the status bar tint.
     */
    protected final void applyContentBackground() {
        contentView.setBackgroundColor(primaryColor);

        if (tintManager != null) {
            // Tint colour 0 is fully transparent, so the status bar shows the space view's
            // primary-coloured background instead of a tint. In applyAccentColor this runs after
            // applyStatusBarColor and replaces the tint that call just set.
            tintManager.setStatusBarTintColor(0);
        }
    }

    protected final void setupActionBar(int primaryColor) {
        // Relies on the toolbar installed as the action bar by setupToolbar.
        ActionBar actBar = getSupportActionBar();
        actBar.setDisplayHomeAsUpEnabled(true);
        setActionBarColor(primaryColor);
    }

    protected void applyDefaultActionBarColor() {
        setupActionBar(primaryColor);
    }

    /**
     *
     * @return new theme color (primaryColor)
     */
    protected final int reloadColors(boolean colorPrivate) {
        // colorPrivate is passed straight to getThemeColor, so it selects which stored colour
        // becomes the primary colour.
        BaseActivity.primaryColor = AppSettings.getInstance(this).getThemeColor(colorPrivate);
        // Blends 20% black into each channel. For example, 0xFFFF0000 keeps alpha 255, and red
        // becomes 255 × 0.8 = 204, which gives 0xFFCC0000.
        BaseActivity.secondaryColor = ColorUtils.blendARGB(BaseActivity.primaryColor, Color.BLACK, 0.2f);

        // Only the non-private colour updates the overview entry, and only on Lollipop and later,
        // where TaskDescription exists.
        if (!colorPrivate && SystemUtils.isLollipop()) {
            // Set activity task description to change the app name and color in overview
            try {
                setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name),
                        ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.ic_main))
                                .getBitmap(),
                        BaseActivity.primaryColor));
            } catch (Exception e) {
                // Any failure here is logged, for example a launcher icon that is not a
                // BitmapDrawable and fails the cast. The accent and dialog colours below are still
                // set.
                e.printStackTrace();
            }
        }
        
        // All four dialog colour slots below are built from this one accent colour, so it has to
        // be read first.
        BaseActivity.accentColor = AppSettings.getInstance(this).getAccentColor();

        ThemeSingleton
                .get()
                .positiveColor = DialogUtils.getActionTextStateList(this, BaseActivity.accentColor);

        ThemeSingleton
                .get()
                .neutralColor = DialogUtils.getActionTextStateList(this,
                BaseActivity.accentColor);

        ThemeSingleton
                .get()
                .negativeColor = DialogUtils.getActionTextStateList(this, BaseActivity.accentColor);

        ThemeSingleton
                .get()
                .widgetColor = BaseActivity.accentColor;
        return BaseActivity.primaryColor;
    }

    /**
     * Applies the theme to the activity
     *
     * @param activity the activity the theme should be applied to
     * @return the theme that was applied
     */
    protected final int applyTheme(Activity activity) {
        // Values other than 0 and 1 fall to default. No style is set there, and ThemeSingleton
        // keeps the dark flag that loadTheme computed, which is false for those values.
        switch (loadTheme()) {
            case 0:
                ThemeSingleton.get()
                        .darkTheme = false;
                activity.setTheme(R.style.Theme_Launcher_Light_Actionbar);
                break;
            case 1:
                ThemeSingleton.get()
                        .darkTheme = true;
                activity.setTheme(R.style.Theme_Launcher_Dark_Actionbar);
                break;
            default:
                break;
        }

        return currentTheme;
    }

    public void setActionBarColor(final int color) {
        ActionBar actionBar = getSupportActionBar();

        AppSettings.getInstance(this);
        AppSettings.refreshTheme();
        // Applied as a flat ColorDrawable background on the action bar only. The status bar is not
        // touched here.
        actionBar.setBackgroundDrawable(new ColorDrawable(color));
    }

    public void updateStatusBarColor(final int color) {
        applyStatusBarColor(color);
    }

    /**
     * KitKat and later only. The tint manager is created once and then reused. The tint colour is
     * always set but is only shown when the status bar coloured setting is on, and the navigation
     * bar gets the same colour through applyNavigationBarColor.
     */
    public final void applyStatusBarColor(int color) {
        if (SystemUtils.isKitKat()) {
            if (tintManager == null) {
                tintManager = new SystemBarTintManager(this);
            }

            AppSettings.getInstance(this);
            boolean colored = AppSettings.isStatusBarColored();
            AppSettings.getInstance(this);
            AppSettings.refreshTheme();

            // Tint the status bar when the user has not turned it off
            tintManager.setStatusBarTintColor(color);
            tintManager.setStatusBarTintEnabled(colored);
            applyNavigationBarColor(color);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (permissionPending && SystemUtils.isMarshmallow()) {
            showPermissionDialog();
            permissionPending = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 2 is handled. Any other code has no effect beyond the superclass call.
        switch (requestCode) {
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (permissionCallback != null) {
                        permissionCallback.onPermissionGranted();
                    }

                } else {
                    // A cancelled request arrives with empty arrays. Like a denial, it leads to a
                    // new request with the denied flag set to true.
                    new StoragePermissions().requestStoragePermission(this, true,
                            permissionCallback);
                }

                // Runs after both branches, so the stored flag becomes true whether or not the
                // permission was granted, and the next showPermissionDialog passes true.
                AppSettings.getInstance(this).setBoolean("permission_denied", Boolean.valueOf(true));
                break;
        }
    }

    /**
     * Implemented by the activity itself to learn the outcome. onCreate detects it with
     * instanceof.
     */
    public interface PermissionCallback {
        void onPermissionGranted();

        void onPermissionDenied();
    }
}
