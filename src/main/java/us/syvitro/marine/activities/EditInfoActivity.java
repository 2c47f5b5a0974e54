/*
 * Lets the user edit the tag fields of one song and choose new album art, then writes both back to
 * the audio file. onCreate takes the "id" extra and starts LoadSongInfoTask. That task looks up
 * the Song and reads its tags with jaudiotagger into the activity's string fields on a worker
 * thread, then copies them into the EditTexts and the art view on the UI thread. The save menu
 * item must pass a pro-version check and, on Lollipop and later, a stored external_sd_uri check
 * before it starts SaveSongTask. That task copies the field text on the UI thread, writes tags and
 * art in the background, and reports through the shared saved flag, while a picked image waits in
 * artworkUri until the next save.
 */
package us.syvitro.marine.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.musicplayers.musicplayers.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.NoSuchElementException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.KeyNotFoundException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagOptionSingleton;

import us.syvitro.PurchasePrompt;
import us.syvitro.activities.BaseActivity;
import us.syvitro.marine.image.ImageLoader;
import us.syvitro.marine.utils.BackgroundUtils;
import us.syvitro.marine.utils.ThemeUtils;
import us.syvitro.model.Song;
import us.syvitro.util.AlbumArtLoader;
import us.syvitro.util.AppSettings;
import us.syvitro.util.CustomUriBuilder;
import us.syvitro.util.MusicQuery;
import us.syvitro.util.SystemUtils;

/**
 * The fields below are shared between the UI thread and the two inner tasks. LoadSongInfoTask
 * writes song and the tag strings from its worker thread. SaveSongTask reads the Enabled flags,
 * artworkUri and song from its worker thread and writes saved there. The activity is also the
 * click listener for the art view.
 */
public class EditInfoActivity extends BaseMusicActivity implements View.OnClickListener {
    private static final String TAG = EditInfoActivity.class.getName();

    // request code for picking an image from the gallery
    private static final int REQUEST_IMAGE = 2;

    private TextView titleText;
    private TextView artistText;
    private TextView albumText;
    private TextView albumArtistText;
    private TextView genreText;
    private TextView producerText;
    private TextView yearText;
    private TextView trackText;
    private TextView textOf;

    /**
     * Filled by LoadSongInfoTask.onPostExecute and read back by SaveSongTask.onPreExecute; each
     * has a matching tag string below and a matching Value field in SaveSongTask.
     */
    private EditText titleField;
    private EditText artistField;
    private EditText albumField;
    private EditText albumArtistField;
    private EditText genreField;
    private EditText producerField;
    private EditText yearField;
    private EditText trackField;
    private EditText trackTotalField;
    private EditText commentsField;
    private EditText lyricsField;

    /**
     * Shows the current art. picassoTarget fills it after the load, a picked image replaces it in
     * onActivityResult, and a click on it opens the art source dialog.
     */
    ImageView albumArt;
    /**
     * Held in a field so the Target stays reachable while the load runs; Picasso keeps only a weak
     * reference to a Target, so one held only in a local could be collected before any callback
     * arrives.
     */
    private Target picassoTarget;


    /**
     * Raw tag values from readTags. Any field not reached stays null, whether the read failed part
     * way or the file has no tag, and setFieldText shows null as Unknown.
     */
    private String title, artist, album, albumArtist, genre, producer;
    private String year, track, trackTotal, comment, lyrics;

    /**
     * All start true and nothing in this class sets one to false, so every field is copied and
     * written. SaveSongTask checks them in onPreExecute and again in writeTagsToFile. In
     * onPreExecute, trackEnabled alone gates both the track and the track total.
     */
    private boolean titleEnabled = true, artistEnabled = true, albumEnabled = true,
            albumArtistEnabled = true, genreEnabled = true, producerEnabled = true,
            yearEnabled = true, trackEnabled = true, trackTotalEnabled = true;

    /**
     * Set by LoadSongInfoTask; null until that task has set it, and still null if the lookup gave
     * null, which is why searchWeb, onClick and the save item all check it first.
     */
    Song song;
    /**
     * Keeps 0 when the intent has no "id" extra, and that 0 is then passed to MusicQuery.getSong
     * like any other id.
     */
    private Long songId = 0L;
    private int type = 0;

    /**
     * Outcome of the last save. applyTagChanges clears it before writing and one write path sets
     * it on the worker thread; SaveSongTask.onPostExecute reads it on the UI thread to choose
     * between the success toast and the error messages.
     */
    private boolean saved = false;

    /**
     * Rebuilt on each saveAlbumArt call: the picked image decoded and resized to 200dp square, or
     * null when no image could be decoded.
     */
    private Bitmap albumBitmap;
    /**
     * Last image URI from onActivityResult. It stays null until the user picks an image, and while
     * it is null saveAlbumArt does nothing, so the stored art is left alone. A later pick replaces
     * an earlier one.
     */
    private Uri artworkUri;


    /**
     * Every view is looked up before the load task starts. The task's onPostExecute writes into
     * those views and the art view, so starting the task earlier would leave it writing to null
     * references.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tags);

        setupToolbar();
        BackgroundUtils.applyBackground(getSupportActionBar(),
                findViewById(R.id.background), primaryColor);


        setStatusBarColor(darkenColor(ThemeUtils.getPrimaryColor()));

        // Set before any tag is read, so every jaudiotagger read and write in this activity runs
        // with the library's Android option on.
        TagOptionSingleton.getInstance().setAndroid(true);


        // Both extras keep the field defaults when missing: type stays 0 and songId stays 0.
        type = getIntent().getIntExtra("type", type);
        songId = getIntent().getLongExtra("id", songId);

        albumArt = (ImageView) findViewById(R.id.albumart);
        titleText = (TextView) findViewById(R.id.edit_title_text);
        artistText = (TextView) findViewById(R.id.edit_artist_text);
        albumText = (TextView) findViewById(R.id.edit_album_text);
        albumArtistText = (TextView) findViewById(R.id.edit_album_artist_text);
        genreText = (TextView) findViewById(R.id.edit_genre_text);
        producerText = (TextView) findViewById(R.id.edit_producer_text);
        yearText = (TextView) findViewById(R.id.edit_year_text);
        trackText = (TextView) findViewById(R.id.edit_track_text);
        textOf = (TextView) findViewById(R.id.text_of);

        titleField = (EditText) findViewById(R.id.edit_title_field);
        artistField = (EditText) findViewById(R.id.edit_artist_field);
        albumField = (EditText) findViewById(R.id.edit_album_field);
        albumArtistField = (EditText) findViewById(R.id.edit_album_artist_field);
        genreField = (EditText) findViewById(R.id.edit_genre_field);
        producerField = (EditText) findViewById(R.id.edit_producer_field);
        yearField = (EditText) findViewById(R.id.edit_year_field);
        trackField = (EditText) findViewById(R.id.edit_track_field);
        trackTotalField = (EditText) findViewById(R.id.edit_track_total_field);
        commentsField = (EditText) findViewById(R.id.edit_comments_field);
        lyricsField = (EditText) findViewById(R.id.edit_lyrics_field);


        // Clicks on the art go to onClick below, which applies the pro check before offering image
        // sources.
        albumArt.setOnClickListener(this);


        // Tag reading is file I/O, so it runs off the main thread. From Honeycomb on, plain
        // execute() runs tasks one at a time on a shared serial executor, so THREAD_POOL_EXECUTOR
        // lets this load run beside other tasks. Older versions fall back to execute(), which used
        // a pool there.
        LoadSongInfoTask loadTask = new LoadSongInfoTask();
        if (SystemUtils.isHoneycomb()) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            loadTask.execute(new String[0]);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * The search query is song.getTitle(). Nothing happens until LoadSongInfoTask has set song.
     */
    public final void searchWeb() {
        if (song != null) {
            String songPath = song.getTitle();
            // The title is the search text; if no app handles ACTION_WEB_SEARCH, startActivity
            // throws ActivityNotFoundException, which is not caught here.
            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
            intent.putExtra(SearchManager.QUERY, songPath);
            startActivity(intent);
        }
    }

    /**
     * Handles three request codes, and only when the result is RESULT_OK with a data intent;
     * anything else leaves artworkUri as it was. Codes 1 and REQUEST_IMAGE both store the picked
     * URI and preview it in the art view, and nothing is written to the song until the next save.
     * Code 100 receives a document tree URI and stores it as external_sd_uri when it names a
     * volume root.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (requestCode == 1) {
                    artworkUri = data.getData();

                    AlbumArtLoader loader = AlbumArtLoader.getInstance();

                    // The float from dpToPx is truncated to whole pixels and used for both sides,
                    // so the preview is square.
                    int imageSize = (int) loader.dpToPx(200.0F, this);
                    if (artworkUri != null)
                        ImageLoader.getInstance(this).getPicasso().load(artworkUri.toString()).resize(imageSize, imageSize)
                                .into(albumArt);
                } else if (requestCode == REQUEST_IMAGE) {
                    artworkUri = data.getData();
                    AlbumArtLoader artLoader = AlbumArtLoader.getInstance();
                    int imageSize = (int) artLoader.dpToPx(200.0F, this);

                    if (artworkUri != null)
                        ImageLoader.getInstance(this).getPicasso()
                                .load(artworkUri.toString())
                                .resize(imageSize, imageSize)
                                .into(albumArt);
                }

                // result of picking the external sd card root
                if (requestCode == 100 && data != null) {
                    Uri treeUri = data.getData();
                    int takeFlags = data.getFlags();
                    // Keeps only the read and write grant bits from the result flags, the only
                    // modes takePersistableUriPermission accepts; every other bit that came with
                    // the intent is dropped. If neither bit was granted, the mask becomes 0.
                    takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    // takePersistableUriPermission throws SecurityException when the grant cannot
                    // be persisted. The catch only logs it, so external_sd_uri keeps whatever
                    // value it had before.
                    try {
                        // Persist access permissions.
                        getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                        String lastPath = treeUri.getLastPathSegment();
                        if(lastPath == null)
                            lastPath = "";
                        Log.e("URI", lastPath);
                        // String.split drops trailing empty strings. A document id like "VOL:" for
                        // a volume root therefore splits to one element and is stored, while
                        // "VOL:Music" splits to two and only gets the toast. A null last segment
                        // was turned into "" above, which also splits to one element and is
                        // stored.
                        String[] split = lastPath.split(":");
                        String UriPath = "";
                        if(split.length == 1)
                        {
                            AppSettings.getInstance(this).setString("external_sd_uri", treeUri.toString());
                        }else
                        {
                            Toast.makeText(this, "Please select root directory you haven't selected root directory", Toast.LENGTH_LONG).show();
                            UriPath = split[1];
                        }
                        System.out.println(UriPath);
                    }catch (SecurityException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (!"musicplayer".equalsIgnoreCase("musicplayer")) {
            inflater.inflate(R.menu.edit_tags, menu);
        }
        return true;
    }

    /**
     * Home goes straight to the base back handling. Save shows the purchase prompt when the pro
     * flag is off and does nothing while song is still null. On Lollipop and later, a missing
     * external_sd_uri calls showFolderPickerDialog with the song's path and returns without
     * saving, so the user has to press save again after the picker result arrives. Returning false
     * for any other id lets the framework keep looking for a handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
            case R.id.save:
                if (!AppSettings.getInstance(this).isProVersion()) {
                    PurchasePrompt.showPrompt(this);
                } else if (song != null) {
                    if (SystemUtils.isLollipop()) {
                        String sdTreeUri = AppSettings.getInstance(this).getString2("external_sd_uri", null);
                        if (sdTreeUri == null) {
                            SystemUtils.showFolderPickerDialog(this, song.getFilePath());
                            return true;
                        }
                    }
                    // The activity is passed as both Context and Activity: the progress dialog
                    // needs an Activity window, and the context serves the string lookups and the
                    // fallback toast. The same executor choice as for the load task applies.
                    SaveSongTask saveTask = new SaveSongTask(this, this);
                    if (SystemUtils.isHoneycomb()) {
                        saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    } else {
                        saveTask.execute(new String[0]);
                    }
                }
                break;
            default:
                return false;
        }
        return true;

    }

    /**
     * The file opened is the one at song.getFilePath(), the same path the save code writes to. If
     * the file has no tag, getTag() returns null and the NullPointerException lands in the final
     * catch. Every field not read by then stays null and is later shown as "Unknown".
     */
    public final void readTags(Song song) {
        try {
            // AudioFileIO.read chooses the format from the file's extension, so an unknown or
            // missing extension fails here with CannotReadException and every string stays null.
            AudioFile f = AudioFileIO.read(new File(song.getFilePath()));
            Tag tag = f.getTag();

            // These assignments run on the load task's worker thread, and AsyncTask makes them
            // visible to onPostExecute on the UI thread. getFirst gives an empty string for a
            // field the tag lacks, which setFieldText also turns into Unknown.
            title = tag.getFirst(FieldKey.TITLE);
            artist = tag.getFirst(FieldKey.ARTIST);
            album = tag.getFirst(FieldKey.ALBUM);
            albumArtist = f.getTag().getFirst(FieldKey.ALBUM_ARTIST);
            genre = tag.getFirst(FieldKey.GENRE);
            producer = tag.getFirst(FieldKey.PRODUCER);
            year = tag.getFirst(FieldKey.YEAR);
            track = tag.getFirst(FieldKey.TRACK);
            trackTotal = tag.getFirst(FieldKey.TRACK_TOTAL);
            comment = tag.getFirst(FieldKey.COMMENT);
            lyrics = tag.getFirst(FieldKey.LYRICS);

        } catch (CannotReadException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ReadOnlyFileException e) {
            e.printStackTrace();
        } catch (InvalidAudioFrameException e) {
            e.printStackTrace();
        } catch (TagException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            // Runtime failures from the library also end here, so no exception leaves readTags and
            // the load task still reaches onPostExecute with whatever was read.
            e.printStackTrace();
        }
    }

    /**
     * Null and empty values both show as Unknown, so an absent field and one that was never read
     * look the same. The save code treats the text Unknown, in any letter case, as no value and
     * skips that field, so a field left at Unknown never overwrites the tag.
     */
    public static void setFieldText(String info, EditText field) {
        if (info == null || info.equalsIgnoreCase("") || info.equalsIgnoreCase(null))
        {
            field.setText("Unknown");
        }
        else
        {
            field.setText(info);
        }
    }

    /**
     * This runs on the background thread through writeTagsToFile or writeFileTags. That is
     * required because Picasso's get() loads the bitmap synchronously and must not run on the main
     * thread. Nothing is written unless the song, the picked image's DATA path, and the decoded
     * bitmap are all non-null.
     */
    public final void saveAlbumArt(Uri artworkUri) {
        String path = null;
        // Only the DATA column is asked for, to get a file path for the picked image. That path is
        // used only to check that the file exists; the pixels come from Picasso through the URI.
        String[] projection = {MediaStore.Images.ImageColumns.DATA};
        if (artworkUri != null) {
            Cursor cursor = getContentResolver().query(artworkUri, projection, null, null, null);
            // moveToFirst is false for an empty result, so path stays null and the write step
            // below is skipped; the cursor is closed on both branches.
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndex(projection[0]);
                path = cursor.getString(column_index);
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }

            if (song != null) {
                // ImageLoader.invalidate is called for the song's key, built from the current
                // prefer-embedded setting, before the new bitmap is loaded; this runs even when no
                // path was found.
                ImageLoader.getInstance(this).invalidate(CustomUriBuilder.buildSongKey(AppSettings.getInstance(this).isPreferEmbedded(), song));
            }

            // Cleared first so a bitmap from an earlier save is never reused when this decode
            // fails.
            albumBitmap = null;

            if (artworkUri != null) {
                AlbumArtLoader artLoader = AlbumArtLoader.getInstance();
                int imageSize = (int) artLoader.dpToPx(200.0F, this);
                try {
                    // get() blocks until the image is decoded and resized to imageSize on both
                    // sides, which is why this method must stay on the worker thread. A failed
                    // load throws IOException, which is logged and leaves albumBitmap null.
                    albumBitmap = ImageLoader.getInstance(this)
                            .getPicasso()
                            .load(artworkUri.toString())
                            .resize(imageSize, imageSize)
                            .get();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // song.getAlbumId() is used as the id of the albumart row and as the thumbnail
            // file name. The old row with that id is deleted before the new file and row are
            // added, so only one entry is left for that id.
            if (song != null && path != null && albumBitmap != null) {
                File imageFile = null;
                if (albumBitmap != null) {
                    imageFile = new File(path);
                    // If the picked image's file no longer exists at the DATA path, the old
                    // albumart row is kept and no thumbnail is written.
                    if (imageFile.exists()) {
                        try {
                            ContentResolver contentResolver = getContentResolver();
                            Uri contentUri = Uri.parse("content://media/external/audio/albumart");
                            contentResolver
                                    .delete(ContentUris.withAppendedId(contentUri, song.getAlbumId()), null, null);
                            // Example: for album id 42 the thumbnail goes to the external storage
                            // root plus /albumthumbs/42, with no file extension, and the same
                            // string is stored in the _data column of the new row.
                            String thumbPath = Environment.getExternalStorageDirectory().toString()
                                    + "/albumthumbs/" + String.valueOf(song.getAlbumId());

                            // create folders if not exist
                            String albumthumbs = Environment.getExternalStorageDirectory()
                                    .toString() + "/albumthumbs";
                            File albumthumbsDir = new File(albumthumbs);
                            // mkdirs runs only when the folder is missing. If it fails, the row
                            // deleted above is not replaced and nothing is written; an existing
                            // folder or a successful mkdirs both lead to the write.
                            if (!albumthumbsDir.exists() && albumthumbsDir.mkdirs() == false) {
                                System.out.println("error");
                            } else {
                                OutputStream fos = null;
                                // Creates or truncates the thumbnail file. If it cannot be opened,
                                // FileNotFoundException skips the compress and the insert, leaving
                                // the album with no albumart row.
                                fos = new FileOutputStream(thumbPath);
                                try {
                                    // JPEG at quality 75. The finally closes the stream even when
                                    // compress or flush throws, and the IOException then reaches
                                    // the catch below without the insert running.
                                    albumBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);

                                    fos.flush();
                                } finally {
                                    fos.close();
                                }

                                // create entry in mediastore

                                ContentValues values = new ContentValues();
                                // The new row links the album id to the thumbnail path, and is
                                // inserted only after the file has been written and closed.
                                values.put("album_id", song.getAlbumId());
                                values.put("_data", thumbPath);
                                contentResolver.insert(contentUri, values);
                            }

                        } catch (FileNotFoundException e) {
                            System.out.println("error2");
                            e.printStackTrace();
                        } catch (java.io.IOException e) {
                            System.out.println("error3");
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            // These catches keep every failure inside the art step, so
                            // writeTagsToFile and writeFileTags still go on to write the tags
                            // after a failed thumbnail.
                            System.out.println("error1");
                            e.printStackTrace();
                        }

                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The pro check reads the "proversion" setting with false as the default, so a missing setting
     * shows the purchase prompt. Once song is loaded, the dialog lists R.array.album_art_sources:
     * item 0 opens the gallery picker with REQUEST_IMAGE, whose result lands in onActivityResult,
     * and item 1 runs searchWeb. Before the song is loaded, a click does nothing.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onClick(View v) {
        boolean isProVersion = AppSettings.getInstance(this).getBoolean2("proversion", false);
        if (!isProVersion) {
            PurchasePrompt.showPrompt(this);
            return;
        }

        if (song != null) {
            MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
            dialog.title(song.getTitle()).items(R.array.album_art_sources).itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public final void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                    switch (which) {
                        case 0:
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, REQUEST_IMAGE);
                            break;
                        case 1:
                            searchWeb();
                            break;
                    }
                }
            }).show();
        }
    }

    /**
     * Raw AsyncTask whose parameters, progress and result are unused. doInBackground fills song
     * and the tag strings off the main thread, and onPostExecute, on the UI thread, moves them
     * into the art view, the fields and the toolbar title.
     */
    final class LoadSongInfoTask extends AsyncTask {

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final Object doInBackground(Object[] ignored) {
            // songId is boxed but is assigned from getLongExtra's primitive result in onCreate, so
            // it is non-null by the time this runs.
            if (songId != null) {
                song = MusicQuery.getSong(EditInfoActivity.this, songId);
                if (song != null) {
                    readTags(song);
                }
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            // A lookup that found no song leaves the fields empty, the art as laid out and the
            // toolbar title unchanged.
            if (song != null) {

                String key = CustomUriBuilder.buildSongKey(false, song);
                // The callbacks keep the color filter in step with the placeholder setting.
                // Without placeholders, onPrepareLoad tints the default artwork with the accent
                // color and a loaded bitmap clears the tint, while a failure keeps the tinted
                // default. With placeholders, a placeholder built from the title is shown and a
                // failure clears any filter.
                picassoTarget = new Target() {
                    @Override
                    public final void onBitmapFailed(Drawable errorDrawable) {
                        if (ImageLoader.getInstance(EditInfoActivity.this).isPlaceholderEnabled()) {
                            albumArt.clearColorFilter();
                        }
                    }

                    @Override
                    public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        albumArt.setImageBitmap(bitmap);
                        if (!ImageLoader.getInstance(EditInfoActivity.this).isPlaceholderEnabled())
                            albumArt.clearColorFilter();
                    }

                    @Override
                    public final void onPrepareLoad(Drawable placeHolderDrawable) {
                        if (ImageLoader.getInstance(EditInfoActivity.this).isPlaceholderEnabled()) {
                            albumArt.setImageDrawable(ImageLoader.getInstance(EditInfoActivity.this)
                                    .getPlaceholder(song.getTitle()));
                        } else {
                            albumArt.setColorFilter(new PorterDuffColorFilter(BaseActivity.getAccentColor(), PorterDuff.Mode.MULTIPLY));
                            albumArt.setImageResource(R.drawable.default_artwork);
                        }
                    }
                };

                ImageLoader.getInstance(EditInfoActivity.this).loadInto(picassoTarget, key);

                // Each tag string goes into its field here; a null or empty one shows as Unknown,
                // which the save code later skips.
                setFieldText(title, titleField);
                setFieldText(artist, artistField);
                setFieldText(album, albumField);
                setFieldText(albumArtist, albumArtistField);
                setFieldText(genre, genreField);
                setFieldText(producer, producerField);
                setFieldText(year, yearField);
                setFieldText(track, trackField);
                setFieldText(trackTotal, trackTotalField);
                setFieldText(comment, commentsField);
                setFieldText(lyrics, lyricsField);

                if (song != null)
                {
                    getSupportActionBar().setTitle(song.getTitle());
                }
            }

        }
    }


    /**
     * Saves in four steps: onPreExecute shows an indeterminate progress dialog and copies the
     * field text, and doInBackground writes through applyTagChanges. onProgressUpdate then puts
     * the title in the dialog, and onPostExecute dismisses it and reports from the activity's
     * saved flag. The object returned from doInBackground is always null, so saved is the only
     * channel for the outcome.
     */
    final class SaveSongTask extends AsyncTask {


        /**
         * Created and shown in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        private ProgressDialog progressDialog;

        private Context context;
        private Activity activity;


        /**
         * Copies of the field text taken on the UI thread; the background writers read only these,
         * never the views. A null value means the field is skipped.
         */
        private String titleValue, artistValue, albumValue;
        private String albumArtistValue, genreValue, producerValue;
        private String trackValue, trackTotalValue;
        private String commentValue, yearValue, lyricsValue;

        private int stepCount = 0;

        /**
         * onOptionsItemSelected passes the activity for both: activity owns the progress dialog,
         * and context serves the string lookup and the fallback toast.
         */
        public SaveSongTask(Context context, Activity activity) {
            super();
            this.context = context;
            this.activity = activity;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            // STYLE_HORIZONTAL with indeterminate set shows a moving bar without a percentage; the
            // task reports no counted steps, only a message.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(R.string.saving_track_info);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(true);
            progressDialog.show();

            // Views are read here, on the UI thread, because doInBackground must not touch them.
            // The text goes into the tag as typed. A field whose Enabled flag is false is set to
            // null, and the writers skip it.
            if (titleEnabled) {
                titleValue = titleField.getText().toString();
            } else {
                titleValue = null;
            }
            if (artistEnabled) {
                artistValue = artistField.getText().toString();
            } else {
                artistValue = null;
            }
            if (albumEnabled) {
                albumValue = albumField.getText().toString();
            } else {
                albumValue = null;
            }
            if (albumArtistEnabled) {
                albumArtistValue = albumArtistField.getText().toString();
            } else {
                albumArtistValue = null;
            }
            if (genreEnabled) {
                genreValue = genreField.getText().toString();
            } else {
                genreValue = null;
            }
            if (producerEnabled) {
                producerValue = producerField.getText().toString();
            } else {
                producerValue = null;
            }
            // trackEnabled gates both the track and the track total here; trackTotalEnabled is
            // checked only later, in writeTagsToFile.
            if (trackEnabled) {
                trackValue = trackField.getText().toString();
                trackTotalValue = trackTotalField.getText().toString();
            } else {
                trackValue = null;
                trackTotalValue = null;
            }
            if (yearEnabled) {
                yearValue = yearField.getText().toString();
            } else {
                yearValue = null;
            }

            // Comments and lyrics have no Enabled flag and are always copied, so they are written
            // whenever their text is not Unknown.
            commentValue = commentsField.getText().toString();
            lyricsValue = lyricsField.getText().toString();
        }

        @Override
        protected final Object doInBackground(Object[] ignored) {
            // applyTagChanges always returns null; onPostExecute ignores this result and reads
            // saved instead.
            return applyTagChanges();
        }

        /**
         * publishProgress comes first so the dialog shows its message while the write runs, and
         * saved is cleared before any write so a skipped or failed save reads as false. Any
         * exception that escapes a write path, such as a CannotWriteException from writeFileTags,
         * is logged here and leaves saved at its last assigned value. Before Lollipop,
         * writeTagsToFile sets saved itself, so its null result is not assigned.
         */
        private String applyTagChanges() {
            publishProgress(new String[0]);
            saved = false;
            if (song != null) {
                try {
                    File file = new File(song.getFilePath());
                    // On Lollipop and later the tags are not written to the song in place. The
                    // document is copied to a temporary file, the copy is tagged, and then the
                    // copy is written back to the document. If the temporary file or the document
                    // is null, or the first copy fails, writeFileTags runs on the original file
                    // instead. Both paths write a picked picture through saveAlbumArt.
                    if (SystemUtils.isLollipop())
                    {
                        // Example: a path ending in song.mp3 splits on dots into parts ending with
                        // "mp3", so the temporary file gets the mp3 extension that jaudiotagger
                        // needs to pick a format. A path with no dot gives the whole path as the
                        // single part.
                        String[] parts = song.getFilePath().split("\\.");
                        String extension = parts[parts.length - 1];
                        System.out.println(extension);
                        File tempFile = SystemUtils.createTempFile(EditInfoActivity.this, extension);
                        if(tempFile != null)
                            Log.e("edit", tempFile.getAbsolutePath());
                        else
                            Log.e("edit", "null");
                        if(tempFile != null)
                        {
                            DocumentFile documentFile = SystemUtils.getSdCardDocument(EditInfoActivity.this, file);
                            if(documentFile != null)
                                Log.e("edit", documentFile.getName() + " " + documentFile.getUri());
                            else
                                Log.e("edit", "null");
                            if(documentFile != null)
                            {
                                boolean copied = SystemUtils.copyDocumentToFile(EditInfoActivity.this, documentFile, tempFile);
                                Log.e("edit", String.valueOf(copied));
                                if(!copied)
                                {
                                    saved = writeFileTags(file);
                                }else
                                {
                                    // apply changes to the temporary copy, then copy it back to the document
                                    saved = writeFileTags(tempFile);

                                    boolean copiedBack = SystemUtils.copyFileToDocument(EditInfoActivity.this, tempFile, documentFile);
                                    Log.e("edit", String.valueOf(copiedBack));
                                    // saved ends true only if both the tagging and the copy back
                                    // succeed; a failed copy back reports failure even though the
                                    // temporary copy was tagged.
                                    saved = saved && copiedBack;
                                }
                            }
                            else
                            {
                                // save to a file via old method
                                saved = writeFileTags(file);
                            }

                        }
                        else
                        {
                            saved = writeFileTags(file);
                        }
                    }else
                    {
                        // Before Lollipop the file is tagged in place.
                        writeTagsToFile(file);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Each field must be enabled, non-null and not Unknown in any letter case; hasField then
         * picks setField to replace the field or addField to create it. A failure on one field is
         * logged and the rest still go through. Only a file that already has a tag gets art and a
         * commit, and an untagged file or a read failure leaves saved false. It sets the
         * activity's saved itself and always returns null.
         */
        private String writeTagsToFile(File file) {
            AudioFile f = null;
            try {
                f = AudioFileIO.read(file);
                if (f != null) {

                    // getTag is null for a file with no tag, and then no field, no art and no
                    // commit happen.
                    Tag tag = f.getTag();
                    if (tag != null) {
                        if (titleEnabled && titleValue != null && !titleValue.equalsIgnoreCase("Unknown")) {
                            // Example: a title field reading "unknown" fails the check above and
                            // is skipped, while an emptied field passes it and its empty text is
                            // handed to setField or addField.
                            try {
                                if (tag.hasField(FieldKey.TITLE)) {
                                    tag.setField(FieldKey.TITLE, titleValue);
                                } else {
                                    tag.addField(FieldKey.TITLE, titleValue);
                                }
                            } catch (KeyNotFoundException | FieldDataInvalidException |
                                    NumberFormatException | NullPointerException | NoSuchElementException e) {
                                e.printStackTrace();
                            }
                        }
                        if (albumEnabled && albumValue != null && !albumValue.equalsIgnoreCase("Unknown")) {
                            try {
                                if (tag.hasField(FieldKey.ALBUM)) {
                                    tag.setField(FieldKey.ALBUM, albumValue);
                                } else {
                                    tag.addField(FieldKey.ALBUM, albumValue);
                                }
                            } catch (KeyNotFoundException | FieldDataInvalidException |
                                    NumberFormatException | NullPointerException | NoSuchElementException e) {
                                e.printStackTrace();
                            }
                        }
                        if (artistEnabled && artistValue != null && !artistValue.equalsIgnoreCase("Unknown")) {
                            try {
                                if (tag.hasField(FieldKey.ARTIST)) {
                                    tag.setField(FieldKey.ARTIST, artistValue);
                                } else {
                                    tag.addField(FieldKey.ARTIST, artistValue);
                                }
                            } catch (KeyNotFoundException | FieldDataInvalidException |
                                    NumberFormatException | NullPointerException | NoSuchElementException e) {
                                e.printStackTrace();
                            }
                        }
                        if (albumArtistEnabled && albumArtistValue != null && !albumArtistValue.equalsIgnoreCase("Unknown")) {
                            try {
                                if (tag.hasField(FieldKey.ALBUM_ARTIST)) {
                                    tag.setField(FieldKey.ALBUM_ARTIST, albumArtistValue);
                                } else {
                                    tag.addField(FieldKey.ALBUM_ARTIST, albumArtistValue);
                                }
                            } catch (KeyNotFoundException | FieldDataInvalidException |
                                    NumberFormatException | NullPointerException | NoSuchElementException e) {
                                e.printStackTrace();
                            }
                        }
                        if (genreEnabled && genreValue != null && !genreValue.equalsIgnoreCase("Unknown")) {
                            try {
                                if (tag.hasField(FieldKey.GENRE)) {
                                    tag.setField(FieldKey.GENRE, genreValue);
                                } else {
                                    tag.addField(FieldKey.GENRE, genreValue);
                                }
                            } catch (KeyNotFoundException | FieldDataInvalidException |
                                    NumberFormatException | NullPointerException | NoSuchElementException e) {
                                e.printStackTrace();
                            }
                        }
                        if (producerEnabled && producerValue != null && !producerValue.equalsIgnoreCase("Unknown")) {
                            try {
                                if (tag.hasField(FieldKey.PRODUCER)) {
                                    tag.setField(FieldKey.PRODUCER, producerValue);
                                } else {
                                    tag.addField(FieldKey.PRODUCER, producerValue);
                                }
                            } catch (KeyNotFoundException | FieldDataInvalidException |
                                    NumberFormatException | NullPointerException | NoSuchElementException e) {
                                e.printStackTrace();
                            }
                        }
                        if (yearEnabled && yearValue != null && !yearValue.equalsIgnoreCase("Unknown")) {
                            try {
                                if (tag.hasField(FieldKey.YEAR)) {
                                    tag.setField(FieldKey.YEAR, yearValue);
                                } else {
                                    tag.addField(FieldKey.YEAR, yearValue);
                                }
                            } catch (KeyNotFoundException | FieldDataInvalidException |
                                    NumberFormatException | NullPointerException |
                                    NoSuchElementException e) {
                                e.printStackTrace();
                            }
                        }
                        if (trackEnabled && trackValue != null && !trackValue.equalsIgnoreCase("Unknown")) {
                            try {
                                if (tag.hasField(FieldKey.TRACK)) {
                                    tag.setField(FieldKey.TRACK, trackValue);
                                } else {
                                    tag.addField(FieldKey.TRACK, trackValue);
                                }
                            } catch (KeyNotFoundException | FieldDataInvalidException |
                                    NumberFormatException | NullPointerException |
                                    NoSuchElementException e) {
                                e.printStackTrace();
                            }
                        }
                        if (trackTotalEnabled && trackTotalValue != null && !trackTotalValue
                                .equalsIgnoreCase("Unknown")) {
                            try {
                                if (tag.hasField(FieldKey.TRACK_TOTAL)) {
                                    tag.setField(FieldKey.TRACK_TOTAL, trackTotalValue);
                                } else {
                                    tag.addField(FieldKey.TRACK_TOTAL, trackTotalValue);
                                }
                            } catch (KeyNotFoundException | FieldDataInvalidException |
                                    NumberFormatException | NullPointerException |
                                    NoSuchElementException e) {
                                e.printStackTrace();
                            }
                        }

                        // Comment and lyrics are gated only by the null and Unknown checks, since
                        // they have no Enabled flag.
                        if (true && commentValue != null && !commentValue.equalsIgnoreCase("Unknown")) {
                            try {
                                if (tag.hasField(FieldKey.COMMENT)) {
                                    tag.setField(FieldKey.COMMENT, commentValue);
                                } else {
                                    tag.addField(FieldKey.COMMENT, commentValue);
                                }
                            } catch (KeyNotFoundException | FieldDataInvalidException |
                                    NumberFormatException | NullPointerException | NoSuchElementException e) {
                                e.printStackTrace();
                            }
                        }
                        if (true && lyricsValue != null && !lyricsValue.equalsIgnoreCase("Unknown")) {
                            try {
                                if (tag.hasField(FieldKey.LYRICS)) {
                                    tag.setField(FieldKey.LYRICS, lyricsValue);
                                } else {
                                    tag.addField(FieldKey.LYRICS, lyricsValue);
                                }
                            } catch (KeyNotFoundException | FieldDataInvalidException |
                                    NumberFormatException | NullPointerException | NoSuchElementException e) {
                                e.printStackTrace();
                            }
                        }

                        // saveAlbumArt runs before commit inside the same try, so an unchecked
                        // exception from the art step skips the commit and sets saved false; saved
                        // becomes true only after commit returns.
                        try {
                            saveAlbumArt(artworkUri);
                            f.commit();
                            saved = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            saved = false;
                        }
                    }
                }

            } catch (CannotReadException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TagException e) {
                e.printStackTrace();
            } catch (ReadOnlyFileException e) {
                e.printStackTrace();
            } catch (InvalidAudioFrameException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Returns false without writing if the file is null, cannot be read, or gives no tag. The
         * local saved hides the activity field of the same name, so the field only changes where
         * the caller assigns the result. A CannotWriteException from AudioFileIO.write goes up to
         * applyTagChanges, which only logs it, so the activity's saved stays false.
         */
        private boolean writeFileTags(File file) throws FieldDataInvalidException, CannotWriteException {
            boolean saved = false;
            if(file != null)
            {
                AudioFile src = null;
                try {
                    src = AudioFileIO.read(file);
                }catch (Throwable t) {
                    // Any failure while reading, errors included, ends the method with false
                    // before the file or the tags are touched.
                    return saved;
                }
                Tag tag;
                try {
                    // getTagOrCreateAndSetDefault gives a fresh tag for a file that has none, so
                    // unlike writeTagsToFile this path can write fields into an untagged file.
                    tag = src.getTagOrCreateAndSetDefault();
                    if (tag == null)
                        return saved;
                }catch (Throwable t) {
                    return saved;
                }

                // Fields are set on the in-memory tag, the picked art goes through saveAlbumArt,
                // and only AudioFileIO.write changes the audio file; an exception before the write
                // leaves the audio file as it was.
                applyFieldsToTag(tag);
                saveAlbumArt(artworkUri);

                AudioFileIO.write(src);
                saved = true;
            }
            return saved;
        }

        /**
         * Uses the same per-field rule as writeTagsToFile but without the Enabled flags, because
         * onPreExecute already set the values of disabled fields to null. hasField decides whether
         * each field is set or added, and an error on one field is logged without stopping the
         * rest.
         */
        private void applyFieldsToTag(Tag tag) {
            //Title
            if (titleValue != null && !titleValue.equalsIgnoreCase("Unknown")) {
                try {
                    if (tag.hasField(FieldKey.TITLE)) {
                        tag.setField(FieldKey.TITLE, titleValue);
                    } else {
                        tag.addField(FieldKey.TITLE, titleValue);
                    }
                } catch (KeyNotFoundException | FieldDataInvalidException |
                        NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            // Artist
            if (artistValue != null && !artistValue.equalsIgnoreCase("Unknown")) {
                try {
                    if (tag.hasField(FieldKey.ARTIST)) {
                        tag.setField(FieldKey.ARTIST, artistValue);
                    } else {
                        tag.addField(FieldKey.ARTIST, artistValue);
                    }
                } catch (KeyNotFoundException | FieldDataInvalidException |
                        NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            //Title
            if (titleValue != null && !titleValue.equalsIgnoreCase("Unknown")) {
                try {
                    if (tag.hasField(FieldKey.TITLE)) {
                        tag.setField(FieldKey.TITLE, titleValue);
                    } else {
                        tag.addField(FieldKey.TITLE, titleValue);
                    }
                } catch (KeyNotFoundException | FieldDataInvalidException |
                        NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            // Album
            if (albumValue != null && !albumValue.equalsIgnoreCase("Unknown")) {
                try {
                    if (tag.hasField(FieldKey.ALBUM)) {
                        tag.setField(FieldKey.ALBUM, albumValue);
                    } else {
                        tag.addField(FieldKey.ALBUM, albumValue);
                    }
                } catch (KeyNotFoundException | FieldDataInvalidException |
                        NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            // Artist
            if (artistValue != null && !artistValue.equalsIgnoreCase("Unknown")) {
                try {
                    if (tag.hasField(FieldKey.ARTIST)) {
                        tag.setField(FieldKey.ARTIST, artistValue);
                    } else {
                        tag.addField(FieldKey.ARTIST, artistValue);
                    }
                } catch (KeyNotFoundException | FieldDataInvalidException |
                        NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            // Album Artist
            if (albumArtistValue != null && !albumArtistValue.equalsIgnoreCase("Unknown")) {
                try {
                    if (tag.hasField(FieldKey.ALBUM_ARTIST)) {
                        tag.setField(FieldKey.ALBUM_ARTIST, albumArtistValue);
                    } else {
                        tag.addField(FieldKey.ALBUM_ARTIST, albumArtistValue);
                    }
                } catch (KeyNotFoundException | FieldDataInvalidException |
                        NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            // Genre
            if (genreValue != null && !genreValue.equalsIgnoreCase("Unknown")) {
                try {
                    if (tag.hasField(FieldKey.GENRE)) {
                        tag.setField(FieldKey.GENRE, genreValue);
                    } else {
                        tag.addField(FieldKey.GENRE, genreValue);
                    }
                } catch (KeyNotFoundException | FieldDataInvalidException |
                        NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            // Producer
            if (producerValue != null && !producerValue.equalsIgnoreCase("Unknown")) {
                try {
                    if (tag.hasField(FieldKey.PRODUCER)) {
                        tag.setField(FieldKey.PRODUCER, producerValue);
                    } else {
                        tag.addField(FieldKey.PRODUCER, producerValue);
                    }
                } catch (KeyNotFoundException | FieldDataInvalidException |
                        NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            // Year
            if (yearValue != null && !yearValue.equalsIgnoreCase("Unknown")) {
                // If the tag rejects the typed text with one of the caught exceptions, only this
                // field keeps its old value and the save still goes on.
                try {
                    if (tag.hasField(FieldKey.YEAR)) {
                        tag.setField(FieldKey.YEAR, yearValue);
                    } else {
                        tag.addField(FieldKey.YEAR, yearValue);
                    }
                } catch (KeyNotFoundException | FieldDataInvalidException |
                        NumberFormatException | NullPointerException |
                        NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            // Track
            if (trackValue != null && !trackValue.equalsIgnoreCase("Unknown")) {
                try {
                    if (tag.hasField(FieldKey.TRACK)) {
                        tag.setField(FieldKey.TRACK, trackValue);
                    } else {
                        tag.addField(FieldKey.TRACK, trackValue);
                    }
                } catch (KeyNotFoundException | FieldDataInvalidException |
                        NumberFormatException | NullPointerException |
                        NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            // Total Track
            if (trackTotalValue != null && !trackTotalValue
                    .equalsIgnoreCase("Unknown")) {
                // The track total has its own field, but onPreExecute gates its value with
                // trackEnabled.
                try {
                    if (tag.hasField(FieldKey.TRACK_TOTAL)) {
                        tag.setField(FieldKey.TRACK_TOTAL, trackTotalValue);
                    } else {
                        tag.addField(FieldKey.TRACK_TOTAL, trackTotalValue);
                    }
                } catch (KeyNotFoundException | FieldDataInvalidException |
                        NumberFormatException | NullPointerException |
                        NoSuchElementException e) {
                    e.printStackTrace();
                }
            }

            if (true && commentValue != null && !commentValue.equalsIgnoreCase("Unknown")) {
                try {
                    if (tag.hasField(FieldKey.COMMENT)) {
                        tag.setField(FieldKey.COMMENT, commentValue);
                    } else {
                        tag.addField(FieldKey.COMMENT, commentValue);
                    }
                } catch (KeyNotFoundException | FieldDataInvalidException |
                        NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            // lyrics
            if (true && lyricsValue != null && !lyricsValue.equalsIgnoreCase("Unknown")) {
                try {
                    if (tag.hasField(FieldKey.LYRICS)) {
                        tag.setField(FieldKey.LYRICS, lyricsValue);
                    } else {
                        tag.addField(FieldKey.LYRICS, lyricsValue);
                    }
                } catch (KeyNotFoundException | FieldDataInvalidException |
                        NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Runs on the UI thread after the publishProgress call at the start of applyTagChanges.
         * The message uses the title read from the tag at load time, not the edited field text; a
         * title that was never read appears as the text null.
         */
        @Override
        protected final void onProgressUpdate(Object[] ignored) {
            super.onProgressUpdate(ignored);
            String update = context.getResources().getString(R.string.saving_song_info_for)
                    + " " + title + ".";
            progressDialog.setMessage(update);
        }

        /**
         * Dismisses the dialog first, then branches on saved. On success it shows a toast and
         * broadcasts a media scanner request for the song's path so the media database reads the
         * new tags. On failure the message depends on the platform level, tested for Lollipop
         * first and then KitKat.
         */
        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            if (saved) {
                SystemUtils.showToastResource(EditInfoActivity.this, R.string.changes_saved, Toast.LENGTH_SHORT);
                // The scan uses a file URI built from the song's path, which is the original file
                // even when the tags were written through a temporary copy and the SD card
                // document.
                Intent scanFile = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanFile.setData(Uri.fromFile(new File(song.getFilePath())));
                sendBroadcast(scanFile);
            } else {
                if (SystemUtils.isLollipop()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditInfoActivity.this);
                    
                    builder.setMessage("It looks like u are using lollipop and " + "this song is stored in external sdcard ,then please " +
                            "copy song to internal storage and try again");
                    builder.setTitle("Unable to save Song")
                            .setIcon(EditInfoActivity.this.getApplicationInfo().icon)
                            .setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();

                } else if (SystemUtils.isKitKat()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditInfoActivity.this);

                    builder.setMessage("It looks like u are using kitkat and this song is stored in external sdcard ," +
                            "then please copy song to internal storage and try again as google has disabled writing to sdcard " +
                            "for apps on kitkat");
                    builder.setTitle("Unable to Save Song")
                            .setIcon(EditInfoActivity.this.getApplicationInfo().icon)
                            .setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();

                } else {
                    // Older platforms get only a short toast instead of a dialog.
                    SystemUtils.showToastResource(context,
                            R.string.unable_to_edit_song_tags, Toast.LENGTH_SHORT);
                }
            }
        }
    }
}
