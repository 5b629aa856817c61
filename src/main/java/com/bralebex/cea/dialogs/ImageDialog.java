/*
 * Shows one or more images in a swipeable pager, with each page made zoomable by
 * PhotoViewAttacher. Before showing, the caller sets a list of paths with setImagePaths or a
 * single path with setImagePath. The inner ImageAdapter reads that list for its page count and for
 * each page's image, so the list must be set before the pager asks for pages.
 */
package com.bralebex.cea.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bralebex.cea.R;
import com.bralebex.cea.utils.Utils;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageDialog extends DialogFragment {

    private ViewPager viewPager;

    /**
     * Shared with ImageAdapter: its size is the page count, and page positions index into it.
     */
    private ArrayList<String> imagePaths;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_image, null);

        viewPager = view.findViewById(R.id.viewPager);
        viewPager.setAdapter(new ImageAdapter());

        // Create the AlertDialog object and return it
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;

    }

    public void setImagePaths(ArrayList<String> imagePaths) {
        this.imagePaths = imagePaths;
    }

    /**
     * Wraps one path in a new list, replacing any list set earlier.
     */
    public void setImagePath(String imagePath) {
        this.imagePaths = new ArrayList<>();
        imagePaths.add(imagePath);
    }

    //region ImageAdapter

    class ImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // A page view is built fresh on every instantiateItem call and removed in destroyItem,
            // so no view is reused between positions.
            ImageView imageView = new ImageView(getActivity());

            // Each image is loaded bounded by the full display size.
            Point displaySize = Utils.getDisplaySize(getActivity());
            Utils.loadImage(getActivity(), imagePaths.get(position), imageView, displaySize.x, displaySize.y);

            // Creating the attacher on the view is what adds pinch zoom and pan to that page.
            PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);

            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            container.removeView((View) object);

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so matching a view to
            // its page is a plain identity check.
            return view == object;
        }

    }

    //endregion

}
