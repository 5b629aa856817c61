/*
 * Lets the user pick a place by moving a map. Each time the camera stops, the address at the map
 * centre is resolved, nearby tickets are drawn as markers, and the select button hands the last
 * resolved Place to OnPlace. Startup runs as a chain: onCreateDialog starts the MapView,
 * onMapReady stores the map and calls enableLocation, enableLocation checks GPS and permission,
 * and requestLocation then subscribes to fused location updates. Only the first fix centres the
 * camera, and camera-idle lookups are skipped until that fix has set location. The fragment
 * forwards its lifecycle callbacks to the MapView and removes location updates in onDestroy.
 */
package com.bralebex.cea.dialogs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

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
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bralebex.cea.R;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.NearTicket;
import com.bralebex.cea.data.Place;
import com.bralebex.cea.utils.Utils;

import java.util.ArrayList;

public class PlaceDialog extends DialogFragment {
    /**
     * Zoom level used when the first fix centres the camera.
     */
    private static final float MAP_ZOOM = 16.0f;

    public interface OnPlace {
        void onPlace(Place place);
    }

    private ImageView locationImageView;
    private MapView mapView;
    private RelativeLayout placeLayout;
    private TextView placeTextView;
    private Button selectButton;
    private ProgressBar locationProgressBar;

    /**
     * Registered as a field initializer, so the launcher exists before the fragment starts, as the
     * Activity Result API requires. A grant reruns enableLocation; a denial does nothing.
     */
    private ActivityResultLauncher<String> locationActivityResultLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(),
        isGranted -> {
            if (isGranted) {
                Log.e(getClass().toString(), "onActivityResult: PERMISSION GRANTED");
                enableLocation();
            }
        }
    );

    /**
     * Set only by the first fix. The camera-idle listener ignores moves while it is null.
     */
    private Location location;
    private Place place;
    private OnPlace onPlace;
    private GoogleMap googleMap;
    /**
     * Once true, later location updates return at once, so the user can pan freely after the first
     * centring.
     */
    private boolean isMapFixed;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Only center the map on the first location fix
            if (isMapFixed) {
                return;
            }

            // The flag is set before the camera move. Updates keep arriving on the request
            // interval, and they all return at the check above.
            isMapFixed = true;

            locationImageView.setVisibility(View.VISIBLE);

            location = locationResult.getLastLocation();

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                new LatLng(locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude()),
                MAP_ZOOM
            );
            googleMap.animateCamera(cameraUpdate);
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
        }
    };

    /**
     * Tickets near the last resolved centre; updateMap redraws the markers from this list.
     */
    private ArrayList<NearTicket> nearTickets;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog that the system recreates has lost its OnPlace, so it is closed at once.
        if (this.onPlace == null) {
            // A Dialog must still be returned, so the default one is handed back after the
            // dismiss.
            this.dismiss();
            return super.onCreateDialog(savedInstanceState);
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View contentView = inflater.inflate(R.layout.dialog_place, null);

        this.locationImageView = contentView.findViewById(R.id.locationImageView);
        this.mapView = contentView.findViewById(R.id.mapView);
        this.placeLayout = contentView.findViewById(R.id.placeLayout);
        this.placeTextView = contentView.findViewById(R.id.placeTextView);
        this.selectButton = contentView.findViewById(R.id.selectButton);
        this.locationProgressBar = contentView.findViewById(R.id.locationProgressBar);

        // The location icon stays hidden until the first fix. The address panel (the grandparent
        // of placeTextView) stays hidden until an address resolves.
        this.locationImageView.setVisibility(View.GONE);
        ((View)this.placeTextView.getParent().getParent()).setVisibility(View.INVISIBLE);

        // Taps do nothing until a place has been resolved. The dialog is dismissed before the
        // callback receives the place.
        this.selectButton.setOnClickListener((view) -> {
            if (this.place != null) {
                this.dismiss();
                this.onPlace.onPlace(this.place);
            }
        });

        // The MapView is created with a null bundle, so no earlier map state is restored.
        this.mapView.onCreate(null);
        this.mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                PlaceDialog.this.googleMap = googleMap;

                // Runs after every pan, zoom or animation settles, including the animation started
                // by the first fix.
                googleMap.setOnCameraIdleListener(() -> {
                    Log.w(getClass().toString(), "setOnCameraIdleListener");

                    // No lookups run before the first location fix.
                    if (PlaceDialog.this.location == null) {
                        return;
                    }

                    ((View)PlaceDialog.this.placeTextView.getParent().getParent()).setVisibility(View.INVISIBLE);
                    // While the lookup runs, the address panel is hidden and the spinner shown.
                    // setPlace reverses both.
                    PlaceDialog.this.locationProgressBar.setVisibility(View.VISIBLE);

                    // Every time the camera settles, the place at the map centre is resolved, then
                    // the tickets near that same point. An answer for a centre that the camera has
                    // left since is dropped, as the lookup for the new centre follows.
                    LatLng target = googleMap.getCameraPosition().target;
                    Place.fetchPlace(PlaceDialog.this.getActivity(), target.latitude, target.longitude, (place) -> {
                        if (!target.equals(googleMap.getCameraPosition().target)) return;
                        PlaceDialog.this.setPlace(place);

                        // A Location is built only to carry the centre coordinates to
                        // getNearTickets.
                        Location location = new Location("");
                        location.setLatitude(target.latitude);
                        location.setLongitude(target.longitude);

                        Connector connector = new Connector(PlaceDialog.this.getActivity());
                        connector.getNearTickets(location, (statusCode, message, nearTickets) -> {
                            if (!target.equals(googleMap.getCameraPosition().target)) return;
                            // On success the markers are redrawn. On error the old markers stay
                            // and a toast shows the message.
                            if (statusCode == Connector.STATUS_OK) {
                                PlaceDialog.this.nearTickets = nearTickets;
                                PlaceDialog.this.updateMap();
                            } else {
                                Toast.makeText(PlaceDialog.this.getActivity(), message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    });
                });

                // Prepares the Maps classes such as BitmapDescriptorFactory, which updateMap uses
                // for marker icons.
                MapsInitializer.initialize(PlaceDialog.this.getActivity());
                // Location is enabled only once the map exists, because requestLocation uses
                // googleMap.
                PlaceDialog.this.enableLocation();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(contentView);

        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView needs these lifecycle calls forwarded from its host to run and release the map.
        this.mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Errors during teardown are ignored. For example, mapView is never assigned when the
        // dialog closed at once for lack of OnPlace.
        try {
            if (this.fusedLocationProviderClient != null) {
                // The client is non-null only if requestLocation ran, and only then is there a
                // subscription to remove.
                this.fusedLocationProviderClient.removeLocationUpdates(this.locationCallback);
            }

            this.mapView.onDestroy();
        } catch (Exception e) {

        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        this.mapView.onLowMemory();
    }

    private void updateMap() {
        if (this.googleMap != null) {
            // All markers are cleared first, so the map shows only the latest ticket list.
            this.googleMap.clear();

            // A null list is replaced by an empty one, so the loop simply draws nothing.
            if (this.nearTickets == null) {
                this.nearTickets = new ArrayList<>();
            }

            for (NearTicket nearTicket: this.nearTickets) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(nearTicket.getLatitud(), nearTicket.getLongitud()));
                // The icon is anchored at its centre, so it sits over the ticket's point instead
                // of above it.
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.mapa_fuga));
                markerOptions.title(nearTicket.getMarkerTitle());
                markerOptions.visible(true);

                Marker marker = this.googleMap.addMarker(markerOptions);
                // The ticket is stored on the marker so the marker can be traced back to its data.
                marker.setTag(nearTicket);
            }
        }
    }

    public void setOnPlace(OnPlace onPlace) {
        this.onPlace = onPlace;
    }

    /**
     * A null place clears the text and hides the panel. In both cases the spinner is hidden.
     */
    private void setPlace(Place place) {
        this.place = place;

        if (place != null) {
            this.placeTextView.setText(place.getFormattedAddress());
            ((View)this.placeTextView.getParent().getParent()).setVisibility(View.VISIBLE);
        } else {
            this.placeTextView.setText("");
            ((View)this.placeTextView.getParent().getParent()).setVisibility(View.INVISIBLE);
        }

        this.locationProgressBar.setVisibility(View.GONE);
    }

    public void enableLocation() {
        // With GPS off, a prompt offers to open the location settings, and the method returns
        // without requesting location.
        if (!Utils.isGpsEnabled(getActivity())) {
            MessageDialog messageDialog = new MessageDialog();
            messageDialog
                .setTitle(this.getString(R.string.please_turn_on_your_gps))
                .setPositive1(this.getString(R.string.turn_on), () -> {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    getActivity().startActivity(intent);
                })
                .show(this.getActivity().getSupportFragmentManager(), "");

            return;
        }

        boolean isGranted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (isGranted) {
            // A non-null client means updates are already requested, so repeated calls do not
            // subscribe twice.
            if (this.fusedLocationProviderClient == null) {
                this.requestLocation();
            }
        } else {
            // The answer arrives in locationActivityResultLauncher, which calls enableLocation
            // again on a grant.
            this.locationActivityResultLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            Toast.makeText(getActivity(), R.string.allow_location_access, Toast.LENGTH_LONG).show();
        }
    }

    private void requestLocation() {
        // Requires googleMap to be set, so it may only run after onMapReady. It is reached only
        // through enableLocation once permission is granted, which setMyLocationEnabled needs.
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(true);

        googleMap.setMyLocationEnabled(true);

        // Move the map's built-in my-location button to the bottom right corner
        View controlView = mapView.findViewById(Integer.parseInt("1"));
        // The button found under that view's parent must use RelativeLayout params, or the cast
        // fails.
        View locationButtonView = ((View)controlView.getParent()).findViewById(Integer.parseInt("2"));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)locationButtonView.getLayoutParams();

        // Removes the top-alignment rule and pins the button to the bottom. The margins put it 30
        // pixels from the right and bottom edges.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layoutParams.setMargins(0, 0, 30, 30);

        LocationRequest locationRequest = LocationRequest.create();
        // Asks for a fix every 60000 ms (one minute), and no more often than every 30 s. Only the
        // first result is used.
        locationRequest.setInterval(60000);
        locationRequest.setFastestInterval(30000);

        this.fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // Callbacks run on the main looper, so the callback can touch views and the map directly.
        this.fusedLocationProviderClient.requestLocationUpdates(locationRequest, this.locationCallback, Looper.getMainLooper());
    }
}
