package com.bralebex.cea;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.Contract;
import com.bralebex.cea.data.Database;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test steps: a fresh stand-in server (seed data reloaded) for each test, waiting for
 * server answers on the main looper, and reading the SMS codes from the server's log.
 */
public final class TestSupport {

    private static final String STOP = "cea.stub.stop";

    private TestSupport() {
    }

    /**
     * Stops the server that an earlier test started (in any sandbox) and starts a fresh one. The
     * app's Database and LocalBroadcastManager singletons, which would outlive an earlier test's
     * application, are dropped too, so that this test's application opens its own.
     */
    public static void freshServer() throws Exception {
        Field instance = Database.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) ((Database) instance.get(null)).close();
        instance.set(null, null);
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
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

    /** Signs the phone in on this device through the app's Connector: login, then the SMS code. */
    public static void signIn(String phone) throws Exception {
        Connector connector = new Connector(RuntimeEnvironment.getApplication());
        AtomicInteger status = new AtomicInteger();
        connector.login(phone, (code, message) -> status.set(code));
        waitFor(() -> status.get() != 0);
        assertEquals(Connector.STATUS_OK, status.get());
        status.set(0);
        connector.checkCode(smsCode(phone), (code, message) -> status.set(code));
        waitFor(() -> status.get() != 0);
        assertEquals(Connector.STATUS_OK, status.get());
    }

    /** Links a contract to the signed-in user through the app's Connector, as the add dialog does. */
    public static void linkContract(String number, String word) {
        Contract contract = new Contract(number);
        contract.setPalabra(word);
        AtomicInteger status = new AtomicInteger();
        new Connector(RuntimeEnvironment.getApplication()).getContractBalance(contract, (code, message, balance) -> status.set(code));
        waitFor(() -> status.get() != 0);
        assertEquals(Connector.STATUS_OK, status.get());
    }

    /** Runs what is due on the main looper, e.g. after a click. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Launches SplashActivity as the launcher does and returns the MainActivity it starts. */
    public static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static MainActivity launch(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        waitFor(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** The controller that launched the activity, to take it through pause, resume or recreate. */
    public static <T extends Activity> ActivityController<T> controller(T activity) {
        return ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    /** The fragment shown in MainActivity's container. */
    public static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }
}
