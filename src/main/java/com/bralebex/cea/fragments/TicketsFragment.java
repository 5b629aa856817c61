/*
 * Shows the user's stored reports as a list and, on a small map with gestures turned off, as
 * markers beside the reports the server returns near the first location fix. When the map is ready
 * it restores or defaults the camera, draws the markers and starts the location flow.
 * enableLocation checks GPS and the fine-location permission, requestLocation subscribes to
 * updates, and the callback keeps only the first fix and asks the server for tickets near it.
 * onResume fetches the user's tickets from the server once per instance and then rebuilds the list
 * from the local database. updateList and the near-ticket reply both end in updateMap, which
 * redraws every marker and fits the camera around them.
 */
package com.bralebex.cea.fragments;

import android.Manifest;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bralebex.cea.MainActivity;
import com.bralebex.cea.R;
import com.bralebex.cea.data.Configuration;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.Database;
import com.bralebex.cea.data.NearTicket;
import com.bralebex.cea.data.Ticket;
import com.bralebex.cea.data.TicketType;
import com.bralebex.cea.dialogs.MessageDialog;
import com.bralebex.cea.dialogs.TicketTypesDialog;
import com.bralebex.cea.utils.Utils;
import com.bralebex.cea.viewhandlers.TicketRowViewHandler;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.util.ArrayList;

public class TicketsFragment extends Fragment {

    private static final float MAP_ZOOM = 18.0f;
    /**
     * Static, so the last settled camera position outlives this instance and is reused when a
     * later view's map becomes ready; every instance of this class shares it, and
     * TicketsMapFragment keeps its own separately.
     */
    private static CameraPosition cameraPosition;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private ActivityResultLauncher<String> locationActivityResultLauncher;
    private MapView mapView;
    private RelativeLayout enableLocationLayout, newReportLayout;
    private Button enableLocationButton;
    private LinearLayout ticketsLayout;
    /**
     * Set before the first server fetch in onResume, so the fetch runs once per instance even
     * though onResume runs again each time the fragment returns from the back stack.
     */
    private boolean fetched;
    /**
     * Limits the system permission prompt to one launch per instance; later calls to
     * enableLocation without the permission return without asking again.
     */
    private boolean werePermissionsAsked;
    private GoogleMap googleMap;
    /**
     * Holds the first fix only: once it is set, the location callback ignores every later result,
     * and the map click refuses to open the full map while it is still null.
     */
    private Location location;
    /**
     * Latest server reply for the first fix; null until that reply arrives, and updateMap replaces
     * null with an empty list before drawing.
     */
    private ArrayList<NearTicket> nearTickets;
    /**
     * Rows read from the local database by updateList; updateMap draws them with the own-report
     * icon.
     */
    private ArrayList<Ticket> tickets;

    public TicketsFragment() {
        // Registered in the constructor because the launcher has to exist before the fragment is
        // created; enableLocation launches it later.
        locationActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                if(result) {
                    Log.e(TicketsFragment.this.getClass().toString(), "onActivityResult: PERMISSION GRANTED");
                    // A grant goes straight back into enableLocation, which now finds the
                    // permission and starts updates.
                    enableLocation();
                }
                else {
                    // A denial shows a dialog that cannot be cancelled, whose button opens this
                    // app's system details page, addressed by the package name.
                    MessageDialog messageDialog=new MessageDialog().setTitle(getString(R.string.allow_location_access)).setPositive1(getString(R.string.allow), () -> {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        getActivity().startActivity(intent);
                    });
                    messageDialog.setCancelable(false);
                    messageDialog.show(getActivity().getSupportFragmentManager(), "");
                }
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tickets, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(false);

        mapView = view.findViewById(R.id.mapView);
        enableLocationLayout = view.findViewById(R.id.enableLocationLayout);
        enableLocationButton = view.findViewById(R.id.enableLocationButton);
        newReportLayout = view.findViewById(R.id.newReportLayout);
        ticketsLayout = view.findViewById(R.id.ticketsLayout);



        // The MapView gets null rather than the saved state, so the camera is restored from the
        // static cameraPosition instead.
        mapView.onCreate(null);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                TicketsFragment.this.googleMap = googleMap;
                MapsInitializer.initialize(getActivity());
                // With gestures off the map only displays; a tap opens TicketsMapFragment, and
                // only once a fix has arrived.
                googleMap.getUiSettings().setAllGesturesEnabled(false);
                // Runs whenever the camera settles, including after the bounds animation in
                // updateMap, so the saved position is the fitted one.
                googleMap.setOnCameraIdleListener(() -> {
                    cameraPosition = googleMap.getCameraPosition();
                });
                googleMap.setOnMapClickListener(latLng -> {
                    if(location == null) {
                        return;
                    }
                    Utils.pushFragment(getActivity(), new TicketsMapFragment(), R.id.fragmentLayout, true);
                });

                MapsInitializer.initialize(getActivity());
                // The first map in the process starts at the configured default point at MAP_ZOOM;
                // later ones restore the saved target and zoom.
                if (cameraPosition == null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Configuration.DEFAULT_LAT_LNG, MAP_ZOOM));
                } else {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, cameraPosition.zoom));
                }
                // Drawing comes before the location flow, so tickets already read by updateList
                // show before any fix exists.
                updateMap();
                enableLocation();
            }
        });

        enableLocationButton.setOnClickListener(v -> {
            enableLocation();
        });
        newReportLayout.setOnClickListener(v -> {
            createTicket();
        });

        // Runs before this view's map is ready, so googleMap is still null here: only the rows are
        // built and updateMap draws nothing.
        updateList();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();


        getActivity().setTitle(R.string.reports);
        ((MainActivity)(getActivity())).showActionBar();
        ((MainActivity) (getActivity())).showBackButton();

        // onStop stopped the location updates: while no fix has come, they start again here.
        // Until the view's map is ready, onMapReady starts them.
        if (googleMap != null && fusedLocationProviderClient == null && location == null) {
            enableLocation();
        }

        if(!fetched) {
            fetched = true;
            // A spinner that cannot be cancelled dims the screen until the reply arrives.
            KProgressHUD progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
            Connector connector = new Connector(getActivity());
            // On success the list is rebuilt from the local database, not from the tickets passed
            // in; on failure the server message is shown as a toast. The spinner is dismissed in
            // both cases.
            connector.getTickets((code, message, tickets) -> {
                progressHUD.dismiss();
                if (code == Connector.STATUS_OK) {
                    updateList();
                } else {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Location updates stop whenever the fragment leaves the screen, and onResume starts them
        // again. Clearing the client means onDestroy will not remove them a second time.
        try {
            if (fusedLocationProviderClient != null) {
                fusedLocationProviderClient.removeLocationUpdates(locationCallback);
                fusedLocationProviderClient = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The MapView goes with its view, which is rebuilt when the fragment comes back from the back
     * stack; the new view's map is set again in onMapReady.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
        // Stays null until the new view's onMapReady, so in between updateMap draws nothing and
        // onResume does not restart location.
        googleMap = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (fusedLocationProviderClient != null) {
                fusedLocationProviderClient.removeLocationUpdates(locationCallback);
                fusedLocationProviderClient = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds one row per stored ticket, in the order returned, then redraws the map. Each row
     * opens a TicketFragment for its own ticket. An exception is printed and the rest of the
     * rebuild is skipped, so rows or markers can be left as they were.
     */
    private void updateList() {
        try {
            tickets = Ticket.getItems(Database.getInstance(getActivity()).getReadableDatabase(), "");
            ((ViewGroup) (ticketsLayout.getParent())).setVisibility(tickets.size() == 0 ? View.GONE : View.VISIBLE);
            ticketsLayout.removeAllViews();
            for (Ticket ticket : tickets) {
                TicketRowViewHandler ticketRowViewHandler = new TicketRowViewHandler(getActivity(), null);
                ticketRowViewHandler.setTicket(ticket);
                ticketRowViewHandler.getView().setOnClickListener(v -> {
                    TicketFragment ticketFragment = new TicketFragment();
                    ticketFragment.setTicket(ticket);
                    Utils.pushFragment(getActivity(), ticketFragment, R.id.fragmentLayout, true);
                });
                ticketsLayout.addView(ticketRowViewHandler.getView());
            }
            updateMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the map and redraws from scratch: near tickets with one icon, the user's tickets with
     * another, each marker tagged with its object. Every marker position, plus the fix if there is
     * one, goes into one bounds box. For example, two near tickets, one own ticket and a fix give
     * four points, and the camera animates to fit all four with a padding of 100 converted by
     * Utils.getPixels. Does nothing while googleMap is null.
     */
    private void updateMap() {
        if (googleMap != null) {
            googleMap.clear();
            if (nearTickets == null) {
                nearTickets = new ArrayList<>();
            }
            ArrayList<LatLng> locations = new ArrayList<>();
            for (NearTicket nearTicket : nearTickets) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(nearTicket.getLatitud(), nearTicket.getLongitud()));
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.mapa_fuga));
                markerOptions.title(nearTicket.getMarkerTitle());
                markerOptions.visible(true);
                googleMap.addMarker(markerOptions).setTag(nearTicket);
                locations.add(markerOptions.getPosition());
            }
            if(tickets != null) {
                for (Ticket ticket: tickets) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(ticket.getLatitud(), ticket.getLongitud()));
                    markerOptions.anchor(0.5f, 0.5f);
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.mapa_mi_reporte));
                    markerOptions.title(ticket.getTipo_nombre());
                    markerOptions.visible(true);
                    googleMap.addMarker(markerOptions).setTag(ticket);
                    locations.add(markerOptions.getPosition());
                }
            }
            if (location != null) {
                locations.add(new LatLng(location.getLatitude(), location.getLongitude()));
            }
            // With no markers and no fix the camera stays where it is; the bounds builder cannot
            // build from zero points.
            if (locations.size() > 0) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng location : locations) {
                    builder.include(location);
                }
                // newLatLngBounds with padding throws if the map view has not been laid out yet;
                // the exception is printed and the camera stays put.
                try {
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), Utils.getPixels(getResources(), 100));
                    googleMap.animateCamera(cu);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks for a report type in a dialog; the chosen type goes to a new TicketNewFragment pushed
     * onto the back stack.
     */
    public void createTicket() {
        TicketTypesDialog ticketTypesDialog = new TicketTypesDialog();
        ticketTypesDialog.setOnSelect((TicketType ticketType) -> {
            TicketNewFragment ticketNewFragment = new TicketNewFragment();
            ticketNewFragment.setTicketType(ticketType);
            Utils.pushFragment(getActivity(), ticketNewFragment, R.id.fragmentLayout, true);
        });
        ticketTypesDialog.show(getActivity().getSupportFragmentManager(), "");
    }

    /**
     * The same instance is passed to requestLocationUpdates and to both removals, so the removal
     * matches the subscription.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {

        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Only the first fix is used, so the near-ticket query runs once per instance. Later
            // results are dropped even though updates keep arriving until onStop.
            if (location != null) {
                return;
            }
            location = locationResult.getLastLocation();
            Connector connector = new Connector(getActivity());
            // The reply replaces nearTickets and redraws; an error shows the server message
            // instead.
            connector.getNearTickets(location, (code, message, nearTickets) -> {
                if (code == Connector.STATUS_OK) {
                    TicketsFragment.this.nearTickets = nearTickets;
                    updateMap();
                } else {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * Reached from enableLocation only after the GPS and permission checks pass. It hides the
     * prompt layout, turns on the map's own location dot and button, and subscribes.
     */
    private void requestLocation() {
        LocationRequest request;
        enableLocationLayout.setVisibility(View.GONE);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.setMyLocationEnabled(true);
        // High accuracy every 1000 ms, waiting for an accurate fix first, no faster than every
        // 1000 ms, and batched for at most 100 ms. Results arrive on the main looper, so the
        // callback can touch views and the map.
        request = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 1000)
                .setWaitForAccurateLocation(true)
                .setMinUpdateIntervalMillis(1000)
                .setMaxUpdateDelayMillis(100)
                .build();
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
        fusedLocationProviderClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
    }

    /**
     * Called from onMapReady, the retry button, a permission grant and onResume. With GPS off it
     * shows the prompt layout and a cancellable dialog that opens location settings, then returns;
     * the user has to retry afterwards. With the permission it starts updates. Without it, it asks
     * the system once per instance and shows the prompt layout, whose button calls here again.
     */
    public void enableLocation() {
        if (!Utils.isGpsEnabled(getActivity())) {
            enableLocationLayout.setVisibility(View.VISIBLE);
            MessageDialog messageDialog=new MessageDialog().setTitle(getString(R.string.please_turn_on_your_gps)).setPositive1(getString(R.string.turn_on), () -> {
                Intent viewIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                viewIntent.addCategory(Intent.CATEGORY_DEFAULT);
                getActivity().startActivity(viewIntent);
            });
            messageDialog.setCancelable(true);
            messageDialog.show(getActivity().getSupportFragmentManager(), "");
            return;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
            requestLocation();
        } else {
            if(werePermissionsAsked) {
                return;
            }
            werePermissionsAsked = true;
            enableLocationLayout.setVisibility(View.VISIBLE);
            locationActivityResultLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }
}
