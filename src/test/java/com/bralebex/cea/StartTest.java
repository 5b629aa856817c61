/*
 * Checks the launch path when the init call fails: with the server stopped before the splash
 * starts, the splash still hands over to MainActivity, which shows the login screen.
 */
package com.bralebex.cea;

import com.bralebex.cea.fragments.LoginFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.bralebex.cea.TestSupport.launch;
import static com.bralebex.cea.TestSupport.screen;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void aFailedInitShowsItsMessageAndStillOpensMain() {
        // Stopping the server that setUp started makes the splash's server call fail.
        TestSupport.stopServer();
        MainActivity main = launch();
        // The test checks only that some toast appeared, not its text.
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(screen(main) instanceof LoginFragment);
    }
}
