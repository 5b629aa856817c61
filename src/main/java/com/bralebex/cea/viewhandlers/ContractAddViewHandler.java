/*
 * Wraps a single tappable view and forwards each click to a registered OnAddContract callback; the
 * view is reused when given and inflated otherwise.
 */
package com.bralebex.cea.viewhandlers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.bralebex.cea.R;

public class ContractAddViewHandler extends ViewHandler
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////// Constructor /////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public ContractAddViewHandler(Activity activity, View view)
    {
        super(activity);
        this.view = view;
        if (this.view == null)
            this.view = LayoutInflater.from(activity).inflate(R.layout.view_contract_add, null);
        // The listener reads onAddContract when tapped, not when it is created, so
        // setOnAddContract may be called after construction but must be called before the first
        // tap.
        this.view.setOnClickListener(view1 -> onAddContract.onAddContract());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////// OnContractAdded ///////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private OnAddContract onAddContract;

    public interface OnAddContract
    {
        void onAddContract();
    }

    /**
     * Replaces any earlier callback; only one is kept.
     */
    public void setOnAddContract(OnAddContract onAddContract)
    {
        this.onAddContract = onAddContract;
    }

}
