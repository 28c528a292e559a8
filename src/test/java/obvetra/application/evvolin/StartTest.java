package obvetra.application.evvolin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obvetra.application.evvolin.backend.api.BabyListManager;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void signInFromTheLauncherReachesTheMainScreenOfTheBaby() {
        Host host = new Host();
        EvvoLin main = Accounts.mainScreen(host, "Minu");
        assertEquals("Minu", BabyListManager.getInstance().getCurrentBabyListItem().getBabyProfileResult().getName());
        Host.picture(main, "target/main.png");
    }
}
