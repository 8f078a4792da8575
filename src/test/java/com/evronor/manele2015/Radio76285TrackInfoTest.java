package com.evronor.manele2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio76285's own track info error paths (its helpers Radio76285$17 and Radio76285$18).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio76285TrackInfoTest {

    private final ScreenHarness harness = new ScreenHarness();

    /** An asset that cannot be opened still gives the info dialog, with the row's title and description. */
    @Test
    public void anAssetThatCannotBeOpenedShowsTheRowItself() throws Exception {
        Activity activity = harness.launch(Radio76285.class.getName()).get();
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
        Activity activity = harness.launch(Radio76285.class.getName()).get();
        activity.showDialog(3);
        harness.run();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
