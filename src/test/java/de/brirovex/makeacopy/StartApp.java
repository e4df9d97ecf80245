/*
 * Launches the app the way a user first sees it and dumps the screen. It registers the back camera
 * through BackCamera, builds MainActivity, then polls the main looper for up to 10 seconds until
 * the camera screen has a bound camera. Next it walks the decor view depth first and prints
 * visible text and content descriptions between banner lines. Last, it renders the decor view into
 * an ARGB bitmap and writes it as a PNG to the path in the screen.png system property.
 * CameraFragmentTest calls start() directly and reads what it prints.
 */
package de.brirovex.makeacopy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;

import de.brirovex.makeacopy.ui.camera.CameraFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starting the app (README). The host's and the device's part: grants the CAMERA permission and registers a back
 * camera with a flash unit (BackCamera), creates MainActivity under Robolectric, waits until the camera screen has
 * bound the camera, prints the text of the screen it shows and writes a PNG of it (-Dscreen.png=path, default
 * app/target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // This must come before buildActivity; once the activity exists, CameraX has already
        // looked for cameras.
        BackCamera.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavHostFragment host =
                (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        CameraFragment camera = (CameraFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
        // Each round idles the main looper, where the bind result is delivered, then sleeps 10 ms.
        // On timeout the loop just ends and the dump shows the screen as it is.
        for (long end = System.currentTimeMillis() + 10_000;
                camera.camera == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }
        // One more idle lets work posted by the bind itself run before the views are read.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("=== Screen of MainActivity ===\n" + text + "==============================");
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative default resolves against the working directory; getAbsoluteFile makes the
        // printed path complete.
        File png = new File(System.getProperty("screen.png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG written: " + png);
    }

    /**
     * Visits views depth first in child order and skips a view that is not VISIBLE along with all
     * its children. A TextView with non-empty text adds its text as a line. Any other view,
     * including a TextView with empty text, adds its content description in parentheses. That is
     * how icon-only buttons such as the flash button appear in the dump.
     */
    private static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view.getContentDescription() != null) {
            out.append('(').append(view.getContentDescription()).append(")\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), out);
        }
    }
}
