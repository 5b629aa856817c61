package com.bralebex.cea;

import com.bralebex.cea.data.Configuration;
import com.bralebex.cea.fragments.LoginFragment;
import com.bralebex.cea.fragments.MainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.bralebex.cea.TestSupport.launch;
import static com.bralebex.cea.TestSupport.screen;
import static org.junit.Assert.assertEquals;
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
    public void withNoUserTheLoginScreenShows() {
        MainActivity main = launch();
        assertTrue(screen(main) instanceof LoginFragment);
    }

    @Test
    public void aSignedInUserWithAValidCodeReachesHome() throws Exception {
        TestSupport.signIn("4421234567");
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
