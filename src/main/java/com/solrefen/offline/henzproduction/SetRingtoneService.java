/*
 * An IntentService, so each request runs on its worker thread, one after another. onHandleIntent
 * reads the item, asset folder and sound type. copyToSharedStorage then opens the source through
 * open, copies it with copy and enters the copy in the media store. The sound is set as the
 * default and read back to confirm it took, and exactly one local broadcast reports the result.
 */
package com.solrefen.offline.henzproduction;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track's audio (a
 * bundled asset of AUDIO_FOLDER, a local file or a remote file, which is downloaded) is copied to
 * shared storage, entered in the media store and set through RingtoneManager. It broadcasts
 * RINGTONE_SET when done, or ERROR when the sound cannot be set.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.solrefen.offline.henzproduction.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type sets the phone ringtone.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays false for a missing item and for any I/O or runtime failure, so each of those ends
        // in the ERROR broadcast.
        boolean set = false;
        if (item != null) {
            try {
                final Uri sound = copyToSharedStorage(item, folder, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                // RingtoneManager gives up silently on a sound it does not accept.
                set = sound.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        // Because the intent carries CATEGORY_DEFAULT, a receiver's filter must declare that
        // category to match it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private InputStream open(final AudioItem item, final String folder) throws IOException {
        // The asset path joins the folder and the item's uri; remote items stream from their URL,
        // and anything else is read as a local file path.
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }

    // Returns the media store entry of the copy.
    private Uri copyToSharedStorage(final AudioItem item, final String folder, final int type) throws IOException {
        // The file name is the uri's last segment, for example "bell.mp3" from
        // ".../sounds/bell.mp3". "sound" is used when the uri has no segment.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) {
            name = "sound";
        }
        // The MIME type is guessed from the name's extension, and audio/mpeg is assumed when the
        // extension is unknown.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        if (mimeType == null) {
            mimeType = "audio/mpeg";
        }
        // A missing or empty title falls back to the file name.
        final String title = ((item.title != null) && (item.title.length() > 0)) ? item.title : name;
        final String directory;
        final String kind;
        // The type picks both the public folder and the media-store flag. Any type other than
        // notification or alarm is stored and flagged as a ringtone.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            kind = MediaStore.Audio.AudioColumns.IS_ALARM;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
            kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }

        final ContentResolver resolver = getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(kind, true);

        // From Q on, the entry is inserted as pending first and written through the resolver.
        // Clearing IS_PENDING afterwards makes the finished file visible to other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            final Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri == null) {
                throw new IOException("The media store refused " + name);
            }
            try (InputStream in = open(item, folder); OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) {
                    throw new IOException("Cannot write " + uri);
                }
                copy(in, out);
            } catch (IOException | RuntimeException e) {
                // A failed copy deletes the half-written pending entry before rethrowing, so
                // nothing partial stays in the store.
                resolver.delete(uri, null, null);
                throw e;
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri;
        }

        // Before Q, the file is written straight into the public folder and only then registered
        // by its path.
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // A file of the same name in that folder is overwritten.
        final File file = new File(dir, name);
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        final String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        final Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
        // The file was just replaced: its old entry goes.
        resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        final Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            throw new IOException("The media store refused " + path);
        }
        return uri;
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, and each chunk may be shorter than the buffer,
        // so only n bytes are written.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
