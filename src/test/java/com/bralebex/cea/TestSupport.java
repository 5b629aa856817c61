package com.bralebex.cea;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test steps: a fresh stand-in server (seed data reloaded) for each test, waiting for
 * server answers on the main looper, and reading the SMS codes from the server's log.
 */
public final class TestSupport {

    private static final String STOP = "cea.stub.stop";

    private TestSupport() {
    }

    /** Stops the server that an earlier test started (in any sandbox) and starts a fresh one. */
    public static void freshServer() throws Exception {
        Runnable stop = (Runnable) System.getProperties().get(STOP);
        if (stop != null) stop.run();
        StubServer server = StubServer.start();
        System.getProperties().put(STOP, (Runnable) server::stop);
    }

    public static void stopServer() {
        Runnable stop = (Runnable) System.getProperties().remove(STOP);
        if (stop != null) stop.run();
    }

    /** Runs the main looper until the condition holds; server calls answer on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The last code that the server "sent by SMS" to the phone, read from its log. */
    public static String smsCode(String phone) throws Exception {
        Path log = Paths.get(System.getProperty("cea.server.log", "target/stub-server.log"));
        List<String> lines = Files.readAllLines(log);
        for (int i = lines.size() - 1; i >= 0; i--) {
            String[] parts = lines.get(i).split(" ");
            if (parts.length == 3 && parts[0].equals("SMS") && parts[1].equals(phone)) return parts[2];
        }
        throw new AssertionError("no SMS to " + phone);
    }
}
