/*
 * Robolectric tests that drive MainActivity's home screen against the server TestSupport starts
 * before each test and stops after it. They check the greeting, weather, logo, carousel, common
 * ticket types, grid options, news lists and the forecast screen. Most tests sign in, launch the
 * activity, then poll with waitFor because answers from the server arrive asynchronously, and call
 * idle() after each tap so fragment transactions and popups settle. Shared helpers navigate: menu
 * picks a PowerMenu item from the latest popup window, option taps a grid cell by its title, back
 * taps the back layout, and reopenHome leaves and returns so home resumes. The last test calls
 * WeatherDay's static pickers directly on days built by day().
 */
package com.bralebex.cea;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.*;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bralebex.cea.data.*;
import com.bralebex.cea.dialogs.*;
import com.bralebex.cea.fragments.*;
import com.bralebex.cea.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import you.thiago.carouselview.CarouselView;

import static com.bralebex.cea.TestSupport.idle;
import static com.bralebex.cea.TestSupport.linkContract;
import static com.bralebex.cea.TestSupport.launch;
import static com.bralebex.cea.TestSupport.screen;
import static com.bralebex.cea.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Home (MainFragment), news (NewsFragment, NewsDialog) and the weather forecast screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from what freshServer sets up rather than
        // from contracts or read news left by an earlier test.
        TestSupport.freshServer();
    }

    @After
    public void tearDown() {
        // Runs after every test, including the first one, which already stops the server itself
        // near its end.
        TestSupport.stopServer();
    }

    @Test
    public void homeShowsTheUserWeatherLogoCarouselTypesAndVersion() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.signIn("4421234567");
        // Connector.init must answer 200 before the logo file name is read from Configuration on
        // the next line.
        call(new Connector(app)::init);
        // A new process starts with no decoded logo: forget one that an earlier test decoded.
        String logo = new Configuration(app).getLogoFileName();
        // The sizes are given in pixels, converted by px from 220 by 100 dp.
        Utils.removeBitmapFromMemoryCache(logo, px(220), px(100));
        MainActivity main = launch();
        assertEquals("Hola, María Fernanda", text(main, R.id.helloTextView));
        // Polls until the weather has arrived: "23°C" or "-4°C" match, while an empty or
        // unformatted text keeps the wait going.
        waitFor(() -> text(main, R.id.temperatureTextView).matches("-?\\d+°C"));
        waitFor(() -> image(main, R.id.weatherImageView) && image(main, R.id.logoImageView));
        // The featured news (1, 3, 5) and the add page; no contract is linked yet.
        waitFor(() -> pageCount(main) == 4);
        LinearLayout types = main.findViewById(R.id.commonTicketTypesContainer);
        waitFor(() -> types.getChildCount() == 3);
        assertEquals("Versión 8.8-release", text(main, R.id.versionTextView));
        // The notification channel must already exist right after launch.
        assertNotNull(main.getSystemService(NotificationManager.class).getNotificationChannel("cea_notifications"));
        // The latest permission request made by the activity has to include POST_NOTIFICATIONS.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));

        // The type's name is read before the tap so the ticket screen's title can be compared with
        // it.
        String typeName = ((TextView) types.getChildAt(0).findViewById(R.id.nameTextView)).getText().toString();
        types.getChildAt(0).performClick();
        idle();
        assertTrue(screen(main) instanceof TicketNewFragment);
        assertEquals(typeName, text(main, R.id.titleTextView));
        back(main);
        menu(main, 0);
        assertTrue(screen(main) instanceof NewsFragment);
        back(main);
        menu(main, 1);
        assertTrue(screen(main) instanceof ProfileFragment);

        // The logo was saved as a file: with the server gone, the next start shows it from there.
        assertTrue(new File(main.getFilesDir(), logo).isFile());
        // Dropping the decoded bitmap again means the next launch cannot take it from memory and
        // has to read the saved file.
        Utils.removeBitmapFromMemoryCache(logo, px(220), px(100));
        // With the server stopped, the logo cannot be downloaded again, so a drawable proves it
        // came from the file.
        TestSupport.stopServer();
        assertTrue(image(launch(), R.id.logoImageView));
    }

    @Test
    public void eachGridOptionOpensItsScreen() throws Exception {
        MainActivity main = home();
        option(main, R.string.my_reports);
        assertTrue(screen(main) instanceof TicketsFragment);
        back(main);
        option(main, R.string.contact);
        // Contact opens a dialog fragment rather than a screen, so it is dismissed instead of
        // going back.
        dialog(main, ContactDialog.class).dismiss();
        option(main, R.string.calculator);
        assertTrue(screen(main) instanceof CalculatorFragment);
        back(main);
        option(main, R.string.procedures);
        assertTrue(screen(main) instanceof ProcedureTypesFragment);
        back(main);
        option(main, R.string.attention_centers);
        assertTrue(screen(main) instanceof CentersFragment);
        back(main);

        // Receipts: a message with no contract, the contract with one, the list with more.
        waitFor(() -> pageCount(main) == 4);
        option(main, R.string.download_your_receipt);
        MessageDialog message = dialog(main, MessageDialog.class);
        assertEquals(main.getString(R.string.add_a_contract_to_access_this_section),
                ((TextView) message.getDialog().findViewById(R.id.titleTextView)).getText().toString());
        message.dismiss();
        // Linking alone changes nothing on screen; home only reloads its contracts when it
        // resumes, hence reopenHome before counting 5 pages (3 news, 1 contract, add page).
        linkContract("100234", "PRESA");
        reopenHome(main);
        waitFor(() -> pageCount(main) == 5);
        option(main, R.string.download_your_receipt);
        assertTrue(screen(main) instanceof ContractFragment);
        // The second contract is linked while ContractFragment is shown, and going back resumes
        // home, which then counts 6 pages and routes receipts to the list screen.
        linkContract("200891", "CIMATARIO");
        back(main);
        waitFor(() -> pageCount(main) == 6);
        option(main, R.string.download_your_receipt);
        assertTrue(screen(main) instanceof ContractsFragment);
    }

    @Test
    public void theCarouselShowsFeaturedUnreadNewsThenContractsThenTheAddPage() throws Exception {
        TestSupport.signIn("4421234567");
        linkContract("200891", "CIMATARIO");
        linkContract("100234", "PRESA");
        MainActivity main = launch();
        // 6 pages are the 3 featured unread news, the 2 linked contracts and the add page.
        waitFor(() -> pageCount(main) == 6);
        List<View> pages = pages(main);
        assertEquals(Arrays.asList("Suspensión programada", "Acueducto II", "Boletín: cuida"),
                Arrays.asList(title(pages.get(0)), title(pages.get(1)), title(pages.get(2))));
        TextView contract = pages.get(3).findViewById(R.id.contractTextView);
        // Contract 100234 comes first although it was linked after 200891, so the pages do not
        // follow link order.
        assertEquals("100234", contract.getText().toString());
        assertEquals("200891", ((TextView) pages.get(4).findViewById(R.id.contractTextView)).getText().toString());
        assertEquals(main.getString(R.string.label_add_contract), ((TextView) pages.get(5)).getText().toString());
        // The last page is the add page; tapping it opens ContractAddDialog.
        pages.get(5).performClick();
        idle();
        dialog(main, ContractAddDialog.class).dismiss();
        // A contract page is payable once its balance is in.
        waitFor(() -> pages.get(3).findViewById(R.id.balanceTextView).getVisibility() == View.VISIBLE);
        pages.get(3).performClick();
        idle();
        dialog(main, PayDialog.class).dismiss();

        // A tapped news page opens its dialog and is read: it leaves on the next resume.
        pages.get(0).performClick();
        // NewsDialog is a plain Dialog, not a dialog fragment, so it is fetched through
        // ShadowDialog rather than with dialog().
        assertTrue(ShadowDialog.getLatestDialog() instanceof NewsDialog);
        ShadowDialog.getLatestDialog().dismiss();
        reopenHome(main);
        waitFor(() -> pageCount(main) == 5);
        // With the first news read, the carousel drops from 6 to 5 pages and the former second
        // news leads.
        assertEquals("Acueducto II", title(pages(main).get(0)));
    }

    @Test
    public void newsCategoriesSwitchTheListAndARowOpensItsNews() throws Exception {
        MainActivity main = home();
        waitFor(() -> pageCount(main) == 4);
        menu(main, 0);
        ListView list = main.findViewById(R.id.listView);
        // The announcements category is shown first; its two rows appear once the news list has
        // loaded.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Suspensión programada", "Baja presión"), titles(list));
        // Each category button swaps the list's adapter at once, so the titles can be read without
        // waiting.
        main.findViewById(R.id.newsRadioButton).performClick();
        assertEquals(Arrays.asList("Acueducto II", "Nuevo módulo"), titles(list));
        main.findViewById(R.id.bulletinsRadioButton).performClick();
        assertEquals(Arrays.asList("Boletín: cuida", "Boletín: descuentos"), titles(list));
        // Returning to announcements makes row 0 the first announcement, whose detail is checked
        // below.
        main.findViewById(R.id.announcementsRadioButton).performClick();

        // The row view comes from the adapter itself, with position 0 and id 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        NewsDialog dialog = (NewsDialog) ShadowDialog.getLatestDialog();
        String detail = ((TextView) dialog.findViewById(R.id.detailTextView)).getText().toString();
        assertTrue(detail, detail.startsWith("El martes se suspenderá el suministro"));
        assertFalse(((TextView) dialog.findViewById(R.id.dateTextView)).getText().toString().isEmpty());
        // The news image loads asynchronously, hence the wait.
        waitFor(() -> ((ImageView) dialog.findViewById(R.id.imageView)).getDrawable() != null);
        dialog.dismiss();
        back(main);
        // News 1 was featured and is read now: only 3 and 5 stay, with the add page.
        waitFor(() -> pageCount(main) == 3);
    }

    @Test
    public void theForecastScreenShowsTodayItsTimeframesAndTheLaterDays() throws Exception {
        MainActivity main = home();
        // The forecast screen is pushed straight into the fragment layout, with the back stack
        // flag set.
        Utils.pushFragment(main, new WeatherForecastFragment(), R.id.fragmentLayout, true);
        idle();
        // Today's date as weekday, day of month and month name, in the default locale.
        assertEquals(new SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(new Date()), text(main, R.id.dateTextView));
        LinearLayout times = main.findViewById(R.id.timesLayout);
        waitFor(() -> times.getChildCount() > 0);
        // The stand-in gives seven days from today, each with a timeframe every 3 hours.
        assertEquals(8, times.getChildCount());
        LinearLayout days = main.findViewById(R.id.daysLayout);
        // Seven days minus today leave 6 rows for the later days.
        assertEquals(6, days.getChildCount());
        // 86400000 ms is 24 hours, so this is tomorrow's weekday name.
        String tomorrow = new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date(System.currentTimeMillis() + 86400000L));
        assertEquals(tomorrow, ((TextView) days.getChildAt(0).findViewById(R.id.dayTextView)).getText().toString());
        assertTrue(text(main, R.id.temperatureTextView).matches("-?\\d+°C"));
        assertFalse(text(main, R.id.weatherTextView).isEmpty());
    }

    @Test
    public void todayAndTheNextTimeframeArePickedFromTheForecast() {
        SimpleDateFormat dmy = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String today = dmy.format(calendar.getTime());
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        // Yesterday, with a single frame at "0".
        WeatherDay before = day(dmy.format(calendar.getTime()), "0");
        // At 23 h, "2400" reads as hour 0: no frame is later and the last one is taken.
        WeatherDay now = day(today, "0", hour * 100 + "", (hour + 1) * 100 + "");
        assertSame(now, WeatherDay.getTodayWeatherDay(new ArrayList<>(Arrays.asList(before, now))));
        // With no day of today's date, the first day is taken.
        assertSame(before, WeatherDay.getTodayWeatherDay(new ArrayList<>(Arrays.asList(before))));
        // The first timeframe after the current hour; with none later, the last one.
        assertSame(now.getTimeframes().get(2), WeatherDay.getNowTimeFrame(now));
        // Yesterday's only frame "0" is never later than the current hour, so the last frame,
        // index 0, is taken.
        assertSame(before.getTimeframes().get(0), WeatherDay.getNowTimeFrame(before));
    }

    /**
     * Builds a WeatherDay with a dd/MM/yyyy date and one timeframe per time string, in the given
     * order, for example "0" or "1400".
     */
    private static WeatherDay day(String date, String... times) {
        WeatherDay day = new WeatherDay();
        day.setDate(date);
        day.setTimeframes(new ArrayList<>());
        for (String time : times) {
            WeatherDay.Timeframe frame = new WeatherDay.Timeframe();
            frame.setTime(time);
            day.getTimeframes().add(frame);
        }
        return day;
    }

    /**
     * Matches Connector methods that take a ResponseNoDataInterface callback, so a method
     * reference such as Connector::init can be passed to call.
     */
    interface Call {
        void run(Connector.ResponseNoDataInterface callback) throws Exception;
    }

    /** Runs a Connector call and waits for its answer, which must be 200. */
    static void call(Call call) throws Exception {
        // The status starts at 0, and waitFor polls until the callback stores a code; the message
        // is ignored.
        AtomicInteger status = new AtomicInteger();
        call.run((code, message) -> status.set(code));
        waitFor(() -> status.get() != 0);
        assertEquals(Connector.STATUS_OK, status.get());
    }

    /**
     * Signs in and launches, and requires MainFragment as the first screen before returning.
     */
    private static MainActivity home() throws Exception {
        TestSupport.signIn("4421234567");
        MainActivity main = launch();
        assertTrue(screen(main) instanceof MainFragment);
        return main;
    }

    /** Opens the news screen and comes back, so home resumes and reloads. */
    private static void reopenHome(MainActivity main) {
        menu(main, 0);
        back(main);
    }

    static void back(MainActivity main) {
        // Idles after the tap so the back-stack pop has finished before the caller checks the
        // screen.
        main.findViewById(R.id.backLayout).performClick();
        idle();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * True once a drawable is set, that is once the image has loaded.
     */
    private static boolean image(MainActivity main, int id) {
        return ((ImageView) main.findViewById(id)).getDrawable() != null;
    }

    private static int px(int dp) {
        // Converts dp to pixels with the application's resources, as the sizes for the logo cache
        // need.
        return Utils.getPixels(RuntimeEnvironment.getApplication().getResources(), dp);
    }

    /** Picks an item of the PowerMenu: 0 news, 1 profile. */
    private static void menu(MainActivity main, int position) {
        main.findViewById(R.id.menuLayout).performClick();
        idle();
        // The menu opens as a popup window; its list is found through the application's latest
        // popup.
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.power_menu_listView);
        // The row view comes from the adapter, and the position is also passed as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Taps the grid option with that title. */
    private static void option(MainActivity main, int title) {
        ArrayList<View> found = new ArrayList<>();
        // Searches only the grid for views whose text matches the title, and asserts there is
        // exactly one so the tap is unambiguous.
        main.findViewById(R.id.menuOptionsLayout).findViewsWithText(found, main.getString(title), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        ((View) found.get(0).getParent()).performClick();
        idle();
    }

    /** The last shown dialog fragment of that type, or null. */
    static <T extends Fragment> T dialog(MainActivity main, Class<T> type) {
        T found = null;
        // Scans every fragment of the manager and keeps the last match; with none it returns null,
        // and a caller's dismiss() then fails the test.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) found = type.cast(f);
        return found;
    }

    private static int pageCount(MainActivity main) {
        // Counts the pages through the ViewPager adapter inside the CarouselView.
        return ((CarouselView) main.findViewById(R.id.carouselView)).getViewPager().getAdapter().getCount();
    }

    /** The carousel's pages as its ViewListener builds them. */
    private static List<View> pages(MainActivity main) {
        ViewPager pager = ((CarouselView) main.findViewById(R.id.carouselView)).getViewPager();
        List<View> pages = new ArrayList<>();
        // instantiateItem builds each page through the adapter, so pages beyond the visible one
        // can be inspected.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) pages.add((View) pager.getAdapter().instantiateItem(pager, i));
        return pages;
    }

    /** A news card's or row's first two words of title. */
    private static String title(View view) {
        // For example "Boletín: cuida el agua" gives "Boletín: cuida"; only the first two words
        // are compared.
        String[] words = ((TextView) view.findViewById(R.id.titleTextView)).getText().toString().split(" ");
        return words[0] + " " + words[1];
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // getView with no view to recycle builds a fresh row for each position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(title(list.getAdapter().getView(i, null, list)));
        return titles;
    }
}
