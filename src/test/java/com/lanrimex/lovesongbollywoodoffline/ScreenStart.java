/*
 * Launches one screen the way the device would: the screen is chosen by a system property and
 * found among the manifest's launcher activities. It is then driven through its lifecycle with
 * ServiceHost, and the decor view is drawn into a PNG under target/. Last, the text of every shown
 * TextView is printed, depth first.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts a screen as the device would, from its launcher entry in the manifest, with its services
 * joined by {@link ServiceHost}; saves a PNG of its window under target/ and prints its texts.
 * Not a test: the default test run leaves it out.
 * Run: mvn -B -q test -Dtest=ScreenStart -Dscreen=Audio621043 -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenStart {

    @Test
    public void start() throws Exception {
        // Falls back to Audio621004 when no -Dscreen is given.
        String screen = System.getProperty("screen", "Audio621004");
        ServiceHost host = new ServiceHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        Intent intent = null;
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Matching on "." plus the name keeps a class whose name merely ends the same way from
            // being picked; if several entries match, the last one wins.
            if (info.activityInfo.name.endsWith("." + screen)) {
                intent = new Intent(launcher).setClassName(info.activityInfo.packageName,
                        info.activityInfo.name);
            }
        }
        if (intent == null) {
            throw new IllegalArgumentException("No launcher entry for " + screen);
        }
        // The class comes from the resolved component, so the activity built is exactly the one
        // the manifest declares.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() drives create, start, resume and makes the activity visible, so the decor view
        // has a size before host.run().
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        host.run();

        View window = activity.getWindow().getDecorView();
        // The bitmap matches the decor's laid-out size; NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under the Maven run above is the
        // project root.
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
        printTexts(window);
    }

    private static void printTexts(View view) {
        // Returns at hidden views, so their children, and any hidden subtree, print nothing.
        if (!view.isShown()) {
            return;
        }
        // Buttons and other TextView subclasses are printed too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
