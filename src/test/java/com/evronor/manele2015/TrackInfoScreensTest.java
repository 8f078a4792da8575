package com.evronor.manele2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The context menu of a playlist row, on every screen the launcher lists: Track info for each kind
 * of row, and Share.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreensTest {

    private final ScreenHarness harness = new ScreenHarness();

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * On a live stream row, the progress dialog shows, then the info dialog with the status, the
     * listeners and the bitrate that the stream's server gave (www/7.html: 2,1,5,100,3,128).
     */
    @Test
    public void streamRowShowsTheStatusTheServerGave() throws Exception {
        for (String screen : ScreenHarness.screens()) {
            try (LocalServer server = LocalServer.start()) {
                Activity activity = harness.launch(screen).get();
                String text = trackInfo(activity, AudioItem.SourceType.STREAM);
                for (String line : new String[]{activity.getString(R.string.metadata_status_online),
                        activity.getString(R.string.metadata_current_listeners, 2, 3),
                        activity.getString(R.string.metadata_peak_listeners, 5),
                        activity.getString(R.string.metadata_max_listeners, 100),
                        activity.getString(R.string.metadata_bitrate, 128)}) {
                    assertTrue(screen + ": " + text, text.contains(line));
                }
            }
        }
    }

    /**
     * When the stream's server does not answer, the info dialog shows the row without stream info.
     * The screen remembers the stream, so the row shows no stream info even when the server answers
     * again; 75979 shows a toast and closes the progress dialog.
     */
    @Test
    public void streamRowWithoutAnswerShowsEmptyInfo() throws Exception {
        for (String screen : ScreenHarness.screens()) {
            Activity activity = harness.launch(screen).get();
            String text = "";
            // A server that takes each connection and closes it without a word.
            try (ServerSocket silent = bindDataPort()) {
                new Thread(() -> {
                    try {
                        while (true) {
                            silent.accept().close();
                        }
                    } catch (Exception e) {
                        // closed: the track info is in
                    }
                }).start();
                if (screen.endsWith("Radio75979")) {
                    chooseFromContextMenu(activity, firstRow(activity, AudioItem.SourceType.STREAM),
                            R.string.audio_context_menu_track_info);
                    harness.run();
                    assertNull(screen, shadowOf(activity).getDialogById(3));
                    assertEquals(activity.getString(R.string.error_no_track_info), ShadowToast.getTextOfLatestToast());
                } else {
                    text = trackInfo(activity, AudioItem.SourceType.STREAM);
                }
            }
            // The screen remembers the stream that failed and does not ask its server again.
            try (LocalServer server = LocalServer.start()) {
                text = trackInfo(activity, AudioItem.SourceType.STREAM);
            }
            assertFalse(screen + ": " + text, text.contains(activity.getString(R.string.metadata_status_online)));
            assertFalse(screen + ": " + text, text.contains(activity.getString(R.string.metadata_status_offline)));
            AudioItem item = playlist(activity).getItem(firstRow(activity, AudioItem.SourceType.STREAM));
            assertTrue(screen + ": " + text, text.contains(item.title));
        }
    }

    /**
     * On an asset row, the info dialog shows the row's title and description, and the asset's
     * tags where the screen shows them.
     */
    @Test
    public void assetRowShowsTitleDescriptionAndTags() throws Exception {
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        for (String screen : ScreenHarness.screens()) {
            Activity activity = harness.launch(screen).get();
            trackInfo(activity, AudioItem.SourceType.ASSET);
            Dialog info = ShadowDialog.getLatestDialog();
            AudioItem item = playlist(activity).getItem(firstRow(activity, AudioItem.SourceType.ASSET));
            String text = text(info.getWindow().getDecorView());
            assertTrue(screen + ": " + text, text.contains(item.title));
            assertTrue(screen + ": " + text, text.contains(item.description));
            TextView artist = info.findViewById(R.id.artist_text);
            if (artist != null && artist.getVisibility() == View.VISIBLE) {
                assertEquals(screen, "Tag artist", artist.getText().toString());
            }
        }
    }

    /** Share sends the row as text/plain, in R.string.listening_to. */
    @Test
    public void shareSendsTheRowAsText() throws Exception {
        for (String screen : ScreenHarness.screens()) {
            Activity activity = harness.launch(screen).get();
            AudioItem item = playlist(activity).getItem(0);
            chooseFromContextMenu(activity, 0, R.string.audio_context_menu_share);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
                sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertEquals(screen, Intent.ACTION_SEND, sent.getAction());
            assertEquals(screen, "text/plain", sent.getType());
            String text = sent.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(screen + ": " + text, text.startsWith(activity.getString(R.string.listening_to, "")));
            assertTrue(screen + ": " + text, text.contains(item.title));
        }
    }

    /**
     * Chooses Track info on the first row of that kind: the progress dialog shows, then the info
     * dialog. Returns the info dialog's visible text.
     */
    private String trackInfo(Activity activity, AudioItem.SourceType kind) throws Exception {
        chooseFromContextMenu(activity, firstRow(activity, kind), R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        harness.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(info instanceof ProgressDialog);
        assertTrue(info.isShowing());
        return text(info.getWindow().getDecorView());
    }

    /** Long-presses the row and picks the context menu item with that title. */
    private void chooseFromContextMenu(Activity activity, int position, int titleId) throws Exception {
        RecyclerView list = recyclerView(activity.getWindow().getDecorView());
        // Lay out every row, so the row is there whatever the screen's height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100000);
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = activity.getString(titleId);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(null, i, menu.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError(activity.getClass().getSimpleName() + " has no context menu item " + title);
    }

    private static int firstRow(Activity activity, AudioItem.SourceType kind) {
        PlaylistAdapter playlist = playlist(activity);
        for (int i = 0; i < playlist.getItemCount(); i++) {
            if (playlist.getItem(i).type == kind) {
                return i;
            }
        }
        throw new AssertionError(activity.getClass().getSimpleName() + " has no " + kind + " row");
    }

    private static PlaylistAdapter playlist(Activity activity) {
        RecyclerView list = recyclerView(activity.getWindow().getDecorView());
        assertNotNull(list);
        return (PlaylistAdapter) list.getAdapter();
    }

    private static RecyclerView recyclerView(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = recyclerView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text of the visible TextViews under the view, one per line. */
    private static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** Port 8000 of the data's URLs; another test run may hold it for a moment. */
    private static ServerSocket bindDataPort() throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                return new ServerSocket(8000, 50, InetAddress.getByName("localhost"));
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }
}
