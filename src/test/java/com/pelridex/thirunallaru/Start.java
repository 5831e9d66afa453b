/*
 * Runs the app's launcher activity under Robolectric with native graphics, dumps its visible text
 * and saves a screenshot. It resolves the activity from the manifest through the package manager,
 * starts it with Robolectric, and lets Host wait until the recycler shows rows. It then lays out
 * the decor view at a fixed 1080x1920 and walks the view tree with print(). The local stream
 * server runs throughout and is stopped even when a step throws.
 */
package com.pelridex.thirunallaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: runs the app in its host. Launches the launcher activity the manifest names,
 * lets {@link Host} play the system's part, prints what the screen shows and saves a screenshot
 * to target/screenshot.png. Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Serves stubs/www on port 8765, the port the app's stream and file URLs point to. The
        // finally block stops it so that a failed run does not leave the port bound.
        StreamServerStandIn server = new StreamServerStandIn(8765, new File("stubs/www"));
        server.start();
        try {
            Host host = new Host();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // get(0) takes the first launcher match and throws if the manifest names none.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            // setClassName makes the launch intent explicit, so the activity receives the same
            // intent the system would give it.
            Activity activity = Robolectric.buildActivity(type, launch.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
            // The activity is live after setup(), but its list may still be empty, so this polls
            // until the recycler has an adapter holding at least one row, with a limit of 10000.
            host.await(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter() != null
                    && ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount() > 0, 10000);
            View root = activity.getWindow().getDecorView();
            // Robolectric's window has no real screen size, so measuring and laying out at the
            // bitmap's own 1080x1920 makes the layout match the drawing below.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            // Runs main-looper tasks posted during layout before the tree is read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Title: " + activity.getTitle());
            print(root, "");
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            new File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first walk that skips a view that is not VISIBLE together with all of its children. A
     * TextView with text prints that text; any other view prints its content description in
     * brackets. Children of a RecyclerView get "  - " added to the indent, so each row reads like
     * a list item.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), view instanceof RecyclerView ? indent + "  - " : indent);
            }
        }
    }
}
