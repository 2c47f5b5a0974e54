/*
 * Static helpers for an Android app: API-level checks, drawable, toast and tooltip styling, screen
 * and network queries, and file access on removable storage through the Storage Access Framework.
 * For storage, getSdCardDocument reads a tree URI saved under "external_sd_uri". findDocument then
 * maps a file's canonical path onto that tree, using findStorageRoot and getExternalStorageRoots
 * to find the volume root. copyDocumentToFile and copyFileToDocument move bytes between a
 * DocumentFile and a plain File through copyStream, and createTempFile supplies the cache-side
 * file. showFolderPickerDialog starts the tree picker with request code 100, so its result arrives
 * in the activity's onActivityResult under that code.
 */
package us.syvitro.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.syvitro.activities.BaseActivity;
import us.syvitro.R;

public final class SystemUtils {

    /**
     * Public and non-final, so any code in the process can change this value from its default of
     * 300.
     */
    public static float slideDistance = 300.0F;

    /**
     * From API 21 this returns a RippleDrawable in the given color with no content layer and an
     * oval mask, so the ripple is clipped to a circle. Below 21, a StateListDrawable shows the
     * solid color while pressed, focused or activated and is transparent otherwise.
     */
    public static Drawable createRippleBackground(int backgroundColor) {
        ColorStateList list = ColorStateList.valueOf(backgroundColor);
        Drawable mask;
        if (Build.VERSION.SDK_INT >= 21) {
            float[] outerRadius = new float[8];
            Arrays.fill(outerRadius, (float) 3);
            ShapeDrawable maskDrawable = new ShapeDrawable(new OvalShape());
            maskDrawable.getPaint().setColor(backgroundColor);
            mask = new RippleDrawable(list, null, maskDrawable);
        } else {
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(backgroundColor));
            background.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(backgroundColor));
            background.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(backgroundColor));
            // The empty state set matches every state, so it must be added last: StateListDrawable
            // uses the first matching entry, and putting it earlier would hide the colored states.
            background.addState(new int[0], new ColorDrawable(0));
            mask = background;
        }
        return mask;
    }

    /**
     * Each of these checks compares SDK_INT with a fixed level (16 here, then 9, 11, 8, 14, 18, 19
     * and 21 below) and is true on that release and any later one.
     */
    public static final boolean isJellyBean() {
        return Build.VERSION.SDK_INT >= 16;
    }

    public static final boolean isGingerbread() {
        return Build.VERSION.SDK_INT >= 9;
    }

    public static final boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= 11;
    }

    public static final boolean isFroyo() {
        return Build.VERSION.SDK_INT >= 8;
    }

    public static final boolean isIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= 14;
    }

    public static final boolean isJellyBeanMr2() {
        return Build.VERSION.SDK_INT >= 18;
    }

    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= 21;
    }

    /**
     * Does nothing below API 21. Otherwise it shows a themed dialog that names the inaccessible
     * directory, and its positive button launches the system folder picker.
     */
    @TargetApi(21)
    public static void showFolderPickerDialog(final AppCompatActivity activity, String inaccessibleDirectory) {
        if (SystemUtils.isLollipop()) {
            final Fragment fragment = null;
            DialogHelper.PositiveCallback callback = new DialogHelper.PositiveCallback() {
                @Override
                public void onPositive() {
                    try {
                        // ACTION_OPEN_DOCUMENT_TREE lets the user grant access to a whole
                        // directory tree. Any failure to start it, such as a device with no picker
                        // activity, is only printed.
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        if (fragment != null) {
                            fragment.startActivityForResult(intent, 100);
                        } else {
                            activity.startActivityForResult(intent, 100);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(activity);
            // The dialog theme follows the app's dark-theme flag, so it matches the activity.
            com.afollestad.materialdialogs.Theme theme = BaseActivity.isDarkTheme() ? com.afollestad.materialdialogs.Theme.DARK : com.afollestad.materialdialogs.Theme.LIGHT;
            builder.title(R.string.storage_access_title);
            builder.content(activity.getString(R.string.storage_access_message, inaccessibleDirectory));
            builder.positiveText(R.string.select_folder);
            builder.negativeText(R.string.cancel);
            builder.onPositive(new PositiveCallbackListener(callback));
            builder.onNegative(new NoOpDialogListener(callback));
            builder.theme(theme);
            builder.show();
        }
    }

    /**
     * The low four bits of screenLayout hold the size class, so this is true for both large and
     * xlarge screens; for example, an xlarge value of 4 passes the >= 3 test.
     */
    public static final boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & 0x0f) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static final boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns false for a null context or when there is no active network. Wi-Fi is allowed
     * whenever it is connected or connecting. Mobile and every other network type count only when
     * the only_on_wifi setting is false.
     */
    public static final boolean isNetworkAllowed(Context context) {
        boolean isAllowed = false;
        if (context != null) {
            // The setting defaults to true, so on a fresh install only Wi-Fi is allowed.
            boolean onlyWifi = AppSettings.getInstance(context).getBoolean2("only_on_wifi", true);
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                final int networkType = activeNetwork.getType();
                if (networkType == ConnectivityManager.TYPE_WIFI) {
                    isAllowed = activeNetwork.isConnectedOrConnecting();
                } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                    if (!onlyWifi) {
                        // we do allow it
                        isAllowed = activeNetwork.isConnectedOrConnecting();
                    }
                } else {
                    if (!onlyWifi) {
                        // we do allow it
                        isAllowed = activeNetwork.isConnectedOrConnecting();
                    }
                }
            }
        }
        return isAllowed;
    }

    /**
     * Returns the first secondary volume root that the file's canonical path starts with, or null.
     * An IOException while resolving the path is printed, and the next root is tried.
     */
    private static String findStorageRoot(Context context, File file) {
        if (context != null && file != null) {
            String[] externalRoots = getExternalStorageRoots(context);

            int index = 0;
            while (index < externalRoots.length) {
                try {
                    if (file.getCanonicalPath().startsWith(externalRoots[index])) {
                        return externalRoots[index];
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                index++;
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Builds the list of removable-volume roots. It takes the app's external files dirs for type
     * "external" and skips the primary one, which getExternalFilesDir returns, so only secondary
     * volumes remain.
     */
    @TargetApi(19)
    private static String[] getExternalStorageRoots(Context context) {
        List roots = new ArrayList();
        for (File file : context.getExternalFilesDirs("external")) {
            // Entries can be null when a volume is unavailable, so they are skipped.
            if (file != null && !file.equals(context.getExternalFilesDir("external"))) {
                // The root is everything before "/Android/data"; for example,
                // "/storage/sdcard1/Android/data/<pkg>/files/external" gives "/storage/sdcard1".
                int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                if (index >= 0) {
                    String rootPath = file.getAbsolutePath().substring(0, index);

                    try {
                        // The root is canonicalized so that the prefix test in findStorageRoot
                        // compares canonical paths with canonical paths. If that fails, the raw
                        // path is kept.
                        rootPath = (new File(rootPath)).getCanonicalPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    roots.add(rootPath);
                }
            }
        }

        return (String[]) roots.toArray(new String[0]);
    }

    /**
     * Walks the granted tree one path segment at a time, from the volume root down to the file. It
     * returns null when the file is on no secondary volume or when any segment has no child with
     * exactly that name.
     */
    private static DocumentFile findDocument(Context context, File file, String sdCardTreeUriString) {
        DocumentFile folder = null;
        String sdCardRoot = findStorageRoot(context, file);
        if (sdCardRoot != null) {
            try {
                // The +1 also skips the separator after the root: with root "/storage/sdcard1" and
                // file "/storage/sdcard1/Music/a.mp3" the relative path is "Music/a.mp3", so the
                // loop visits "Music" and then "a.mp3".
                String relativePath = file.getCanonicalPath().substring(sdCardRoot.length() + 1);
                folder = DocumentFile.fromTreeUri(context, Uri.parse(sdCardTreeUriString));

                for (String fileName : relativePath.split("\\/")) {
                    // Each level is a linear scan of listFiles with a case-sensitive name match,
                    // so the cost grows with the size of every directory on the path.
                    DocumentFile[] files = folder.listFiles();
                    DocumentFile targetFile = null;

                    for (DocumentFile childFile : files) {
                        if (fileName.equals(childFile.getName())) {
                            targetFile = childFile;
                            break;
                        }
                    }

                    if (targetFile == null) {
                        return null;
                    }

                    folder = targetFile;
                }
            } catch (IOException ignored) {
            }
        }

        return folder;
    }

    public static DocumentFile getSdCardDocument(Context context, File file) {
        AppSettings appSettings = AppSettings.getInstance(context);
        // Null when no tree has been saved under this key.
        String sdCardTreeUriString = appSettings.getString2("external_sd_uri", null);
        return findDocument(context, file, sdCardTreeUriString);
    }

    /**
     * Copies a document's bytes over a plain file. It proceeds only when all three arguments are
     * non-null and both ends are readable and writable, which also means the destination file must
     * already exist. It returns true after a full copy and false on any Throwable, and both
     * streams are closed in finally on every path.
     */
    public static boolean copyDocumentToFile(Context context, DocumentFile doc, File file) throws IOException {
        if (context != null && doc != null && file != null &&
                doc.canRead() && doc.canWrite() && file.canRead() && file.canWrite()) {

            OutputStream output = null;
            InputStream input = null;

            try {
                // FileOutputStream truncates the destination, so a failed copy can leave it partly
                // written.
                output = new FileOutputStream(file);
                input = context.getContentResolver().openInputStream(doc.getUri());
                // The content resolver can return a null stream for a URI it cannot open, and that
                // is reported as false.
                if (input == null) {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                        }
                    }

                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                        }
                    }

                    return false;
                }
                copyStream(input, output);
            } catch (Throwable ignored) {
                return false;
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                    }
                }

                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                    }
                }

            }
            return true;
        }
        return false;
    }

    /**
     * Returns an empty file named tempMusicFile.<extension> in the cache dir, or null on any
     * failure. For example, "mp3" gives "<cache>/tempMusicFile.mp3". Because the name is fixed,
     * each call replaces the previous file with the same extension.
     */
    public static File createTempFile(Context context, String fileExtension) {
        if (context == null || fileExtension == null) {
            return null;
        }
        File cacheFolder = context.getCacheDir();
        if (cacheFolder == null || !cacheFolder.canWrite()) {
            return null;
        }
        File tempFile = new File(cacheFolder.getAbsolutePath() + File.separator + "tempMusicFile." + fileExtension);
        // An existing file is deleted first, because createNewFile returns false when the file
        // already exists.
        if (tempFile.exists() && !tempFile.delete()) {
            return null;
        }
        try {
            if (!tempFile.createNewFile()) {
                return null;
            }
        } catch (Throwable ignored) {
            return null;
        }
        return tempFile;
    }

    /**
     * Replaces a document with the contents of srcFile. It deletes the document and creates a new
     * one with the same MIME type and name in its parent folder, then copies the bytes. On success
     * the source file is deleted, and any Throwable during setup or copy returns false.
     */
    public static boolean copyFileToDocument(Context context, File srcFile, DocumentFile doc) {
        if (context != null && srcFile != null && doc != null &&
                srcFile.canRead() && srcFile.canWrite() && doc.canRead() && doc.canWrite()) {
            OutputStream output = null;
            InputStream input;
            try {
                DocumentFile folder = doc.getParentFile();
                String mimeType = doc.getType();
                String fileName = doc.getName();
                // The old document is removed before createFile so the new document can take the
                // same name. A null parent throws, and that is caught as a failure.
                if (folder.isDirectory() && (!doc.exists() || doc.delete())) {
                    output = context.getContentResolver().openOutputStream(folder.createFile(mimeType, fileName).getUri());
                    input = new FileInputStream(srcFile);
                    copyStream(input, output);
                } else {
                    return false;
                }
            } catch (Throwable ignored) {
                if (output != null) {
                    try {
                        output.close();
                    } catch (Throwable e) {
                    }
                }
                return false;
            }
            try {
                // The source file is consumed here: it is deleted once the copy has finished.
                input.close();
                srcFile.delete();
            } catch (Throwable ignored) {
            }
            try {
                if (output != null) {
                    output.close();
                }
            } catch (Throwable ignored) {
            }
            return true;
        }
        return false;
    }

    /**
     * Copies in 8 KB chunks until read returns -1. An IOException from read or write reaches the
     * caller, whose copy then fails.
     */
    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        final int BUFFER_SIZE = 8192;

        byte[] buf = new byte[BUFFER_SIZE];
        while (true) {
            int len = input.read(buf, 0, BUFFER_SIZE);
            if (len == -1) {
                return;
            }
            output.write(buf, 0, len);
        }
    }

    public static void showToast(Context context, String message, int duration) {
        Toast toast = Toast.makeText(context, message, duration);
        // The toast's default background is replaced with the app's primary color.
        toast.getView().setBackgroundColor(BaseActivity.primaryColor);
        toast.show();
    }

    public static void showToastResource(Context context, int messageId, int duration) {
        String message = context.getResources().getString(messageId);
        showToast(context, message, duration);
    }

    /**
     * Shows the view's content description as a short toast, horizontally centered on the view.
     * When the view's top is within 48dp of the screen top the tooltip goes below the view,
     * otherwise above it.
     */
    public static void showTooltip(View view) {
        int[] screenPos = new int[2];
        Rect displayFrame = new Rect();
        view.getLocationOnScreen(screenPos);
        view.getWindowVisibleDisplayFrame(displayFrame);
        Context context = view.getContext();
        int width = view.getWidth();
        int height = view.getHeight();
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // The x offset is measured from the screen's center to the view's center: with a screen
        // width of 1080 and a 100px view at x 900, refX is 950 and the offset is 950 - 540 = 410.
        int refX = screenPos[0] + width / 2;
        int referencePx = (int) (48 * context.getResources().getDisplayMetrics().density);
        // For example, at density 2 referencePx is 96, so a view whose top is at y 50 gets its
        // tooltip below.
        boolean showBelow = screenPos[1] < referencePx;

        Toast tooltip = Toast.makeText(context, view.getContentDescription(), Toast.LENGTH_SHORT);
        if (showBelow) {
            // Show below
            // Offsets are after decorations (e.g. status bar) are factored in
            tooltip.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    refX - screenWidth / 2, screenPos[1] - displayFrame.top + height);
        } else {
            // Show above
            tooltip.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                    refX - screenWidth / 2, displayFrame.bottom - screenPos[1]);

        }

        tooltip.show();
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform dimension by name; if it is not found the id is 0, and the height
        // stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Unparsable or null text gives the default of 1000.
     */
    public static int parseDuration(String text) {
        int result = 1000;
        try {
            result = Integer.parseInt(text);
            Log.e("dur", String.valueOf(result));
        } catch (NumberFormatException e) {
            result = 1000;
        }
        return result;
    }

    /**
     * Unparsable or null text gives defaultValue, so "abc" with a default of 5 returns 5.
     */
    public static int parseIntOr(String text, int defaultValue) {
        int result = 0;
        try {
            result = Integer.parseInt(text);
            Log.e("dur", String.valueOf(result));
        } catch (NumberFormatException e) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * API 23 and later.
     */
    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
