/*
 * Tests push messaging under Robolectric against a server that TestSupport starts fresh for each
 * test. A test either drives PushNotificationService directly or launches MainActivity, then
 * checks three things: the MessageDialog that appears, the screen its button opens, and the lines
 * the server has logged. Messages are built by receive, which fills a Bundle the way Firebase
 * delivers it and passes it to a newly created service. It then idles the main looper so the
 * activity can react. HomeTest and TestSupport supply the shared helpers for calls, dialogs,
 * screens, launching and polling.
 */
package com.bralebex.cea;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bralebex.cea.data.Configuration;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.dialogs.MessageDialog;
import com.bralebex.cea.dialogs.NewsDialog;
import com.bralebex.cea.fragments.MainFragment;
import com.bralebex.cea.fragments.TicketFragment;
import com.bralebex.cea.fragments.WeatherForecastFragment;
import com.bralebex.cea.services.PushNotificationService;
import com.bralebex.cea.utils.Utils;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static com.bralebex.cea.HomeTest.back;
import static com.bralebex.cea.HomeTest.call;
import static com.bralebex.cea.HomeTest.dialog;
import static com.bralebex.cea.TestSupport.idle;
import static com.bralebex.cea.TestSupport.launch;
import static com.bralebex.cea.TestSupport.screen;
import static com.bralebex.cea.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications: PushNotificationService, MainActivity's dialog and a tapped notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Every test gets its own freshly started server, so tokens, sign-ins and logged lines from an
     * earlier test cannot leak in; tearDown stops that server again.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.freshServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /**
     * Sends three tokens at three sign-in stages. onNewToken stores each one locally, but only the
     * one that arrives after checkCode and a second init is expected in the server log. So the
     * test first waits for that token, then checks that neither earlier token reached the server.
     */
    @Test
    public void aNewTokenIsStoredAndSentOnlyWhenSignedInWithAValidCode() throws Exception {
        PushNotificationService service = Robolectric.buildService(PushNotificationService.class).create().get();
        Connector connector = new Connector(service);
        // The nanoTime suffixes make the tokens unique, so a match in the log file can only come
        // from this run.
        String none = "none-" + System.nanoTime(), pending = "pending-" + System.nanoTime(), valid = "valid-" + System.nanoTime();
        service.onNewToken(none);
        // The token is kept in Configuration even while nobody is signed in.
        assertEquals(none, new Configuration(service).getPushToken());
        // Logged in but the code not checked yet: init stores the user, the code is not valid.
        call(callback -> connector.login("4421234567", callback));
        call(connector::init);
        service.onNewToken(pending);
        // TestSupport.smsCode gives the code sent to that phone; the init that follows picks up
        // the now-valid code before the third token is sent.
        call(callback -> connector.checkCode(TestSupport.smsCode("4421234567"), callback));
        call(connector::init);
        service.onNewToken(valid);
        assertEquals(valid, new Configuration(service).getPushToken());
        // The stand-in server logs each token it receives with the phone of the device's user.
        waitFor(() -> log().contains("PUSH 4421234567 " + valid));
        // These checks come after the wait, so the log has already been written up to the valid
        // token.
        assertFalse(log().contains(none));
        assertFalse(log().contains(pending));
    }

    /**
     * One message of each kind. When several data keys arrive together, the button prefers the
     * report, then the news, then the link; each receive drops the winning key to reach the next
     * case. With no data keys, the dialog offers only OK and hides its second button.
     */
    @Test
    public void aMessageShowsADialogThatOpensTheReportElseTheNewsElseTheLink() throws Exception {
        TestSupport.signIn("4429876543");
        MainActivity main = launch();
        receive("Tu reporte", "Cambió", "reporte", "1001", "noticia", "3", "link", "https://example.org/");
        MessageDialog dialog = dialog(main, MessageDialog.class);
        assertEquals("Tu reporte", text(dialog, R.id.titleTextView));
        assertEquals("Cambió", text(dialog, R.id.messageTextView));
        assertEquals(main.getString(R.string.view_report), text(dialog, R.id.positiveButton1));
        // The click opens TicketFragment for report 1001 asynchronously, hence the wait before
        // reading its number.
        dialog.getDialog().findViewById(R.id.positiveButton1).performClick();
        waitFor(() -> screen(main) instanceof TicketFragment);
        assertEquals("1001", ((TextView) main.findViewById(R.id.reportNumberTextView)).getText().toString());
        back(main);

        receive("Noticia", "Lee", "noticia", "3", "link", "https://example.org/");
        openNews(main);

        receive("Liga", "Abre", "link", "https://example.org/aviso");
        dialog = dialog(main, MessageDialog.class);
        assertEquals(main.getString(R.string.view), text(dialog, R.id.positiveButton1));
        dialog.getDialog().findViewById(R.id.positiveButton1).performClick();
        // The link is opened by starting an activity whose data string is the URL; Robolectric
        // records the start instead of launching anything.
        assertEquals("https://example.org/aviso", shadowOf(main).getNextStartedActivity().getDataString());
        idle();

        receive("Aviso", "Solo texto");
        dialog = dialog(main, MessageDialog.class);
        assertEquals(main.getString(R.string.ok), text(dialog, R.id.positiveButton1));
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.positiveButton2).getVisibility());
        // The OK dialog opens nothing, so it is dismissed here; otherwise the next lookup would
        // find it and mask the data-only case.
        dialog.dismiss();
        idle();
        // A data-only message shows nothing.
        receive(null, null, "noticia", "3");
        assertNull(dialog(main, MessageDialog.class));
    }

    /**
     * A tapped notification reaches the app as extras on the launcher intent (title, body and data
     * keys), not through the service. Home shows the dialog after an idle. Leaving home and
     * returning to it must not show the dialog again.
     */
    @Test
    public void aTappedNotificationShowsItsDialogOnHomeOnce() throws Exception {
        TestSupport.signIn("4421234567");
        MainActivity main = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("title", "Noticia").putExtra("body", "Lee").putExtra("noticia", "3").putExtra("link", "https://example.org/"));
        assertTrue(screen(main) instanceof MainFragment);
        idle();
        assertEquals("Noticia", text(dialog(main, MessageDialog.class), R.id.titleTextView));
        openNews(main);
        // Home resumes again: the dialog is not shown a second time.
        Utils.pushFragment(main, new WeatherForecastFragment(), R.id.fragmentLayout, true);
        idle();
        back(main);
        assertTrue(screen(main) instanceof MainFragment);
        assertNull(dialog(main, MessageDialog.class));
    }

    /**
     * The message arrives between stop and restart; the dialog is only checked after resume and an
     * idle, when the activity can show it.
     */
    @Test
    public void aMessageThatComesWhileTheAppIsStoppedIsShownWhenItReturns() throws Exception {
        TestSupport.signIn("4421234567");
        MainActivity main = launch();
        ActivityController<MainActivity> controller = TestSupport.controller(main);
        controller.pause().stop();
        receive("Aviso", "Solo texto");
        controller.restart().resume();
        idle();
        assertEquals("Aviso", text(dialog(main, MessageDialog.class), R.id.titleTextView));
    }

    /** The dialog of a news message: its button shows news 3 after getNews. */
    private static void openNews(MainActivity main) {
        // Expects the news dialog to be showing already, from an earlier receive or a tapped
        // notification.
        MessageDialog dialog = dialog(main, MessageDialog.class);
        assertEquals(main.getString(R.string.view_news), text(dialog, R.id.positiveButton1));
        dialog.getDialog().findViewById(R.id.positiveButton1).performClick();
        // NewsDialog opens only after the news has been fetched, so the test polls until it is the
        // latest dialog and showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewsDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.detailTextView)).getText().toString().startsWith("El Acueducto II"));
        // Dismissed and idled, so the next message's dialog is not confused with this one.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
    }

    /** Delivers a message as Firebase does: a notification (when title is given) and data pairs. */
    private static void receive(String title, String body, String... data) {
        // With a null title only the data pairs are filled, giving a data-only message with no
        // notification part.
        Bundle bundle = new Bundle();
        if (title != null) {
            // These keys give RemoteMessage a notification with the given title and body.
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", body);
        }
        // data must hold key and value alternately, so its length must be even.
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        // A new service instance per message, as the system creates one; the idle lets work posted
        // to the main looper run before the caller asserts.
        Robolectric.buildService(PushNotificationService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        idle();
    }

    private static String text(MessageDialog dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    private static String log() {
        try {
            // The path comes from the cea.server.log system property, defaulting to
            // target/stub-server.log. A missing or unreadable file reads as empty, so waitFor
            // keeps polling instead of throwing.
            return new String(Files.readAllBytes(Paths.get(System.getProperty("cea.server.log", "target/stub-server.log"))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
