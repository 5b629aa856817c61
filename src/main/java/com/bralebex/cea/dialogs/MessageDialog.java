/*
 * Builds a configurable message dialog from one shared layout. Callers chain setters to choose a
 * title, a negative-style title, a message, up to two positive buttons, one negative button and an
 * extra view, and then show it. onCreateDialog checks each stored value against null and either
 * fills the matching view or hides it with GONE, so anything never set does not appear. Each shown
 * button dismisses the dialog and then runs the callback given with its label.
 */
package com.bralebex.cea.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bralebex.cea.R;

public class MessageDialog extends DialogFragment {

    /**
     * Labels and texts default to null, which means the matching view is hidden.
     */
    private String title;
    private String negativeTitle;
    private String message;
    private String positive1;
    private String positive2;
    private String negative;
    /**
     * Optional extra content appended to the layout container. It is added as it is, so it must
     * not already have a parent view.
     */
    private View auxView;

    /**
     * Each callback is paired with its label in one setter and is invoked without a check, so any
     * button given a label needs a non-null callback.
     */
    private OnPositive1 onPositive1;
    private OnPositive2 onPositive2;
    private OnNegative onNegative;

    private TextView titleTextView;
    private TextView negativeTitleTextView;
    private TextView messageTextView;
    private LinearLayout layout;

    private Button positiveButton1;
    private Button positiveButton2;
    private Button negativeButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_message, null);

        titleTextView = view.findViewById(R.id.titleTextView);
        negativeTitleTextView = view.findViewById(R.id.negativeTitleTextView);
        messageTextView = view.findViewById(R.id.messageTextView);
        layout = view.findViewById(R.id.layout);
        positiveButton1 = view.findViewById(R.id.positiveButton1);
        positiveButton2 = view.findViewById(R.id.positiveButton2);
        negativeButton = view.findViewById(R.id.negativeButton);

        // Only null hides the title. An empty string keeps the view visible but blank, and the
        // same rule applies to the texts and buttons below.
        if (title != null) {
            titleTextView.setText(title);
        }
        else {
            titleTextView.setVisibility(View.GONE);
        }

        if (negativeTitle != null) {
            negativeTitleTextView.setText(negativeTitle);
        }
        else {
            negativeTitleTextView.setVisibility(View.GONE);
        }

        if (message != null) {
            messageTextView.setText(message);
        }
        else {
            messageTextView.setVisibility(View.GONE);
        }

        if (positive1 != null) {
            positiveButton1.setText(positive1);
            // Dismissal is requested before the callback runs, so a callback that opens another
            // dialog does so after asking this one to close.
            positiveButton1.setOnClickListener(view1 -> {
                dismiss();
                onPositive1.onPositive1();
            });
        }
        else {
            positiveButton1.setVisibility(View.GONE);
        }

        if (positive2 != null) {
            positiveButton2.setText(positive2);
            positiveButton2.setOnClickListener(view1 -> {
                dismiss();
                onPositive2.onPositive2();
            });
        }
        else {
            positiveButton2.setVisibility(View.GONE);
        }

        if (negative != null) {
            negativeButton.setText(negative);
            negativeButton.setOnClickListener(view1 -> {
                dismiss();
                onNegative.onNegative();
            });
        }
        else {
            negativeButton.setVisibility(View.GONE);
        }

        // The container is made visible only when an extra view was supplied.
        if (auxView != null) {
            layout.addView(auxView);
            layout.setVisibility(View.VISIBLE);
        }
        else {
            layout.setVisibility(View.GONE);
        }

        // Create the AlertDialog object and return it
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;

    }

    /**
     * The setters return this so that calls can be chained, as in new
     * MessageDialog().setTitle(...).setPositive1(...).show(...).
     */
    public MessageDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public MessageDialog setNegativeTitle(String negativeTitle) {
        this.negativeTitle = negativeTitle;
        return this;
    }


    public MessageDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public MessageDialog setPositive1(String positive1, OnPositive1 onPositive1) {
        this.positive1 = positive1;
        this.onPositive1 = onPositive1;
        return this;
    }

    public MessageDialog setPositive2(String positive2, OnPositive2 onPositive2) {
        this.positive2 = positive2;
        this.onPositive2 = onPositive2;
        return this;
    }

    public MessageDialog setNegative(String negative, OnNegative onNegative) {
        this.negative = negative;
        this.onNegative = onNegative;
        return this;
    }

    public interface OnPositive1 {
        void onPositive1();
    }

    public interface OnPositive2 {
        void onPositive2();
    }

    public interface OnNegative {
        void onNegative();
    }

    public View getAuxView() {
        return auxView;
    }

    /**
     * Unlike the other setters this one returns void, so it can't sit in the middle of a chain.
     * Call it separately before show.
     */
    public void setAuxView(View auxView) {
        this.auxView = auxView;
    }
}
