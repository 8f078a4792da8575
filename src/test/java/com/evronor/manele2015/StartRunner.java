/*
 * Boots the launcher activity under Robolectric with native graphics on a fixed 411x891 dp xxhdpi
 * screen. The harness supplies the bound AudioService and runs the service intents the activity
 * starts. Launcher row i is matched to entry i of ScreenHarness.screens(), so the list and the
 * array must be in the same order.
 */
package com.evronor.manele2015;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test (its name matches none of Surefire's default includes): starts the app in its host,
 * Robolectric. It launches the launcher activity and prints the titles it lists; with
 * -Dscreen=Radio<N> it taps that screen's row, opens the screen and prints its playlist rows. It
 * saves a PNG of the last window. Run: mvn -q test -Dtest=StartRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartRunner {

    @Test
    public void start() throws Exception {
        // Created before any activity, so the AudioService binding is registered before a screen
        // binds to it.
        ScreenHarness harness = new ScreenHarness();
        Intent launch = harness.app.getPackageManager().getLaunchIntentForPackage(harness.app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        harness.run();
        System.out.println("[start] " + activity.getTitle());
        // Takes the first child of the content view as the list; the cast fails if the launcher's
        // layout root is anything else.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String screen = System.getProperty("screen", "");
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("[start]   " + list.getAdapter().getItem(i));
            // The leading dot keeps a class whose simple name only ends with the given text from
            // matching; when several rows match, the last one wins.
            if (!screen.isEmpty() && ScreenHarness.screens()[i].endsWith("." + screen)) {
                row = i;
            }
        }
        if (!screen.isEmpty()) {
            if (row < 0) {
                throw new IllegalArgumentException("the launcher lists no " + screen);
            }
            // The click makes the launcher start a screen activity; the shadow records that
            // intent, and passing it to launch gives the screen the extras the launcher put in it.
            list.performItemClick(list.getChildAt(row), row, row);
            activity = harness.launch(ScreenHarness.screens()[row], shadowOf(activity).getNextStartedActivity()).get();
            System.out.println("[start] opened " + activity.getTitle());
            RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
            RecyclerView.Adapter adapter = recycler.getAdapter();
            // Each row is bound into a fresh holder, so rows below the visible window are printed
            // as well; a screen without an adapter prints no rows.
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                System.out.println("[start]   " + i + ": " + texts(holder.itemView));
            }
        }

        View root = activity.getWindow().getDecorView();
        // The decor view has been laid out by setup, so its width and height give the bitmap size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The start.png property overrides the path, which defaults to target/start.png.
        File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] wrote " + png);
    }

    /** The texts of a row's visible text views, joined by " | ". */
    private static String texts(View view) {
        // A TextView adds its text only when VISIBLE; the visibility of a ViewGroup is not
        // checked, so its children are always visited.
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder text = new StringBuilder();
        // The instanceof check in the condition makes any view that is neither text nor group give
        // "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = texts(((ViewGroup) view).getChildAt(i));
            if (!child.isEmpty()) {
                // The separator goes only between non-empty parts, e.g. "Title" and "Desc" give
                // "Title | Desc".
                text.append(text.length() > 0 ? " | " : "").append(child);
            }
        }
        return text.toString();
    }
}
