/*
 * Stores and reads the app's user settings through Android shared preferences. Two stores are
 * used: a private file named "ignore", reached through static methods that take a Context, and the
 * default preferences, reached through a single instance made by getInstance and the getString2,
 * getBoolean2 and getInt helpers inherited from AppPreferences. The "ignore" file holds the
 * equalizer flag, the starting directory and two delimited text lists, of ignored song paths and
 * of excluded folders, which are appended to, parsed and pruned here. Most getters fall back to a
 * fixed default when a key is absent or its text does not parse as an integer. The static colour
 * readers use the shared instance, so getInstance must have run first.
 */
package us.syvitro.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import us.syvitro.R;
import us.syvitro.PurchasePrompt;
import us.syvitro.activities.BaseActivity;
import us.syvitro.model.CheckableItem;
import us.syvitro.model.Song;

/**
 * Application settings backed by shared preferences.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class AppSettings extends AppPreferences {

    /**
     * Defaults for the matching is* getters below, so each switch's starting value is defined in
     * one place.
     */
    public static final Boolean DEFAULT_OFF = false;

    public static final Boolean DEFAULT_PAUSE_ON_PHONE_CALL = true;

    public static final Boolean DEFAULT_RESUME_AFTER_PHONE_CALL = true;

    public static final Boolean DEFAULT_IGNORE_OTHER_APPS = false;

    public static final Boolean DEFAULT_PAUSE_ON_FOCUS_LOST = true;
    
    /**
     * Resolved once when the class loads; getInitialDir returns it until a directory has been
     * saved.
     */
    public static final String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    
    public static boolean isTestMode() {
        return false;
    }

	/**
	 * Maps a tab id to its title string for getTabs. SparseIntArray.get returns 0 for an id with
	 * no entry, so ids outside 0 to 6 get title id 0.
	 */
	private static final SparseIntArray tabTitleIds = new SparseIntArray();
	static {
		tabTitleIds.put(0, R.string.tab_title_0);
		tabTitleIds.put(1, R.string.tab_title_1);
		tabTitleIds.put(2, R.string.tab_title_2);
		tabTitleIds.put(3, R.string.tab_title_3);
		tabTitleIds.put(4, R.string.tab_title_4);
		tabTitleIds.put(5, R.string.tab_title_5);
		tabTitleIds.put(6, R.string.tab_title_6);
	}
    
	public static boolean isEqualizerOn(Context c)
	{
		// Mode 0 is Context.MODE_PRIVATE, used for every access to the "ignore" file.
		return c.getSharedPreferences("ignore", 0).getBoolean("equalizer", false);
	}
	
	public static void setEqualizer(Context c, Boolean onOff)
	{
		// commit writes synchronously, so the new value is stored when this returns.
		c.getSharedPreferences("ignore", 0).edit().putBoolean("equalizer", onOff).commit();
	}
    /**
     * When isPro is false, appends the song's file path plus a trailing comma to "ignoreall"; when
     * true it only shows the purchase prompt and stores nothing. Example: "" becomes "/a.mp3," and
     * then "/a.mp3,/b.mp3,". Nothing checks for duplicates, so the same path can be appended
     * twice.
     */
    public static void ignoreItem(Song s, Context c, boolean isPro)
    {
    	if(!isPro) {
    		String url = c.getSharedPreferences("ignore", 0).getString("ignoreall", "");
    		System.out.println(url);
    		String entry = String.format("%s,", s.getFilePath());
    		System.out.println(entry);
    		url = url.concat(entry);
    		SharedPreferences.Editor editor = c.getSharedPreferences("ignore", 0).edit();
    		editor.putString("ignoreall", url);
    		editor.commit();
    	} else {
    		PurchasePrompt.showPrompt(c);
    	}
    	
    }
    
    // excluded folders are stored as "folder%," entries
    public static void addExcluded(String folder, Context c)
    {
		// Each folder is followed by "%,", so adding "/m" then "/n" to an empty value gives
		// "/m%,/n%,". An existing entry is appended again.
		String url = c.getSharedPreferences("ignore", 0).getString("excluded", "");
		System.out.println(url);
		String entry = folder + "%,";
		System.out.println(entry);
		url = url.concat(entry);
		SharedPreferences.Editor editor = c.getSharedPreferences("ignore", 0).edit();
		editor.putString("excluded", url);
		editor.commit();
    }
    
    public static String getIgnoredList(Context c)
    {
    	return c.getSharedPreferences("ignore", 0).getString("ignoreall", "");
    }

    public static String getInitialDir(Context c)
    {
    	return c.getSharedPreferences("ignore", 0).getString("initial_dir", externalStorageDir);
    }
    
    public static void setInitialDir(Context c, String value)
    {
    	SharedPreferences.Editor editor = c.getSharedPreferences("ignore", 0).edit();
    	editor.putString("initial_dir", value);
    	editor.commit();
    }
    
    /**
     * Cuts the final comma and splits on commas. Example: "/a.mp3,/b.mp3," gives [/a.mp3, /b.mp3].
     * Returns null when the key is absent and also when the text is shorter than two characters,
     * such as "" after every entry has been removed.
     */
    public static ArrayList<String> getIgnoredItems(Context c)
    {
    	String array;
    	String[] arrayList;
    	ArrayList<String> ignoredItems = null;
    	array = c.getSharedPreferences("ignore", 0).getString("ignoreall", null);
    	if(array!=null)
    	{
    		if(array.length()<2)
    			return null;
    		arrayList = (array.subSequence(0, array.length()-1)).toString().split(",");
    		ignoredItems = new ArrayList<String> (Arrays.asList(arrayList));
    	}
    	return ignoredItems;
    }

    public static ArrayList<String> getExcludedFolders(Context c)
    {
    	String array;
    	String[] arrayList;
    	ArrayList<String> ignoredItems = null;
    	array = c.getSharedPreferences("ignore", 0).getString("excluded", null);
    	if(array!=null)
    	{	
    		if(array.length()<3)
    			return null;
    		// Cuts the trailing two-character "%," and splits on "%,". Example: "/m%,/n%," becomes
    		// "/m%,/n" and then [/m, /n]. The length check lets a single short entry such as "x%,"
    		// (three characters) through.
    		arrayList = (array.subSequence(0, array.length()-2)).toString().split("%,");
    		ignoredItems = new ArrayList<String> (Arrays.asList(arrayList));
    	}
    	return ignoredItems;
    }
    
    /**
     * Cuts only the last character and splits on single commas, so each element keeps its "%".
     * Example: "/m%,/n%," becomes "/m%,/n%" and then [/m%, /n%]. A non-null addPath is added as
     * one more element, "addPath%". When the key is absent or shorter than two characters, null is
     * returned and addPath is not included.
     */
    public static String[] getExcludedPaths(Context c, String addPath)
    {
    	String array;
    	String[] arrayList=null;
    	array = c.getSharedPreferences("ignore", 0).getString("excluded", null);
    	if(array!=null)
    	{	
    		if(array.length()<2)
    			return null;
    		array = (array.subSequence(0, array.length()-1)).toString();
    		if(addPath!=null) {
    			array = array + "," + addPath + "%";
    		}
    		arrayList = array.split(",");
    	}
    	return arrayList;
    }

    /**
     * Removes every entry equal to ignoredEntry, with its comma. Nothing is written when the key
     * is absent.
     */
    public static void removeIgnored(String ignoredEntry, Context c)
    {
    	String oldIgnoredList;
    	SharedPreferences preferences;
    	preferences = c.getSharedPreferences("ignore", 0);
    	oldIgnoredList = preferences.getString("ignoreall", null);

    	if(oldIgnoredList!=null)
    	{	
    		String newIgnoredList;
    		// The lookbehind (?<![^,]) matches only at the start of the text or right after a
    		// comma, so only whole entries are removed. Pattern.quote makes characters in the path
    		// literal. Example: removing "/a.mp3" from "/a.mp3,/b.mp3," leaves "/b.mp3,", while
    		// "/x/a.mp3," is left untouched.
    		newIgnoredList = oldIgnoredList.replaceAll("(?<![^,])" + Pattern.quote(ignoredEntry + ","), "");
    		System.out.println(newIgnoredList);
    		SharedPreferences.Editor edit = preferences.edit();
    		edit.putString("ignoreall", newIgnoredList);
    		edit.commit();
    	}
    }
    
    /**
     * Removes every entry equal to folder, with its comma.
     */
    public static void removeExcluded(String folder, Context c)
    {
    	String oldIgnoredList;
    	SharedPreferences preferences;
    	preferences = c.getSharedPreferences("ignore", 0);
    	oldIgnoredList = preferences.getString("excluded", null);

    	if(oldIgnoredList!=null)
    	{	
    		String newExcludedList;
    		// Uses the same entry-boundary rule as removeIgnored, matching the given folder text
    		// followed by a comma against the "excluded" value.
    		newExcludedList = oldIgnoredList.replaceAll("(?<![^,])" + Pattern.quote(folder + ","), "");
    		System.out.println(newExcludedList);
    		SharedPreferences.Editor edit = preferences.edit();
    		edit.putString("excluded", newExcludedList);
    		edit.commit();
    	}
    }

    /**
     * Stored as text; getServiceTimeout converts it to a number.
     */
    public final String getServiceTimeoutPref() {
        return getString2("service_timeout", "1");
    }
    
    public final int getServiceTimeout() {
    	int timeout;
    	try {
    		timeout = Integer.parseInt(getServiceTimeoutPref());
    		Log.e("TIMEOUT", String.valueOf(timeout));
    	} catch(NumberFormatException e) {
    		// Text that does not parse, including "", falls back to 1, the same as the stored
    		// default.
    		timeout = 1;
    	}
    	return timeout;
    }
    
    public final int getDefaultPage() {
    	int page;
    	try {
    		// A missing key and text that does not parse both give 7.
    		page = Integer.parseInt(getString2("default_page", "7"));
    	} catch(NumberFormatException e) {
    		page = 7;
    	}
    	return page;
    }
    
    /**
     * Modes 0 to 5 select which key to read, each with its own default digit. The text goes to
     * parseIntOrDefault with mode as the fallback. Example: an unset "swipe_gesture" (mode 4)
     * gives 0, not 4. Any other mode reads no key and passes "" with mode as the fallback.
     */
    public final int getSwipeMode(int mode)
    {
    	String modeString;
    	switch(mode) {
    	case 0:
    		modeString = getString2("left_to_right", "0");
    		break;
    	case 1:
    		modeString = getString2("right_to_left", "1");
    		break;
    	case 2:
    		modeString = getString2("top_to_bottom", "2");
    		break;
    	case 3:
    		modeString = getString2("bottom_to_top", "3");
    		break;
    	case 4:
    		modeString = getString2("swipe_gesture", "0");
    		break;
    	case 5:
    		modeString = getString2("swipe_gesture_right", "2");
    		break;
    	default:
    		modeString = "";
    		break;
    	}
		return parseIntOrDefault(modeString, mode);
    }

    public final boolean isUseMutedColor()
    {
    	return getBoolean2("use_muted_color", DEFAULT_OFF);
    }
    
    public final boolean isShake()
    {
    	return getBoolean2("shake", DEFAULT_OFF);
    }

    public final boolean isLockscreenEnabled() {
    	return getBoolean2("enable_lockscreen", true);
    }
    
    public final static boolean supportsFeature() {
		return true;
	}

    public final boolean isPreferEmbedded() {
    	return getBoolean2("prefer_embedded", DEFAULT_OFF);
    }
    
    public final boolean isPauseOnDisconnect() {
    	return getBoolean2("pause_on_disconnect", true);
    }
    
    public final boolean isSupportPlugin() {
    	return getBoolean2("support_plugin", true);
    }
    
    public final boolean isFlipToPause() {
    	return getBoolean2("flip_to_pause", DEFAULT_OFF);
    }

    public final boolean isResumeOnConnect()
    {
        return getBoolean2("resume_on_connect", true);
    }

    public final boolean isObeyHeadset()
    {
        return getBoolean2("obey_headset", true);
    }

    public final boolean isLetterPlaceholder()
    {
    	return getBoolean2("letter_placeholder", DEFAULT_OFF);
    }
    
    public final boolean isShowAllAudio() {
    	return getBoolean2("show_all_audio", DEFAULT_OFF);
    }

    public final boolean isPauseOnPhoneCall()
    {
        return getBoolean2("pause_on_phone_call", DEFAULT_PAUSE_ON_PHONE_CALL);
    }

    public final boolean isPreviousEnabled()
    {
        return getBoolean2("previous", DEFAULT_OFF);
    }

    public final boolean isPauseOnFocusLost()
    {
        return getBoolean2("pause_on_focus_lost", DEFAULT_PAUSE_ON_FOCUS_LOST);
    }

    public final boolean isResumeAfterPhoneCall()
    {
        return getBoolean2("resume_after_phone_call", DEFAULT_RESUME_AFTER_PHONE_CALL);
    }

    public final boolean isAlbumArtColorPlayer()
    {
        return getBoolean2("album_art_color_player", true);
    }

    public final boolean isIgnoreOtherApps()
    {
        return getBoolean2("ignore_other_apps", DEFAULT_IGNORE_OTHER_APPS);
    }

    public final boolean isShowTotalTracks() {
        // isProVersion is checked first, so outside the pro version this returns false without
        // reading the stored flag.
        return isProVersion() && getBoolean2("show_total_tracks", true);
    }

    /**
     * The preference holds "id:flag" pairs separated by ";", with flag "y" meaning checked.
     * Example: "0:y;1:n;2:y" with onlyActive true gives items 0 and 2, in stored order. The
     * default lists seven tabs (0 to 6) when paid is false and six (0 to 5) when it is true.
     */
    public final List<CheckableItem> getTabs(boolean onlyActive, boolean paid) {
        List<CheckableItem> tabs = new ArrayList<>();

        String tabPref;

        try {
        	if(!paid) {
        		tabPref = getString2("choose_tab", "0:y;1:y;2:y;3:y;4:y;5:y;6:y");
        	} else {
        		tabPref = getString2("choose_tab", "0:y;1:y;2:y;3:y;4:y;5:y");
        	}
        } catch (Exception e) {
            // If reading the preference throws, every default tab is used as active.
            e.printStackTrace();
        	// fall back to all tabs active
            if(!paid)
            {
                tabPref = "0:y;1:y;2:y;3:y;4:y;5:y;6:y";
            } else {
                tabPref = "0:y;1:y;2:y;3:y;4:y;5:y";
            }
        }

        String[] array = tabPref.split(";");

        for (String item : array) {
            String[] tab = item.split(":");

            try {
                // A pair that does not split into exactly two parts is skipped without a log
                // entry. A non-numeric id throws inside the try block and is logged, so one bad
                // pair does not drop the rest.
                if (tab.length == 2) {
                    int id = Integer.parseInt(tab[0]);
                    boolean selected = "y".equals(tab[1]);
                    CheckableItem checkableItem = new CheckableItem(id, tabTitleIds.get(id), selected);

                    if (!onlyActive) {
                        tabs.add(checkableItem);
                    } else if (checkableItem.isChecked()) {
                        tabs.add(checkableItem);
                    }

                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
            }
        }

        return tabs;
    }
    
    /**
     * Only a stored 0 counts as enabled. An unset key reads 5 in the pro version and 3 otherwise,
     * so it is never enabled. Both branches apply the same test and differ only in that default.
     */
    public final boolean isTabEnabled(String key)
    {
    	int tabValue;
    	boolean enabled;
    	if(isProVersion())
    	{
    		tabValue = getInt(key, 5);
    		enabled = tabValue == 0;
    	} else
    	{
    		tabValue = getInt(key, 3);
    		enabled = tabValue == 0;
    	}
    	return enabled;
    }
    
    public final boolean isTabActive(String key)
    {
    	int tabValue;
    	boolean active;
    	if(isProVersion())
    	{
    		tabValue = getInt(key, 5);
    	} else
    	{
    		tabValue = getInt(key, 3);
    	}
    	// Values 1, 2 and 3 count as active. An unset key is therefore active outside the pro
    	// version (default 3) but not in it (default 5).
    	active = tabValue == 1 || tabValue == 3 || tabValue == 2;
    	return active;
    }
    
    /**
     * Uses the same defaults as isTabEnabled and isTabActive.
     */
    private int getTabValue(String key)
    {
    	if(isProVersion()) {
    		return getInt(key, 5);
    	} else {
    		return getInt(key, 3);
    	}
    }

	public final int getTabLabelRes(String key, boolean alreadyInvertColor) {
		int tabValue = getTabValue(key);

		// Values 0 to 5 select a drawable, using its inverse variant when the app-wide inversion
		// is on or the caller says colours are already inverted. Any other value keeps tab_mode_1,
		// which is the non-inverse drawable even when inversion is on.
		int resId = R.drawable.tab_mode_1;
		switch (tabValue) {
			case 0:
				resId = BaseActivity.isColorInverted() || alreadyInvertColor ? R.drawable.tab_mode_0_inverse : R.drawable.tab_mode_0;
				break;
			case 1:
				resId = BaseActivity.isColorInverted() || alreadyInvertColor ? R.drawable.tab_mode_1_inverse : R.drawable.tab_mode_1;
				break;
			case 2:
				resId = BaseActivity.isColorInverted() || alreadyInvertColor ? R.drawable.tab_mode_2_inverse : R.drawable.tab_mode_2;
				break;
			case 3:
				resId = BaseActivity.isColorInverted() || alreadyInvertColor ? R.drawable.tab_mode_3_inverse : R.drawable.tab_mode_3;
				break;
			case 4:
				resId = BaseActivity.isColorInverted() || alreadyInvertColor ? R.drawable.tab_mode_4_inverse : R.drawable.tab_mode_4;
				break;
			case 5:
				resId = BaseActivity.isColorInverted() || alreadyInvertColor ? R.drawable.tab_mode_5_inverse : R.drawable.tab_mode_5;
				break;
		}

		return resId;
	}

    public final boolean isLoadAlbumArt()
    {
        return getBoolean2("load_album_art", true);
    }

    public final String getArtistSortOrder() {
        return getString2("artist_sort_order", "artist_key");
    }

    public final String getAlbumSongSortOrder() {
        return getString2("album_song_sort_order", "track, title_key");
    }

    public final String getSongSortOrder() {
        return getString2("song_sort_order", "title_key");
    }

    public final boolean isTabUsed(String key)
    {
        // "use" is one key shared by all tabs, so turning it off makes every tab unused whatever
        // its value.
        return getTabValue(key)!= 0 &&  getBoolean2("use", true);
    }
    
    /**
     * value is the preference key. The default column count depends on the screen: 6 for a large
     * screen in landscape, 4 for a large screen in portrait, 4 for other screens in landscape and
     * 3 for other screens in portrait.
     */
    public final int getLayoutMode(Context context, String value)
    {
    	 int defaultValue;
    	 if (SystemUtils.isLargeScreen(context))
         {
             defaultValue = SystemUtils.isLandscape(context) ? 6 : 4;
         }
         else
         {
             defaultValue = SystemUtils.isLandscape(context) ? 4 : 3;
         }

         return getInt(value, defaultValue);
    	
    }

    /**
     * Private, so getInstance is the only way to build one. The preferences come from the
     * application context, while the three colours are resolved once from the context passed to
     * this constructor.
     */
    private AppSettings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        BLUE_COLOR = android.support.v4.content.ContextCompat.getColor(context, R.color.blue);
        CYAN_COLOR = android.support.v4.content.ContextCompat.getColor(context, R.color.cyan);
        DARK_THEME_COLOR = android.support.v4.content.ContextCompat.getColor(context, R.color.dark_theme_default);
    }

    public final void setAlbumArtist(boolean isAlbumArtist) { setBoolean("album_artist", isAlbumArtist); }

    public final boolean isArtworkCacheEnabled() {
        return getBoolean2("artwork_cache", true);
    }

    /**
     * Random continuation is pushed to the service only while this is on as well.
     */
    public final boolean isAutoPlayEnabled() {
        return getBoolean2("auto_play", true);
    }

    /**
     * The theme colour, which tints the notification's default artwork.
     */
    public final int getArtworkTintColor() {
        return getThemeColor(BaseActivity.isDarkTheme());
    }

    public final boolean isCrossFade() {
        return isProVersion() && getBoolean2("cross_fade", false);
    }

    public final int getCrossFadeDuration() {
    	int crossfade;
    	String crossFadePref = getString2("cross_fade_duration", "1000");
    	try {
    		// A missing key and text that does not parse both give 1000.
    		crossfade = Integer.parseInt(crossFadePref);
    		Log.e("theme", String.valueOf(crossfade));
    	} catch(NumberFormatException e) {
    		crossfade = 1000;
    	}
    	return crossfade;
    }
    
    public final String getSinglePressValue() {
    	return getString2("single_press", "0");
    }
    
    public final int getSinglePressAction() {
    	// All three press actions fall back to 0 when their text does not parse, although the
    	// stored defaults for double and triple press are "1" and "2".
    	return SystemUtils.parseIntOr(getSinglePressValue(), 0);
    }
    
    public final String getDoublePressValue() {
    	return getString2("double_press", "1");
    }
    
    public final int getDoublePressAction() {
    	return SystemUtils.parseIntOr(getDoublePressValue(), 0);
    }

    public final String getTriplePressValue() {
    	return getString2("triple_press", "2");
    }
    
    public final int getTriplePressAction() {
    	return SystemUtils.parseIntOr(getTriplePressValue(), 0);
    }

    /**
     * Set by the first getInstance call and never replaced afterwards.
     */
    private static AppSettings instance;

    /**
     * Static reads of the colour settings, for callers that hold no context. They need an instance
     * from getInstance.
     */
    public static int refreshTheme() {
        return instance.getBaseTheme();
    }

    public static boolean isStatusBarColored() {
        return instance.getBoolean2("tinted_status_bar", true);
    }

    public static int refreshColors() {
        // Reads the dark-theme flag at call time, so the colour follows the theme that is
        // currently active.
        return instance.getThemeColor(BaseActivity.isDarkTheme());
    }

    /**
     * Only the first call's context is used to build the instance; contexts passed to later calls
     * are ignored.
     */
    public final static AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }

        return instance;
    }
}
