/*
 * Checks the adapters behind the mode spinner and the frame grid. Mode rows show their icon only
 * in the open drop-down list. ImageAndTextAdapter also accepts package names and shows the
 * installed app's icon, or no image when that package is absent. Grid row 0 shows the launcher
 * icon with the caption "No frame", later rows show their frame drawable, and a path with no
 * matching drawable leaves the image empty.
 */
package com.selronor.smirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import org.junit.Test;

public class AdaptersTest extends AppTest {
    /**
     * Looks up a row's image by id; text below reads the row's caption the same way.
     */
    static ImageView icon(View row, int id) {
        return (ImageView) row.findViewById(id);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void modeRowsShowIconsOnlyInTheDropdown() throws Exception {
        SpinnerAdapter modes = ((Spinner) Launcher.launch().findViewById(R.id.mirror_mode)).getAdapter();
        // Row 1 built as the closed spinner shows it, with no view to reuse and no parent.
        View closed = modes.getView(1, null, null);
        assertNull(icon(closed, R.id.option_icon).getDrawable());
        assertEquals("Miss", text(closed, R.id.option_text));
        View open = modes.getDropDownView(2, null, null);
        assertEquals(R.drawable.mode_rider, shadowOf(icon(open, R.id.option_icon).getDrawable()).getCreatedFromResId());
        assertEquals("Rider", text(open, R.id.option_text));

        // Registers a ColorDrawable as this app's icon, so that a row naming this package must
        // show that very instance.
        android.graphics.drawable.Drawable appIcon = new android.graphics.drawable.ColorDrawable();
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), appIcon);
        // The second row names a package that is not installed.
        ImageAndTextAdapter apps = new ImageAndTextAdapter(app, R.layout.option_row, new String[] { "SMirror", "none" },
                new String[] { app.getPackageName(), "no.such.app" });
        assertSame(appIcon, icon(apps.getDropDownView(0, null, null), R.id.option_icon).getDrawable());
        View missing = apps.getDropDownView(1, null, null);
        assertNull(icon(missing, R.id.option_icon).getDrawable());
        assertEquals("none", text(missing, R.id.option_text));
    }

    @Test
    public void gridShowsCaptionsLauncherIconAndFrames() throws Exception {
        GridView grid = (GridView) Launcher.launch().getFragmentManager().findFragmentById(R.id.mirror_grid).getView();
        Adapter frames = grid.getAdapter();
        View empty = frames.getView(0, null, grid);
        assertEquals("No frame", text(empty, R.id.textView1));
        assertEquals(R.drawable.ic_launcher, shadowOf(icon(empty, R.id.imageView1).getDrawable()).getCreatedFromResId());
        // Row 10 maps to the mirror10 drawable and the caption "Frame 10".
        View frame10 = frames.getView(10, null, grid);
        assertEquals("Frame 10", text(frame10, R.id.textView1));
        assertEquals(R.drawable.mirror10, shadowOf(icon(frame10, R.id.imageView1).getDrawable()).getCreatedFromResId());
        // A path with no drawable behind it leaves the image empty instead of failing.
        assertNull(icon(new SMGridAdapter(app, new String[] { "inner11" }, new String[] { "?" }).getView(0, null, grid),
                R.id.imageView1).getDrawable());
    }
}
