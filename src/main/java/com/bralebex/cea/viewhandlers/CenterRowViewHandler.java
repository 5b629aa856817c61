/*
 * Binds one Center to a row view: the constructor takes a recycled view or inflates a fresh one
 * and caches its image and two text children, and setCenter fills them. The name goes in as plain
 * text and the address goes through Utils.fromHtml. The image comes from a local file or, failing
 * that, from a download into the same ImageView. setCenter must follow construction, and getCenter
 * returns null until it has run.
 */
package com.bralebex.cea.viewhandlers;

import android.app.Activity;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralebex.cea.R;
import com.bralebex.cea.data.Center;
import com.bralebex.cea.utils.Utils;

public class CenterRowViewHandler extends ViewHandler
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////// Variables //////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private ImageView imageView;
    private TextView nameTextView;
    private TextView addressTextView;
    /**
     * The last center bound by setCenter, kept only so getCenter can return it.
     */
    private Center center;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////// Constructor /////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public CenterRowViewHandler(Activity activity, View view)
    {
        super(activity);
        // A non-null view is reused as given, so it must contain the three ids looked up below. A
        // null one is replaced by a freshly inflated row with no parent.
        this.view = view;
        if (this.view == null)
            this.view = LayoutInflater.from(activity).inflate(R.layout.view_center_row, null);
        imageView = this.view.findViewById(R.id.imageView);
        nameTextView = this.view.findViewById(R.id.nameTextView);
        addressTextView = this.view.findViewById(R.id.addressTextView);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////// Getters //////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public Center getCenter()
    {
        return center;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////// Setters //////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void setCenter(Center center)
    {
        this.center = center;
        nameTextView.setText(center.getNombre());
        addressTextView.setText(Utils.fromHtml(center.getDireccion()));
        // One pixel count serves as both width and height, for the local load and for the download
        // size given as a Point. getImageFileName must not return null, since its length is read
        // below.
        int pixels = Utils.getPixels(getActivity().getResources(), 60);
        // An empty file name clears the image. Otherwise a locally loaded copy is used, and the
        // download runs only when loadImage returns false.
        if (center.getImageFileName().length() > 0)
        {
            if (!Utils.loadImage(getActivity(), center.getImageFileName(), imageView, pixels, pixels))
                Utils.downloadImage(getActivity(), center.getImagen(), center.getImageFileName(), new Point(pixels, pixels), imageView, null);
        }
        else
            imageView.setImageBitmap(null);
    }
}
