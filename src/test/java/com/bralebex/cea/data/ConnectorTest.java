/*
 * Calls Connector.getPassword against a fresh server, once with a registered address and once with
 * an unknown one, and checks the status and message that its callback returns.
 */
package com.bralebex.cea.data;

import com.bralebex.cea.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.bralebex.cea.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

/** Connector.getPassword, the one public call that no screen makes, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {
    private Connector connector;
    /**
     * The callback's arguments as received: status first, then the message.
     */
    private Object[] result;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshServer();
        connector = new Connector(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void getPasswordAnswersARegisteredMailAndRefusesAnUnknownOne() {
        connector.getPassword("maria.lopez@example.com", this::done);
        waitFor(() -> result != null);
        assertEquals(Connector.STATUS_OK, result[0]);

        // Cleared so that the second waitFor waits for the second answer, not the first.
        result = null;
        connector.getPassword("nadie@example.com", this::done);
        waitFor(() -> result != null);
        assertEquals(Connector.STATUS_APP_ERROR, result[0]);
        assertEquals("El correo electrónico no está registrado", result[1]);
    }

    /**
     * Varargs lets this one method serve as the callback whatever the number of arguments.
     */
    private void done(Object... args) {
        result = args;
    }
}
