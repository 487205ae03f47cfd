package com.raltalix.digivents;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.raltalix.digivents.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The app as Robolectric creates it, with the host's part done (see Host).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Digivents app;
    protected Host host;

    @Before
    public void startHost() throws Exception {
        app = (Digivents) RuntimeEnvironment.getApplication();
        host = new Host(app);
    }

    @After
    public void stopHost() throws Exception {
        host.stop();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 50 ms give the five-second bound. When time runs out it returns without
        // failing, so the caller's own assertions must catch that.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets background work that is not awaited end, then runs the main looper. */
    protected static void settle() throws InterruptedException {
        // Six rounds of 50 ms, about 300 ms in all, with no condition to stop early.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
