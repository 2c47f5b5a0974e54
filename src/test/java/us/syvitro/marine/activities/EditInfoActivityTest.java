/*
 * Opens the song details screen through MainActivity's song popup, then checks what the screen
 * loads, the pro gate on the art picker, and saving. setUp builds MainActivity, shows the popup
 * for one song, fires its details item, and builds EditInfoActivity from the intent that item
 * started. waitForTasks gives the loading, and later the save, both real time and looper time
 * before any field is read. The music is copied first so that a save rewrites the copy's tags.
 */
package us.syvitro.marine.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.musicplayers.musicplayers.R;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import us.syvitro.TestLibrary;
import us.syvitro.marine.Ui;
import us.syvitro.util.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditInfoActivityTest {

    /**
     * Holds the copied music, which is removed after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private EditInfoActivity edit;

    /** Opens "Details" from the song menu over a copy of the music, and waits for the tags and the art. */
    @Before
    public void setUp() throws InterruptedException, IOException {
        Ui.copyLibrary(temp);
        // Built directly rather than through Ui.main, so the drawer flag is not set for this
        // activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestLibrary.settle();
        // The container view serves only as the anchor for the song's popup.
        main.showPopup(main, main.findViewById(R.id.container), TestLibrary.song(main, "Morning Light"), 0);
        // Here the popup's content view is the ListView itself, so its adapter's menu is read
        // directly.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((MenuAdapter) ((ListView) popup.getContentView()).getAdapter()).getAdapterMenu()
                .performIdentifierAction(R.string.details, 0);
        // The started intent carries the chosen song, so the screen opens on "Morning Light".
        edit = Robolectric.buildActivity(EditInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitForTasks();
    }

    private void waitForTasks() throws InterruptedException {
        TestLibrary.settle();
        // Ten rounds of a 30 ms sleep and 250 ms of looper time give 300 ms of wall time and 2.5 s
        // of clock for the work to post its results and for those results to run.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    private String field(int id) {
        // Reads the field's current text, so the tests see exactly what was loaded or typed.
        return ((EditText) edit.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowTheSongsTagsLyricsAndArtWithoutSave() {
        assertEquals("Morning Light", edit.getSupportActionBar().getTitle());
        // The fields are joined with "|" so one assertion covers all seven; the producer here
        // reads "Unknown".
        assertEquals("Morning Light|Ada Tone|First Light|Ada Tone|Ambient|2019|Unknown",
                field(R.id.edit_title_field) + "|" + field(R.id.edit_artist_field) + "|" + field(R.id.edit_album_field)
                        + "|" + field(R.id.edit_album_artist_field) + "|" + field(R.id.edit_genre_field)
                        + "|" + field(R.id.edit_year_field) + "|" + field(R.id.edit_producer_field));
        // trim drops the whitespace around the lyrics but keeps the line break between their two
        // lines.
        assertEquals("Morning light on the water\nA single tone to start the day", field(R.id.edit_lyrics_field).trim());
        ImageView art = (ImageView) edit.findViewById(R.id.albumart);
        // Reading one pixel at (1, 1) checks, by its exact ARGB value, that the song's art was
        // decoded into the view.
        assertEquals(0xffe67e22, ((BitmapDrawable) art.getDrawable()).getBitmap().getPixel(1, 1));
        RoboMenu menu = new RoboMenu(edit);
        // A fresh RoboMenu shows only what this screen itself adds to its options menu, which here
        // is nothing.
        edit.onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());
    }

    @Test
    public void tappingTheArtOffersThePickerOnlyToPro() {
        edit.findViewById(R.id.albumart).performClick();
        // Without the pro flag, tapping the art opens a purchase prompt whose message names the
        // app.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.purchase_pro_message, edit.getString(R.string.app_name)),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // Dismissed so that the next latest dialog is the picker, not this prompt.
        prompt.dismiss();

        // The flag is set on the same screen, and the next tap on the art now opens the picker
        // instead of the prompt.
        AppSettings.getInstance(edit).setBoolean("proversion", true);
        edit.findViewById(R.id.albumart).performClick();
        MaterialDialog picker = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("[Choose from gallery, Search the web]", picker.getItems().toString());
        Intent web = pick(picker, 1);
        assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
        // The web search uses the song's title as its query.
        assertEquals("Morning Light", web.getStringExtra(SearchManager.QUERY));
        // The art is tapped again so that the latest dialog is a fresh picker for the gallery row.
        edit.findViewById(R.id.albumart).performClick();
        Intent gallery = pick((MaterialDialog) ShadowDialog.getLatestDialog(), 0);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
    }

    @Test
    public void saveWritesTheTextAsTypedAndThePickedPicture() throws Exception {
        AppSettings.getInstance(edit).setBoolean("proversion", true);
        AppSettings.getInstance(edit).setString("external_sd_uri", "content://com.android.externalstorage.documents/tree/primary%3A");
        File picture = temp.newFile("cover.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 8 by 8 JPEG gives the picked image real content to store.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put("_data", picture.getPath());
        // Registering the file in MediaStore yields a content URI whose _data column points at it,
        // as a gallery result would.
        Uri image = edit.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        edit.findViewById(R.id.albumart).performClick();
        Intent gallery = pick((MaterialDialog) ShadowDialog.getLatestDialog(), 0);
        // Delivers the gallery result with RESULT_OK, as if the user had chosen this image.
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(image));

        ((EditText) edit.findViewById(R.id.edit_title_field)).setText("Don't Stop");
        // Saving goes straight through the options-item handler, using a menu item that carries
        // R.id.save.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        waitForTasks();
        // Reads the tag back from the file with jaudiotagger, so the typed title, apostrophe
        // included, must reach the file unchanged.
        assertEquals("Don't Stop", AudioFileIO.read(new File(edit.song.getFilePath())).getTag().getFirst(FieldKey.TITLE));
        // The picked picture is stored under albumthumbs, in a file named by the song's album id.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "albumthumbs/" + edit.song.getAlbumId()).exists());
    }

    /** Taps a row of the picker; returns what it started. */
    private Intent pick(MaterialDialog picker, int row) {
        RecyclerView rows = picker.getRecyclerView();
        // Laying out at 480 by 800 binds the picker's rows, so the view holder for either of its
        // two rows exists.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        TestLibrary.settle();
        // The intent is read after the click, so each pick returns the activity that its own row
        // started.
        return shadowOf(edit).getNextStartedActivity();
    }
}
