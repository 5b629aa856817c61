/*
 * Collects a new report of one ticket type. setTicketType must run before the view is created, or
 * onViewCreated leaves the screen at once. onViewCreated builds one form row per requirement of
 * the type, read from the database, and starts loading the map. Each onResume calls
 * enableLocation, which checks the GPS setting and the location permission before starting fused
 * location updates. The first fix fetches an address (a Place) and the nearby tickets shown on the
 * map; the user can also pick a place by hand. sendReport checks the requirement rows, sends the
 * report through Connector, refreshes the ticket list and then leaves the screen. Updates are
 * removed in onStop and onDestroy.
 */
package com.bralebex.cea.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bralebex.cea.MainActivity;
import com.bralebex.cea.R;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.Database;
import com.bralebex.cea.data.NearTicket;
import com.bralebex.cea.data.Place;
import com.bralebex.cea.data.TicketType;
import com.bralebex.cea.data.TicketTypeRequirement;
import com.bralebex.cea.dialogs.MessageDialog;
import com.bralebex.cea.dialogs.PlaceDialog;
import com.bralebex.cea.utils.Utils;
import com.bralebex.cea.viewhandlers.TicketTypeRequirementRowViewHandler;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.util.ArrayList;

public class TicketNewFragment extends Fragment {

    /**
     * Zoom level used whenever the camera centres on a single chosen place.
     */
    private static final float MAP_ZOOM = 16;

    private ScrollView scrollView;

    private MapView    mapView;
    private GoogleMap  googleMap;
    private ImageView  locationImageView;
    private ProgressBar locationProgressBar;
    private LinearLayout locationLayout;
    private TextView   placeTextView;
    private LinearLayout requirementsLayout;
    private Button     sendButton;

    private TicketType ticketType;

    /**
     * Makes the permission prompt appear at most once per fragment instance; after a denial, later
     * enableLocation calls do nothing until the permission is granted elsewhere.
     */
    private      boolean werePermissionsAsked;
    /**
     * First fix received, or null; once set, the location callback ignores every later result, so
     * a fix is taken only once per fragment instance even after updates restart.
     */
    private      Location location;
    /**
     * The place a report is sent for; it is set both by the GPS lookup and by the place dialog,
     * and whichever callback arrives last wins. sendReport refuses to run while it is null.
     */
    private      Place    place;
    private ArrayList<TicketTypeRequirementRowViewHandler> ticketTypeRequirementRowViewHandlers;
    private ArrayList<NearTicket> nearTickets;

    /**
     * Registered in a field initializer, since the Activity Result API needs registration before
     * the fragment is started. A grant restarts enableLocation; a denial shows a non-cancellable
     * dialog whose button opens this app's settings page, where the user can grant the permission
     * by hand.
     */
    private ActivityResultLauncher<String> locationActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            Log.e(getClass().toString(), "onActivityResult: PERMISSION GRANTED");
            enableLocation();
        } else {
            MessageDialog messageDialog = new MessageDialog()
                    .setTitle(getString(R.string.allow_location_access))
                    .setPositive1(getString(R.string.allow), () -> {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        getActivity().startActivity(intent);
                    });
            messageDialog.setCancelable(false);
            messageDialog.show(getActivity().getSupportFragmentManager(), "");
        }
    });

    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Runs on the main looper. Only the first result is used: it triggers the address lookup and
     * the nearby-tickets request, which stores its list and redraws the map only when the answer
     * is STATUS_OK.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (location != null)
                return;

            location = locationResult.getLastLocation();

            Place.fetchPlace(getActivity(), location.getLatitude(), location.getLongitude(), place -> {
                setPlace(place);
            });

            Connector connector = new Connector(getActivity());
            connector.getNearTickets(location, (code, message, nearTickets) -> {
                if (code == Connector.STATUS_OK) {
                    TicketNewFragment.this.nearTickets = nearTickets;
                    updateMap();
                }
            });
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {

        }
    };

    public TicketNewFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ticket_new, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a ticket type there are no requirements to show; the early return leaves mapView
        // and the other views null, so the later lifecycle calls throw inside their try blocks and
        // are swallowed there.
        if (ticketType == null) {
            Utils.popFragment(getActivity());
            return;
        }

        scrollView             = view.findViewById(R.id.scrollView);
        locationLayout         = view.findViewById(R.id.locationLayout);
        locationImageView      = view.findViewById(R.id.locationImageView);
        mapView                = view.findViewById(R.id.mapView);
        locationProgressBar    = view.findViewById(R.id.locationProgressBar);
        placeTextView          = view.findViewById(R.id.placeTextView);
        requirementsLayout     = view.findViewById(R.id.requirementsLayout);
        sendButton             = view.findViewById(R.id.sendButton);

        ((View)placeTextView.getParent()).setVisibility(View.INVISIBLE);

        // The icon and the address row open the same dialog; a place chosen there replaces the
        // current one. The address row stays invisible until setPlace first shows it.
        locationImageView.setOnClickListener(view1 -> {
            PlaceDialog placeDialog = new PlaceDialog();
            placeDialog.setOnPlace(place -> {
                setPlace(place);
            });
            placeDialog.show(getActivity().getSupportFragmentManager(), "");
        });
        locationLayout.setOnClickListener(view1 -> {
            PlaceDialog placeDialog = new PlaceDialog();
            placeDialog.setOnPlace(place -> {
                setPlace(place);
            });
            placeDialog.show(getActivity().getSupportFragmentManager(), "");
        });

        // MapView needs each lifecycle call forwarded to it by hand; the null bundle means no
        // saved map state is restored.
        mapView.onCreate(null);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                MapsInitializer.initialize(getActivity());
                // With gestures off the map is display-only, and the camera moves only through
                // setPlace and updateMap.
                googleMap.getUiSettings().setAllGesturesEnabled(false);
                // A place set before the map was ready is shown on it now.
                if (place != null) setPlace(place);
            }
        });

        // Runs after the views are bound, because it fills requirementsLayout and toggles
        // sendButton.
        updateTicketType();

        sendButton.setOnClickListener(view1 -> {
            sendReport();
        });
    }

    /**
     * The action-bar calls sit outside the try, so the host must be a MainActivity; title, map and
     * location failures are only printed.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).showActionBar();
        ((MainActivity) getActivity()).showBackButton();

        try {
            getActivity().setTitle(ticketType.getNombre());
            mapView.onResume();
            // Called on every resume, so returning from the settings screens retries the GPS and
            // permission checks.
            enableLocation();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            mapView.onPause();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Removing updates here and clearing the client lets enableLocation register again on the next
     * resume; the null check keeps onDestroy from removing them twice.
     */
    @Override
    public void onStop() {
        super.onStop();

        try {
            if (fusedLocationProviderClient != null) {
                fusedLocationProviderClient.removeLocationUpdates(locationCallback);
                fusedLocationProviderClient = null;
            }
            mapView.onStop();
        }
        catch (Exception exception) {}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (fusedLocationProviderClient != null) {
                fusedLocationProviderClient.removeLocationUpdates(locationCallback);
                fusedLocationProviderClient = null;
            }
            mapView.onDestroy();
        }
        catch (Exception exception) {}
    }

    /**
     * Draws one marker per nearby ticket, each tagged with its NearTicket, and fits the camera
     * around the markers plus the first fix. It is called only from the nearby-tickets callback,
     * so an answer that arrives before the map is ready is stored but not drawn.
     */
    private void updateMap() {
        if (googleMap == null)
            return;

        // Clearing first removes the markers from an earlier call before the current list is
        // drawn.
        googleMap.clear();

        if (nearTickets == null)
            nearTickets = new ArrayList<>();

        ArrayList<LatLng> latLngs = new ArrayList<>();

        for (NearTicket nearTicket : nearTickets) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(nearTicket.getLatitud(), nearTicket.getLongitud()));
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.mapa_fuga));
            markerOptions.title(nearTicket.getMarkerTitle());
            markerOptions.visible(true);
            googleMap.addMarker(markerOptions).setTag(nearTicket);

            latLngs.add(markerOptions.getPosition());
        }

        if (location != null)
            latLngs.add(new LatLng(location.getLatitude(), location.getLongitude()));

        // With no tickets and no fix the camera is left alone; otherwise the bounds include every
        // point, and Utils.getPixels(getResources(), 100) gives the padding kept around them.
        if (latLngs.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng latLng : latLngs) {
                builder.include(latLng);
            }
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), Utils.getPixels(getResources(), 100));
            googleMap.animateCamera(cameraUpdate);
        }
    }

    /**
     * Guards run in order: no place gives a wait-for-GPS toast. Then each row is checked: info
     * rows are skipped, an empty required value shows the requirement text and scrolls to that
     * row, an empty optional value is left out, and any filled value is sent.
     */
    private void sendReport() {
        if (place == null) {
            Toast.makeText(getActivity(), R.string.please_wait_for_the_gps_to_locate_you, Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<TicketTypeRequirement> ticketTypeRequirements = new ArrayList<>();

        for (TicketTypeRequirementRowViewHandler requirementRowViewHandler : ticketTypeRequirementRowViewHandlers) {
            if (requirementRowViewHandler.getTicketTypeRequirement().getTipo_id() == TicketTypeRequirement.TYPE_INFO)
                continue;

            if (requirementRowViewHandler.getTicketTypeRequirement().getValor().length() == 0) {
                if (requirementRowViewHandler.getTicketTypeRequirement().isObligatorio()) {
                    Toast.makeText(getActivity(), requirementRowViewHandler.getTicketTypeRequirement().getRequisito(), Toast.LENGTH_SHORT).show();
                    scrollView.smoothScrollTo(0, requirementRowViewHandler.getView().getTop());
                    return;
                }
            }
            else
                ticketTypeRequirements.add(requirementRowViewHandler.getTicketTypeRequirement());
        }

        // The non-cancellable HUD blocks repeated taps until setTicket answers and, after a sent
        // report, until the ticket list refresh answers.
        KProgressHUD progressHUD = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        // On STATUS_OK the ticket list is fetched again and the success dialog shows whatever that
        // fetch returns; closing the dialog leaves the screen. Any other code shows the server's
        // message and keeps the form.
        Connector connector = new Connector(getActivity());
        connector.setTicket(ticketType.getId(), place.getLatitude(), place.getLongitude(), place, ticketTypeRequirements, (code, message) -> {
            if (code == Connector.STATUS_OK) {
                connector.getTickets((code1, message1, tickets) -> {
                    progressHUD.dismiss();
                    MessageDialog messageDialog = new MessageDialog()
                            .setTitle(getString(R.string.your_report_has_been_sent))
                            .setPositive1(getString(R.string.ok), () -> Utils.popFragment(getActivity()));
                    messageDialog.setCancelable(false);
                    messageDialog.show(getActivity().getSupportFragmentManager(), "");
                });
            }
            else {
                progressHUD.dismiss();
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The row handlers are kept in a list because sendReport reads the entered values back from
     * them. The send button starts hidden and is shown only once a requirement row is added, so a
     * type with zero requirements cannot be sent.
     */
    private void updateTicketType() {
        ticketType.load(Database.getInstance(getActivity()).getReadableDatabase());

        if (ticketTypeRequirementRowViewHandlers == null) {
            ticketTypeRequirementRowViewHandlers = new ArrayList<>();
        }

        sendButton.setVisibility(View.GONE);
        requirementsLayout.removeAllViews();
        ticketTypeRequirementRowViewHandlers.clear();
        for (TicketTypeRequirement ticketTypeRequirement : ticketType.getRequisitos()) {
            TicketTypeRequirementRowViewHandler ticketTypeRequirementRowViewHandler = new TicketTypeRequirementRowViewHandler(getActivity());
            ticketTypeRequirementRowViewHandler.setTicketTypeRequirement(ticketTypeRequirement);
            requirementsLayout.addView(ticketTypeRequirementRowViewHandler.getView());
            ticketTypeRequirementRowViewHandlers.add(ticketTypeRequirementRowViewHandler);
            sendButton.setVisibility(View.VISIBLE);
        }
    }

    public void setTicketType(TicketType ticketType) {
        this.ticketType = ticketType;
    }

    /**
     * Moves the camera to the place when the map exists, shows its formatted address and hides the
     * progress bar that runs until a place is known.
     */
    private void setPlace(Place place) {
        this.place = place;

        // Before onMapReady there is no map to move; onMapReady calls this again.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(place.getLatitude(), place.getLongitude()), MAP_ZOOM);
        if (googleMap != null) googleMap.animateCamera(cameraUpdate);
        placeTextView.setText(place.getFormattedAddress());
        ((View)placeTextView.getParent()).setVisibility(View.VISIBLE);
        locationProgressBar.setVisibility(View.GONE);
    }

    /**
     * The lint suppression relies on the caller: enableLocation calls this only after checking
     * that ACCESS_FINE_LOCATION is granted.
     */
    @SuppressLint("MissingPermission")
    private void requestLocation() {
        // Requests high-accuracy fixes about every 1000 ms, no faster than every 1000 ms and
        // batched for at most 100 ms, waiting for an accurate first fix.
        LocationRequest locationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 1000)
                .setWaitForAccurateLocation(true)
                .setMinUpdateIntervalMillis(1000)
                .setMaxUpdateDelayMillis(100)
                .build();
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    /**
     * With GPS off it only offers a cancellable dialog to the location settings and requests
     * nothing. With the permission granted, updates start only when no client exists, so repeated
     * resumes do not register twice. Without the permission, it prompts only while
     * werePermissionsAsked is false.
     */
    public void enableLocation() {
        if (!Utils.isGpsEnabled(getActivity())) {
            MessageDialog messageDialog = new MessageDialog()
                    .setTitle(getString(R.string.please_turn_on_your_gps))
                    .setPositive1(getString(R.string.turn_on), () -> {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        getActivity().startActivity(intent);
                    });
            messageDialog.setCancelable(true);
            messageDialog.show(getActivity().getSupportFragmentManager(), "");
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (fusedLocationProviderClient == null) {
                    requestLocation();
                }
            } else if (!werePermissionsAsked) {
                werePermissionsAsked = true;
                locationActivityResultLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
                Toast.makeText(getActivity(), R.string.allow_location_access, Toast.LENGTH_LONG).show();
            }
        }
    }

}
