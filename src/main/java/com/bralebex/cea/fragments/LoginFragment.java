/*
 * Sign-in screen that takes a telephone number, asks the server through Connector to send an SMS
 * verification code, and then moves on to CodeFragment. onViewCreated wires the login and new-user
 * buttons, shows the app version, and shows a configured logo by loading a stored copy or
 * downloading it when that fails. login checks the number locally before the request and blocks
 * the screen with a progress indicator until the response callback runs.
 */
package com.bralebex.cea.fragments;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bralebex.cea.MainActivity;
import com.bralebex.cea.R;
import com.bralebex.cea.data.Configuration;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.dialogs.MessageDialog;
import com.bralebex.cea.utils.Utils;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

public class LoginFragment extends Fragment {

    private ImageView logoImageView;
    private EditText telephoneEditText;
    private Button loginButton, newUserButton;
    private TextView versionTextView;

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(false);

        logoImageView = view.findViewById(R.id.logoImageView);

        telephoneEditText = view.findViewById(R.id.telephoneEditText);

        loginButton = view.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(view1 -> {
            login();
        });

        newUserButton = view.findViewById(R.id.newUserButton);
        newUserButton.setOnClickListener(view1 -> {
            Utils.pushFragment(getActivity(), new RegisterFragment(), R.id.fragmentLayout, true);
        });

        versionTextView = view.findViewById(R.id.versionTextView);
        // Shows the version label followed by the version string from Utils.getApplicationVersion.
        versionTextView.setText(getString(R.string.version) + " " + Utils.getApplicationVersion(getActivity()));

        Configuration configuration = new Configuration(getActivity());
        // A logo is shown only when the configuration holds a non-empty logo string; otherwise the
        // image is cleared.
        if (configuration.getLogo() != null && configuration.getLogo().length() > 0) {
            int width = Utils.getPixels(getActivity().getResources(), 220);
            int height = Utils.getPixels(getActivity().getResources(), 100);
            // Tries the image under the configured file name first, at 220 by 100 converted by
            // Utils.getPixels; only when that returns false is it fetched from the logo address
            // with the same file name and size.
            if (!Utils.loadImage(getActivity(), configuration.getLogoFileName(), logoImageView, width, height)) {
                Utils.downloadImage(getActivity(), configuration.getLogo(), configuration.getLogoFileName(), new Point(width, height), logoImageView, null);
            }
        } else {
            logoImageView.setImageBitmap(null);
        }

    }

    @Override
    public void onResume() {
        // The login screen shows no action bar; screens such as ContractsFragment show it again in
        // their own onResume.
        super.onResume();
        ((MainActivity) getActivity()).hideActionBar();
    }

    private void login() {
        // Needs exactly ten characters after trimming, so " 0123456789 " passes while
        // "012-345-6789" (twelve characters) is rejected with a toast.
        if (telephoneEditText.getText().toString().trim().length() != 10) {
            Toast.makeText(getActivity(), R.string.telephone_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // Not cancellable, so the user cannot act again until the login callback dismisses it.
        KProgressHUD progressDialog = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
        // Sends the same trimmed text that passed the length check.
        new Connector(getActivity()).login(telephoneEditText.getText().toString().trim(), (statusCode, message) -> {
            // Dismissed before either branch, so the indicator closes on success and on failure.
            progressDialog.dismiss();
            if (statusCode == Connector.STATUS_OK) {
                MessageDialog dialog = new MessageDialog().setTitle(getString(R.string.shortly_you_will_receive_a_verification_code_via_sms))
                        .setPositive1(getString(R.string.ok), () -> {
                            Utils.pushFragment(getActivity(), new CodeFragment(), R.id.fragmentLayout, false);
                        });
                // With cancelling turned off, the OK button is the only way past the dialog, and
                // it leads to CodeFragment.
                dialog.setCancelable(false);
                dialog.show(getActivity().getSupportFragmentManager(), "");
            } else {
                // On failure the message passed to the callback is shown as is, and the user stays
                // on this screen.
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
