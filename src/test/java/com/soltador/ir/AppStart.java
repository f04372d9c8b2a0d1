/*
 * Runs MainActivity under Robolectric as a one-off run rather than an assertion. After
 * AppHost.settle it prints the spinner sections, the shown fragment's tag and the visible text and
 * images of the main pane. It then draws the whole window into a PNG. Both the spinner adapter and
 * the layout ids must match MainActivity, since they are read by field name and resource id.
 */
package com.soltador.ir;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.soltador.ir.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * The start, not a test: runs MainActivity as its host would, against the stand-in server,
 * until the screen settles; prints the drop-down's sections and what the shown section lists,
 * and writes a screenshot to target/. Run as the README says; -Dstart.qualifiers=large gives
 * the two-pane layout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.init();
        // The qualifiers also name the screenshot, so runs with different layouts keep separate
        // files.
        String qualifiers = System.getProperty("start.qualifiers", "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(30000);

        // Read by field name, so renaming the field in MainActivity breaks this run.
        SimpleAdapter sections = ReflectionHelpers.getField(activity, "mSpinnerAdapter");
        System.out.println("Sections:");
        for (int i = 0; i < sections.getCount(); i++) {
            // Each section row is a map, and its "text" entry is the label shown in the spinner.
            System.out.println("  " + i + " " + ((Map<?, ?>) sections.getItem(i)).get("text"));
        }
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_pane);
        // The tag names which section's fragment fills the main pane.
        System.out.println("Shown: " + shown.getTag());

        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measured and laid out explicitly to the display size, so every view has a size before
        // printing and drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        print(activity.findViewById(R.id.main_pane), "  ");

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist for the stream to open.
        File file = new File("target", qualifiers.isEmpty() ? "start.png" : "start-" + qualifiers + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty texts and images that hold a drawable are printed; children keep the same
        // indent, so the output is flat.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println(indent + "[image]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
