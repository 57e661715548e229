/*
 * Base activity that wraps each subclass's screen in a shared side drawer, with a navigation menu,
 * a tappable company logo that opens the drawer, and a hidden tap sequence that turns logging on.
 * Subclasses call setupLayout with their own content layout, which inflates the shared frame,
 * places their layout inside it and then wires the drawer. Menu visibility, titles and enabled
 * states are recomputed from the app's singleton managers on every resume and every drawer
 * opening. The mode set with setMode decides which items are locked while a screen is active, and
 * selecting any item launches its screen and closes the drawer.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.navigation.NavigationView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.guide.GuideManager;
import ru.zenrenix.taxophone.integration.IntegrationManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.news.NewsManager;
import ru.zenrenix.taxophone.officeinfo.OfficeInfoRepository;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.tracking.TrackingFacade;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCompany;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGeoObject;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.activities.AboutCompanyActivity;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.BalanceActivity;
import ru.zenrenix.taxophone.view.activities.BundlesHistoryActivity;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;
import ru.zenrenix.taxophone.view.activities.GuidesActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.NewsActivity;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeEnterActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeSharingActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectLangActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

public class MenuActivity extends LocaleActivity {
    /**
     * Chooses which extra enable/disable rules updateMenuItems applies: the main screen or the
     * crew-selection screen.
     */
    public enum MenuMode {
        MAIN_ACTIVITY,
        SELECT_CREW_ACTIVITY
    }

    /**
     * Null until a subclass calls setMode; while null, updateMenuItems skips the mode-specific
     * enabling rules.
     */
    private MenuMode currentMode;
    /**
     * Kept so the previous countdown toast can be cancelled before the next one shows, which stops
     * toasts from queuing up during rapid taps.
     */
    private Toast loggingToast;
    /**
     * Looked up again from the news item's action view on every menu refresh, so it is null before
     * the first refresh.
     */
    private TextView newsBadgeView;

    private MenuItem cityMenuItem;
    private MenuItem companyMenuItem;
    private MenuItem userMenuItem;
    private NavigationView navigationView;

    /**
     * Countdown for the hidden logging gesture; updateMenuItems resets it to 20, so all the taps
     * have to happen within one opening of the drawer.
     */
    private int loggingClicksLeft = 20;
    /**
     * Subclasses clear this to stop a logo tap from opening the drawer; it has no effect on swipe
     * gestures.
     */
    protected boolean drawerMenuEnabled = true;
    protected DrawerLayout drawerLayout;
    protected ConstraintLayout taxiCompanyLogo;

    /**
     * The balance item is shown only when the current client profile can be selected and payments
     * run in live mode.
     */
    private boolean isBalanceAvailable() {
        if (!ClientManager.getInstance().isClientSelectable()) {
            return false;
        }

        return PaymentManager.getInstance().isLiveMode();
    }

    @SuppressLint("StringFormatInvalid")
    private void setupLoggingButton(View headerView) {
        ImageView loggingButton = headerView.findViewById(R.id.menu_logging_button);
        loggingButton.setOnClickListener(this::onLoggingButtonClick);
    }

    // Logging is switched on after a series of taps on the header button
    private void onLoggingButtonClick(View view) {
        if (Logger.getInstance().isEnabled()) return;

        if (loggingToast != null) loggingToast.cancel();

        // Trace from 20: taps 1–10 (values 20..11) show nothing, taps 11–20 show the remaining
        // count 10..1, and tap 21 (value 0) enables logging; after that the early return above
        // ignores further taps.
        if (loggingClicksLeft > 0 && loggingClicksLeft <= 10) {
            loggingToast = Toast.makeText(this, getString(R.string.menu_activity_logging_enabling_clicks, loggingClicksLeft), Toast.LENGTH_SHORT);
            loggingToast.show();
        } else if (loggingClicksLeft == 0) {
            loggingToast = Toast.makeText(this, R.string.menu_activity_logging_enabled_msg, Toast.LENGTH_LONG);
            loggingToast.show();

            Logger.getInstance().setEnabled(true);
        }

        // Decremented on every tap, so once logging is enabled the value goes negative and no
        // branch matches until the next reset.
        loggingClicksLeft--;
    }

    /**
     * Badge rules: zero unread hides it, 1–99 shows the exact number, and 100 or more is capped at
     * "99+"; a negative count leaves the badge as it was.
     */
    private void updateNewsBadge() {
        String groupName = VtmGroupManager.getInstance().getCheckedGroupName();
        long unreadCount = NewsManager.getInstance().getUnreadCount(groupName);

        if (unreadCount == 0) {
            newsBadgeView.setVisibility(View.GONE);
        } else if (unreadCount > 0 && unreadCount < 100) {
            newsBadgeView.setVisibility(View.VISIBLE);
            newsBadgeView.setText(String.valueOf(unreadCount));
        } else if (unreadCount >= 100) {
            newsBadgeView.setVisibility(View.VISIBLE);
            newsBadgeView.setText("99+");
        }
    }

    /**
     * Must run before setupDrawer, because the drawer and navigation views belong to the shared
     * activity_menu layout set here.
     */
    private void inflateContent(int resourceId) {
        setContentView(R.layout.activity_menu);

        LayoutInflater inflater = getLayoutInflater();
        LinearLayout contentContainer = findViewById(R.id.content_container);
        // Inflating with a parent attaches the subclass layout to the container and returns the
        // container, so the lookups below search everything placed inside it.
        View contentView = inflater.inflate(resourceId, contentContainer);

        View taxiCompanyLogoClickable = contentView.findViewById(R.id.taxi_company_logo_clickable);

        taxiCompanyLogo = contentView.findViewById(R.id.taxi_company_logo);

        // getIdentifier returns 0 when no drawable named icon_menu is bundled; that choice picks a
        // custom logo or the tinted standard menu icon.
        int resId = getResources().getIdentifier("icon_menu", "drawable", getPackageName());
        ImageView logoImageView = contentView.findViewById(R.id.taxi_company_logo_image);

        if (resId != 0) {
            // A custom logo is drawn without the clickable background or padding and scaled to a
            // square whose side is the extra_extra_large_margin dimension.
            taxiCompanyLogoClickable.setBackgroundResource(0);

            int width = (int) getResources().getDimension(R.dimen.extra_extra_large_margin);

            logoImageView.setPadding(0, 0, 0, 0);
            Glide.with(this)
                    .load(resId)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(width, width)
                    .into(logoImageView);

        } else {
            int crewIconPadding = (int) getResources().getDimension(R.dimen.smallest_margin);
            logoImageView.setPadding(crewIconPadding, crewIconPadding, crewIconPadding, crewIconPadding);
            logoImageView.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.icon_menu_standard, R.color.map_buttons_color));
        }
        taxiCompanyLogoClickable.setOnClickListener(this::onLogoClick);
    }

    private void onLogoClick(View view) {
        if (drawerMenuEnabled) {
            openDrawer();
        }
    }

    /**
     * The hook runs here before the drawer opens, and the drawer listener calls it again once
     * opening completes, so overrides must tolerate being called twice for one logo tap.
     */
    private void openDrawer() {
        onDrawerOpened();
        if (drawerLayout != null) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * setupDrawerListener dereferences drawerLayout without a null check, so the shared layout
     * must contain drawer_layout; the navigation parts are wired only when nav_view exists.
     */
    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);

        setupDrawerListener();

        navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            setupNavigationHeader();
            setupNavigationListener();
        }
    }

    private void setupNavigationListener() {
        navigationView.setNavigationItemSelectedListener(this::onNavItemSelected);
    }

    private void setupNavigationHeader() {
        // The header image and the hidden logging button are set up only when an ic_launcher
        // drawable resolves; otherwise the header keeps its layout defaults and logging cannot be
        // enabled by tapping.
        final int resId = getResources().getIdentifier("ic_launcher", "drawable", getPackageName());

        if (resId != 0) {

            final View headerView = navigationView.getHeaderView(0);
            ImageView logoImageView = headerView.findViewById(R.id.menu_header_icon);

            Glide.with(this)
                    .asBitmap()
                    .load(resId)
                    .centerCrop()
                    .apply(new RequestOptions().centerInside())
                    .into(logoImageView);

            setupLoggingButton(headerView);
        }

        Menu menu = navigationView.getMenu();

        // Cached because updateMenuItems rewrites these titles on every refresh; they stay null
        // when there is no navigation view, which is why that method returns early in that case.
        cityMenuItem = menu.findItem(R.id.nav_item_city);
        companyMenuItem = menu.findItem(R.id.nav_item_company);
        userMenuItem = menu.findItem(R.id.nav_item_user);
    }

    /**
     * Returning true tells the NavigationView that the selection was handled.
     */
    private boolean onNavItemSelected(MenuItem item) {
        navigateToItem(item);
        return true;
    }

    private void setupDrawerListener() {
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View view) {
                // Refreshing on each opening keeps the items in line with auth, order and client
                // state that may have changed while the drawer was closed, and it also resets the
                // logging tap countdown.
                MenuActivity.this.updateMenuItems();
                MenuActivity.this.onDrawerOpened();
            }

            @Override
            public void onDrawerClosed(View view) {
                MenuActivity.this.onDrawerClosed();
            }

            @Override
            public void onDrawerStateChanged(int i) {

            }

            @Override
            public void onDrawerSlide(View view, float v) {

            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    private void navigateToItem(MenuItem item) {
        // Most branches record an analytics event before launching the target screen; any
        // unrecognised item id falls back to the main screen.
        switch (item.getItemId()) {
            case R.id.nav_item_orders_history:
                TrackingFacade.getInstance().trackOrdersHistoryClick();
                OrdersHistoryActivity.launch(this);
                break;

            case R.id.nav_item_bundles_history:
                // Checked again at tap time, because the item's visibility was computed at the
                // last refresh and the client may have changed since.
                if (isBundlesHistoryAvailable()) {
                    BundlesHistoryActivity.start(this);
                }
                break;

            case R.id.menu_item_tariffs:
                TrackingFacade.getInstance().trackTariffsClick();
                TariffsActivity.launch(this);
                break;

            case R.id.nav_item_guide:
                TrackingFacade.getInstance().trackGuideClick();
                GuidesActivity.start(this);
                break;

            case R.id.nav_item_news:
                TrackingFacade.getInstance().trackNewsClick();
                NewsActivity.start(this);
                break;

            case R.id.nav_item_balance:
                TrackingFacade.getInstance().trackBalanceClick();
                // The entry mode is a static setting on BalanceActivity, so it has to be set
                // before start for the launched screen to see it.
                BalanceActivity.setEntryMode(0);
                BalanceActivity.start(this);
                break;

            case R.id.nav_item_about:
                AboutCompanyActivity.start(this);
                break;

            case R.id.nav_item_city:
                TrackingFacade.getInstance().trackCityClick();
                SelectCityActivity.startWithFlagEnabled(this);
                break;

            case R.id.nav_item_company:
                TrackingFacade.getInstance().trackCompanyClick();

                // When the checked city maps to a single company group, the company screen opens
                // directly; otherwise the user picks a company in the current city.
                if (VtmGroupManager.getInstance().hasUniqueGroupForCheckedItem()) {
                    TaxiCompanyActivity.openWithoutCompany(this);
                } else {
                    SelectVtmActivity.startWithCurrentCity(this);
                }
                break;

            case R.id.nav_item_lang:
                TrackingFacade.getInstance().trackLangClick();
                SelectLangActivity.start(this);
                break;

            case R.id.nav_item_user:
                AuthActivity.start(this);
                break;

            case R.id.nav_item_enter_code:
                TrackingFacade.getInstance().trackEnterCodeClick();
                ReferralCodeEnterActivity.start(this);
                break;

            case R.id.nav_item_my_code:
                TrackingFacade.getInstance().trackMyCodeClick();
                ReferralCodeSharingActivity.start(this);
                break;

            case R.id.nav_item_favorite_addresses:
                TrackingFacade.getInstance().trackFavoriteAddressesClick();
                FavoriteAddressActivity.launch(this);
                break;

            default:
                MainActivity.start(this);
        }

        // Runs for every selection, the fallback included, so the drawer is never left open behind
        // the launched screen.
        closeDrawer();
    }

    protected boolean isBundlesHistoryAvailable() {
        ClientInfo currentClient = ClientManager.getInstance().getCurrentClient();
        return currentClient != null && currentClient.isCanUseSpecialTransport();
    }

    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    @Override
    protected void onResume() {
        // Refreshed on resume so returning from a launched screen such as login or city choice
        // shows the new state without reopening the drawer.
        super.onResume();
        updateMenuItems();
    }

    /**
     * Recomputes visibility, titles and enabled state of every item from the singleton managers;
     * titles are set from string resources each time, so they follow the activity's current
     * locale.
     */
    private void updateMenuItems() {
        if (navigationView == null) {
            return;
        }

        boolean isVTMAvailable = VtmGroupManager.getInstance().hasItems();
        boolean isUserLoggedIn = AuthRepository.getInstance().hasToken();
        boolean isCurrentProfileProduction = ClientManager.getInstance().isClientSelectable();

        ClientInfo currentClient = ClientManager.getInstance().getCurrentClient();
        boolean isPromoAvailable = currentClient != null && currentClient.isCanUsePromoCodes();
        boolean isReferralAvailable = currentClient != null && currentClient.isCanUseReferralCodes();

        boolean isTestBuild = IntegrationManager.getInstance().isTestBuild();

        boolean isMapAvailable = IntegrationManager.getInstance().isMapAvailable();
        boolean isCrewPresent = OrderManager.getInstance().hasOrder();

        Menu menu = navigationView.getMenu();

        userMenuItem.setTitle(R.string.menu_top_item_user_anon);

        MenuItem langItem = menu.findItem(R.id.nav_item_lang);
        langItem.setTitle(R.string.menu_item_lang);
        // The language item stays disabled while an order exists.
        langItem.setEnabled(!isCrewPresent);

        MenuItem ordersHistoryItem = menu.findItem(R.id.nav_item_orders_history);
        ordersHistoryItem.setTitle(R.string.activity_orders_history_title_list_view);

        MenuItem bundlesHistoryItem = menu.findItem(R.id.nav_item_bundles_history);
        bundlesHistoryItem.setVisible(isBundlesHistoryAvailable());
        bundlesHistoryItem.setTitle(R.string.bundles_history_menu_title);

        MenuItem favoriteAddressesItem = menu.findItem(R.id.nav_item_favorite_addresses);
        favoriteAddressesItem.setTitle(R.string.menu_item_favorite_addresses);

        ordersHistoryItem = menu.findItem(R.id.nav_item_orders_history);
        ordersHistoryItem.setTitle(R.string.activity_orders_history_title_list_view);

        MenuItem tariffsItem = menu.findItem(R.id.menu_item_tariffs);
        tariffsItem.setTitle(R.string.menu_item_tariffs);

        VtmCompany vtmCompany = VtmGroupManager.getInstance().findCheckedGroup();
        // The tariffs item shows only when the office info holds non-empty tariff text for the
        // checked company group, which may be null.
        tariffsItem.setVisible(!TextUtils.isEmpty(OfficeInfoRepository.getInstance().getTariffs(vtmCompany)));

        MenuItem cityItem = menu.findItem(R.id.nav_item_city);
        cityItem.setVisible(isVTMAvailable);

        MenuItem newsItem = menu.findItem(R.id.nav_item_news);
        newsBadgeView = newsItem.getActionView().findViewById(R.id.unread_new_textview);

        // The unread count is read only for logged-in users; for others the badge is left as is,
        // since the item is hidden below.
        if (isUserLoggedIn) {
            updateNewsBadge();
        }

        newsItem.setVisible(isUserLoggedIn);
        newsItem.setTitle(R.string.menu_item_news);

        MenuItem balanceItem = menu.findItem(R.id.nav_item_balance);
        balanceItem.setVisible(isBalanceAvailable());
        balanceItem.setTitle(R.string.menu_item_balance);

        MenuItem enterReferralItem = menu.findItem(R.id.nav_item_enter_code);
        // Shown when promo codes are allowed, or when referral codes are allowed outside a test
        // build; for example, a client with referral only in a test build gets no entry item.
        enterReferralItem.setVisible(isPromoAvailable || (isReferralAvailable && !isTestBuild));
        enterReferralItem.setTitle(R.string.menu_bottom_item_enter_code);

        MenuItem shareReferralItem = menu.findItem(R.id.nav_item_my_code);
        // Sharing needs all three: referral permission, a selectable client profile and an
        // available map.
        shareReferralItem.setVisible(isReferralAvailable && isCurrentProfileProduction && isMapAvailable);
        shareReferralItem.setTitle(R.string.menu_bottom_item_my_code);

        MenuItem guideItem = menu.findItem(R.id.nav_item_guide);
        guideItem.setTitle(R.string.menu_bottom_item_guide);
        guideItem.setVisible(GuideManager.getInstance().hasGuideScreens());

        MenuItem aboutItem = menu.findItem(R.id.nav_item_about);
        aboutItem.setVisible(true);
        aboutItem.setTitle(R.string.activity_about_company_title);

        VtmGeoObject vtmGeoObject = VtmGroupManager.getInstance().findCheckedItem();

        // City and company titles are replaced only when a checked item exists; otherwise they
        // keep whatever title they last had.
        if (vtmGeoObject != null) {
            cityMenuItem.setTitle(vtmGeoObject.getName());
        }

        vtmCompany = VtmGroupManager.getInstance().findCheckedGroup();

        if (vtmCompany != null) {
            companyMenuItem.setTitle(vtmCompany.getName());
        }

        String deviceId = AuthRepository.getInstance().getDeviceId();
        String phone = AuthRepository.getInstance().getPhone();

        // Two lines with device id and phone are shown only for a logged-in user for whom at least
        // one of them is non-empty; everyone else sees the anonymous title.
        if (isUserLoggedIn && (!TextUtils.isEmpty(deviceId) || !TextUtils.isEmpty(phone))) {
            userMenuItem.setTitle(deviceId + "\n" + phone);
        } else {
            userMenuItem.setTitle(R.string.menu_top_item_user_anon);
        }

        // Resets the hidden logging countdown on every refresh.
        loggingClicksLeft = 20;

        if (currentMode == null) {
            return;
        }

        switch (currentMode) {
            case MAIN_ACTIVITY:
                // On the main screen, a logged-in user cannot switch accounts while orders exist;
                // a user without a token can always open the login screen.
                if (AuthRepository.getInstance().hasToken()) {
                    userMenuItem.setEnabled(!OrderManager.getInstance().hasOrders());
                } else {
                    userMenuItem.setEnabled(true);
                }

                break;

            // While crews are being selected, account switching and code entry are locked, and
            // company and city can change only once VIP data has loaded; the city item is disabled
            // only if it is visible.
            case SELECT_CREW_ACTIVITY:
                userMenuItem.setEnabled(false);

                if (enterReferralItem.isVisible()) {
                    enterReferralItem.setEnabled(false);
                }

                if (OrderManager.getInstance().isVipLoaded()) {
                    companyMenuItem.setEnabled(true);
                    cityItem.setEnabled(true);
                } else {
                    companyMenuItem.setEnabled(false);

                    if (cityItem.isVisible()) {
                        cityItem.setEnabled(false);
                    }
                }
                break;
        }
    }

    /**
     * Entry point that subclasses call with their content layout; lockDrawerMenu, unlockDrawerMenu
     * and the drawer listener all depend on the drawer found here.
     */
    protected void setupLayout(int contentLayoutId) {
        inflateContent(contentLayoutId);
        setupDrawer();
    }

    /**
     * Empty hook that subclasses override to react when the drawer finishes closing.
     */
    protected void onDrawerClosed() {

    }

    /**
     * Empty hook that subclasses override; it is called from both openDrawer and the drawer
     * listener.
     */
    protected void onDrawerOpened() {

    }

    /**
     * Affects the next updateMenuItems run, not items that are already displayed.
     */
    protected void setMode(MenuMode mode) {
        currentMode = mode;
    }

    @Keep
    public void lockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Keep
    public void unlockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
}
