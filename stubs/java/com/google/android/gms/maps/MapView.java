/*
 * Stand-in for Google Play services maps: the served client needs the Google Play services app,
 * which these machines lack, so a map never becomes ready. This view shows a plain placeholder,
 * hands its GoogleMap to getMapAsync callbacks on the main thread, and holds the controls layer
 * that the app looks up by ids 1 and 2 (2 has RelativeLayout params). A tap on the view is a map
 * click at the camera target.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MapView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GoogleMap googleMap = new GoogleMap(handler);
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE4, 0xEC, 0xE6));

        TextView label = new TextView(context);
        label.setText("Map");
        label.setTextColor(Color.GRAY);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        RelativeLayout controls = new RelativeLayout(context);
        View compass = new View(context);
        compass.setId(1);
        compass.setVisibility(GONE);
        controls.addView(compass, new RelativeLayout.LayoutParams(0, 0));
        View myLocationButton = new View(context);
        myLocationButton.setId(2);
        myLocationButton.setVisibility(GONE);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(0, 0);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        controls.addView(myLocationButton, buttonParams);
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        setOnClickListener(view -> googleMap.clickMap(googleMap.getCameraPosition().target));
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (!destroyed) {
            handler.post(() -> callback.onMapReady(googleMap));
        }
    }

    // The placeholder has nothing to restore, start, pause or free, so most lifecycle calls are
    // empty; onDestroy drops the callbacks that have not run yet.

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
