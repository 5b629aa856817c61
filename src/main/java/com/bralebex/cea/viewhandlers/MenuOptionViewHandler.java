/*
 * Describes a menu entry with MenuOption and binds it to a tile view showing an icon, a title and
 * a notification badge. setMenuOption fills the tile, routes taps through the main looper to the
 * option's Runnable, and stores in the option a callback that drives the badge.
 * MenuOption.setNotifications therefore works only after the option has been bound. The
 * constructor's isReports flag picks which of two layouts is inflated when no view is given.
 */
package com.bralebex.cea.viewhandlers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.bralebex.cea.R;

public class MenuOptionViewHandler extends ViewHandler
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////// MenuOption ////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static class MenuOption
    {
        private String title;
        private int imageDrawableId;
        private Runnable onClick;
        /**
         * Read by MenuOptionsRowViewHandler to choose the layout for this option's tile.
         */
        private boolean isReports;
        /**
         * Assigned by MenuOptionViewHandler.setMenuOption, so the last handler bound to this
         * option is the one whose badge updates.
         */
        private OnNotifications onNotifications;

        public interface OnNotifications
        {
            void onNotifications(int count);
        }

        public MenuOption(String title, int imageDrawableId, Runnable onClick)
        {
            this.title = title;
            this.imageDrawableId = imageDrawableId;
            this.onClick = onClick;
        }

        public String getTitle()
        {
            return title;
        }

        public void setTitle(String title)
        {
            this.title = title;
        }

        public int getImageDrawableId()
        {
            return imageDrawableId;
        }

        public void setImageDrawableId(int imageDrawableId)
        {
            this.imageDrawableId = imageDrawableId;
        }

        public boolean isReports()
        {
            return isReports;
        }

        public void setIsReports(boolean isReports)
        {
            this.isReports = isReports;
        }

        public Runnable getOnClick()
        {
            return onClick;
        }

        public void setOnClick(Runnable onClick)
        {
            this.onClick = onClick;
        }

        /**
         * Requires a prior setMenuOption with this option, since the callback is used directly. A
         * count above zero appears on the badge; zero or less hides it.
         */
        public void setNotifications(int count)
        {
            onNotifications.onNotifications(count);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////// MenuOptionViewHandler ///////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private TextView badgeTextView;
    private ImageView imageView;
    private TextView textView;
    private MenuOption menuOption;
    private boolean isReports;

    public MenuOptionViewHandler(Activity activity, View view, boolean isReports)
    {
        super(activity);
        this.view = view;
        this.isReports = isReports;
        if (this.view == null)
            this.view = LayoutInflater.from(activity).inflate(isReports ? R.layout.view_menu_option_reports : R.layout.view_menu_option, null);
        badgeTextView = this.view.findViewById(R.id.badgeTextView);
        imageView = this.view.findViewById(R.id.imageView);
        textView = this.view.findViewById(R.id.textView);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////// Getters //////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public MenuOption getMenuOption()
    { return menuOption; }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////// Setters //////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void setMenuOption(MenuOption menuOption)
    {
        this.menuOption = menuOption;
        imageView.setImageDrawable(AppCompatResources.getDrawable(getActivity(), menuOption.getImageDrawableId()));
        textView.setText(menuOption.getTitle());
        ((ViewGroup) textView.getParent()).setOnClickListener(view -> (new Handler(Looper.getMainLooper())).post(menuOption.getOnClick()));
        // The badge starts hidden on each bind, so a reused tile never keeps an earlier count.
        badgeTextView.setVisibility(View.INVISIBLE);
        menuOption.onNotifications = count -> {
            if (count > 0)
            {
                badgeTextView.setVisibility(View.VISIBLE);
                // The count is shown as plain decimal text; for example, 3 becomes "3".
                badgeTextView.setText("" + count);
            }
            else
                badgeTextView.setVisibility(View.INVISIBLE);
        };
    }
}
