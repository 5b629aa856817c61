/*
 * Builds the home screen: a greeting from the stored user, a weather link, a dropdown menu, a grid
 * of shortcut options, a carousel and a strip of common ticket types. onViewCreated wires the
 * static views once per view, and onResume refreshes on every visit. Each onResume fetches
 * contracts and then news, loads the weather, replays push-notification extras from the launching
 * intent as a local broadcast, reloads ticket types and requests notification permission. The news
 * and contracts fields are shared state: updateCarousel sets the page count from them, and the
 * carousel listener maps each page position back into them.
 */
package com.bralebex.cea.fragments;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralebex.cea.MainActivity;
import com.bralebex.cea.R;
import com.bralebex.cea.data.Configuration;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.Contract;
import com.bralebex.cea.data.Database;
import com.bralebex.cea.data.News;
import com.bralebex.cea.data.NewsRead;
import com.bralebex.cea.data.TicketType;
import com.bralebex.cea.data.User;
import com.bralebex.cea.data.WeatherDay;
import com.bralebex.cea.dialogs.ContactDialog;
import com.bralebex.cea.dialogs.ContractAddDialog;
import com.bralebex.cea.dialogs.MessageDialog;
import com.bralebex.cea.services.PushNotificationService;
import com.bralebex.cea.utils.Utils;
import com.bralebex.cea.viewhandlers.ContractAddViewHandler;
import com.bralebex.cea.viewhandlers.ContractRowViewHandler;
import com.bralebex.cea.viewhandlers.MenuOptionViewHandler;
import com.bralebex.cea.viewhandlers.MenuOptionsRowViewHandler;
import com.bralebex.cea.viewhandlers.NewsViewHandler;
import com.bralebex.cea.viewhandlers.TicketTypeRowViewHandler;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;

import java.util.ArrayList;

import you.thiago.carouselview.CarouselView;
import you.thiago.carouselview.ViewListener;

public class MainFragment extends Fragment {
    private ImageView logoImageView;
    private RelativeLayout menuLayout;
    private TextView helloTextView;
    private LinearLayout weatherLayout;
    private ImageView weatherImageView;
    private TextView temperatureTextView;
    private CarouselView carouselView;
    /**
     * Contracts read from the local database by updateCarousel. The receipt option and the
     * carousel pages both index into it, so updateCarousel must run before either is used.
     */
    private ArrayList<Contract> contracts;
    /**
     * Featured news not yet marked read. It stays null until the first news callback, and every
     * reader counts null as zero pages.
     */
    private ArrayList<News> news;
    private ArrayList<TicketType> commonTicketTypes;
    private ProgressBar commonTicketsProgressBar;
    private LinearLayout menuOptionsLayout;
    private ArrayList<MenuOptionViewHandler.MenuOption> menuOptions;
    private TextView versionTextView;
    /**
     * Kept in its own field as well as in menuOptions; it is the only option flagged as the
     * reports entry.
     */
    private MenuOptionViewHandler.MenuOption reportsMenuOption;
    /**
     * setupPermissions runs on every onResume, so this flag limits the permission prompt to once
     * per fragment instance.
     */
    private boolean werePermissionsAsked;

    public MainFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        logoImageView = view.findViewById(R.id.logoImageView);
        menuLayout = view.findViewById(R.id.menuLayout);
        helloTextView = view.findViewById(R.id.helloTextView);
        weatherLayout = view.findViewById(R.id.weatherLayout);
        weatherImageView = view.findViewById(R.id.weatherImageView);
        temperatureTextView = view.findViewById(R.id.temperatureTextView);
        carouselView = view.findViewById(R.id.carouselView);
        commonTicketsProgressBar = view.findViewById(R.id.commonTicketsProgressBar);
        menuOptionsLayout = view.findViewById(R.id.menuOptionsLayout);
        versionTextView = view.findViewById(R.id.versionTextView);

        // Configuration is read once per view creation; both the greeting and the logo come from
        // it.
        Configuration configuration = new Configuration(getActivity());
        User user = configuration.getUser();
        helloTextView.setText(getString(R.string.hello) + ", " + user.getNombre());
        // Tapping the weather block opens the forecast page in a Custom Tab rather than inside the
        // app.
        weatherLayout.setOnClickListener(v -> {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(getActivity(), Uri.parse("https://www.ceaqueretaro.gob.mx/clima/#div_clima"));
        });
        menuLayout.setOnClickListener(v -> {
            PowerMenu powerMenu = new PowerMenu.Builder(getActivity())
                .addItem(new PowerMenuItem(getString(R.string.news), R.drawable.ic_noticias, false))
                .addItem(new PowerMenuItem(getString(R.string.my_profile), R.drawable.ic_cuenta, false))
                .setAnimation(MenuAnimation.SHOWUP_TOP_RIGHT)
                .setMenuRadius(10f)
                .setMenuShadow(10f)
                .setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary))
                .setTextGravity(Gravity.START)
                .setTextTypeface(Typeface.create(getString(R.string.resource_font_family), Typeface.BOLD))
                .setTextSize(18)
                .setSelectedTextColor(Color.WHITE)
                .setMenuColor(Color.WHITE)
                .setSelectedMenuColor(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                .build();
            // Positions follow the order in which the items were added: 0 opens news, 1 opens the
            // profile. The menu is dismissed before navigating so it does not linger over the new
            // fragment.
            powerMenu.setOnMenuItemClickListener((position, item) -> {
                powerMenu.dismiss();
                if (position == 0) {
                    Utils.pushFragment(getActivity(), new NewsFragment(), R.id.fragmentLayout, true);
                } else if (position == 1) {
                    Utils.pushFragment(getActivity(), new ProfileFragment(), R.id.fragmentLayout, true);
                }
            });
            powerMenu.showAsDropDown(menuLayout);
        });
        // Options are built in display order each time the view is created. The rows below pair
        // them two at a time.
        menuOptions = new ArrayList<>();
        reportsMenuOption = new MenuOptionViewHandler.MenuOption(getString(R.string.my_reports), R.drawable.ic_reportes, () -> {
            Utils.pushFragment(getActivity(), new TicketsFragment(), R.id.fragmentLayout, true);
        });
        reportsMenuOption.setIsReports(true);
        menuOptions.add(reportsMenuOption);
        menuOptions.add(new MenuOptionViewHandler.MenuOption(getString(R.string.contact), R.drawable.ic_whatsapp, () -> {
            ContactDialog dialog = new ContactDialog();
            dialog.show(getActivity().getSupportFragmentManager(), "");
        }));
        menuOptions.add(new MenuOptionViewHandler.MenuOption(getString(R.string.download_your_receipt), R.drawable.ic_recibos, () -> {
            // The contract list is read at tap time, so it reflects the latest updateCarousel.
            // With zero contracts a message is shown, with one that contract opens directly, and
            // with more the list screen opens.
            if (contracts.size() == 0) {
                MessageDialog dialog = new MessageDialog();
                dialog.setTitle(getString(R.string.add_a_contract_to_access_this_section))
                    .setPositive1(getString(R.string.ok), () -> {})
                    .show(getActivity().getSupportFragmentManager(), "");
            } else if (contracts.size() == 1) {
                ContractFragment contractFragment = new ContractFragment();
                contractFragment.setContract(contracts.get(0));
                Utils.pushFragment(getActivity(), contractFragment, R.id.fragmentLayout, true);
            } else {
                Utils.pushFragment(getActivity(), new ContractsFragment(), R.id.fragmentLayout, true);
            }
        }));
        menuOptions.add(new MenuOptionViewHandler.MenuOption(getString(R.string.calculator), R.drawable.ic_tarifario, () -> {
            Utils.pushFragment(getActivity(), new CalculatorFragment(), R.id.fragmentLayout, true);
        }));
        menuOptions.add(new MenuOptionViewHandler.MenuOption(getString(R.string.procedures), R.drawable.ic_tramites, () -> {
            Utils.pushFragment(getActivity(), new ProcedureTypesFragment(), R.id.fragmentLayout, true);
        }));
        menuOptions.add(new MenuOptionViewHandler.MenuOption(getString(R.string.attention_centers), R.drawable.ic_atencion, () -> {
            Utils.pushFragment(getActivity(), new CentersFragment(), R.id.fragmentLayout, true);
        }));
        // Options go two per row. With the six options above, i takes the values 0, 2 and 4,
        // giving three rows. An odd count would leave option2 null in the last row.
        menuOptionsLayout.removeAllViews();
        for (int i = 0; i < menuOptions.size(); i+=2) {
            MenuOptionViewHandler.MenuOption option1 = menuOptions.get(i);
            MenuOptionViewHandler.MenuOption option2 = null;
            int index2 = i + 1;
            if (index2 < menuOptions.size()) {
                option2 = menuOptions.get(index2);
            }
            final MenuOptionsRowViewHandler row = new MenuOptionsRowViewHandler(getActivity());
            row.setMenuOptions(option1, option2);
            menuOptionsLayout.addView(row.getView());
        }
        // The listener is only attached here; no pages are built until updateCarousel gives the
        // carousel a page count.
        carouselView.setViewListener(carouselViewListener);
        versionTextView.setText(getString(R.string.version) + " " + Utils.getApplicationVersion(getActivity()));
        // The logo is shown only when the configuration holds a non-empty URL. The cached file is
        // tried first, and the download runs only when that load fails. The size is 220 by 100 dp,
        // converted to pixels.
        if (configuration.getLogo() != null && configuration.getLogo().length() > 0) {
            int width = Utils.getPixels(getActivity().getResources(), 220);
            int height = Utils.getPixels(getActivity().getResources(), 100);
            if (!Utils.loadImage(getActivity(), configuration.getLogoFileName(), logoImageView, width, height)) {
                Utils.downloadImage(getActivity(), configuration.getLogo(), configuration.getLogoFileName(), new Point(width, height), logoImageView, null);
            }
        } else {
            // Clearing the bitmap ensures no previous logo stays on screen when the configuration
            // has none.
            logoImageView.setImageBitmap(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).hideActionBar();
        Connector connector = new Connector(getActivity());
        // News is requested only after the contracts call returns, whatever its response code. The
        // news filter reads the database, so it runs in the background on a list of its own, which
        // replaces the carousel's news back on the main thread.
        connector.getContracts((responseCode, responseMessage, result) -> {
            connector.getNews((responseCode1, responseMessage1, result1) -> {
                Utils.executeInBackgroundThread(() -> {
                    ArrayList<News> featured = new ArrayList<>();
                    // A stored item is kept when it is flagged as featured and no NewsRead row
                    // loads for its id. The contracts and news callback results are not read;
                    // everything comes from the database.
                    for (News n : News.getItems(Database.getInstance(getActivity()).getReadableDatabase())) {
                        if (n.isDestacada() && !(new NewsRead(n.getId()).load(Database.getInstance(getActivity()).getReadableDatabase()))) {
                            featured.add(n);
                        }
                    }
                    Utils.executeInMainThread(() -> {
                        // The finished list is swapped in whole on the main thread, where the
                        // carousel listener reads it.
                        news = featured;
                        updateCarousel();
                    });
                });
            });
        });
        connector.getWeatherForecast((responseCode, responseMessage, result) -> {
            // getResources and getActivity need an attached fragment, so a late response after
            // leaving the screen is dropped.
            if (!isAdded()) return;
            if (responseCode == Connector.STATUS_OK) {
                WeatherDay today = WeatherDay.getTodayWeatherDay(result);
                WeatherDay.Timeframe timeframe = WeatherDay.getNowTimeFrame(today);
                // The int cast truncates the temperature, so 23.8 is shown as "23°C".
                temperatureTextView.setText(((int) timeframe.getTemp_c()) + "°C");
                int imageSize = Utils.getPixels(getResources(), 100);
                // The icon name doubles as the cache file name. When that file does not load, the
                // icon is downloaded from ICON_BASE_URL plus the same name.
                if (!Utils.loadImage(getActivity(), timeframe.getWx_icon(), weatherImageView, imageSize, imageSize)) {
                    Utils.downloadImage(getActivity(), WeatherDay.ICON_BASE_URL + timeframe.getWx_icon(), timeframe.getWx_icon(), new Point(imageSize, imageSize), weatherImageView, null);
                }
            }
        });
        // Called at once so contracts already stored show without waiting for the network. News
        // keeps its previous value until the callback replaces it.
        updateCarousel();
        if (getActivity().getIntent().getExtras() != null) {
            Bundle extras = getActivity().getIntent().getExtras();
            // Push data carried in the launching intent is turned into the same local broadcast
            // PushNotificationService uses. At most one of report id, news id or link is attached,
            // checked in that order.
            if (extras.containsKey("title") && extras.containsKey("body")) {
                Intent intent = new Intent(PushNotificationService.INTENT_PUSH_NOTIFICATION);
                intent.putExtra(PushNotificationService.INTENT_EXTRA_TITLE, extras.getString("title"));
                intent.putExtra(PushNotificationService.INTENT_EXTRA_BODY, extras.getString("body"));
                if (extras.containsKey("reporte")) {
                    intent.putExtra(PushNotificationService.INTENT_EXTRA_REPORT_ID, Integer.parseInt(extras.getString("reporte")));
                } else if (extras.containsKey("noticia")) {
                    intent.putExtra(PushNotificationService.INTENT_EXTRA_NEWS_ID, Integer.parseInt(extras.getString("noticia")));
                } else if (extras.containsKey("link")) {
                    intent.putExtra(PushNotificationService.INTENT_EXTRA_LINK, extras.getString("link"));
                }
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                // Removing only "title" is enough: the containsKey("title") test then fails on
                // later resumes, so the broadcast is sent once per intent.
                getActivity().getIntent().removeExtra("title");
            }
        }
        fetchCommonTicketTypes();
        setupPermissions();
    }

    /**
     * Pages run in this order: news first, then contracts, then one add-contract page. With 2 news
     * and 3 contracts there are 6 pages; position 1 is news, position 4 is contracts index 2 (4
     * minus 2), and position 5 is the add page.
     */
    private ViewListener carouselViewListener = new ViewListener() {
        @Override
        public View setViewForPosition(int position) {
            View view;
            if (news != null && position < news.size()) {
                NewsViewHandler newsViewHandler = new NewsViewHandler(getActivity(), null);
                newsViewHandler.setNews(news.get(position));
                view = newsViewHandler.getView();
            } else if (position - (news != null ? news.size() : 0) < contracts.size()) {
                ContractRowViewHandler contractRowViewHandler = new ContractRowViewHandler(getActivity(), null);
                contractRowViewHandler.setContract(contracts.get(position - (news != null ? news.size() : 0)));
                contractRowViewHandler.setPayable(true);
                // Both the contract rows and the final page open the same add dialog.
                contractRowViewHandler.setOnAddContract(() -> {
                    addContract();
                });
                view = contractRowViewHandler.getView();
            } else {
                ContractAddViewHandler contractAddViewHandler = new ContractAddViewHandler(getActivity(), null);
                contractAddViewHandler.setOnAddContract(() -> {
                    addContract();
                });
                view = contractAddViewHandler.getView();
            }
            return view;
        }
    };

    private void updateCarousel() {
        contracts = Contract.getItems(Database.getInstance(getActivity()).getReadableDatabase(), "");
        // The +1 is the trailing add-contract page. With no news and no contracts the count is 1,
        // so only the add page shows.
        carouselView.setPageCount((news != null ? news.size() : 0) + contracts.size() + 1);
    }

    private void fetchCommonTicketTypes() {
        // Cached ticket types are shown at once. The spinner appears only when the cache is empty,
        // until the network callback hides it.
        commonTicketTypes = TicketType.getCommonItems(Database.getInstance(getActivity()).getReadableDatabase());
        if (commonTicketTypes.size() == 0) {
            commonTicketsProgressBar.setVisibility(View.VISIBLE);
        } else {
            commonTicketsProgressBar.setVisibility(View.GONE);
        }
        showCommonTicketTypes();
        Connector connector = new Connector(getActivity());
        connector.getTicketTypes((responseCode, responseMessage, result) -> {
            // Runs on every response, success or not. The spinner is hidden and, while the view
            // is still there, the list is re-read from the database, so a failed request leaves
            // the cached items in place.
            commonTicketsProgressBar.setVisibility(View.GONE);
            if (getView() == null) return;
            commonTicketTypes = TicketType.getCommonItems(Database.getInstance(getActivity()).getReadableDatabase());
            showCommonTicketTypes();
        });
    }

    /**
     * Each ticket-type view is set to half of the screen width minus 60 px. On a 1080 px screen
     * that is (1080 - 60) / 2 = 510 px. Any exception, such as a missing view, is printed and the
     * widths stay as they are.
     */
    private void adjustItemWidths() {
        try {
            LinearLayout ticketTypesLayout = getView().findViewById(R.id.commonTicketTypesContainer);
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int marginSizeInPixels = 30 * 2;
            int availableWidth = screenWidth - marginSizeInPixels;
            int itemWidth = availableWidth / 2;
            for (int x = 0; x < ticketTypesLayout.getChildCount(); x++) {
                View view = ticketTypesLayout.getChildAt(x);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                params.width = itemWidth;
                view.setLayoutParams(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showCommonTicketTypes() {
        // getView() must be non-null here; the network callback checks it before calling.
        LinearLayout ticketTypesLayout = getView().findViewById(R.id.commonTicketTypesContainer);
        ticketTypesLayout.removeAllViews();
        int marginPixels = Utils.getPixels(getResources(), 6);
        for (int x = 0; x < commonTicketTypes.size(); x++) {
            TicketTypeRowViewHandler row = new TicketTypeRowViewHandler(getActivity(), null);
            row.setTicketType(commonTicketTypes.get(x));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, marginPixels, 0);
            // The index is copied into an effectively final local for the lambda. Each call
            // rebuilds every row, so each index matches the list in commonTicketTypes.
            int position = x;
            row.getView().setOnClickListener(view -> {
                TicketNewFragment ticketNewFragment = new TicketNewFragment();
                ticketNewFragment.setTicketType(commonTicketTypes.get(position));
                Utils.pushFragment(getActivity(), ticketNewFragment, R.id.fragmentLayout, true);
            });
            ticketTypesLayout.addView(row.getView(), params);
        }
        // The width pass is posted to the view's queue, so it runs after the rows just added are
        // in the layout.
        ticketTypesLayout.post(this::adjustItemWidths);
    }

    private void addContract() {
        ContractAddDialog contractAddDialog = new ContractAddDialog();
        // After a contract is added, the carousel re-reads contracts from the database and
        // recounts its pages.
        contractAddDialog.setOnAddContract(contract -> {
            updateCarousel();
        });
        contractAddDialog.show(getActivity().getSupportFragmentManager(), "");
    }

    /**
     * registerForActivityResult must be called before the fragment is created, which is why the
     * launcher is set up at field initialisation.
     */
    private ActivityResultLauncher<String[]> permissionsResultLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grantResults -> {
            if (grantResults.containsKey(Manifest.permission.POST_NOTIFICATIONS)) {
                boolean isGranted = grantResults.get(Manifest.permission.POST_NOTIFICATIONS);
            }
        });

    private void setupPermissions() {
        ArrayList<String> permissionsNeeded = new ArrayList<>();
        // Notification channels exist from API 26. Creating one whose id already exists does not
        // add a second channel, so repeating this on each resume leaves a single channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    getString(R.string.resource_default_notification_channel_id),
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(getString(R.string.app_name));
            NotificationManager notificationManager = getActivity().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions never add
        // it to the request.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        if (permissionsNeeded.size() > 0 && !werePermissionsAsked) {
            werePermissionsAsked = true;
            permissionsResultLauncher.launch(permissionsNeeded.toArray(new String[permissionsNeeded.size()]));
        }
    }
}
