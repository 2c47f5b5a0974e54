/*
 * Starts the app on the host, points it at a local artwork server, launches MainActivity, then
 * prints every visible text and saves the window as a PNG. main passes the music folder and
 * screenshot path as system properties and runs only the start method through JUnit, so
 * Robolectric sets up its environment before any app code runs.
 */
package us.syvitro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.artwork.ArtworkServer;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.util.AppSettings;

/**
 * Starts the app as Android does, with Robolectric as the host: the device's part is
 * TestLibrary's, and the artwork service's stand-in answers on this machine; then MainActivity is
 * launched, the texts on screen are printed and the window is saved as a PNG. Not a test: run it
 * with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // With no arguments, the stubs/music folder and target/start.png are used.
        System.setProperty("start.music", args.length > 0 ? args[0] : TestLibrary.MUSIC.getPath());
        System.setProperty("start.screenshot", args.length > 1 ? args[1] : "target/start.png");
        // The test method reads its paths from these properties, since JUnit calls it with no
        // arguments.
        Result result = new JUnitCore().run(Request.method(Start.class, "start"));
        if (!result.wasSuccessful()) {
            // Only the first failure's stack trace is printed.
            result.getFailures().get(0).getException().printStackTrace();
        }
        // Exit status is 0 on success and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context app = TestLibrary.setUp(new File(System.getProperty("start.music")).getAbsoluteFile());
        ArtworkServer artwork = ArtworkServer.start(new File("stubs/artwork").getAbsoluteFile());
        // Set before MainActivity is built, so artwork lookups during the launch go to the local
        // server.
        AppSettings.getInstance(app).setString("artwork_service_url", artwork.baseUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets loaders and the service finish so the screen shows the loaded library before it is
        // read.
        TestLibrary.settle();

        View window = activity.getWindow().getDecorView();
        System.out.println("Screen texts:");
        printTexts(window);

        // Sized to the laid-out decor view; a window of zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.screenshot")).getAbsoluteFile();
        // Creates the screenshot's folder if it does not exist yet.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        artwork.stop();
    }

    /**
     * Walks the view tree depth first; a hidden view ends the walk for its whole subtree, and
     * empty texts are skipped.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
