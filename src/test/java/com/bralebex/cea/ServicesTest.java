/*
 * Drives the home options of a signed-in MainActivity under Robolectric: the tariff calculator,
 * the procedure list and its detail, the attention centres with their map, and the contact dialog.
 * Each test gets a fresh server and a signed-in phone in setUp. It then opens a screen by tapping
 * the home label that carries its title, acts on views, and checks toasts, dialogs, started
 * intents and map markers. Server answers arrive on other threads, so steps that wait for data use
 * waitFor, while local steps only idle the main looper. Picker dialogs are found among the
 * activity's fragments and read row by row through their adapter.
 */
package com.bralebex.cea;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.bralebex.cea.dialogs.ContactDialog;
import com.bralebex.cea.dialogs.EstimatedCostDialog;
import com.bralebex.cea.dialogs.MessageDialog;
import com.bralebex.cea.dialogs.OptionsDialog;
import com.bralebex.cea.fragments.CalculatorFragment;
import com.bralebex.cea.fragments.CentersFragment;
import com.bralebex.cea.fragments.ProcedureTypeFragment;
import com.bralebex.cea.fragments.ProcedureTypesFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.bralebex.cea.TestSupport.launch;
import static com.bralebex.cea.TestSupport.screen;
import static com.bralebex.cea.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tariff calculator, procedures, attention centres and contact, from home's options. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * The activity launched through the splash in setUp; the helpers read its fragments, window
     * and started intents.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The server comes first because signIn talks to it, and signing in before launch lets
        // MainActivity start signed in rather than on the login screen that StartTest expects
        // without it.
        TestSupport.freshServer();
        TestSupport.signIn("4421234567");
        main = launch();
    }

    @After
    public void tearDown() {
        // Stops this test's server so none is left running after the class.
        TestSupport.stopServer();
    }

    @Test
    public void theCalculatorShowsTheServersEstimate() {
        CalculatorFragment calculator = open(R.string.calculator, CalculatorFragment.class);
        View view = calculator.getView();
        click(view.findViewById(R.id.administrationTextView));
        // The first tap on the administration field loads the catalogs from the server, hence the
        // waitFor; later pickers on this screen open after a plain idle.
        waitFor(() -> dialog(OptionsDialog.class) != null);
        // Typing into the picker's search field filters the list at once: "corre" leaves only
        // Corregidora.
        search("corre");
        assertEquals(List.of("Corregidora"), options());
        pick("Corregidora");
        // The tariff picker needs no waitFor because its choices are already loaded; these three
        // types are the ones offered for Corregidora.
        click(view.findViewById(R.id.tariffTypeTextView));
        assertEquals(List.of("Doméstico", "Comercial", "Industrial"), options());
        pick("Comercial");
        ((EditText) view.findViewById(R.id.consumptionEditText)).setText("25");
        click(view.findViewById(R.id.calculateButton));
        waitFor(() -> dialog(EstimatedCostDialog.class) != null);
        Dialog cost = dialog(EstimatedCostDialog.class).getDialog();
        // The three lines add up to $695.10, below the $806.32 total, so the total is checked on
        // its own and is not their sum.
        assertEquals("$569.75", text(cost.findViewById(R.id.consumptionCostTextView)));
        assertEquals("$68.37", text(cost.findViewById(R.id.sanitationCostTextView)));
        assertEquals("$56.98", text(cost.findViewById(R.id.sewerageCostTextView)));
        assertEquals("$806.32", text(cost.findViewById(R.id.totalTextView)));
    }

    @Test
    public void theCalculatorChecksItsInputAndFiltersTariffTypesByZone() {
        CalculatorFragment calculator = open(R.string.calculator, CalculatorFragment.class);
        View view = calculator.getView();
        click(view.findViewById(R.id.calculateButton));
        // With nothing chosen, Calculate only shows a toast naming the missing administration.
        assertEquals(main.getString(R.string.select_your_administration), ShadowToast.getTextOfLatestToast());
        // Cleared so that the next check sees a toast raised by the tariff tap, not the one left
        // by Calculate, whose text is the same.
        ShadowToast.reset();
        click(view.findViewById(R.id.tariffTypeTextView));
        assertEquals(main.getString(R.string.select_your_administration), ShadowToast.getTextOfLatestToast());
        // The tariff picker must not open before an administration is chosen.
        assertNull(dialog(OptionsDialog.class));

        click(view.findViewById(R.id.administrationTextView));
        waitFor(() -> dialog(OptionsDialog.class) != null);
        pick("Querétaro");
        click(view.findViewById(R.id.tariffTypeTextView));
        pick("Industrial");
        // Another administration, outside the metropolitan zone: the tariff type is cleared and
        // only the types of its zone are offered.
        click(view.findViewById(R.id.administrationTextView));
        pick("Huimilpan");
        // Choosing an administration outside the zone resets the tariff label to "-".
        assertEquals("-", text(view.findViewById(R.id.tariffTypeTextView)));
        click(view.findViewById(R.id.calculateButton));
        // Calculate now stops at the tariff type; no reset is needed because this message differs
        // from the last toast.
        assertEquals(main.getString(R.string.select_your_tariff_type), ShadowToast.getTextOfLatestToast());
        click(view.findViewById(R.id.tariffTypeTextView));
        assertEquals(List.of("Doméstico foráneo", "Comercial foráneo"), options());
        pick("Doméstico foráneo");

        // A consumption of 0 or text sends nothing: no progress dialog, no request.
        for (String consumption : new String[] {"0", "abc"}) {
            // The count of shown dialogs before the tap; if it is unchanged afterwards, nothing
            // appeared for this input.
            int shown = ShadowDialog.getShownDialogs().size();
            ((EditText) view.findViewById(R.id.consumptionEditText)).setText(consumption);
            click(view.findViewById(R.id.calculateButton));
            assertEquals(shown, ShadowDialog.getShownDialogs().size());
        }
    }

    @Test
    public void leavingTheCalculatorWhileItsCatalogsLoadOpensNoPicker() {
        CalculatorFragment calculator = open(R.string.calculator, CalculatorFragment.class);
        // Back before the catalogs arrive: the picker that was to follow them does not open.
        calculator.getView().findViewById(R.id.administrationTextView).performClick();
        Dialog hud = ShadowDialog.getLatestDialog();
        click(main.findViewById(R.id.backLayout));
        // waitFor keeps the looper running until leaving the screen has closed that dialog.
        waitFor(() -> !hud.isShowing());
        // One more idle lets anything posted by the late answer run before the check that no
        // picker opened.
        idle();
        assertNull(dialog(OptionsDialog.class));
    }

    @Test
    public void proceduresOpenTheirDetailsAndWhatsApp() {
        ProcedureTypesFragment list = open(R.string.procedures, ProcedureTypesFragment.class);
        ListView listView = list.getView().findViewById(R.id.listView);
        // The list is filled from the server, so the test waits for its three procedure types.
        waitFor(() -> listView.getAdapter().getCount() == 3);
        ((EditText) list.getView().findViewById(R.id.searchEditText)).setText("no adeudo");
        // The search filters the adapter synchronously, leaving one row for "no adeudo".
        assertEquals(1, listView.getAdapter().getCount());
        // A null view and id are enough for the item click; idle then runs the switch to the
        // detail screen.
        listView.performItemClick(null, 0, 0);
        idle();
        ProcedureTypeFragment detail = (ProcedureTypeFragment) screen(main);
        View view = detail.getView();
        // The detail screen sets the activity title to the procedure's name.
        assertEquals("Constancia de no adeudo", main.getTitle().toString());
        assertEquals("Documento que acredita que el contrato no tiene adeudos.", text(view.findViewById(R.id.descriptionTextView)));
        assertTrue(text(view.findViewById(R.id.requiredDocumentsTextView)).contains("Último recibo pagado"));
        assertTrue(text(view.findViewById(R.id.resolutionsCriteriaTextView)).contains("Saldo del contrato en cero"));
        click(view.findViewById(R.id.startButton));
        // The start button leaves the app through a VIEW intent whose text query parameter carries
        // the prefilled message.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("Hola, necesito una constancia de no adeudo.", intent.getData().getQueryParameter("text"));
    }

    @Test
    public void centresShowAsMarkersAndRowsAndOpenTheirDialog() {
        CentersFragment centers = open(R.string.attention_centers, CentersFragment.class);
        LinearLayout rows = centers.getView().findViewById(R.id.centersLayout);
        // map() waits for the map object so that its markers can be read as soon as the rows
        // appear.
        GoogleMap map = map(centers);
        // Rows and markers both show the server's four centres.
        waitFor(() -> rows.getChildCount() == 4);
        assertEquals(4, map.getMarkers().size());
        ((EditText) centers.getView().findViewById(R.id.searchEditText)).setText("juriquilla");
        // The search filters rows and markers alike: one of each remains for "juriquilla".
        assertEquals(1, rows.getChildCount());
        assertEquals(1, map.getMarkers().size());
        click(rows.getChildAt(0));
        // Tapping a row opens that centre's sheet as a dialog.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Módulo Juriquilla", text(sheet.findViewById(R.id.nameTextView)));
        ImageView image = sheet.findViewById(R.id.imageView);
        // The picture loads after the sheet opens, so the test waits for a drawable.
        waitFor(() -> image.getDrawable() != null);
        click(sheet.findViewById(R.id.directionsButton));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The directions intent is a geo URI whose point and query are both the centre's
        // coordinates.
        assertEquals("geo:20.7049,-100.4466?q=20.7049,-100.4466", intent.getData().toString());
        // Marker 0 is the only one left after the search; its info window opens the same sheet.
        map.clickInfoWindow(map.getMarkers().get(0));
        idle();
        assertEquals("Módulo Juriquilla", text(ShadowDialog.getLatestDialog().findViewById(R.id.nameTextView)));
    }

    @Test
    public void afterAFixTheCentresAreSortedNearestFirst() {
        // Permission and an enabled GPS provider are set before the screen opens, so the fragment
        // can take fixes from the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CentersFragment centers = open(R.string.attention_centers, CentersFragment.class);
        LinearLayout rows = centers.getView().findViewById(R.id.centersLayout);
        GoogleMap map = map(centers);
        waitFor(() -> rows.getChildCount() == 4);
        // Without a fix the rows come in this order, and names() checks that the markers follow
        // it.
        assertEquals(List.of("Módulo Centro Sur", "Módulo Corregidora", "Módulo Juriquilla", "Oficinas Centrales"), names(rows, map));
        fixInElPueblito(locationManager, rows);
        // After the fix the order is by distance from it, nearest first.
        assertEquals(List.of("Módulo Corregidora", "Oficinas Centrales", "Módulo Centro Sur", "Módulo Juriquilla"), names(rows, map));
    }

    @Test
    public void theCentresLocateOnceTheGpsIsTurnedOnInTheSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE);
        // With GPS off when the screen opens, a message dialog asks to turn it on once the rows
        // have loaded.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LinearLayout rows = open(R.string.attention_centers, CentersFragment.class).getView().findViewById(R.id.centersLayout);
        waitFor(() -> rows.getChildCount() == 4);
        assertEquals(main.getString(R.string.please_turn_on_your_gps),
                text(dialog(MessageDialog.class).getDialog().findViewById(R.id.titleTextView)));
        // The user turns the GPS on in the settings and comes back.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Taking the activity through stop and back to resume lets the screen check GPS again;
        // fixInElPueblito then times out unless the rows reorder.
        TestSupport.controller(main).pause().stop().restart().resume();
        fixInElPueblito(locationManager, rows);
    }

    @Test
    public void contactOpensTheDialerAndWhatsApp() {
        // Contact opens a dialog rather than a screen, so it is reached with tapOption and not
        // open.
        tapOption(R.string.contact);
        ContactDialog contact = dialog(ContactDialog.class);
        click(contact.getDialog().findViewById(R.id.telephoneImageView));
        Intent dial = shadowOf(main).getNextStartedActivity();
        // The phone icon starts the dialer with the number and places no call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100000", dial.getData().toString());
        // The dialog is opened again before its chat icon is tapped.
        tapOption(R.string.contact);
        click(dialog(ContactDialog.class).getDialog().findViewById(R.id.whatsappImageView));
        Intent chat = shadowOf(main).getNextStartedActivity();
        // The chat intent carries its greeting as the text query parameter.
        assertEquals("Hola, mostrar menú", chat.getData().getQueryParameter("text"));
    }

    // Helpers

    private void idle() {
        // Runs only tasks already due on the main looper; unlike waitFor, it does not wait for
        // answers from other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(View view) {
        // Each click is followed by idle so that the fragment transactions and dialogs posted by
        // the listener exist before the next assertion.
        view.performClick();
        idle();
    }

    private static String text(View view) {
        // A ClassCastException here means the id did not point to a TextView.
        return ((TextView) view).getText().toString();
    }

    private void tapOption(int title) {
        // The option is found by its visible text anywhere in the window's view tree.
        TextView label = find(main.getWindow().getDecorView(), main.getString(title));
        assertNotNull(label);
        // The label's parent is clicked, not the label itself.
        click((View) label.getParent());
    }

    private <T extends Fragment> T open(int title, Class<T> type) {
        tapOption(title);
        // Read after click's idle has run the transaction, so the container already holds the new
        // fragment.
        Fragment fragment = screen(main);
        assertTrue(type.isInstance(fragment));
        return type.cast(fragment);
    }

    private static TextView find(View view, String text) {
        // contentEquals accepts any CharSequence, so styled text matches too; the search is
        // depth-first and returns the first match in tree order, or null.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private <T extends DialogFragment> T dialog(Class<T> type) {
        // Only fragments added directly to the activity's manager are searched; the first of the
        // type wins, and null means none is showing.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    private ListView optionsList() {
        // The list lives in the dialog's window, not in the fragment's view, hence getDialog().
        return dialog(OptionsDialog.class).getDialog().findViewById(R.id.listView);
    }

    private void search(String text) {
        ((EditText) dialog(OptionsDialog.class).getDialog().findViewById(R.id.searchEditText)).setText(text);
    }

    private List<String> options() {
        ListView list = optionsList();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            labels.add(text(list.getAdapter().getView(i, null, list).findViewById(R.id.nameTextView)));
        return labels;
    }

    private void pick(String label) {
        // indexOf gives -1 for a missing label, which the next assertion turns into a failure
        // instead of a click on the wrong row.
        int position = options().indexOf(label);
        assertTrue(position >= 0);
        optionsList().performItemClick(null, position, 0);
        idle();
    }

    /** The centre names of the rows, checked to be those of the markers in the same order. */
    private static List<String> names(LinearLayout rows, GoogleMap map) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(text(rows.getChildAt(i).findViewById(R.id.nameTextView)));
            // Rows and markers must agree index by index, so an order applied to only one of them
            // fails here.
            assertEquals(names.get(i), map.getMarkers().get(i).getTitle());
        }
        return names;
    }

    /** A fix in El Pueblito, which puts Módulo Corregidora first. */
    private static void fixInElPueblito(LocationManager locationManager, LinearLayout rows) {
        // At latitude 20.54 the fix is about 0.165 degrees south of Juriquilla at 20.7049, which
        // puts Juriquilla last; simulateLocation hands the fix to the manager's listeners.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(20.5400);
        fix.setLongitude(-100.4400);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        // Waiting for Corregidora at the top both waits for the update and checks it.
        waitFor(() -> text(rows.getChildAt(0).findViewById(R.id.nameTextView)).equals("Módulo Corregidora"));
    }

    private GoogleMap map(CentersFragment centers) {
        MapView mapView = centers.getView().findViewById(R.id.mapView);
        // A one-element array holds the map because the lambda cannot assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        // The callback runs on the main looper, which waitFor keeps running.
        waitFor(() -> map[0] != null);
        return map[0];
    }
}
