/*
 * Builds a MAIN/HOME intent and passes it to Host.launch, which returns the running welcome
 * activity, then does all further work on that activity's decor view. The texts are printed from
 * the view tree as launched, and only after that is the tree measured and laid out at a fixed
 * 480×800 and drawn into a bitmap. The Host rule field lets JUnit apply Host around the test, and
 * native graphics mode makes the drawing produce real pixels instead of an empty image.
 */
package com.android.setupwizard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -q test -Dtest=StartWizard` launches the welcome screen as the system would,
 * with the host's part done, prints its visible texts and saves target/welcome.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWizard {
    @Rule
    public final Host host = new Host();

    @Test
    public void start() throws Exception {
        SetupWizardActivity welcome = Host.launch(SetupWizardActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        View root = welcome.getWindow().getDecorView();
        printTexts(root);
        // EXACTLY specs force the decor view to 480×800 whatever the layout asks for, and layout
        // must follow measure before draw, since views never laid out have zero size and would
        // render nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // The bitmap matches the laid-out size. ARGB_8888 uses 4 bytes per pixel, so 480×800×4 =
        // 1,536,000 bytes.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, as it does after a Maven build, or
        // FileOutputStream throws before anything is written.
        try (FileOutputStream out = new FileOutputStream("target/welcome.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/welcome.png");
    }

    /**
     * Depth-first, parent before children. A view that is not VISIBLE returns at once, so none of
     * its children are printed even if they are visible themselves.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are skipped. Buttons are TextViews, so their labels print too.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
