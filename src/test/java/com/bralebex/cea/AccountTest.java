/*
 * Tests of the account flows. Each test starts a fresh server through TestSupport, launches
 * MainActivity under Robolectric, then presses buttons and fills fields. It checks what the app
 * shows in toasts, MessageDialog fragments and fragments on screen, and what it stores through
 * Configuration and Database. Server replies arrive on other threads, so results that depend on
 * them are polled with waitFor. Local checks are asserted right after click or tapDialog, which
 * idle the main looper so posted work has already run. The console buffer captures standard output
 * so served can count how many times the server answered a route.
 */
package com.bralebex.cea;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bralebex.cea.data.Configuration;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.Database;
import com.bralebex.cea.data.Device;
import com.bralebex.cea.data.NewsRead;
import com.bralebex.cea.data.User;
import com.bralebex.cea.dialogs.MessageDialog;
import com.bralebex.cea.fragments.CodeFragment;
import com.bralebex.cea.fragments.LoginFragment;
import com.bralebex.cea.fragments.MainFragment;
import com.bralebex.cea.fragments.ProfileFragment;
import com.bralebex.cea.fragments.RegisterFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static com.bralebex.cea.TestSupport.launch;
import static com.bralebex.cea.TestSupport.screen;
import static com.bralebex.cea.TestSupport.smsCode;
import static com.bralebex.cea.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account: start with a pending code, log in, register, SMS code, profile, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The phone the server knows: the login test shows it gets a code, while other numbers are
     * refused.
     */
    private static final String PHONE = "4421234567";

    /** The stand-in server's console ("POST /wsv2/route -> ok"), to see which calls it answered. */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * The real standard output, kept here so tearDown can put it back and replay console into it.
     */
    private PrintStream stdout;

    @Before
    public void setUp() throws Exception {
        stdout = System.out;
        // Autoflush makes each printed line reach console at once, so served sees it while waitFor
        // polls from the test thread.
        System.setOut(new PrintStream(console, true));
        // Started after the redirect, so the server's printed lines land in console from its first
        // request.
        TestSupport.freshServer();
    }

    @After
    public void tearDown() {
        // The server is stopped before stdout is restored, so its last lines still go to console;
        // console is then replayed so the run's output stays visible.
        TestSupport.stopServer();
        System.setOut(stdout);
        stdout.print(console);
    }

    @Test
    public void aPendingCodeOpensTheCodeScreenAndASavedPushTokenIsResent() throws Exception {
        // A token stored before any start; the first launch below has no user yet, so it sends
        // nothing.
        Configuration configuration = new Configuration(RuntimeEnvironment.getApplication());
        configuration.setPushToken("push-token-1");
        assertTrue(screen(launch()) instanceof LoginFragment);

        // The server now holds a pending code for PHONE; the next start picks up that user and
        // shows the code screen.
        requestCode(PHONE);
        MainActivity main = launch();
        assertTrue(screen(main) instanceof CodeFragment);
        assertEquals(PHONE, configuration.getUser().getTelefono());
        // Sent by the second start only: the first had no user stored.
        waitFor(() -> served("sesion/tokenPush") == 1);
    }

    @Test
    public void logInByPhoneReachesTheCodeScreen() {
        MainActivity main = launch();
        EditText phone = main.findViewById(R.id.telephoneEditText);
        // A baseline count; an unchanged count later proves no progress dialog opened, so no
        // request was made.
        int dialogs = ShadowDialog.getShownDialogs().size();

        // Nine digits is refused locally, with a toast and no request.
        phone.setText("442123456");
        click(main, R.id.loginButton);
        assertEquals(main.getString(R.string.telephone_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // A well-formed number the server doesn't know; the toast carries the server's text, hence
        // the wait.
        phone.setText("4420000000");
        click(main, R.id.loginButton);
        waitFor(() -> "El teléfono no está registrado".equals(ShadowToast.getTextOfLatestToast()));

        phone.setText(PHONE);
        click(main, R.id.loginButton);
        // dialogText waits for the MessageDialog, which appears only after the server's reply.
        assertEquals(main.getString(R.string.shortly_you_will_receive_a_verification_code_via_sms), dialogText(main, R.id.titleTextView));
        tapDialog(main, R.id.positiveButton1);
        assertTrue(screen(main) instanceof CodeFragment);
        // The device is stored but its code isn't validated until the SMS step.
        assertFalse(new Configuration(main).getDevice().isCodigo_valido());
    }

    @Test
    public void registerCreatesTheUserAndReachesTheCodeScreen() {
        MainActivity main = launch();
        click(main, R.id.newUserButton);
        assertTrue(screen(main) instanceof RegisterFragment);
        EditText name = main.findViewById(R.id.nameEditText);
        EditText email = main.findViewById(R.id.emailEditText);
        EditText phone = main.findViewById(R.id.telephoneEditText);
        ((EditText) main.findViewById(R.id.lastName1EditText)).setText("Pérez");
        ((EditText) main.findViewById(R.id.lastName2EditText)).setText("Gómez");
        main.findViewById(R.id.womanRadioButton).performClick();
        phone.setText("4425550101");
        // Counted after the form is filled, so the three local refusals below can be checked
        // against it.
        int dialogs = ShadowDialog.getShownDialogs().size();

        // A name of only a space counts as empty.
        name.setText(" ");
        email.setText("ana.perez@example.com");
        click(main, R.id.registerButton);
        assertEquals(main.getString(R.string.fill_all_the_information), ShadowToast.getTextOfLatestToast());
        name.setText("Ana");
        // An address without a dot in its domain is refused.
        email.setText("ana.perez@example");
        click(main, R.id.registerButton);
        assertEquals(main.getString(R.string.email_invalid), ShadowToast.getTextOfLatestToast());
        email.setText("ana.perez@example.com");
        phone.setText("442555010");
        click(main, R.id.registerButton);
        assertEquals(main.getString(R.string.telephone_invalid), ShadowToast.getTextOfLatestToast());
        // None of the three refusals opened a dialog, so none reached the server.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // An already registered phone; the toast comes from the server's answer.
        phone.setText("4429876543");
        click(main, R.id.registerButton);
        waitFor(() -> "El teléfono ya está registrado".equals(ShadowToast.getTextOfLatestToast()));

        phone.setText("4425550101");
        click(main, R.id.registerButton);
        tapDialog(main, R.id.positiveButton1);
        assertTrue(screen(main) instanceof CodeFragment);

        // The server now knows the user: a new start stores it and asks for its code.
        MainActivity again = launch();
        assertTrue(screen(again) instanceof CodeFragment);
        User user = new Configuration(again).getUser();
        assertEquals("Ana", user.getNombre());
        assertEquals("Gómez", user.getMaterno());
        assertEquals("4425550101", user.getTelefono());
        assertEquals(4, user.getTipo());
    }

    @Test
    public void theSmsCodeLeadsHome() throws Exception {
        requestCode(PHONE);
        MainActivity main = launch();
        EditText code = main.findViewById(R.id.codeEditText);
        int dialogs = ShadowDialog.getShownDialogs().size();

        // Three digits is refused locally before any request.
        code.setText("123");
        click(main, R.id.validateButton);
        assertEquals(main.getString(R.string.enter_valid_code), ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // smsCode returns the code the server issued for PHONE.
        String right = smsCode(PHONE);
        // A wrong code of the same length: the right one plus 1, kept to four digits. For example,
        // "0417" gives "0418", and "9999" gives (9999 + 1) % 10000 = 0, printed as "0000".
        code.setText(String.format("%04d", (Integer.parseInt(right) + 1) % 10000));
        click(main, R.id.validateButton);
        waitFor(() -> "El código no es correcto".equals(ShadowToast.getTextOfLatestToast()));

        code.setText(right);
        click(main, R.id.validateButton);
        // A valid code finishes the activity and starts SplashActivity; restart follows that start
        // to the new MainActivity.
        MainActivity home = restart(main);
        assertTrue(screen(home) instanceof MainFragment);
        assertEquals(PHONE, new Configuration(home).getUser().getTelefono());
        assertTrue(new Configuration(home).getDevice().isCodigo_valido());
    }

    @Test
    public void theCountdownRunsFromTheStoredTimeAndThenACodeCanBeResent() throws Exception {
        requestCode(PHONE);
        MainActivity main = launch();
        TextView status = main.findViewById(R.id.codeStatusTextView);
        String waiting = main.getString(R.string.waiting_for_your_code);

        // The countdown is 180 seconds long: stored 50 s ago, it shows 180 - 50 = 130.
        assertEquals(waiting + " (130)", tick(main, 50));
        // At exactly 180 s the counter reads 0, and a tap does not yet offer a resend.
        assertEquals(waiting + " (0)", tick(main, 180));
        int dialogs = ShadowDialog.getShownDialogs().size();
        status.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // One second later the label becomes the resend link.
        assertEquals(main.getString(R.string.resend_code), tick(main, 181));
        status.performClick();
        // The resend is confirmed with the dialog's first positive button.
        tapDialog(main, R.id.positiveButton1);
        assertTrue(screen(main) instanceof CodeFragment);
        String text = ((TextView) main.findViewById(R.id.codeStatusTextView)).getText().toString();
        // A new countdown started at the new request time; the pattern allows 170 to 189 so a few
        // seconds of delay still pass.
        assertTrue(text, text.matches(waiting + " \\(1[78]\\d\\)"));
        // Only the resend went through this route; requestCode used login.
        assertEquals(1, served("sesion/enviaCodigo"));

        // The resend issued a new code, read again for PHONE.
        String second = smsCode(PHONE);
        ((EditText) main.findViewById(R.id.codeEditText)).setText(second);
        click(main, R.id.validateButton);
        assertTrue(screen(restart(main)) instanceof MainFragment);
    }

    @Test
    public void theProfileShowsAndEditsTheUser() throws Exception {
        // signIn leaves a validated user on the device, so launch goes straight home.
        TestSupport.signIn(PHONE);
        MainActivity main = openProfile(launch());
        TextView name = main.findViewById(R.id.nameTextView);
        TextView email = main.findViewById(R.id.emailTextView);
        // These values come from the server's record for PHONE.
        assertEquals("María Fernanda", name.getText().toString());
        assertEquals("López", ((TextView) main.findViewById(R.id.lastName1TextView)).getText().toString());
        assertEquals("maria.lopez@example.com", email.getText().toString());
        assertEquals(PHONE, ((TextView) main.findViewById(R.id.telephoneTextView)).getText().toString());

        int dialogs = ShadowDialog.getShownDialogs().size();
        // This short name padded with spaces is refused before any request.
        edit(main, R.id.nameEditImageView, " Ma ");
        // Only the edit dialog was shown: no progress HUD, so no request.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("María Fernanda", name.getText().toString());

        edit(main, R.id.nameEditImageView, "Mariana");
        // The label changes only after the server accepts the edit.
        waitFor(() -> name.getText().toString().equals("Mariana"));
        edit(main, R.id.emailEditImageView, "mariana@example");
        assertEquals(main.getString(R.string.email_invalid), ShadowToast.getTextOfLatestToast());
        edit(main, R.id.emailEditImageView, "mariana@example.com");
        waitFor(() -> email.getText().toString().equals("mariana@example.com"));
        assertEquals("Mariana", new Configuration(main).getUser().getNombre());
        assertEquals("mariana@example.com", new Configuration(main).getUser().getCorreo());

        // The server's user changed too: init stores it again from the server.
        new Configuration(main).setUser(null);
        AtomicInteger code = new AtomicInteger();
        // init reports through a callback with a status; the code stays 0 until it answers.
        new Connector(main).init((status, message) -> code.set(status));
        waitFor(() -> code.get() == Connector.STATUS_OK);
        assertEquals("Mariana", new Configuration(main).getUser().getNombre());
        assertEquals("mariana@example.com", new Configuration(main).getUser().getCorreo());
    }

    @Test
    public void logOutClearsTheSessionAndReturnsToLogin() throws Exception {
        TestSupport.signIn(PHONE);
        MainActivity main = openProfile(launch());
        // A stored read mark, so the test can check that logout also clears the database.
        NewsRead read = new NewsRead(1);
        read.setTimestamp("2024-01-01 00:00:00");
        assertTrue(read.save(Database.getInstance(main).getWritableDatabase()));
        // Released after the write so the activity's own database use is not affected by this
        // test's handle.
        Database.getInstance(main).releaseWritableDatabase();

        click(main, R.id.logoutButton);
        // In the logout dialog, negativeButton is the button that confirms.
        tapDialog(main, R.id.negativeButton);
        waitFor(main::isFinishing);
        Configuration configuration = new Configuration(main);
        assertNull(configuration.getUser());
        assertNull(configuration.getDevice());
        // Logout removed the news read marks as well as the user and device.
        assertTrue(NewsRead.getItems(Database.getInstance(main).getReadableDatabase()).isEmpty());
        // init would store the user again if the server had kept the session.
        assertTrue(screen(restart(main)) instanceof LoginFragment);
        assertNull(configuration.getUser());
    }

    // ---------------------------------------------------------------- helpers

    private int served(String route) {
        // Counts the server's answered lines for route. The -1 limit keeps trailing empty pieces,
        // so matches = pieces - 1 even when the text ends with a match. For example, "aXbX" splits
        // into ["a", "b", ""], which is 2 matches; without the limit the trailing "" is dropped
        // and only 1 would be counted.
        return console.toString().split("POST /wsv2/" + route + " -> ok", -1).length - 1;
    }

    /** Asks the server for a code for the phone through the app's Connector (a pending sign-in). */
    private static void requestCode(String phone) {
        // 0 means no answer yet, so waitFor ends on the first callback.
        AtomicInteger status = new AtomicInteger();
        new Connector(RuntimeEnvironment.getApplication()).login(phone, (code, message) -> status.set(code));
        waitFor(() -> status.get() != 0);
        assertEquals(Connector.STATUS_OK, status.get());
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Runs the main-thread work the click posted, such as fragment transactions, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The MessageDialog on screen, or null. */
    private static MessageDialog dialog(MainActivity main) {
        // Returns the first MessageDialog whose dialog is showing; dismissed ones still in the
        // manager are skipped.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MessageDialog && ((MessageDialog) f).getDialog() != null && ((MessageDialog) f).getDialog().isShowing())
                return (MessageDialog) f;
        return null;
    }

    private static String dialogText(MainActivity main, int id) {
        // Dialogs may open only after a server reply arrives on another thread.
        waitFor(() -> dialog(main) != null);
        return ((TextView) dialog(main).getDialog().findViewById(id)).getText().toString();
    }

    private static void tapDialog(MainActivity main, int button) {
        waitFor(() -> dialog(main) != null);
        dialog(main).getDialog().findViewById(button).performClick();
        // Lets the button's handler, and anything it posts, finish before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A profile edit: the pencil, the text in the dialog's field, then "edit". */
    private static void edit(MainActivity main, int pencil, String text) {
        click(main, pencil);
        // The edit dialog's text field is its aux view.
        waitFor(() -> dialog(main) != null);
        ((EditText) dialog(main).getAuxView()).setText(text);
        tapDialog(main, R.id.positiveButton1);
    }

    /** Stores the code's request time as that many seconds ago, lets one countdown tick run, returns the text. */
    private static String tick(MainActivity main, long secondsAgo) throws Exception {
        // Start early in a second, so the tick reads the same second as the one stored.
        while (System.currentTimeMillis() % 1000 > 200) Thread.sleep(20);
        // A fresh Configuration reads the device that the code screen stored.
        Configuration configuration = new Configuration(main);
        Device device = configuration.getDevice();
        // Stored in whole epoch seconds. For example, now = 1000.1 s with secondsAgo = 50 stores
        // 950.
        device.setSegundos(System.currentTimeMillis() / 1000 - secondsAgo);
        configuration.setDevice(device);
        // Advancing the looper clock by one second lets exactly one countdown tick run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((TextView) main.findViewById(R.id.codeStatusTextView)).getText().toString();
    }

    /** The activity finished and started SplashActivity: that start, to the MainActivity it opens. */
    private static MainActivity restart(MainActivity main) {
        // The activity must finish first; only then is the next started activity recorded.
        waitFor(main::isFinishing);
        Intent next = shadowOf(main).getNextStartedActivity();
        // A restart always goes through SplashActivity, as a cold start would.
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        return launch(next);
    }

    /** Home's menu, then its second item (my profile). */
    private static MainActivity openProfile(MainActivity main) {
        assertTrue(screen(main) instanceof MainFragment);
        // The menu opens in its own window, so its list is not under the activity's view tree.
        click(main, R.id.menuLayout);
        ListView list = null;
        // Scans every window root, keeping the last list found, which belongs to the window opened
        // most recently.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews()) {
            ListView found = findList(root);
            if (found != null) list = found;
        }
        // Position 1 is the menu's second item.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(main) instanceof ProfileFragment);
        return main;
    }

    private static ListView findList(View view) {
        // A depth-first search that returns the first ListView found, or null.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
