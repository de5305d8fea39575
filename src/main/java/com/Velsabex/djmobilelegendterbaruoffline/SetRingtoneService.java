/*
 * Makes a track the device's default ringtone, notification or alarm sound. The intent's type
 * picks both the public folder and the media store flag. The bytes are opened from an asset, a URL
 * or a local file and copied into a new media store entry. That entry's uri becomes the default
 * via RingtoneManager. Before Android 10 the service writes the file itself and records its path.
 * From Android 10 on, the content resolver supplies the output stream. Success or any exception
 * ends in exactly one local broadcast back to the app.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type. Answers with a local RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix shared by the extra keys read here and the two reply actions.
     */
    private static final String PREFIX = "com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type counts as a ringtone. Any value other than notification or alarm also
        // lands in the Ringtones folder with IS_RINGTONE. The original value is still passed to
        // setActualDefaultRingtoneUri.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            String directory;
            String flag;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
            } else {
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
            }
            // The file name in the public folder comes from the last path segment of item.uri, for
            // example "track2.mp3" from "Audio/track2.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            InputStream in;
            // Assets are opened under the folder extra when one is given and is not empty. Remote
            // items are streamed from their URL. Anything else is treated as a local file path.
            if (item.isAsset()) {
                in = getAssets().open((folder != null) && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
            } else if (item.isRemote()) {
                in = new URL(item.uri).openStream();
            } else {
                in = new FileInputStream(item.uri);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file name's extension; an unknown extension stores
            // null.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                       MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(flag, true);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store creates the file in the public folder itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // The row is inserted first and the data is written through its uri afterwards.
                out = getContentResolver().openOutputStream(uri);
            } else {
                // mkdirs is a no-op when the folder already exists; its result is not checked.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                out = new FileOutputStream(file);
                // DATA ties the new row to the file being written so the media store can find it.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
            in.close();
            // Checked only after the copy. A refused insert therefore still leaves the copied file
            // behind on the pre-Android 10 path.
            if (uri == null) {
                throw new IllegalStateException("The media store refused " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply = new Intent(PREFIX + "RINGTONE_SET");
        } catch (Exception e) {
            reply = new Intent(PREFIX + "ERROR");
            reply.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.ERROR_MESSAGE", e.toString());
        }
        // Every category on an intent must appear in a filter for it to match. Only receivers
        // whose filters include CATEGORY_DEFAULT get this reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
