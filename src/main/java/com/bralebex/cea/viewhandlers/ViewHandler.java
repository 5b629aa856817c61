/*
 * Base class that keeps the activity and the root view. Each subclass assigns view in its
 * constructor, and getView returns it.
 */
package com.bralebex.cea.viewhandlers;

import android.app.Activity;
import android.view.View;

public class ViewHandler {
    protected Activity activity;
    protected View view;

    public ViewHandler(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public View getView() {
        return view;
    }
}
