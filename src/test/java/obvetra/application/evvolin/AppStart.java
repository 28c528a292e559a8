package obvetra.application.evvolin;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): starts the stand-in server, points the app at it, launches the
 * manifest's launcher activity under Robolectric as the host, then writes a picture of the screen
 * to target/start.png and prints the screen's texts.
 * Run it with: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.server();
        Host host = new Host();
        host.startFromLauncher();
        Host.run(1000);
        host.settle();
        Activity screen = host.top();

        File picture = Host.picture(screen, "target/start.png");
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : Host.texts(screen)) {
            System.out.println("  " + text);
        }
        System.out.println("Picture: " + picture.getAbsolutePath());
    }
}
