/*
 * Shows the details of one ticket. setTicket must run before the view is created: it stores the
 * ticket and loads its related data from the readable database. onViewCreated then fills the
 * report number, the status with its colour and date, the creation time and the address, and
 * builds one row per update and per requirement through the row view handlers. Any exception
 * during this filling is only printed, so every view after the failing step stays unfilled.
 * onResume sets the title and the action bar on the MainActivity host.
 */
package com.bralebex.cea.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bralebex.cea.MainActivity;
import com.bralebex.cea.R;
import com.bralebex.cea.data.Database;
import com.bralebex.cea.data.Ticket;
import com.bralebex.cea.data.TicketRequirement;
import com.bralebex.cea.data.TicketUpdate;
import com.bralebex.cea.viewhandlers.TicketRequirementRowViewHandler;
import com.bralebex.cea.viewhandlers.TicketUpdateRowViewHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TicketFragment extends Fragment {

    private ScrollView scrollView;

    private TextView  reportNumberTextView;
    private View      statusView;
    private TextView  statusTextView;
    private TextView  timestampTextView;
    private TextView  addressTextView;
    private LinearLayout updatesLayout;
    private LinearLayout requirementsLayout;
    private Button updateButton;

    /**
     * Set only through setTicket and read by both onViewCreated and onResume; a null value makes
     * the first read in onViewCreated throw inside the try.
     */
    private Ticket ticket;

    public TicketFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ticket, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scrollView             = view.findViewById(R.id.scrollView);
        reportNumberTextView   = view.findViewById(R.id.reportNumberTextView);
        statusView             = view.findViewById(R.id.statusView);
        statusTextView         = view.findViewById(R.id.statusTextView);
        timestampTextView      = view.findViewById(R.id.timestampTextView);
        addressTextView        = view.findViewById(R.id.addressTextView);
        updatesLayout          = view.findViewById(R.id.updatesLayout);
        requirementsLayout     = view.findViewById(R.id.requirementsLayout);
        updateButton           = view.findViewById(R.id.updateButton);

        // One try covers all the binding, so the first failure (a null ticket, an unparseable date
        // or colour) skips every later step, including the row lists and the hiding of the update
        // button.
        try {
            // Both formats use the device's default locale, so the incoming text must match the
            // 24-hour pattern with seconds exactly, while the shown weekday and month names follow
            // the device language and the time is 12-hour with AM/PM.
            final SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            final SimpleDateFormat outputDateFormat = new SimpleDateFormat("EEE, MMM d h:mm a", Locale.getDefault());

            reportNumberTextView.setText(ticket.getId()+"");

            {
                final Date statusDate = inputDateFormat.parse(ticket.getEstatus_fecha());
                statusTextView.setText(ticket.getEstatus_nombre()+" ("+outputDateFormat.format(statusDate)+")");
                // Color.parseColor throws IllegalArgumentException on a string it cannot read,
                // which leaves the creation time, address and lists unfilled; the same colour is
                // used for the status text and the status bar.
                statusTextView.setTextColor(Color.parseColor(ticket.getEstatus_color()));
                statusView.setBackgroundColor(Color.parseColor(ticket.getEstatus_color()));
            }

            {
                final Date timestampDate = inputDateFormat.parse(ticket.getFecha_creacion());
                timestampTextView.setText(outputDateFormat.format(timestampDate));
            }

            // The address block is written only when the street is non-empty. Street S, exterior
            // number 12 and interior B give "S 12 - B", then the colonia and the postal code on
            // separate lines; an empty or null interior drops the " - B" part.
            if (ticket.getCalle() != null && ticket.getCalle().length() > 0) {
                addressTextView.setText(
                        ticket.getCalle()+" "+ticket.getNum_exterior()+
                        ((ticket.getNum_interior() != null && ticket.getNum_interior().length() > 0) ? (" - " + ticket.getNum_interior()) : "")+"\n"+
                        ticket.getColonia()+"\n"+
                        ticket.getCp()
                );
            }
            else
                addressTextView.setText("-");

            // Both lists are cleared before rows are added, so running onViewCreated again does
            // not duplicate rows; rows follow the order of the ticket's lists.
            updatesLayout.removeAllViews();
            for (TicketUpdate ticketUpdate : ticket.getSeguimiento()) {
                TicketUpdateRowViewHandler updateRowViewHandler = new TicketUpdateRowViewHandler(getActivity());
                updateRowViewHandler.setTicketUpdate(ticketUpdate);
                updatesLayout.addView(updateRowViewHandler.getView());
            }

            requirementsLayout.removeAllViews();
            for (TicketRequirement ticketRequirement : ticket.getRequisitos()) {
                TicketRequirementRowViewHandler requirementRowViewHandler = new TicketRequirementRowViewHandler(getActivity());
                requirementRowViewHandler.setTicketRequirement(ticketRequirement);
                requirementsLayout.addView(requirementRowViewHandler.getView());
            }

            // This screen only displays a ticket, so the update button is hidden whenever the
            // binding above completes.
            updateButton.setVisibility(View.GONE);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs outside the try, so it needs a MainActivity host and a ticket. A fragment that
        // the system recreated has no ticket (setTicket was not called again) and stops here.
        if (ticket == null) return;
        getActivity().setTitle(ticket.getTipo_nombre());
        ((MainActivity) getActivity()).showActionBar();
        ((MainActivity) getActivity()).showBackButton();
    }

    /**
     * The load runs at once, before any view exists, so onViewCreated reads already loaded updates
     * and requirements; the ticket passed in must not be null, since load is called on it.
     */
    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
        this.ticket.load(Database.getInstance(getActivity()).getReadableDatabase());
    }

}
