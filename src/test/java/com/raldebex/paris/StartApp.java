/*
 * Runs the app end to end for a person to look at, with no assertions on the result. It starts the
 * launcher activity and answers the language dialog when it appears. It then waits for news and
 * prints the drawer entries and the visible text tree to standard output. The same window is drawn
 * into a bitmap and written as a PNG, reflecting the state after the wait whether or not news
 * arrived.
 */
package com.raldebex.paris;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.raldebex.paris.activity.NavDrawerActivity;
import com.raldebex.paris.directory.Directory;
import com.raldebex.paris.service.UpdateRss;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): launches the app as its launcher does, answers the language
 * question with -Dlanguage (eng, esp, fra, ita, deu; default eng), waits for the news, prints
 * what the screen shows and saves it as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        String[] codes = {"eng", "esp", "fra", "ita", "deu"};
        // indexOf gives the code's position in the dialog order, so -Dlanguage=fra gives 2; an
        // unknown code gives -1, which Math.max below turns into the first entry.
        int language = java.util.Arrays.asList(codes).indexOf(System.getProperty("language", "eng"));
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        final NavDrawerActivity activity = Robolectric.buildActivity(NavDrawerActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog appears only when no language is stored yet, so this step is skipped when the
        // stored choice is still there.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + dialog.getListView().getAdapter().getItem(Math.max(language, 0)));
            dialog.getListView().performItemClick(null, Math.max(language, 0), 0);
        }
        try {
            // The catch expects waitFor to report a timeout as an AssertionError; catching it
            // prints a hint and still dumps and saves the screen as it stands.
            waitFor(() -> UpdateRss.getRssList() != null && UpdateRss.getRssList().size() > 0
                    && ((ListView) activity.findViewById(android.R.id.list)).getChildCount() > 0);
        } catch (AssertionError e) {
            System.out.println("(no news arrived: is stubs/backend/start.sh running?)");
        }
        ListView menu = activity.findViewById(R.id.left_drawer).findViewById(android.R.id.list);
        System.out.print("Menu (drawer):");
        // The labels come from Directory by position, not from the drawer's own row views.
        for (int i = 0; i < menu.getCount(); i++) {
            System.out.print(" " + context().getString(Directory.getEntry(context(), i).getStringID()) + ",");
        }
        System.out.println();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(screen, "  ");
        // The bitmap matches the decor view's laid-out size; the NATIVE graphics mode above is
        // what lets draw render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect; try-with-resources closes the
            // file even if compress fails.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first, skipping a view that is not visible together with all its
     * children. A non-empty TextView prints its text, and a ListView prints its item count and
     * indents its children two spaces more. Because indent is a local copy, the deeper indent
     * applies only below that list.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ListView) {
            System.out.println(indent + "list of " + ((ListView) view).getCount() + ":");
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
