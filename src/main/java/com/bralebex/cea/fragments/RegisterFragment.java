/*
 * Collects a new user's name, two surnames, email, telephone and gender, checks them, and sends
 * them to the server through Connector.register. The checks run in a fixed order and stop at the
 * first failure, so each tap shows at most one toast. On success a dialog that cannot be cancelled
 * says an SMS code is on its way, and its OK button moves on to CodeFragment. On failure the
 * server's message is shown as a toast.
 */
package com.bralebex.cea.fragments;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bralebex.cea.MainActivity;
import com.bralebex.cea.R;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.User;
import com.bralebex.cea.dialogs.MessageDialog;
import com.bralebex.cea.utils.Utils;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

public class RegisterFragment extends Fragment
{
    private EditText nameEditText;
    private EditText lastName1EditText;
    private EditText lastName2EditText;
    private EditText emailEditText;
    private EditText telephoneEditText;
    private TextView neighborhoodTextView;
    private Button registerButton;
    private RadioGroup genderRadioGroup;
    private RadioButton manRadioButton;
    private RadioButton womanRadioButton;

    public RegisterFragment()
    {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        nameEditText = view.findViewById(R.id.nameEditText);
        lastName1EditText = view.findViewById(R.id.lastName1EditText);
        lastName2EditText = view.findViewById(R.id.lastName2EditText);
        emailEditText = view.findViewById(R.id.emailEditText);
        telephoneEditText = view.findViewById(R.id.telephoneEditText);
        neighborhoodTextView = view.findViewById(R.id.neighborhoodTextView);
        registerButton = view.findViewById(R.id.registerButton);
        genderRadioGroup = view.findViewById(R.id.genderRadioGroup);
        manRadioButton = view.findViewById(R.id.manRadioButton);
        womanRadioButton = view.findViewById(R.id.womanRadioButton);

        setHasOptionsMenu(false);

        // The button is the only way into register.
        registerButton.setOnClickListener(v -> register());
    }

    @Override
    public void onResume()
    {
        super.onResume();

        getActivity().setTitle(R.string.register);

        ((MainActivity) getActivity()).showActionBar();
        ((MainActivity) getActivity()).showBackButton();
    }

    private void register()
    {
        // Only emptiness after trimming is checked here, so a one-character name passes, unlike
        // the three-character minimum used when editing the profile.
        if (nameEditText.getText().toString().trim().length() == 0 || lastName1EditText.getText().toString().trim().length() == 0 || lastName2EditText.getText().toString().trim().length() == 0)
        {
            Toast.makeText(getActivity(), R.string.fill_all_the_information, Toast.LENGTH_SHORT).show();

            return;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText().toString().trim()).matches())
        {
            Toast.makeText(getActivity(), R.string.email_invalid, Toast.LENGTH_SHORT).show();

            return;
        }

        // Only the length is checked, and it must be exactly ten characters after trimming. For
        // example, "55 1234 5678" has twelve characters and is rejected, while the characters
        // themselves are not checked here.
        if (telephoneEditText.getText().toString().trim().length() != 10)
        {
            Toast.makeText(getActivity(), R.string.telephone_invalid, Toast.LENGTH_SHORT).show();

            return;
        }

        User user = new User();
        user.setNombre(nameEditText.getText().toString().trim());
        user.setPaterno(lastName1EditText.getText().toString().trim());
        user.setMaterno(lastName2EditText.getText().toString().trim());
        user.setCorreo(emailEditText.getText().toString().trim());
        user.setTelefono(telephoneEditText.getText().toString().trim());
        // Gender is true only when the man button is checked; it is false for the woman button and
        // also when neither is checked.
        user.setGenero(manRadioButton.isChecked());
        // Colonia and Cp get fixed values because no input on this form feeds them.
        user.setColonia(0);
        user.setCp("");

        // The HUD cannot be cancelled, so the form stays covered until the callback dismisses it.
        final KProgressHUD hud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();

        new Connector(getActivity()).register(user, (responseCode, message) ->
        {
            hud.dismiss();
            // The HUD is dismissed before this check so it never stays on screen. If the fragment
            // was removed while the request ran, the callback stops here, before getString or
            // getActivity are used.
            if (!isAdded()) return;

            if (responseCode == Connector.STATUS_OK)
            {
                MessageDialog messageDialog = new MessageDialog();
                messageDialog.setTitle(getString(R.string.shortly_you_will_receive_a_verification_code_via_sms)).setPositive1(getString(R.string.ok), () ->
                {
                    // Reached only through the dialog's OK button, because the dialog cannot be
                    // cancelled.
                    Utils.pushFragment(getActivity(), new CodeFragment(), R.id.fragmentLayout, false);
                });
                // Blocks the back key and taps outside the dialog, so the user has to press OK to
                // go on to the code screen.
                messageDialog.setCancelable(false);
                messageDialog.show(getActivity().getSupportFragmentManager(), "");
            }
            else
            {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
