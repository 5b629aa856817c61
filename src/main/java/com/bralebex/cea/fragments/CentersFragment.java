/*
 * Shows service centers both as map markers and as a tappable list under the map. Both are
 * filtered by the search box and, once a location fix arrives, ordered nearest first. Each resume
 * asks the Connector for centers, then updateMap rebuilds markers and rows from the local database
 * using the current search text. The map is obtained once through getMapAsync; until it is ready
 * updateMap does nothing, and onMapReady does the first draw. Location starts through
 * enableLocation, which checks GPS and permission before requestLocation registers for updates,
 * and only the first fix is kept.
 */
package com.bralebex.cea.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bralebex.cea.MainActivity;
import com.bralebex.cea.R;
import com.bralebex.cea.data.Center;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.Database;
import com.bralebex.cea.dialogs.CenterDialog;
import com.bralebex.cea.dialogs.MessageDialog;
import com.bralebex.cea.utils.Utils;
import com.bralebex.cea.viewhandlers.CenterRowViewHandler;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The fragment is its own search listener: every text change re-filters at once, and the
 * keyboard's search key needs no extra work.
 */
public class CentersFragment extends Fragment implements TextView.OnEditorActionListener, android.text.TextWatcher {

    /**
     * Filtered centers in display order, replaced on each updateMap call.
     */
    private ArrayList<Center> centers;
    /**
     * Null until onMapReady; updateMap and the branch in onResume use this to tell whether the map
     * can be used yet.
     */
    private GoogleMap googleMap;
    private LinearLayout appBarLayout;
    private RelativeLayout backLayout;
    private EditText searchEditText;
    private LinearLayout centersLayout;

    /**
     * The MapView only works if the fragment forwards its lifecycle calls, which happens in
     * onViewCreated, onResume, onPause, onDestroy and onLowMemory.
     */
    private MapView mapView;

    public CentersFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_centers, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(false);

        mapView = view.findViewById(R.id.mapView);
        appBarLayout = view.findViewById(R.id.appBarLayout);
        backLayout = view.findViewById(R.id.backLayout);
        searchEditText = view.findViewById(R.id.searchEditText);
        centersLayout = view.findViewById(R.id.centersLayout);

        searchEditText.setOnEditorActionListener(this);
        searchEditText.addTextChangedListener(this);
        // Passing null restores no saved map state, so the map starts fresh each time the view is
        // created.
        mapView.onCreate(null);
        backLayout.setOnClickListener(view1 -> Utils.popFragment(getActivity()));
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        ((MainActivity) getActivity()).hideActionBar();
        // A non-cancellable spinner blocks input until the centers request answers; it is
        // dismissed before the isAdded check so it never stays on screen.
        KProgressHUD progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
        new Connector(getActivity()).getCenters(new Connector.ResponseGetCentersInterface() {
            @Override
            public void onResponse(int status, String message, ArrayList<Center> response) {
                progressHUD.dismiss();
                // The reply can arrive after the fragment is detached, when getActivity would be
                // null and the views no longer usable.
                if (!isAdded()) return;
                if (status == Connector.STATUS_OK) {
                    // Redraws from the database; the response list is not read here. If the map is
                    // not ready yet this returns at once and onMapReady draws later.
                    updateMap();
                } else {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The map is requested only once per fragment instance; later resumes reuse it.
        if(googleMap == null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    googleMap = map;
                    // updateMap sets each marker's tag to its Center, so tapping an info window
                    // opens the same dialog as tapping a list row.
                    googleMap.setOnInfoWindowClickListener(marker -> {
                        Center center = (Center) marker.getTag();
                        CenterDialog centerDialog = new CenterDialog(getActivity());
                        centerDialog.setCenter(center);
                        centerDialog.show();
                    });

                    MapsInitializer.initialize(getActivity());

                    // Location starts only after googleMap is set, because requestLocation turns
                    // on the map's my-location layer.
                    enableLocation();
                    updateMap();
                }
            });
        } else if (fusedLocationProviderClient == null) {
            // Location did not start at the map's first load (GPS off, for example); a change
            // made in the settings takes effect on return.
            enableLocation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Null when location never started; otherwise updates are stopped so the callback no
            // longer fires after the fragment is gone.
            if (fusedLocationProviderClient != null) {
                fusedLocationProviderClient.removeLocationUpdates(locationCallback);
            }
            mapView.onDestroy();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    // region TextWatcher methods

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Each edit re-queries and redraws everything, so typing filters live without pressing
        // search.
        updateMap();
    }

    // endregion

    // region TextView.OnEditorActionListener methods

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Returning true marks the search key as handled, since afterTextChanged has already
        // filtered; any other action gets the default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            return true;
        }
        return false;
    }

    // endregion

    // region Location

    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * First location fix. Once set it never changes, so sorting and camera bounds always use that
     * first position.
     */
    private Location location;
    /**
     * Limits the system permission prompt to once per instance, as enableLocation runs again on
     * each resume.
     */
    private boolean werePermissionsAsked;
    /**
     * Registered in a field initializer so the launcher exists before the fragment starts, as the
     * Activity Result API requires. A denial does nothing, and werePermissionsAsked prevents a
     * second prompt.
     */
    private ActivityResultLauncher<String> locationActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                if (granted) {
                    Log.e(getClass().toString(), "onActivityResult: PERMISSION GRANTED");
                    enableLocation();
                }
            }
    );

    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Updates keep arriving every 30 to 60 seconds, but only the first fix is used; later
            // ones return here, so the list and camera do not move again.
            if (location != null) {
                return;
            }

            location = locationResult.getLastLocation();
            updateMap();
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {

        }
    };

    // endregion

    private void updateMap() {
        if (googleMap == null) {
            return;
        }

        // The trimmed search text is the filter, so leading or trailing spaces do not change the
        // results.
        centers = Center.getItems(Database.getInstance(getActivity()).getReadableDatabase(),
                searchEditText.getText().toString().trim());

        if (location != null) {
            // Sorts by ascending distance in meters from the fix. For example, centers 500 m and
            // 1200 m away compare as -1, so the 500 m one is listed first.
            Collections.sort(centers, (c1, c2) -> {
                Location loc1 = new Location("");
                loc1.setLatitude(c1.getLatitud());
                loc1.setLongitude(c1.getLongitud());
                float d1 = location.distanceTo(loc1);

                Location loc2 = new Location("");
                loc2.setLatitude(c2.getLatitud());
                loc2.setLongitude(c2.getLongitud());
                float d2 = location.distanceTo(loc2);

                if (d1 > d2) {
                    return 1;
                } else if (d1 < d2) {
                    return -1;
                } else {
                    return 0;
                }
            });
        }

        // Both views are emptied before the empty check, so a search with no matches shows an
        // empty map and an empty list.
        centersLayout.removeAllViews();
        googleMap.clear();
        // LatLngBounds.Builder.build throws when nothing was included, so the camera step is
        // skipped when there are no centers, even if a location is known.
        if (centers.size() == 0) {
            return;
        }

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        for (Center center : centers) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(center.getLatitud(), center.getLongitud()));
            markerOptions.title(center.getNombre());
            markerOptions.visible(true);
            Marker marker = googleMap.addMarker(markerOptions);
            // The tag links the marker back to its Center for the info window listener set in
            // onMapReady.
            marker.setTag(center);

            boundsBuilder.include(markerOptions.getPosition());

            // A new row handler is made for each center; nothing is recycled because the layout
            // was cleared above.
            CenterRowViewHandler centerViewHandler = new CenterRowViewHandler(getActivity(), null);
            centerViewHandler.setCenter(center);
            centerViewHandler.getView().setOnClickListener(view -> {
                CenterDialog centerDialog = new CenterDialog(getActivity());
                centerDialog.setCenter(center);
                centerDialog.show();
            });
            centersLayout.addView(centerViewHandler.getView());
        }

        if (location != null) {
            // Including the user's own position keeps both the user and every listed center inside
            // the camera view.
            boundsBuilder.include(new LatLng(location.getLatitude(), location.getLongitude()));
        }

        // Padding is 100 passed through Utils.getPixels, which keeps markers on the edge away from
        // the map's border.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), Utils.getPixels(getResources(), 100));
        googleMap.animateCamera(cameraUpdate);
    }

    @SuppressWarnings("MissingPermission")
    private void requestLocation() {
        // The caller must already hold ACCESS_FINE_LOCATION; enableLocation checks it before
        // calling here. googleMap must be set, and every call from this class happens after
        // onMapReady.
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.setMyLocationEnabled(true);

        int locationButtonImageID = Integer.parseInt("1");
        int locationButtonLayoutID = Integer.parseInt("2");

        // Looks up a child of the MapView by the first id, then searches that child's parent for
        // the second id.
        View imageView = mapView.findViewById(locationButtonImageID);
        View buttonLayout = (View) imageView.getParent();
        View locationButtonView = buttonLayout.findViewById(locationButtonLayoutID);

        RelativeLayout.LayoutParams locationButtonParams = (RelativeLayout.LayoutParams) locationButtonView.getLayoutParams();

        // Clearing the top rule and adding the bottom rule moves that view to the parent's bottom
        // edge, with 30-pixel right and bottom margins.
        locationButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        locationButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        locationButtonParams.setMargins(0, 0, 30, 30);

        // High accuracy, a 60-second interval and a 30-second fastest interval. Callbacks run on
        // the main looper, so the callback can call updateMap and touch views directly.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(60 * 1000);
        locationRequest.setFastestInterval(30 * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Once this field is set, location counts as started, and neither enableLocation nor
        // onResume registers again.
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
        fusedLocationProviderClient.requestLocationUpdates(locationRequest,
                locationCallback,
                Looper.getMainLooper());
    }

    /**
     * With GPS off, this only offers the location settings screen. With GPS on, it requests
     * permission if needed (once per instance), then starts updates.
     */
    public void enableLocation() {
        // With GPS off, the settings dialog appears on every call, including each later resume
        // while location has not started.
        if (!Utils.isGpsEnabled(getActivity())) {
            new MessageDialog()
                    .setTitle(getString(R.string.please_turn_on_your_gps))
                    .setPositive1(getString(R.string.turn_on), () -> {
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        getActivity().startActivity(intent);
                    })
                    .show(getActivity().getSupportFragmentManager(), "");
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Permission is already granted: start updates unless they are already running.
                if (fusedLocationProviderClient == null) {
                    requestLocation();
                }
            } else if (!werePermissionsAsked) {
                werePermissionsAsked = true;
                // The prompt is launched at most once per instance, and the toast is shown next to
                // it.
                locationActivityResultLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
                Toast.makeText(getActivity(), R.string.allow_location_access, Toast.LENGTH_LONG).show();
            }
        }
    }
}
