package com.bralebex.cea;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.bralebex.cea.data.Configuration;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.fragments.LoginFragment;
import com.bralebex.cea.fragments.MainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import static com.bralebex.cea.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher start: SplashActivity asks init, then MainActivity shows login or home. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** Launches SplashActivity as the launcher does and returns the MainActivity it starts. */
    static MainActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        waitFor(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }

    @Test
    public void withNoUserTheLoginScreenShows() {
        MainActivity main = launch();
        assertTrue(screen(main) instanceof LoginFragment);
    }

    @Test
    public void aSignedInUserWithAValidCodeReachesHome() throws Exception {
        Connector connector = new Connector(RuntimeEnvironment.getApplication());
        AtomicInteger status = new AtomicInteger();
        connector.login("4421234567", (code, message) -> status.set(code));
        waitFor(() -> status.get() != 0);
        assertEquals(200, status.get());
        status.set(0);
        connector.checkCode(TestSupport.smsCode("4421234567"), (code, message) -> status.set(code));
        waitFor(() -> status.get() != 0);
        assertEquals(200, status.get());

        MainActivity main = launch();
        assertTrue(screen(main) instanceof MainFragment);
        assertEquals("4421234567", new Configuration(main).getUser().getTelefono());
    }

    @Test
    public void aFailedInitShowsItsMessageAndStillOpensMain() {
        TestSupport.stopServer();
        MainActivity main = launch();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(screen(main) instanceof LoginFragment);
    }
}
