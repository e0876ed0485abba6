/*
 * IntentService handles requests one at a time on a worker thread, so the download and the copy
 * stay off the main thread and requests queue up. The caller passes the track, the asset folder
 * and a RingtoneManager type as extras. onHandleIntent turns every exception into a false result,
 * so each non-null intent ends in exactly one broadcast. setAsSound picks the folder, openTrack
 * picks an asset, a cached file or HTTP as the source, and copy writes the data out.
 */
package com.obmerel.nagamatbasimalkarbalay;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes one track the default ringtone, notification or alarm sound. The track is copied into the
 * shared folder of that kind, added to MediaStore and set with RingtoneManager. The outcome is
 * broadcast as RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends without any broadcast.
        if (intent == null)
            return;

        final AudioItem item = intent.getParcelableExtra("com.obmerel.nagamatbasimalkarbalay.SetRingtoneService.AUDIO_ITEM");
        final String audioFolder = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.SetRingtoneService.AUDIO_FOLDER");
        // A missing type becomes -1, which matches no case in setAsSound and so ends as ERROR.
        final int type = intent.getIntExtra("com.obmerel.nagamatbasimalkarbalay.SetRingtoneService.RINGTONE_TYPE", -1);

        boolean done = false;
        try {
            // A missing item short-circuits to false without touching storage.
            done = item != null && setAsSound(item, audioFolder, type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        final Intent broadcastIntent = new Intent(done
                ? "com.obmerel.nagamatbasimalkarbalay.SetRingtoneService.RINGTONE_SET"
                : "com.obmerel.nagamatbasimalkarbalay.SetRingtoneService.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Returns false for an unknown type, a folder that can't be had or a MediaStore insert that
     * gives no uri. A failed copy throws and leaves no partial file behind.
     */
    private boolean setAsSound(AudioItem item, String audioFolder, int type) throws IOException {
        final String directory;
        // The RingtoneManager type selects the public folder; for example, TYPE_ALARM writes into
        // the alarms directory.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }

        final File folder = Environment.getExternalStoragePublicDirectory(directory);
        // The file name is the url's last path segment, so ".../tracks/song.mp3" gives "song.mp3".
        // An existing file with that name is overwritten by the copy.
        final String name = Uri.parse(item.url).getLastPathSegment();
        // mkdirs runs only when the folder is missing. A url with no path segment yields no name
        // and ends the call.
        if (folder == null || (!folder.isDirectory() && !folder.mkdirs()) || name == null || name.length() == 0)
            return false;

        // copy the track into the shared folder; a track that can't be opened leaves any earlier
        // copy alone
        final InputStream in = openTrack(item, audioFolder);
        final File file = new File(folder, name);
        try {
            copy(in, file);
        } catch (IOException e) {
            file.delete();
            throw e;
        }

        // add the copy to MediaStore as a sound of this kind
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the lower-cased text after the last dot: "Song.MP3" gives
        // "mp3". A name with no dot makes lastIndexOf return -1, so index 0 uses the whole name as
        // the extension.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)));
        // Exactly one of the three flags is true, the one matching type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        final Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (soundUri == null)
            return false;

        // Only reached when the insert gave a uri, so this never sets the default to null.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /**
     * An asset is read from the audio folder when one is set; a remote track from the audio cache
     * when it holds the file, else from its url.
     */
    private InputStream openTrack(AudioItem item, String audioFolder) throws IOException {
        if (item.isAsset()) {
            // With folder "audio" and url "x.mp3" this opens "audio/x.mp3". A null or empty folder
            // uses the url as it stands.
            return getAssets().open(audioFolder == null || audioFolder.length() == 0 ? item.url : audioFolder + "/" + item.url);
        }

        // A null cache, an entry without a path, or a path whose file is gone all fall through to
        // the download.
        final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(item.url)) {
            final String path = cache.getPath(item.url);
            if (path != null && new File(path).isFile()) {
                return new FileInputStream(path);
            }
        }

        final HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        final int code = connection.getResponseCode();
        // Any code other than 200 disconnects and throws. On 200 the connection stays open and
        // copy closes the returned stream.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.url);
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, File file) throws IOException {
        // try-with-resources closes the input as well as the output, even when read or write
        // throws, so callers hand the stream over to copy.
        try (InputStream input = in; OutputStream output = new FileOutputStream(file)) {
            // Reads in 8 KB chunks and writes only the count actually read; read returns -1 at the
            // end of the stream.
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }
}
