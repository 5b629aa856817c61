/*
 * Lets the user enter a verification code and ask for a new one, with a countdown that controls
 * when resending is allowed. The device timestamp read through Configuration is compared in
 * seconds with the current time. Within RESEND_CODE_SECONDS the status text shows the seconds left
 * and refreshes every second; after that it offers a resend. A four-character code goes to the
 * Connector, and on success the activity is replaced by SplashActivity. A successful resend shows
 * a dialog whose OK pushes a new CodeFragment, which starts its own countdown.
 */
package com.bralebex.cea.fragments;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bralebex.cea.MainActivity;
import com.bralebex.cea.R;
import com.bralebex.cea.SplashActivity;
import com.bralebex.cea.data.Configuration;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.Device;
import com.bralebex.cea.dialogs.MessageDialog;
import com.bralebex.cea.utils.Utils;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.util.Calendar;

public class CodeFragment extends Fragment {

    /**
     * Three minutes, in seconds, the same unit as the timestamps compared against it.
     */
    private static final long RESEND_CODE_SECONDS = 3 * 60;

    private Button validateButton;
    private TextView codeStatusTextView;
    private EditText codeEditText;
    private ImageView logoImageView;

    /**
     * Main-thread handler that drives the one-second countdown; onDestroy clears its pending
     * callbacks.
     */
    private Handler resendHandler;

    public CodeFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        logoImageView = view.findViewById(R.id.logoImageView);
        codeEditText = view.findViewById(R.id.codeEditText);
        validateButton = view.findViewById(R.id.validateButton);
        validateButton.setOnClickListener(view1 -> {
            validateCode();
        });
        codeStatusTextView = view.findViewById(R.id.codeStatusTextView);
        codeStatusTextView.setOnClickListener(view1 -> {
            resendCode();
        });

        Configuration configuration = new Configuration(getActivity());

        // A cached logo file is tried first and downloaded only if loading fails; with no logo URL
        // the image is cleared. The target size is 220 by 100, converted by Utils.getPixels.
        if (configuration.getLogo() != null && configuration.getLogo().length() > 0) {
            int width = Utils.getPixels(getActivity().getResources(), 220);
            int height = Utils.getPixels(getActivity().getResources(), 100);
            if (!Utils.loadImage(getActivity(), configuration.getLogoFileName(), logoImageView, width, height)) {
                Utils.downloadImage(getActivity(), configuration.getLogo(), configuration.getLogoFileName(), new Point(width, height), logoImageView, null);
            }
        } else {
            logoImageView.setImageBitmap(null);
        }

        resendHandler = new Handler(Looper.getMainLooper());
        // Starts the countdown, which needs resendHandler created first.
        waitToResend();

        setHasOptionsMenu(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).hideActionBar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (resendHandler != null) {
            // Drops pending countdown ticks so waitToResend does not run after destruction.
            resendHandler.removeCallbacksAndMessages(null);
        }
    }

    private void waitToResend() {
        Configuration configuration = new Configuration(getActivity());
        Device device = configuration.getDevice();
        // Current time in seconds, the same unit in which getSegundos is compared.
        long now = Calendar.getInstance().getTimeInMillis() / 1000;
        Log.w(getClass().toString(), "now: " + now + " configuration.getRequestedCodeTimestamp(): " + device.getSegundos() + " t: " + (now - device.getSegundos()));

        // The test is strictly greater, so resending opens one tick after 0 is shown. Example:
        // segundos 1000 and now 1050 give 50 elapsed and 130 left; at 1180 the text shows 0, and
        // at 1181 it switches to resend.
        if ((now - device.getSegundos()) > RESEND_CODE_SECONDS) {
            codeStatusTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            codeStatusTextView.setText(R.string.resend_code);
        } else {
            long timeLeft = RESEND_CODE_SECONDS - (now - device.getSegundos());
            codeStatusTextView.setText(getString(R.string.waiting_for_your_code) +  " (" +  timeLeft + ")");
            // Re-runs this method each second until the window passes; each run re-reads the
            // timestamp from Configuration.
            resendHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitToResend();
                }
            }, 1000);
        }
    }

    private void validateCode() {
        // Any four characters pass after trimming; checkCode decides whether the code is accepted.
        if (codeEditText.getText().toString().trim().length() != 4) {
            Toast.makeText(getActivity(), R.string.enter_valid_code, Toast.LENGTH_SHORT).show();
            return;
        }

        KProgressHUD progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
        new Connector(getActivity()).checkCode(codeEditText.getText().toString().trim(), new Connector.ResponseNoDataInterface() {
            @Override
            public void onResponse(int status, String message) {
                progressHUD.dismiss();
                if (status == Connector.STATUS_OK) {
                    // On success the current activity is closed and SplashActivity is started in
                    // its place.
                    getActivity().finish();
                    startActivity(new Intent(getActivity(), SplashActivity.class));
                    return;
                }

                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void resendCode() {
        Configuration configuration = new Configuration(getActivity());
        Device device = configuration.getDevice();
        long now = Calendar.getInstance().getTimeInMillis() / 1000;

        // Taps before the window has passed do nothing; the status text is still showing the
        // countdown.
        if ((now - device.getSegundos()) > RESEND_CODE_SECONDS) {
            KProgressHUD progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
            new Connector(getActivity()).resendCode(new Connector.ResponseNoDataInterface() {
                @Override
                public void onResponse(int status, String message) {
                    progressHUD.dismiss();
                    if (status == Connector.STATUS_OK) {
                        MessageDialog messageDialog = new MessageDialog()
                                .setTitle(getString(R.string.shortly_you_will_receive_a_verification_code_via_sms))
                                .setPositive1(getString(R.string.ok), new MessageDialog.OnPositive1() {
                                    @Override
                                    public void onPositive1() {
                                        // A new CodeFragment replaces this one, so its countdown
                                        // reads the device timestamp again.
                                        Utils.pushFragment(getActivity(), new CodeFragment(), R.id.fragmentLayout, false);
                                    }
                                });
                        messageDialog.setCancelable(false);
                        messageDialog.show(getActivity().getSupportFragmentManager(), "");
                        return;
                    }

                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

}
