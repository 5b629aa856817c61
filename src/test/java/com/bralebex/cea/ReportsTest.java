/*
 * Drives the reports screens of MainActivity under Robolectric against a freshly started server.
 * It covers the list of one's own reports, its map with nearby tickets, a report's detail, the
 * new-report form with each kind of requirement, the place picker, contracts, and the
 * CameraActivity capture screen. Each test signs in with one of two phones: one whose account has
 * four tickets, and one with none. It sets permissions and GPS through Robolectric shadows, then
 * clicks views and simulates location fixes. Most actions are followed by idle so posted work runs
 * before the next assertion; waitFor covers work finished on other threads.
 */
package com.bralebex.cea;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bralebex.cea.data.Database;
import com.bralebex.cea.data.NearTicket;
import com.bralebex.cea.data.Ticket;
import com.bralebex.cea.data.TicketType;
import com.bralebex.cea.dialogs.ContractAddDialog;
import com.bralebex.cea.dialogs.ContractSelectDialog;
import com.bralebex.cea.dialogs.ImageDialog;
import com.bralebex.cea.dialogs.MessageDialog;
import com.bralebex.cea.dialogs.PlaceDialog;
import com.bralebex.cea.dialogs.TicketTypeRequirementOptionDialog;
import com.bralebex.cea.dialogs.TicketTypesDialog;
import com.bralebex.cea.dialogs.VideoDialog;
import com.bralebex.cea.fragments.MainFragment;
import com.bralebex.cea.fragments.TicketFragment;
import com.bralebex.cea.fragments.TicketNewFragment;
import com.bralebex.cea.fragments.TicketsFragment;
import com.bralebex.cea.fragments.TicketsMapFragment;
import com.bralebex.cea.utils.Utils;
import com.bralebex.cea.viewhandlers.TicketRowViewHandler;
import com.bralebex.cea.viewhandlers.TicketTypeRowViewHandler;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import static com.bralebex.cea.TestSupport.idle;
import static com.bralebex.cea.TestSupport.text;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static com.bralebex.cea.TestSupport.launch;
import static com.bralebex.cea.TestSupport.screen;
import static com.bralebex.cea.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My reports, a report's detail, new reports of every requirement type, the reports map and capture. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * The account with four tickets on the server; NEW_USER starts with none, as the single row
     * after its first send shows.
     */
    private static final String WITH_TICKETS = "4429876543";
    private static final String NEW_USER = "4421234567";

    /**
     * Each test starts its own server, so reports sent by one test do not show up in another;
     * tearDown stops it.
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
     * Checks the list, then the map. A tap on the map view before any fix leaves the list on
     * screen. After a fix, the map gains the nearby tickets, and a second tap opens
     * TicketsMapFragment. Back from the map, row 2 opens the detail of ticket 1002.
     */
    @Test
    public void myReportsAreListedMappedAndOpenTheirDetail() throws Exception {
        MainActivity main = home(WITH_TICKETS, true);
        TicketsFragment tickets = openMyReports(main);
        LinearLayout rows = tickets.getView().findViewById(R.id.ticketsLayout);
        waitFor(() -> rows.getChildCount() == 4);
        // The first row holds ticket 1004 with its formatted time.
        assertEquals("#1004 - Sat, May 31 12:00 PM", text(rows.getChildAt(0), R.id.timestampTextView));
        GoogleMap map = map(tickets.getView());
        click(tickets.getView().findViewById(R.id.mapView));
        assertTrue(screen(main) instanceof TicketsFragment);
        fix(20.5901, -100.3897);
        // the 4 own tickets and the 3 within 5 km of the fix
        waitFor(() -> map.getMarkers().size() == 7);
        // Nearby tickets carry a NearTicket tag, which tells them apart from own ones: 7 markers
        // minus 4 own leaves 3.
        assertEquals(3, map.getMarkers().stream().filter(m -> m.getTag() instanceof NearTicket).count());
        click(tickets.getView().findViewById(R.id.mapView));
        assertTrue(screen(main) instanceof TicketsMapFragment);
        back(main);

        // The list is looked up again from the current screen because back rebuilt it; row 2 is
        // ticket 1002.
        click(((LinearLayout) screen(main).getView().findViewById(R.id.ticketsLayout)).getChildAt(2));
        View v = ((TicketFragment) screen(main)).getView();
        assertEquals("1002", text(v, R.id.reportNumberTextView));
        assertEquals("Atendido (Fri, May 30 1:25 PM)", text(v, R.id.statusTextView));
        assertEquals(Color.parseColor("#4CAF50"), ((TextView) v.findViewById(R.id.statusTextView)).getCurrentTextColor());
        assertEquals("Thu, May 29 7:05 PM", text(v, R.id.timestampTextView));
        assertEquals("Calle Ignacio Allende Norte 45\nCentro\n76000", text(v, R.id.addressTextView));
        assertEquals(3, ((LinearLayout) v.findViewById(R.id.updatesLayout)).getChildCount());
        assertEquals("Fuga reparada", text(v.findViewById(R.id.updatesLayout), R.id.commentsTextView));
        LinearLayout requirements = v.findViewById(R.id.requirementsLayout);
        assertEquals(2, requirements.getChildCount());
        assertNotNull(find(requirements.getChildAt(1), "En la banqueta"));
        // The image requirement opens ImageDialog when its enclosing block is tapped.
        click(block(requirements.getChildAt(0)));
        assertNotNull(last(main, ImageDialog.class));
    }

    /**
     * Stopping the app before any fix must make the list ask for location again on resume.
     * Otherwise the fix sent after restart would add no markers, and the count would stay at 4.
     */
    @Test
    public void myReportsLocateAgainWhenTheAppComesBackBeforeTheFirstFix() throws Exception {
        MainActivity main = home(WITH_TICKETS, true);
        GoogleMap map = map(openMyReports(main).getView());
        waitFor(() -> map.getMarkers().size() == 4);
        // the app goes to the background before the first fix and comes back
        TestSupport.controller(main).pause().stop().restart().resume();
        fix(20.5901, -100.3897);
        waitFor(() -> map.getMarkers().size() == 7);
    }

    /**
     * With GPS off, the list shows the enable-location layout and a turn-on-GPS dialog. With GPS
     * on but fine location denied, the request is answered as denied, and an allow-access dialog
     * follows.
     */
    @Test
    public void withGpsOffOrThePermissionDeniedMyReportsAskForThem() throws Exception {
        MainActivity main = home(WITH_TICKETS, false);
        TicketsFragment tickets = openMyReports(main);
        assertEquals(View.VISIBLE, tickets.getView().findViewById(R.id.enableLocationLayout).getVisibility());
        assertEquals(main.getString(R.string.please_turn_on_your_gps), title(last(main, MessageDialog.class)));
        back(main);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        openMyReports(main);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Robolectric records the permission request but does not answer it, so the recorded
        // request is replayed into the activity with a denial.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PERMISSION_DENIED});
        idle();
        assertEquals(main.getString(R.string.allow_location_access), title(last(main, MessageDialog.class)));
    }

    /**
     * Picks a type from the searchable list, then fills the form. Send is refused twice. First, no
     * fix has arrived yet. Then, with a place, the toast names the missing photo requirement. Once
     * the photo, option and text are filled, the report is sent and becomes the only own ticket.
     */
    @Test
    public void aNewReportIsSentWithItsPhotoOptionAndText() throws Exception {
        MainActivity main = home(NEW_USER, true);
        TicketTypesDialog types = types(main);
        assertEquals(5, list(types).getAdapter().getCount());
        ((EditText) types.getDialog().findViewById(R.id.searchEditText)).setText("agua");
        // Searching "agua" narrows the five types to three; index 2 of the filtered list is the
        // type whose name becomes the title.
        assertEquals(3, list(types).getAdapter().getCount());
        list(types).performItemClick(null, 2, 0);
        idle();
        View v = ((TicketNewFragment) screen(main)).getView();
        assertEquals("Fuga de agua", main.getTitle().toString());
        LinearLayout rows = v.findViewById(R.id.requirementsLayout);
        // Four rows, of which rows 0, 2 and 3 are filled below; row 1 is never touched.
        assertEquals(4, rows.getChildCount());
        v.findViewById(R.id.sendButton).performClick();
        assertEquals(main.getString(R.string.please_wait_for_the_gps_to_locate_you), ShadowToast.getTextOfLatestToast());
        place(v, 20.5885, -100.3879);
        // The fix is turned into a full one-line address; the detail later shows street, district
        // and postal code on separate lines.
        assertEquals("Avenida Constituyentes 120, Centro, 76000 Santiago de Querétaro, Qro., México", text(v, R.id.placeTextView));
        v.findViewById(R.id.sendButton).performClick();
        assertEquals("Foto de la fuga", ShadowToast.getTextOfLatestToast());

        click(media(rows.getChildAt(0)));
        // positiveButton1 of the media dialog opens the camera, whose start is picked up by
        // camera; the gallery test uses positiveButton2.
        tap(last(main, MessageDialog.class), R.id.positiveButton1);
        ActivityController<CameraActivity> camera = camera(main);
        // imageButton takes the picture; the capture screen then finishes with its file, which
        // close checks.
        camera.get().findViewById(R.id.imageButton).performClick();
        close(camera);
        assertNotNull(((ImageView) media(rows.getChildAt(0))).getDrawable());

        click(rows.getChildAt(2).findViewById(R.id.optionsLayout));
        TicketTypeRequirementOptionDialog options = last(main, TicketTypeRequirementOptionDialog.class);
        ((ListView) options.getDialog().findViewById(R.id.listView)).performItemClick(null, 2, 0);
        idle();
        assertNotNull(find(rows.getChildAt(2), "En el medidor"));
        // the free-text row takes several lines
        assertFalse(((EditText) rows.getChildAt(3).findViewById(R.id.answerEditText)).isSingleLine());
        answer(rows.getChildAt(3), "Gotea");
        // send waits for the sent dialog and dismisses it, which leaves the list of own reports on
        // screen.
        send(main, v);

        LinearLayout mine = ((TicketsFragment) screen(main)).getView().findViewById(R.id.ticketsLayout);
        assertEquals(1, mine.getChildCount());
        click(mine.getChildAt(0));
        View detail = screen(main).getView();
        assertEquals("Avenida Constituyentes 120\nCentro\n76000", text(detail, R.id.addressTextView));
        LinearLayout requirements = detail.findViewById(R.id.requirementsLayout);
        // the hidden information requirement is not sent
        assertEquals(3, requirements.getChildCount());
        assertEquals("Foto de la fuga", text(requirements.getChildAt(0), R.id.nameTextView));
        assertNotNull(find(requirements.getChildAt(1), "En el medidor"));
        assertEquals("Gotea", text(requirements.getChildAt(2), R.id.valueTextView));
    }

    /**
     * Opens a frequent type from home, moves the place picker's map to change the address, and
     * links a contract through ContractAddDialog. Then it checks two refusals. A missing answer
     * scrolls to its row. A removed contract is named again until one is chosen from the linked
     * contracts. Finally the stored ticket is read back from the local database.
     */
    @Test
    public void aFrequentTypeIsSentWithItsContractAndAPickedPlace() throws Exception {
        MainActivity main = home(NEW_USER, true);
        LinearLayout common = main.findViewById(R.id.commonTicketTypesContainer);
        // The frequent types are filled after a server call, so their three entries are awaited.
        waitFor(() -> common.getChildCount() == 3);
        click(common.getChildAt(1));
        View v = ((TicketNewFragment) screen(main)).getView();
        LinearLayout rows = v.findViewById(R.id.requirementsLayout);
        place(v, 20.5885, -100.3879);

        click(v.findViewById(R.id.locationLayout));
        // The picker's views live in the dialog's window, so lookups go through its decor view.
        View picker = last(main, PlaceDialog.class).getDialog().getWindow().getDecorView();
        waitFor(() -> text(picker, R.id.placeTextView).startsWith("Avenida Constituyentes"));
        // Moving the camera changes the picked point, and the picker resolves the new address
        // asynchronously, hence the wait.
        map(picker).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(20.7045, -100.4462), 16));
        waitFor(() -> text(picker, R.id.placeTextView).startsWith("Boulevard Juriquilla"));
        click(picker.findViewById(R.id.selectButton));
        assertTrue(text(v, R.id.placeTextView).startsWith("Boulevard Juriquilla 2051"));

        // no contract linked yet: the row links one
        View contract = rows.getChildAt(0);
        click(contract.findViewById(R.id.contractLayout));
        ContractAddDialog add = last(main, ContractAddDialog.class);
        ((EditText) add.getDialog().findViewById(R.id.contractEditText)).setText("100234");
        ((EditText) add.getDialog().findViewById(R.id.wordEditText)).setText("PRESA");
        add.getDialog().findViewById(R.id.addButton).performClick();
        // Adding the contract is asynchronous; a MessageDialog confirms it and is closed before
        // the row is checked.
        waitFor(() -> last(main, MessageDialog.class) != null);
        tap(last(main, MessageDialog.class), R.id.positiveButton1);
        assertEquals("100234", text(contract, R.id.contractTextView));
        click(v.findViewById(R.id.sendButton));
        // Row 1 has no answer yet, so send is refused with that requirement's name.
        assertEquals("Días sin servicio", ShadowToast.getTextOfLatestToast());
        for (int frame = 0; frame < 20; frame++) { // the smooth scroll moves as frames are drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            v.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
        // After the frames, the scroll view sits at the top of row 1: the rows layout's top plus
        // the row's own top within it.
        assertEquals(rows.getTop() + rows.getChildAt(1).getTop(), v.findViewById(R.id.scrollView).getScrollY());

        // a removed contract is not sent
        contract.findViewById(R.id.removeContractImageView).performClick();
        // Row 1 is answered so that the contract is the only missing value.
        answer(rows.getChildAt(1), "3");
        v.findViewById(R.id.sendButton).performClick();
        assertEquals("Contrato", ShadowToast.getTextOfLatestToast());
        click(contract.findViewById(R.id.contractLayout));
        ((ListView) last(main, ContractSelectDialog.class).getDialog().findViewById(R.id.listView)).performItemClick(null, 0, 0);
        idle();
        assertEquals("100234", text(contract, R.id.contractTextView));
        send(main, v);
        // A form opened from home returns to MainFragment after sending.
        assertTrue(screen(main) instanceof MainFragment);

        // getItems with an empty string returns the stored tickets; load is called before
        // getRequisitos is read, and requisitos come back in row order.
        Ticket sent = Ticket.getItems(Database.getInstance(main).getReadableDatabase(), "").get(0);
        sent.load(Database.getInstance(main).getReadableDatabase());
        assertEquals("Boulevard Juriquilla", sent.getCalle());
        assertEquals("100234", sent.getRequisitos().get(0).getValor());
        assertEquals("3", sent.getRequisitos().get(1).getValor());
    }

    /**
     * On the reports map, the camera's resting point decides which nearby tickets are drawn.
     * Around the fix there are 3 near plus 4 own. Around the second point there is 1 near plus 4
     * own, so 5. A click on a near marker is not consumed. A click on an own marker opens its
     * detail, back returns to the map, and the map's back layout returns to the list.
     */
    @Test
    public void theReportsMapDrawsTicketsNearEachStopAndOpensOwnOnes() throws Exception {
        MainActivity main = home(WITH_TICKETS, true);
        TicketsFragment tickets = openMyReports(main);
        waitFor(() -> ((LinearLayout) tickets.getView().findViewById(R.id.ticketsLayout)).getChildCount() == 4);
        fix(20.5901, -100.3897);
        click(tickets.getView().findViewById(R.id.mapView));
        GoogleMap map = map(((TicketsMapFragment) screen(main)).getView());
        // the camera stops in the centre: the 3 tickets near it, then the 4 own ones
        waitFor(() -> map.getMarkers().size() == 7);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(20.7040, -100.4460), 15));
        waitFor(() -> map.getMarkers().size() == 5);
        // The test relies on near markers coming first and own ones last, so index 0 and the last
        // index pick one of each.
        Marker near = map.getMarkers().get(0);
        assertTrue(near.getTag() instanceof NearTicket);
        // clickMarker reports whether the listener consumed the click; false leaves near tickets
        // to the map's default handling.
        assertFalse(map.clickMarker(near));
        Marker own = map.getMarkers().get(map.getMarkers().size() - 1);
        assertTrue(map.clickMarker(own));
        idle();
        // The own marker's tag is its Ticket, so the opened detail must show that ticket's id.
        assertEquals(((Ticket) own.getTag()).getId() + "", text(screen(main).getView(), R.id.reportNumberTextView));
        back(main);
        assertTrue(screen(main) instanceof TicketsMapFragment);
        click(screen(main).getView().findViewById(R.id.backLayout));
        assertTrue(screen(main) instanceof TicketsFragment);
    }

    /**
     * A gallery photo through the chooser result, a video recorded by holding the button, and a
     * decimal answer. The detail then plays the video, pauses it while the app is paused, and
     * loses it when the activity is recreated.
     */
    @Test
    public void aGalleryPhotoAndAHeldVideoReachTheReport() throws Exception {
        MainActivity main = home(NEW_USER, true);
        list(types(main)).performItemClick(null, 1, 0);
        idle();
        View v = screen(main).getView();
        LinearLayout rows = v.findViewById(R.id.requirementsLayout);
        place(v, 20.5885, -100.3879);

        click(media(rows.getChildAt(0)));
        tap(last(main, MessageDialog.class), R.id.positiveButton2);
        ActivityController<CameraActivity> gallery = camera(main);
        // The capture screen starts the chooser for a result; the test answers with the URI of a
        // small JPEG it writes to the cache directory.
        Intent chooser = shadowOf(gallery.get()).getNextStartedActivityForResult().intent;
        File picked = new File(main.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(gallery.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        close(gallery);
        assertNotNull(((ImageView) media(rows.getChildAt(0))).getDrawable());

        click(media(rows.getChildAt(1)));
        tap(last(main, MessageDialog.class), R.id.positiveButton1);
        ActivityController<CameraActivity> camera = camera(main);
        View button = camera.get().findViewById(R.id.videoButton);
        // Pressing the video button starts recording; the ACTION_UP below stops it.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // After the button is held for 2100 ms, the progress bar reads 40.
        assertEquals(40, ((ProgressBar) camera.get().findViewById(R.id.videoProgressBar)).getProgress());
        // the stand-in's video has no duration that the retriever reads: no preview, still sent
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        close(camera);
        // Row 2 takes a decimal answer, stored and shown as the same "2.5".
        answer(rows.getChildAt(2), "2.5");
        send(main, v);

        click(((LinearLayout) screen(main).getView().findViewById(R.id.ticketsLayout)).getChildAt(0));
        LinearLayout requirements = screen(main).getView().findViewById(R.id.requirementsLayout);
        assertEquals(3, requirements.getChildCount());
        assertEquals("2.5", text(requirements.getChildAt(2), R.id.valueTextView));
        // Row 1 is the video, which opens VideoDialog rather than ImageDialog.
        click(block(requirements.getChildAt(1)));
        VideoDialog video = last(main, VideoDialog.class);
        assertNotNull(video);
        Player player = ((StyledPlayerView) video.getDialog().findViewById(R.id.playerView)).getPlayer();
        assertTrue(player.getPlayWhenReady());
        // The video pauses while the app is in the background and plays again on return.
        ActivityController<MainActivity> activity = TestSupport.controller(main);
        activity.pause();
        assertFalse(player.getPlayWhenReady());
        activity.resume();
        assertTrue(player.getPlayWhenReady());
        // Recreated by the system, the dialog has lost its video and closes.
        assertNull(last(activity.recreate().get(), VideoDialog.class));
    }

    @Test
    public void pickersRecreatedByTheSystemWithoutTheirCallerClose() throws Exception {
        MainActivity main = home(NEW_USER, true);
        types(main);
        // recreate rebuilds the activity and its fragment manager; the types dialog opened just
        // before must not come back.
        MainActivity recreated = TestSupport.controller(main).recreate().get();
        assertNull(last(recreated, TicketTypesDialog.class));
        LinearLayout common = recreated.findViewById(R.id.commonTicketTypesContainer);
        waitFor(() -> common.getChildCount() == 3);
        click(common.getChildAt(0));
        View form = screen(recreated).getView();
        // Opens both pickers from the recreated form, so the second recreate tests them apart from
        // the types dialog.
        click(((LinearLayout) form.findViewById(R.id.requirementsLayout)).getChildAt(0).findViewById(R.id.optionsLayout));
        click(form.findViewById(R.id.locationLayout));
        assertNotNull(last(recreated, TicketTypeRequirementOptionDialog.class));
        assertNotNull(last(recreated, PlaceDialog.class));
        MainActivity again = TestSupport.controller(recreated).recreate().get();
        assertNull(last(again, TicketTypeRequirementOptionDialog.class));
        assertNull(last(again, PlaceDialog.class));
    }

    @Test
    public void aDeniedCameraOrMicrophoneClosesTheCaptureScreen() throws Exception {
        MainActivity main = home(NEW_USER, true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // setup runs create through resume, which triggers the camera and microphone request under
        // test.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, new Intent(main, CameraActivity.class)).setup();
        CameraActivity camera = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(camera).getLastRequestedPermission();
        // the permission screen covers this one; back from it, nothing is asked again
        controller.pause();
        // Both permissions are reported denied while the activity is paused, as if the permission
        // screen covered it.
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
        controller.resume();
        idle();
        // assertSame shows that no new request was recorded when the activity resumed.
        assertSame(request, shadowOf(camera).getLastRequestedPermission());
        MessageDialog denied = last(camera, MessageDialog.class);
        assertEquals(camera.getString(R.string.video_and_audio_permissions_are_required),
                text(denied.getDialog().getWindow().getDecorView(), R.id.negativeTitleTextView));
        // The dialog's button finishes the capture screen.
        tap(denied, R.id.positiveButton1);
        assertTrue(camera.isFinishing());
    }

    /**
     * The sensor is added after setup, then pause and resume run twice. Exactly one accelerometer
     * listener must remain, and destroy must remove it. A second capture screen in video mode then
     * checks the error toast.
     */
    @Test
    public void theCaptureScreenKeepsOneOrientationListenerAndShowsAnErrorWithoutCause() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ActivityController<CameraActivity> photo = Robolectric.buildActivity(CameraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)).setup();
        SensorManager sensors = (SensorManager) photo.get().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        photo.pause().resume().pause().resume();
        idle();
        assertEquals(1, shadowOf(sensors).getListeners().size());
        photo.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        // the camera goes away: an error that comes without a cause is shown
        ActivityController<CameraActivity> video = Robolectric.buildActivity(CameraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra(CameraActivity.EXTRA_IS_VIDEO, true)).setup();
        idle();
        // Unbinding everything from the shared camera provider leaves the video capture with no
        // camera when recording starts.
        ProcessCameraProvider.getInstance(video.get()).get().unbindAll();
        video.get().findViewById(R.id.videoButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle();
        assertEquals("Not bound to a camera", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Row handlers take a view to reuse as their second argument. A row that showed an image must
     * lose it when the next type or ticket has none.
     */
    @Test
    public void aReusedRowShowsNoImageOfThePreviousTypeOrTicket() throws Exception {
        MainActivity main = launch();
        // tipo.png is written so the imagen and tipo_imagen values below refer to an existing
        // file.
        Utils.bitmapToFile(main, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "tipo.png");
        Gson gson = new Gson();
        TicketTypeRowViewHandler type = new TicketTypeRowViewHandler(main, null);
        type.setTicketType(gson.fromJson("{imagen: 'tipo.png'}", TicketType.class));
        assertNotNull(bitmap(type.getView()));
        // A new handler over the first handler's view, given a type with no image.
        new TicketTypeRowViewHandler(main, type.getView()).setTicketType(new TicketType(2));
        assertNull(bitmap(type.getView()));
        TicketRowViewHandler ticket = new TicketRowViewHandler(main, null);
        // Both tickets get the same status fields, so only tipo_imagen differs between them.
        String status = "estatus_fecha: '2024-05-01 10:00:00', estatus_color: '#FF9900'";
        ticket.setTicket(gson.fromJson("{tipo_imagen: 'tipo.png', " + status + "}", Ticket.class));
        assertNotNull(bitmap(ticket.getView()));
        ticket.setTicket(gson.fromJson("{" + status + "}", Ticket.class));
        assertNull(bitmap(ticket.getView()));
    }

    // ------------------------------------------------------------------ helpers

    private static Bitmap bitmap(View row) {
        // Reads the bitmap of the row's image drawable; the null checks in the reused-row test
        // depend on this value.
        return ((BitmapDrawable) ((ImageView) media(row)).getDrawable()).getBitmap();
    }

    /**
     * Sign-in, permissions and GPS are set before launch, so the first screen already sees them.
     */
    private static MainActivity home(String phone, boolean gps) throws Exception {
        TestSupport.signIn(phone);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        return launch();
    }

    /**
     * Finds the "my reports" label by its text and clicks its parent, the clickable entry on home.
     */
    private static TicketsFragment openMyReports(MainActivity main) {
        click(((View) find(main.findViewById(R.id.fragmentLayout), main.getString(R.string.my_reports)).getParent()));
        return (TicketsFragment) screen(main);
    }

    /** Sends the form, waits for the "sent" dialog and closes it. */
    private static void send(MainActivity main, View form) {
        form.findViewById(R.id.sendButton).performClick();
        waitFor(() -> last(main, MessageDialog.class) != null);
        MessageDialog sent = last(main, MessageDialog.class);
        assertEquals(main.getString(R.string.your_report_has_been_sent), title(sent));
        tap(sent, R.id.positiveButton1);
    }

    /** The capture screen that CameraHandler started, with the stand-in camera bound. */
    private static ActivityController<CameraActivity> camera(MainActivity main) {
        // Robolectric only records the activity that CameraHandler started; the test checks the
        // intent targets CameraActivity and builds it by hand. setup and the idle let the camera
        // bind before the test presses anything.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** The capture screen finished with a file: closing it as the system does. */
    private static void close(ActivityController<CameraActivity> camera) {
        // Pending work runs first so the capture can finish. The activity is then torn down as the
        // system does, and the last idle lets the result reach the form.
        idle();
        assertTrue(camera.get().isFinishing());
        camera.pause().stop().destroy();
        idle();
    }

    private static View media(View row) {
        return row.findViewById(R.id.imageView);
    }

    /** The media block of a detail's requirement row, which takes the tap on its image. */
    private static View block(View row) {
        return (View) media(row).getParent().getParent();
    }

    /**
     * Setting the text is enough for the form to read the answer when Send is pressed.
     */
    private static void answer(View row, String text) {
        ((EditText) row.findViewById(R.id.answerEditText)).setText(text);
    }

    private static TicketTypesDialog types(MainActivity main) {
        click(openMyReports(main).getView().findViewById(R.id.newReportLayout));
        TicketTypesDialog types = last(main, TicketTypesDialog.class);
        // The list becomes visible once the types have loaded.
        waitFor(() -> list(types).getVisibility() == View.VISIBLE);
        return types;
    }

    private static void place(View form, double lat, double lng) {
        fix(lat, lng);
        // Waits until the fix has been turned into an address in the form.
        waitFor(() -> text(form, R.id.placeTextView).length() > 0);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A GPS fix stamped with the current time; simulateLocation hands it to the registered
     * listeners, and idle delivers their callbacks.
     */
    private static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    /**
     * The callback is delivered only after the main looper idles, so the reference is read after
     * idle; it stays null if the callback never ran.
     */
    private static GoogleMap map(View root) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapView) root.findViewById(R.id.mapView)).getMapAsync(map::set);
        idle();
        return map.get();
    }

    private static ListView list(DialogFragment dialog) {
        return dialog.getDialog().findViewById(R.id.listView);
    }

    /**
     * Returns the last matching fragment among the manager's fragments, so a newer dialog wins
     * over an older one; null when there is none.
     */
    private static <T extends Fragment> T last(FragmentActivity activity, Class<T> type) {
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) found = type.cast(f);
        return found;
    }

    /**
     * The title lives in the dialog's window, so it is found through the decor view.
     */
    private static String title(DialogFragment dialog) {
        return text(dialog.getDialog().getWindow().getDecorView(), R.id.titleTextView);
    }

    private static void tap(DialogFragment dialog, int id) {
        click(dialog.getDialog().findViewById(id));
    }

    /**
     * Goes through the activity's back dispatcher, so fragment back-stack pops and back callbacks
     * run as they would for the back key.
     */
    private static void back(MainActivity main) {
        main.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the string; null if none
     * is found.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Each click is followed by idle so the work its handler posts has run before the next check.
     */
    private static void click(View view) {
        view.performClick();
        idle();
    }
}
