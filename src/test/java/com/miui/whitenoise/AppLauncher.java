/*
 * One test method drives a whole app session: it picks the activity, builds and resumes it, then
 * alternates mHost.deliver with idling the main looper so queued callbacks run. It then walks the
 * decor view tree to print visible text and image descriptions, and renders the screen and any
 * showing dialog to PNG files through the same print and save helpers.
 */
package com.miui.whitenoise;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: the stand-in content server comes up on 127.0.0.1:18080, where the build's
 * whitenoise.host points, and Robolectric hosts the app as Android would. The application comes
 * from the manifest, then the launcher activity (or the one named by -Dactivity) is started and
 * resumed. What the screen shows is printed, and a picture of it is written to target/screen.png
 * (an open dialog to target/dialog.png). Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppLauncher extends ServerTest {

    @Test
    public void launch() throws Exception {
        // An empty default means no -Dactivity was given.
        String name = System.getProperty("activity", "");
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        if (name.isEmpty()) {
            // The launch intent names the launcher activity, whose class is loaded below; with no
            // launcher in the manifest, intent is null and getComponent fails here.
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            name = intent.getComponent().getClassName();
        } else {
            intent = new Intent().setClassName(app, name);
        }
        // Class.forName needs the fully qualified class name, which both branches supply; the cast
        // holds only if that class is an Activity.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // setup runs create, start, post-create, resume and visible, so the activity is on screen
        // before anything is read.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Ten rounds of 100 ms give responses, and the callbacks they post, about one second of
        // main-looper time in total to land.
        for (int i = 0; i < 10; i++) {
            mHost.deliver();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }

        System.out.println("== " + name);
        View screen = activity.getWindow().getDecorView();
        print(screen, "");
        save(screen, "target/screen.png");
        // Only the most recent dialog is checked, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            View dialogView = dialog.getWindow().getDecorView();
            print(dialogView, "");
            save(dialogView, "target/dialog.png");
        }
    }

    private static void print(View view, String indent) {
        // A view that is hidden or gone is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews print their text, and ImageViews with a content description print it in
        // brackets; other views print nothing but still have their children walked.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the same indent, so the output is a flat list rather than a nested
                // outline.
                print(group.getChildAt(i), indent);
            }
        }
    }

    private static void save(View view, String path) throws Exception {
        // A view not yet laid out falls back to 720 by 1440 pixels, the w360dp-h720dp screen at
        // xhdpi's scale of 2.
        int width = view.getWidth() > 0 ? view.getWidth() : 720;
        int height = view.getHeight() > 0 ? view.getHeight() : 1440;
        // Measures and lays out at exactly that size, so draw has bounds to render into.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            // PNG is lossless, so the quality value has no effect; try-with-resources closes the
            // file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + path + ")");
    }
}
