/*
 * Calls SetRingtoneService.onHandleIntent directly on the test thread with an AudioItem, a folder
 * and a RingtoneManager type. It then checks the single local broadcast the service sends and what
 * ends up in the default sound settings and MediaStore. A receiver registered before each test
 * with the screens' filter collects the RINGTONE_SET and ERROR broadcasts. setSound idles the main
 * looper so they arrive, and it requires exactly one. The success cases check the MediaStore row's
 * flag, title and relative path, and compare the stored bytes with the source. The error case
 * checks the message and that the notification default stays unset.
 */
package com.evronor.manele2015;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Passed as AUDIO_FOLDER; the asset test reads silence.wav from this same folder to compare
     * bytes with what was stored.
     */
    private static final String ASSET_FOLDER = "Radio75841/radio_playlist_0";

    /**
     * Filled in arrival order by the receiver that ScreenHarness.listen registers on the service.
     */
    private List<Intent> broadcasts;
    private SetRingtoneService service;

    @Before
    public void listenToTheService() {
        // A service built by Robolectric has a real context, which the receiver registration and
        // the ContentResolver queries below need.
        service = Robolectric.buildService(SetRingtoneService.class).create().get();
        // The screens' filter.
        broadcasts = ScreenHarness.listen(service, "com.evronor.manele2015.SetRingtoneService.RINGTONE_SET",
                "com.evronor.manele2015.SetRingtoneService.ERROR");
    }

    /**
     * An asset track is copied into Ringtones, entered in MediaStore as a ringtone, and made the
     * default ringtone.
     */
    @Test
    public void assetTrackBecomesTheDefaultRingtone() throws Exception {
        AudioItem item = new AudioItem("Silence", "silence.wav", "", AudioItem.SourceType.ASSET);
        setSound(item, ASSET_FOLDER, RingtoneManager.TYPE_RINGTONE);

        assertEquals("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_RINGTONE);
        assertSound(sound, MediaStore.Audio.AudioColumns.IS_RINGTONE, "Ringtones");
        // The stored sound must be byte for byte the asset it was copied from.
        assertArrayEquals(read(service.getAssets().open(ASSET_FOLDER + "/silence.wav")),
                read(service.getContentResolver().openInputStream(sound)));
    }

    /** A remote file becomes the default alarm sound; the ringtone is left alone. */
    @Test
    public void remoteTrackBecomesTheDefaultAlarmSound() throws Exception {
        Uri sound;
        // The server is closed before any check runs, so the download must be complete by the time
        // onHandleIntent returns.
        try (LocalServer server = LocalServer.start(0)) {
            AudioItem item = new AudioItem("Silence", "http://localhost:" + server.port() + "/silence.wav", "",
                    AudioItem.SourceType.REMOTE);
            setSound(item, ASSET_FOLDER, RingtoneManager.TYPE_ALARM);
        }

        assertEquals("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());
        sound = RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM);
        assertSound(sound, MediaStore.Audio.AudioColumns.IS_ALARM, "Alarms");
        // Compared with www/silence.wav, read relative to the working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("www", "silence.wav")),
                read(service.getContentResolver().openInputStream(sound)));
        // Setting the alarm default must not touch the ringtone default, which stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_RINGTONE));
    }

    /** An asset that is not there: ERROR with a message, and no default is set. */
    @Test
    public void missingAssetBroadcastsError() throws Exception {
        AudioItem item = new AudioItem("Gone", "missing.wav", "", AudioItem.SourceType.ASSET);
        setSound(item, ASSET_FOLDER, RingtoneManager.TYPE_NOTIFICATION);

        Intent error = broadcasts.get(0);
        assertEquals("com.evronor.manele2015.SetRingtoneService.ERROR", error.getAction());
        // The message names the file that could not be found.
        assertTrue(error.getStringExtra("com.evronor.manele2015.extra.ERROR_MESSAGE").contains("missing.wav"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_NOTIFICATION));
    }

    /** Starts the service as the screens' startSetRingtone does. */
    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(service, SetRingtoneService.class);
        intent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.evronor.manele2015.SetRingtoneService.RINGTONE_TYPE", type);
        // Called directly instead of through startService, so the work runs to its end
        // synchronously before the looper is idled.
        service.onHandleIntent(intent);
        // Local broadcasts are handed to receivers through the main looper; without this idle the
        // list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call must send exactly one broadcast, which is why the tests read only index 0.
        assertEquals(1, broadcasts.size());
    }

    private void assertSound(Uri sound, String kindColumn, String directory) {
        assertNotNull(sound);
        // A null projection returns all columns; try-with-resources closes the cursor.
        try (Cursor cursor = service.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The flag column holds 1 when the row is marked as this kind of sound.
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow(kindColumn)));
            assertEquals("Silence", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            // startsWith lets a path below the Ringtones or Alarms folder pass as well.
            assertTrue(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                    .startsWith(directory));
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Reads in 8 KB chunks until read returns -1 and returns everything read.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
