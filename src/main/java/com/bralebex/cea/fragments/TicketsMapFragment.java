/*
 * Shows a full-screen, interactive map of nearby reports and the user's own stored reports. Each
 * time the camera settles, the position is saved and the server is asked for tickets around the
 * centre. The reply replaces the near-ticket set, and updateMap redraws all markers, reading the
 * own tickets from the local database again each time. The first location fix only moves the
 * camera, and the resulting settle brings a fresh query. Tapping an own marker opens its
 * TicketFragment, and the back layout pops this fragment.
 */
package com.bralebex.cea.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.android.gms.maps.model.MarkerOptions;
import com.bralebex.cea.MainActivity;
import com.bralebex.cea.R;
import com.bralebex.cea.data.Configuration;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.Database;
import com.bralebex.cea.data.NearTicket;
import com.bralebex.cea.data.Ticket;
import com.bralebex.cea.dialogs.MessageDialog;
import com.bralebex.cea.utils.Utils;

import java.util.ArrayList;

public class TicketsMapFragment extends Fragment {
    private static final float MAP_ZOOM = 15;
    /**
     * Static, so the last settled camera survives leaving and reopening this screen; it is
     * separate from the position TicketsFragment saves.
     */
    private static CameraPosition cameraPosition;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private ActivityResultLauncher<String> locationActivityResultLauncher;
    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Holds the first fix; the local variable of the same name inside the idle listener shadows it
     * and has no link to it.
     */
    private Location location;
    private RelativeLayout backLayout;
    private ArrayList<NearTicket> nearTickets;
    private ArrayList<Ticket> tickets;

    public TicketsMapFragment() {
        // Registered in the constructor, before the fragment is created. A grant reruns
        // enableLocation; a denial does nothing further here, since enableLocation already showed
        // a toast when it launched the request.
        locationActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                if(result) {
                    Log.e(TicketsMapFragment.this.getClass().toString(), "onActivityResult: PERMISSION GRANTED");
                    enableLocation();
                }
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tickets_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(false);


        mapView = view.findViewById(R.id.mapView);
        backLayout = view.findViewById(R.id.backLayout);

        // Null state is passed, so the camera comes from the static cameraPosition rather than
        // from the MapView.
        mapView.onCreate(null);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                TicketsMapFragment.this.googleMap = googleMap;
                // Each time the camera settles, the position is saved and nearby tickets are
                // requested around the centre. That is one request per pan or zoom, and each reply
                // replaces the previous set and redraws, unless the camera has left its centre
                // since, as the request for the new centre follows.
                googleMap.setOnCameraIdleListener(() -> {
                    cameraPosition = googleMap.getCameraPosition();
                    LatLng target = cameraPosition.target;

                    // getNearTickets takes a Location, so one is built that carries only the
                    // centre's latitude and longitude.
                    Location location = new Location("");
                    location.setLatitude(googleMap.getCameraPosition().target.latitude);
                    location.setLongitude(googleMap.getCameraPosition().target.longitude);


                    Connector connector = new Connector(getActivity());
                    connector.getNearTickets(location, (code, message, nearTickets) -> {
                        if (!target.equals(googleMap.getCameraPosition().target)) return;
                        if(code == Connector.STATUS_OK) {
                            TicketsMapFragment.this.nearTickets = nearTickets;
                            updateMap();
                        }
                        else {
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        }
                    });
                });
                // Own tickets are matched by exact class; they open a TicketFragment and consume
                // the tap. NearTicket markers and untagged ones return false, so the map's default
                // handling centres on the marker and shows its title. That camera move ends in
                // another idle and another query.
                googleMap.setOnMarkerClickListener(marker -> {
                    if (marker.getTag() == null) {
                        return false;
                    }
                    if (marker.getTag().getClass() == Ticket.class) {
                        Ticket ticket = (Ticket) marker.getTag();
                        TicketFragment ticketFragment = new TicketFragment();
                        ticketFragment.setTicket(ticket);
                        Utils.pushFragment(getActivity(), ticketFragment, R.id.fragmentLayout, true);
                        return true;
                    }
                    return false;
                });

                MapsInitializer.initialize(getActivity());
                // The first time, the camera starts at the configured default point at MAP_ZOOM;
                // after that it starts at the saved target and zoom.
                if (cameraPosition == null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Configuration.DEFAULT_LAT_LNG, MAP_ZOOM));
                } else {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, cameraPosition.zoom));
                }
                // Location starts before the first draw; the fix, when it comes, only moves the
                // camera and draws nothing itself.
                enableLocation();
                updateMap();
            }
        });

        backLayout.setOnClickListener(v -> {
            Utils.popFragment(getActivity());
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        ((MainActivity) (getActivity())).hideActionBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * Location updates are removed and the MapView ended only here, so both run until the fragment
     * itself is destroyed; any exception is dropped without output.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (fusedLocationProviderClient != null) {
                fusedLocationProviderClient.removeLocationUpdates(locationCallback);
            }
            mapView.onDestroy();
        } catch (Exception e) {

        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Clears and redraws every marker: near tickets from the last reply, then the user's tickets
     * read again from the database on each call. Each marker is tagged with its object for the
     * marker click. The camera is not moved here.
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
            tickets = Ticket.getItems(Database.getInstance(getActivity()).getReadableDatabase(), "");
            for (Ticket ticket : tickets) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(ticket.getLatitud(), ticket.getLongitud()));
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.mapa_mi_reporte));
                markerOptions.title(ticket.getTipo_nombre());
                markerOptions.visible(true);
                googleMap.addMarker(markerOptions).setTag(ticket);
                locations.add(markerOptions.getPosition());
            }
            if (location != null) {
                locations.add(new LatLng(location.getLatitude(), location.getLongitude()));
            }
        }
    }
    /**
     * Only the first result is used: it is kept, and the camera animates to it at MAP_ZOOM. Later
     * results return early while updates continue until onDestroy.
     */
    private LocationCallback locationCallback =new LocationCallback() {
        @Override
        public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {

        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (location != null) {
                return;
            }
            location = locationResult.getLastLocation();
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude()), MAP_ZOOM);
            googleMap.animateCamera(cu);
        }
    };

    /**
     * Turns on the map's location layer and button and moves that button. It then subscribes at
     * high accuracy every 60 s, no more often than every 30 s, with results delivered on the main
     * looper.
     */
    private void requestLocation() {
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.setMyLocationEnabled(true);

        // Move my location button
        int mapFragmentId = Integer.parseInt("1");
        // The button is reached through the parent of a child of the MapView, using ids parsed
        // from the two string literals; its layout params are then cast to RelativeLayout's.
        View locationButtonView = ((View) mapView.findViewById(mapFragmentId).getParent()).findViewById(Integer.parseInt("2"));
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButtonView.getLayoutParams();
        // A value of 0 removes the top rule, so the bottom rule alone places the button; the
        // margins are in pixels, 30 on the right and 30 at the bottom.
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        rlp.setMargins(0, 0, 30, 30);


        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(60 * 1000);
        locationRequest.setFastestInterval(30 * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }
    /**
     * Called from onMapReady and after a permission grant. With GPS off, a dialog offers location
     * settings and nothing starts. With the permission held, updates start only while no client
     * exists, so repeated calls subscribe once. Otherwise the system request launches on every
     * call, with a long toast asking for access.
     */
    public void enableLocation() {
        if (!Utils.isGpsEnabled(getActivity())) {
            MessageDialog messageDialog = new MessageDialog().setTitle(getString(R.string.please_turn_on_your_gps)).setPositive1(getString(R.string.turn_on), () -> {
                Intent viewIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                viewIntent.addCategory(Intent.CATEGORY_DEFAULT);
                getActivity().startActivity(viewIntent);
            });
            messageDialog.show(getActivity().getSupportFragmentManager(), "");
            return;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (fusedLocationProviderClient == null) {
                requestLocation();
            }
        } else {
            locationActivityResultLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            Toast.makeText(getActivity(), R.string.allow_location_access, Toast.LENGTH_LONG).show();
        }
    }
}
