// Stand-in for the device that hosts the app: launches the launcher activity under Robolectric,
// lets the splash pass and saves a picture of the screen it lands on. Run by the README's start command.
package alvedex.stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import alvedex.it.yougotour.YouGoTourSplashScreen;
import alvedex.stub.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostStart {

    @Test
    public void start() throws Exception {
        ReplacementServer.ensureStarted();
        Activity splash = Robolectric.buildActivity(YouGoTourSplashScreen.class).setup().get();
        // Moves Robolectric's main-looper clock 3 s on, running due tasks at once rather than
        // waiting.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Robolectric records a started activity without launching it, so it is built by hand
        // next.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity shown = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        View screen = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + shown.getClass().getName() + ", screen saved to " + png.getPath());
    }
}
