/*
 * Shows the stored user's name, both surnames, email and telephone, and lets the user edit the
 * first four fields one at a time and log out. Each edit opens a MessageDialog holding an EditText
 * and checks the typed value. It then sets the value on the shared User and sends the whole user
 * through Connector.editUser while a progress HUD is shown. Configuration supplies the user when
 * the view is created and receives it back after each accepted edit. Logging out asks for
 * confirmation and calls Connector.logout. On success it closes this activity and starts
 * SplashActivity.
 */
package com.bralebex.cea.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bralebex.cea.MainActivity;
import com.bralebex.cea.R;
import com.bralebex.cea.SplashActivity;
import com.bralebex.cea.data.Configuration;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.User;
import com.bralebex.cea.dialogs.MessageDialog;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

public class ProfileFragment extends Fragment
{
    private TextView nameTextView;
    private ImageView nameEditImageView;
    private TextView lastName1TextView;
    private ImageView lastName1EditImageView;
    private TextView lastName2TextView;
    private ImageView lastName2EditImageView;
    private TextView emailTextView;
    private ImageView emailEditImageView;
    private TextView telephoneTextView;
    private ImageView telephoneEditImageView;
    private Button logoutButton;

    public ProfileFragment()
    {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        nameTextView = view.findViewById(R.id.nameTextView);
        nameEditImageView = view.findViewById(R.id.nameEditImageView);

        lastName1TextView = view.findViewById(R.id.lastName1TextView);
        lastName1EditImageView = view.findViewById(R.id.lastName1EditImageView);

        lastName2TextView = view.findViewById(R.id.lastName2TextView);
        lastName2EditImageView = view.findViewById(R.id.lastName2EditImageView);

        emailTextView = view.findViewById(R.id.emailTextView);
        emailEditImageView = view.findViewById(R.id.emailEditImageView);

        telephoneTextView = view.findViewById(R.id.telephoneTextView);
        telephoneEditImageView = view.findViewById(R.id.telephoneEditImageView);

        logoutButton = view.findViewById(R.id.logoutButton);

        // Created once per view. Its getUser is read both here and in the failure branches, and
        // the success branches write to it through setUser.
        final Configuration configuration = new Configuration(getActivity());

        // All the edit handlers below capture this same User instance, so a value set by one
        // successful edit is also carried in the requests of later edits.
        final User user = configuration.getUser();
        // The labels show the saved values when the view is created. After that, each label
        // changes only in the success callback of its own field's edit.
        nameTextView.setText(user.getNombre());
        lastName1TextView.setText(user.getPaterno());
        lastName2TextView.setText(user.getMaterno());
        emailTextView.setText(user.getCorreo());
        telephoneTextView.setText(user.getTelefono());

        nameEditImageView.setOnClickListener(v ->
        {
            // A new EditText is made on each tap and prefilled from the shared user, so the dialog
            // starts from the last accepted value.
            final EditText editText = new EditText(getActivity());
            editText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            editText.setHint(R.string.name);
            editText.setText(user.getNombre());

            MessageDialog messageDialog = new MessageDialog();
            messageDialog.setTitle(getString(R.string.name));
            messageDialog.setAuxView(editText);
            messageDialog.setPositive1(getString(R.string.edit), () ->
            {
                // Values shorter than three characters after trimming are dropped silently: no
                // request is sent and no message is shown. For example, " Al " trims to "Al",
                // which has length 2, and stops here.
                if (editText.getText().toString().trim().length() < 3) return;

                // The value goes onto the shared user before the request, because editUser sends
                // the whole User object rather than a single field.
                user.setNombre(editText.getText().toString().trim());

                // The HUD cannot be cancelled, so it covers the screen until the callback's first
                // step dismisses it, whatever the outcome.
                final KProgressHUD hud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();

                new Connector(getActivity()).editUser(user, (responseCode, message) ->
                {
                    hud.dismiss();

                    if (responseCode == Connector.STATUS_OK)
                    {
                        // The label and the saved configuration change only after a 200. A
                        // failed request leaves both as they were and takes the saved value back
                        // into the user, so a later edit does not send it.
                        nameTextView.setText(user.getNombre());

                        // Saving the whole user here means the next getUser call returns the new
                        // value, including in the failure branches of the other edits.
                        configuration.setUser(user);
                    }
                    else
                    {
                        user.setNombre(configuration.getUser().getNombre());
                        // The toast shows the message returned by Connector, not a fixed string.
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            });
            // The dialog is shown with an empty tag, so nothing here looks it up by tag later.
            messageDialog.show(getActivity().getSupportFragmentManager(), "");
        });

        // Same flow as the name edit, applied to the first surname, with the same three-character
        // minimum.
        lastName1EditImageView.setOnClickListener(v ->
        {
            final EditText editText = new EditText(getActivity());
            editText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            editText.setHint(R.string.first_last_name);
            editText.setText(user.getPaterno());

            MessageDialog messageDialog = new MessageDialog();
            messageDialog.setTitle(getString(R.string.first_last_name));
            messageDialog.setAuxView(editText);
            messageDialog.setPositive1(getString(R.string.edit), () ->
            {
                if (editText.getText().toString().trim().length() < 3) return;

                user.setPaterno(editText.getText().toString().trim());

                final KProgressHUD hud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();

                new Connector(getActivity()).editUser(user, (responseCode, message) ->
                {
                    hud.dismiss();

                    if (responseCode == Connector.STATUS_OK)
                    {
                        lastName1TextView.setText(user.getPaterno());

                        configuration.setUser(user);
                    }
                    else
                    {
                        user.setPaterno(configuration.getUser().getPaterno());
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            });
            messageDialog.show(getActivity().getSupportFragmentManager(), "");
        });

        // Same flow again for the second surname, with the same minimum and the same rollback on
        // failure.
        lastName2EditImageView.setOnClickListener(v ->
        {
            final EditText editText = new EditText(getActivity());
            editText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            editText.setHint(R.string.second_last_name);
            editText.setText(user.getMaterno());

            MessageDialog messageDialog = new MessageDialog();
            messageDialog.setTitle(getString(R.string.second_last_name));
            messageDialog.setAuxView(editText);
            messageDialog.setPositive1(getString(R.string.edit), () ->
            {
                if (editText.getText().toString().trim().length() < 3) return;

                user.setMaterno(editText.getText().toString().trim());

                final KProgressHUD hud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();

                new Connector(getActivity()).editUser(user, (responseCode, message) ->
                {
                    hud.dismiss();

                    if (responseCode == Connector.STATUS_OK)
                    {
                        lastName2TextView.setText(user.getMaterno());

                        configuration.setUser(user);
                    }
                    else
                    {
                        user.setMaterno(configuration.getUser().getMaterno());
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            });
            messageDialog.show(getActivity().getSupportFragmentManager(), "");
        });

        emailEditImageView.setOnClickListener(v ->
        {
            final EditText editText = new EditText(getActivity());
            editText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            editText.setHint(R.string.email);
            editText.setText(user.getCorreo());

            MessageDialog messageDialog = new MessageDialog();
            messageDialog.setTitle(getString(R.string.email));
            messageDialog.setAuxView(editText);
            messageDialog.setPositive1(getString(R.string.edit), () ->
            {
                if (!Patterns.EMAIL_ADDRESS.matcher(editText.getText().toString().trim()).matches())
                {
                    Toast.makeText(getActivity(), R.string.email_invalid, Toast.LENGTH_SHORT).show();

                    return;
                }

                // The trimmed text is stored, so surrounding spaces that passed the pattern check
                // are not sent.
                user.setCorreo(editText.getText().toString().trim());

                final KProgressHUD hud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();

                new Connector(getActivity()).editUser(user, (responseCode, message) ->
                {
                    hud.dismiss();

                    if (responseCode == Connector.STATUS_OK)
                    {
                        emailTextView.setText(user.getCorreo());

                        configuration.setUser(user);
                    }
                    else
                    {
                        user.setCorreo(configuration.getUser().getCorreo());
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            });
            messageDialog.show(getActivity().getSupportFragmentManager(), "");
        });

        // Logging out always goes through a confirmation dialog, and the logout action sits on its
        // negative button.
        logoutButton.setOnClickListener(v ->
        {
            MessageDialog messageDialog = new MessageDialog();
            messageDialog.setTitle(getString(R.string.do_you_want_to_logout));
            messageDialog.setNegative(getString(R.string.logout), () ->
            {
                final KProgressHUD hud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();

                new Connector(getActivity()).logout((responseCode, message) ->
                {
                    // The HUD is dismissed first, so it never stays on screen whatever the server
                    // answers.
                    hud.dismiss();

                    if (responseCode == Connector.STATUS_OK)
                    {
                        // Finishing this activity before starting SplashActivity removes it from
                        // the back stack, so pressing Back on the splash screen does not return to
                        // the profile.
                        getActivity().finish();
                        startActivity(new Intent(getActivity(), SplashActivity.class));
                    }
                    else Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                });
            });
            messageDialog.show(getActivity().getSupportFragmentManager(), "");
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The title and action bar are reset on every resume, so they come back when the user
        // returns from another screen.
        getActivity().setTitle(R.string.my_profile);

        ((MainActivity) getActivity()).showActionBar();
        ((MainActivity) getActivity()).showBackButton();
    }
}
