package com.evronor.manele2015;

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
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist track as the default ringtone, notification sound or alarm sound. The track (an
 * asset of the playlist's folder, or a remote file) is copied into the shared folder for that kind
 * of sound (Ringtones, Notifications, Alarms), entered in MediaStore as that kind of sound, and set
 * as the default with RingtoneManager. The outcome goes out as the local broadcast RINGTONE_SET,
 * or ERROR with the reason in extra.ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    } // SetRingtoneService()


    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_FOLDER");
        int ringtoneType = intent.getIntExtra("com.evronor.manele2015.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri soundUri = saveSound(audioItem, folder, ringtoneType);
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
            result = new Intent("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent("com.evronor.manele2015.SetRingtoneService.ERROR");
            result.putExtra("com.evronor.manele2015.extra.ERROR_MESSAGE", e.toString());
        } // try
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    } // onHandleIntent()


    /**
     * Copies the track into the shared folder for the type and returns its MediaStore entry. Before
     * Android 10 the file is written to the folder and entered by its path; since then MediaStore
     * makes the entry and the file is written through it.
     */
    private Uri saveSound(AudioItem audioItem, String folder, int ringtoneType) throws IOException {
        String directory = Environment.DIRECTORY_RINGTONES;
        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } // if type
        String fileName = Uri.parse(audioItem.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri soundUri;
        InputStream in = openTrack(audioItem, folder);
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri != null) {
                    try {
                        copy(in, resolver.openOutputStream(soundUri));
                    } catch (IOException | RuntimeException e) {
                        resolver.delete(soundUri, null, null);
                        throw e;
                    }
                }
            } else {
                File directoryFile = Environment.getExternalStoragePublicDirectory(directory);
                directoryFile.mkdirs();
                File file = new File(directoryFile, fileName);
                copy(in, new FileOutputStream(file));
                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
                resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                soundUri = resolver.insert(collection, values);
            } // if scoped storage
        } finally {
            in.close();
        }
        if (soundUri == null) {
            throw new IOException("MediaStore did not add " + fileName);
        }
        return soundUri;
    } // saveSound()


    /**
     * An asset is found as in the screens: the playlist folder plus the item's file name.
     */
    private InputStream openTrack(AudioItem audioItem, String folder) throws IOException {
        if (audioItem.isAsset()) {
            String assetName = (folder != null && folder.length() > 0) ? folder + "/" + audioItem.uri : audioItem.uri;
            return getAssets().open(assetName);
        } // if asset
        return new URL(audioItem.uri).openStream();
    } // openTrack()


    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    } // copy()

} // class SetRingtoneService
