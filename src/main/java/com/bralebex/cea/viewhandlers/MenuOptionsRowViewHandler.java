/*
 * Lays out up to two menu tiles side by side in one row, each in its own container. setMenuOptions
 * empties both containers. For each non-null option it then builds a new MenuOptionViewHandler
 * with the layout that option asks for, binds it and adds its view. The getters return those
 * handlers.
 */
package com.bralebex.cea.viewhandlers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.bralebex.cea.R;

public class MenuOptionsRowViewHandler extends ViewHandler
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////// Variables //////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private MenuOptionViewHandler menuOptionViewHandler1;
    private MenuOptionViewHandler menuOptionViewHandler2;
    private LinearLayout layout1;
    private LinearLayout layout2;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////// Constructor /////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public MenuOptionsRowViewHandler(Activity activity)
    {
        super(activity);
        // Always inflates a fresh row; unlike the other handlers, this constructor takes no view
        // to reuse.
        view = LayoutInflater.from(activity).inflate(R.layout.view_menu_options_row, null);
        layout1 = view.findViewById(R.id.layout1);
        layout2 = view.findViewById(R.id.layout2);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////// Getters //////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public MenuOptionViewHandler getMenuOptionViewHandler1()
    { return menuOptionViewHandler1; }

    /**
     * Each getter returns null until setMenuOptions has received a non-null option in that
     * position.
     */
    public MenuOptionViewHandler getMenuOptionViewHandler2()
    { return menuOptionViewHandler2; }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void setMenuOptions(MenuOptionViewHandler.MenuOption menuOption1, MenuOptionViewHandler.MenuOption menuOption2)
    {
        // The containers are emptied first, so a null option leaves its slot blank and a repeated
        // call never stacks tiles.
        layout1.removeAllViews();
        if (menuOption1 != null)
        {
            // A new handler and view are built on every call. The layout is chosen only in the
            // constructor from isReports, so rebinding an existing tile could not switch it.
            menuOptionViewHandler1 = new MenuOptionViewHandler(getActivity(), null, menuOption1.isReports());
            menuOptionViewHandler1.setMenuOption(menuOption1);
            layout1.addView(menuOptionViewHandler1.getView());
        }
        layout2.removeAllViews();
        if (menuOption2 != null)
        {
            menuOptionViewHandler2 = new MenuOptionViewHandler(getActivity(), null, menuOption2.isReports());
            menuOptionViewHandler2.setMenuOption(menuOption2);
            layout2.addView(menuOptionViewHandler2.getView());
        }
    }

}
