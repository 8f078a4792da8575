package com.evronor.manele2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens' own track info error paths: Radio76285's helpers Radio76285$17 and Radio76285$18,
 * Radio76290's TrackErrorRunnable and NoTrackRunnable. Each screen runs in its own environment.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoErrorPathsTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Radio76285"}, {"Radio76290"}});
    }

    private final ScreenHarness harness = new ScreenHarness();
    private final String screen;

    public TrackInfoErrorPathsTest(String screen) {
        this.screen = "com.evronor.manele2015." + screen;
    }

    /** An asset that cannot be opened still gives the info dialog, with the row's title and description. */
    @Test
    public void anAssetThatCannotBeOpenedShowsTheRowItself() throws Exception {
        Activity activity = harness.launch(screen).get();
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter())
                .getItem(0);
        assertTrue(item.isAsset());
        item.uri = "missing.wav";
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        activity.onContextItemSelected(trackInfo);
        harness.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(info instanceof ProgressDialog);
        assertTrue(info.isShowing());
        assertEquals(item.title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(item.description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    /** The progress dialog with no item to fetch (its state was lost) ends with a toast. */
    @Test
    public void theProgressWithoutAnItemEndsWithAToast() throws Exception {
        Activity activity = harness.launch(screen).get();
        activity.showDialog(3);
        harness.run();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
