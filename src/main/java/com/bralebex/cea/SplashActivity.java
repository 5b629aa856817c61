/*
 * Shows a blocking spinner on each resume while a Connector initialises, then opens MainActivity
 * whatever the outcome. On success, if a user and a push token are both stored in Configuration,
 * the token is sent through the same connector without waiting for its answer. On failure the
 * connector's message is shown as a toast. String extras from the launching intent are logged in
 * onCreate and copied onto the MainActivity intent, while extras of other types are dropped.
 */
package com.bralebex.cea;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bralebex.cea.data.Configuration;
import com.bralebex.cea.data.Connector;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.w(this.getClass().toString(), "onCreate");

        // Only String-typed extras are logged; getExtras returns null when the intent carries
        // none, hence the check.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                if (getIntent().getExtras().get(key).getClass() == String.class) {
                    Log.w(this.getClass().toString(), key + ": " + getIntent().getExtras().get(key).toString());
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Not cancellable, so the user cannot get past the spinner until the init callback
        // dismisses it.
        final KProgressHUD hud = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
            .show();

        final Connector connector = new Connector(this);
        connector.init(new Connector.ResponseNoDataInterface() {
            @Override
            public void onResponse(int code, String message) {
                hud.dismiss();

                if (code == Connector.STATUS_OK) {
                    Configuration configuration = new Configuration(SplashActivity.this);
                    if (configuration.getUser() != null && configuration.getPushToken().length() > 0) {
                        // The reply to the token call is ignored, and toMainActivity runs right
                        // after without waiting for it.
                        connector.setPushToken(configuration.getPushToken(), new Connector.ResponseNoDataInterface() {
                            @Override
                            public void onResponse(int code, String message) {
                            }
                        });
                    }
                } else {
                    Toast.makeText(SplashActivity.this, message, Toast.LENGTH_SHORT).show();
                }

                toMainActivity();
            }
        });
    }

    private void toMainActivity() {
        // A second resume while init runs makes a second call; only the first answer moves on.
        if (isFinishing()) {
            return;
        }

        // finish comes before startActivity, so this activity leaves the back stack and the
        // isFinishing guard above sees it on any later call.
        finish();

        Intent intent = new Intent(this, MainActivity.class);
        // forward the string extras to the main activity
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                if (getIntent().getExtras().get(key).getClass() == String.class) {
                    Log.w(this.getClass().toString(), key + ": " + getIntent().getExtras().get(key).toString());
                    intent.putExtra(key, getIntent().getExtras().get(key).toString());
                }
            }
        }

        startActivity(intent);
    }
}
