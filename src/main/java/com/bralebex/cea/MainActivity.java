/*
 * Hosts the app's fragment screens under a shared app bar whose title, back button and accessory
 * views the fragments control through public methods. onCreate chooses the first fragment from the
 * stored Configuration user. With no user it pushes LoginFragment; a user with tipo 4 gets
 * MainFragment or CodeFragment, and any other tipo gets no fragment. For every stored user,
 * onCreate also runs the MagnesSDK collection. A local receiver, registered from onCreate until
 * onDestroy, turns push notification broadcasts into dialogs. Broadcasts that arrive while the
 * state is saved are queued and replayed in onResume.
 */
package com.bralebex.cea;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralebex.cea.data.Configuration;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.Database;
import com.bralebex.cea.data.News;
import com.bralebex.cea.data.Ticket;
import com.bralebex.cea.data.User;
import com.bralebex.cea.dialogs.MessageDialog;
import com.bralebex.cea.dialogs.NewsDialog;
import com.bralebex.cea.fragments.CodeFragment;
import com.bralebex.cea.fragments.LoginFragment;
import com.bralebex.cea.fragments.MainFragment;
import com.bralebex.cea.fragments.TicketFragment;
import com.bralebex.cea.services.PushNotificationService;
import com.bralebex.cea.utils.Utils;

import java.util.ArrayList;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import lib.android.paypal.com.magnessdk.MagnesResult;
import lib.android.paypal.com.magnessdk.MagnesSDK;
import lib.android.paypal.com.magnessdk.MagnesSettings;

public class MainActivity extends AppCompatActivity {

    /**
     * Push notifications that arrived after the state was saved, shown when the activity resumes.
     */
    private final ArrayList<Intent> pendingPushNotifications = new ArrayList<>();

    /**
     * Shows incoming push notifications as dialogs. The branch is chosen by the first extra
     * present, in this order: report, news, link, plain message. While the state is saved no
     * dialog can be shown, so the intent waits for onResume.
     */
    private BroadcastReceiver pushNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (getSupportFragmentManager().isStateSaved()) {
                    pendingPushNotifications.add(intent);
                    return;
                }

                String title = intent.getStringExtra(PushNotificationService.INTENT_EXTRA_TITLE);
                String text = intent.getStringExtra(PushNotificationService.INTENT_EXTRA_BODY);

                // Report notifications offer to reload the tickets and then open the one whose id
                // is in the push.
                if (intent.hasExtra(PushNotificationService.INTENT_EXTRA_REPORT_ID)) {

                    new MessageDialog()
                            .setTitle(title)
                            .setMessage(text)
                            .setPositive1(getString(R.string.view_report), () -> {

                                // The HUD cannot be cancelled, so it blocks input until the server
                                // call returns and dismisses it.
                                KProgressHUD hud = KProgressHUD.create(MainActivity.this)
                                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                        .setCancellable(false)
                                        .setAnimationSpeed(2)
                                        .setDimAmount(0.5f)
                                        .show();

                                (new Connector(MainActivity.this)).getTickets((responseCode, message, objects) -> {

                                    hud.dismiss();

                                    if (responseCode == Connector.STATUS_OK) {
                                        // The ticket is loaded from the local database by the id
                                        // in the push; getIntExtra returns 0 if that extra is not
                                        // an int.
                                        Ticket ticket = new Ticket(intent.getIntExtra(PushNotificationService.INTENT_EXTRA_REPORT_ID, 0));
                                        ticket.load(Database.getInstance(MainActivity.this).getReadableDatabase());

                                        TicketFragment ticketFragment = new TicketFragment();
                                        ticketFragment.setTicket(ticket);

                                        Utils.pushFragment(MainActivity.this, ticketFragment, R.id.fragmentLayout, true);
                                    } else {
                                        // On failure only the message from Connector is shown, and
                                        // no screen is opened.
                                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            })
                            .setPositive2(getString(R.string.close), () -> {
                            })
                            .show(getSupportFragmentManager(), "");

                } else if (intent.hasExtra(PushNotificationService.INTENT_EXTRA_NEWS_ID)) {

                    new MessageDialog()
                            .setTitle(title)
                            .setMessage(text)
                            .setPositive1(getString(R.string.view_news), () -> {

                                KProgressHUD hud = KProgressHUD.create(MainActivity.this)
                                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                        .setCancellable(false)
                                        .setAnimationSpeed(2)
                                        .setDimAmount(0.5f)
                                        .show();

                                (new Connector(MainActivity.this)).getNews((responseCode, message, objects) -> {

                                    hud.dismiss();

                                    if (responseCode == Connector.STATUS_OK) {
                                        // Same flow as the report branch, but it calls getNews and
                                        // shows the item in a NewsDialog instead of pushing a
                                        // fragment.
                                        News news = new News(intent.getIntExtra(PushNotificationService.INTENT_EXTRA_NEWS_ID, 0));
                                        news.load(Database.getInstance(MainActivity.this).getReadableDatabase());

                                        NewsDialog dialog = new NewsDialog(MainActivity.this);
                                        dialog.setNews(news);
                                        dialog.show();
                                    } else {
                                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            })
                            .setPositive2(getString(R.string.close), () -> {
                            })
                            .show(getSupportFragmentManager(), "");

                } else if (intent.hasExtra(PushNotificationService.INTENT_EXTRA_LINK)) {

                    new MessageDialog()
                            .setTitle(title)
                            .setMessage(text)
                            .setPositive1(getString(R.string.view), () -> {
                                // The link is read only when the button is tapped and opens in a
                                // Custom Tab, not inside the app.
                                String link = intent.getStringExtra(PushNotificationService.INTENT_EXTRA_LINK);
                                Log.w(getClass().toString(), link);
                                CustomTabsIntent customTabsIntent = (new CustomTabsIntent.Builder()).build();
                                customTabsIntent.launchUrl(MainActivity.this, Uri.parse(link));
                            })
                            .setPositive2(getString(R.string.close), () -> {
                            })
                            .show(getSupportFragmentManager(), "");

                } else {
                    // A notification with none of the three extras is shown as a plain message
                    // with only an OK button.
                    new MessageDialog()
                            .setTitle(title)
                            .setMessage(text)
                            .setPositive1(getString(R.string.ok), () -> {
                            })
                            .show(getSupportFragmentManager(), "");
                }
            } catch (Exception e) {
                // Any exception while building or showing a dialog is only printed, and that
                // notification is dropped.
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The back control pops one fragment while the back stack has entries, and closes the
        // activity when it is empty.
        findViewById(R.id.backLayout).setOnClickListener(view -> {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                Utils.popFragment(MainActivity.this);
            } else {
                finish();
            }
        });

        Configuration configuration = new Configuration(this);
        User user = configuration.getUser();
        if (user != null) {

            // Only users with tipo 4 get an initial fragment here.
            if (user.getTipo() == 4) {

                // The device's codigo_valido flag decides between the main screen and the code entry
                // screen.
                if (configuration.getDevice().isCodigo_valido()) {
                    Utils.pushFragment(this, new MainFragment(), R.id.fragmentLayout, false);
                } else {
                    Utils.pushFragment(this, new CodeFragment(), R.id.fragmentLayout, false);
                }
            }

            // Runs for every stored user on each creation of the activity; the client metadata id
            // it returns is only logged.
            MagnesSettings magnesSettings = new MagnesSettings.Builder(getApplicationContext()).build();
            MagnesSDK.getInstance().setUp(magnesSettings);
            MagnesResult magnesResult = MagnesSDK.getInstance().collectAndSubmit(getApplicationContext());
            Log.w(getClass().toString(), "magnesResult.getPaypalClientMetaDataId(): " + magnesResult.getPaypalClientMetaDataId());

        } else {
            Utils.pushFragment(this, new LoginFragment(), R.id.fragmentLayout, false);
        }

        // Registered here and removed in onDestroy, so broadcasts also arrive while the activity
        // is paused; that is why the receiver checks isStateSaved.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushNotificationBroadcastReceiver, new IntentFilter(PushNotificationService.INTENT_PUSH_NOTIFICATION));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Replays queued notifications in arrival order, now that the state is no longer saved and
        // dialogs can be shown.
        for (Intent intent : pendingPushNotifications) {
            pushNotificationBroadcastReceiver.onReceive(this, intent);
        }
        // The queue is cleared after the loop, so each queued intent is shown once.
        pendingPushNotifications.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushNotificationBroadcastReceiver);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);

        // An empty title hides the title view, and any other title shows it again.
        if (title.length() == 0) {
            findViewById(R.id.titleTextView).setVisibility(View.GONE);
        } else {
            findViewById(R.id.titleTextView).setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.titleTextView)).setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        // This overload sets only the text, so a title view hidden by an earlier empty title stays
        // hidden.
        super.setTitle(titleId);

        ((TextView) findViewById(R.id.titleTextView)).setText(titleId);
    }

    /**
     * Looks the view up on each call, so fragments always get the layout from the current content
     * view.
     */
    public LinearLayout getAccessoryLayout() {
        return findViewById(R.id.accessoryLayout);
    }

    public TextView getAccessoryTextView() {
        return findViewById(R.id.accessoryTextView);
    }

    /**
     * Fragments use these show and hide methods to switch the whole app bar or just the back
     * control.
     */
    public void showActionBar() {
        findViewById(R.id.appBarLayout).setVisibility(View.VISIBLE);
    }

    public void hideActionBar() {
        findViewById(R.id.appBarLayout).setVisibility(View.GONE);
    }

    public void showBackButton() {
        findViewById(R.id.backLayout).setVisibility(View.VISIBLE);
    }

    public void hideBackButton() {
        findViewById(R.id.backLayout).setVisibility(View.GONE);
    }
}
