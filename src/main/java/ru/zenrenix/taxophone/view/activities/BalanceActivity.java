/*
 * Shows the current client's bonus and cashless balances and, when there are several client
 * profiles, lets the user pick the active one. onCreate sets up the top bar and views, then loads
 * the client list from the server on an io thread and receives it on the main thread. onDataLoaded
 * fills the client list, both balance sections and the finish button, and swaps the progress bar
 * for the scroll view. Picking a list item selects that client and refills both sections. The
 * static entryMode, set before launch, decides whether the order menu returns to payment option
 * selection.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.orders.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;
import ru.zenrenix.taxophone.view.adapters.RadioButtonAdapter;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order.model.OrderSelectionState;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;

public class BalanceActivity extends RestartActivity {
    /**
     * Static and public, so it is shared by every instance and keeps its value after the screen
     * closes. Only the value 1 has an effect in applyEntryMode, and nothing here resets it.
     */
    public static int entryMode;
    /**
     * Holds the client-load subscription so onDestroy can clear it. That stops callbacks from
     * reaching views of a destroyed activity.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private TopBarView topBar;
    private RecyclerView clientTypesList;
    private RadioButtonAdapter clientTypeAdapter;

    private ProgressBar progressBar;
    private ScrollView scrollView;
    private TextView bonusTitle;
    private TextView bonusValue;
    private TextView bonusLeft;
    private TextView bonusMax;
    private ImageView bonusIcon;
    private TextView cashlessTitle;
    private TextView cashlessValue;
    private TextView cashlessLeft;
    private TextView cashlessAvailable;
    private TextView cashlessMinLimit;
    private TextView cashlessDefault;
    private ImageView cashlessIcon;

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void onFinishClick(View view) {
        finish();
    }

    /**
     * position indexes ClientManager's current list, and the adapter was given that same list in
     * updateClientTypes. If the list is null, no client is selected, but the change flags are
     * still set and both sections are still refilled.
     */
    private void onClientTypeSelected(int position) {
        AuthRepository.getInstance().setClientTypeChanged(true);
        List<ClientInfo> list = ClientManager.getInstance().getClients();
        if (list != null) ClientManager.getInstance().selectClient(list.get(position));
        CrewTypeManager.getInstance().setNeedsUpdate(true);
        // Redraws the radio buttons so the checked mark moves to the new selection.
        clientTypeAdapter.refresh();

        // Both sections are refilled because the cashless title and balance come from the newly
        // selected current client.
        fillBonusSection();
        fillCashlessSection();
    }

    private void setBonusVisibility(int visibility) {
        bonusTitle.setVisibility(visibility);
        bonusValue.setVisibility(visibility);
        bonusLeft.setVisibility(visibility);
        bonusMax.setVisibility(visibility);
        bonusIcon.setVisibility(visibility);
    }

    private void setCashlessVisibility(int visibility) {
        cashlessTitle.setVisibility(visibility);
        cashlessValue.setVisibility(visibility);
        cashlessLeft.setVisibility(visibility);
        cashlessAvailable.setVisibility(visibility);
        cashlessMinLimit.setVisibility(visibility);
        cashlessDefault.setVisibility(visibility);
        cashlessIcon.setVisibility(visibility);
    }

    /**
     * Runs at the end of onCreate, right after loadData only starts the request. So the order
     * state is switched before any data arrives, whether or not the load succeeds.
     */
    private void applyEntryMode() {
        switch (entryMode) {
            case 1:
                // Return the main menu to payment option selection
                OrderManager orderManager = OrderManager.getInstance();

                orderManager.setDisplayType(MainActivity.DisplayType.MENU_VIEW);
                orderManager.setListener(OrderSelectionState.SELECTING_PAYMENT_OPTIONS);
                break;
        }
    }

    /**
     * Must be called before start for the mode to apply to that launch, because onCreate reads
     * entryMode through applyEntryMode.
     */
    public static void setEntryMode(int mode) {
        entryMode = mode;
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, BalanceActivity.class));
    }

    /**
     * topBar is only set by setupTopBar, so the null check keeps this call harmless if it runs
     * before that.
     */
    private void updateTitle() {
        if (topBar != null) {
            topBar.setTitle(getString(R.string.activity_balance_title));
            topBar.refreshView();
        }
    }

    /**
     * The section shows only when the balance feature is enabled (a static check) and bonus is
     * enabled; otherwise all five views go GONE and nothing is filled. The left and max lines each
     * take visibility from their own flag. Their text is set only when the sum is non-empty, so a
     * visible line with an empty sum keeps whatever text it already had.
     */
    private void fillBonusSection() {
        boolean showBonusSection = PaymentManager.isBalanceEnabled() &&
                PaymentManager.getInstance().isBonusEnabled();

        setBonusVisibility(showBonusSection ? View.VISIBLE : View.GONE);
        if (!showBonusSection) return;

        bonusTitle.setText(R.string.activity_balance_bonus_title);
        bonusValue.setText(PaymentManager.getInstance().getBonusBalance());

        boolean showLeftBonus = PaymentManager.getInstance().shouldShowBonusLeft();
        bonusLeft.setVisibility(showLeftBonus ? View.VISIBLE : View.GONE);
        String bonusLeftSum = PaymentManager.getInstance().getBonusLeft();
        if (!TextUtils.isEmpty(bonusLeftSum))
            bonusLeft.setText(getString(R.string.activity_balance_bonus_left, bonusLeftSum));

        boolean showMaxBonus = PaymentManager.getInstance().shouldShowBonusMax();
        bonusMax.setVisibility(showMaxBonus ? View.VISIBLE : View.GONE);
        String bonusLimitSum = PaymentManager.getInstance().getBonusMax();
        if (!TextUtils.isEmpty(bonusLimitSum))
            bonusMax.setText(getString(R.string.activity_balance_bonus_max, bonusLimitSum));

        bonusIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_bonus));
    }

    /**
     * Mirrors the bonus section for cashless, with the current client's name as title. When amount
     * formatting is on, the value is the current client's balance passed through formatAmount;
     * with no current client, the value text is left unchanged. When formatting is off, it is
     * getCashlessBalance turned into a string.
     */
    private void fillCashlessSection() {
        boolean showCashlessSection = PaymentManager.isBalanceEnabled() &&
                PaymentManager.getInstance().isCashlessEnabled();

        setCashlessVisibility(showCashlessSection ? View.VISIBLE : View.GONE);
        if (!showCashlessSection) return;

        ClientInfo clientInfo = ClientManager.getInstance().getCurrentClient();
        if (clientInfo != null) {
            cashlessTitle.setText(clientInfo.getName());
        }

        if (SettingsManager.getInstance().shouldFormatAmounts()) {
            ClientInfo curClientInfo = ClientManager.getInstance().getCurrentClient();
            if (curClientInfo != null)
                cashlessValue.setText(PaymentManager.getInstance().formatAmount(curClientInfo.getBalance()));
        } else {
            cashlessValue.setText(String.valueOf(PaymentManager.getInstance().getCashlessBalance()));
        }

        boolean showLeftCashless = PaymentManager.getInstance().shouldShowCashlessLeft();
        cashlessLeft.setVisibility(showLeftCashless ? View.VISIBLE : View.GONE);
        String cashlessLeftSum = PaymentManager.getInstance().getCashlessLeft();
        if (!TextUtils.isEmpty(cashlessLeftSum))
            cashlessLeft.setText(getString(R.string.activity_balance_cashless_left, cashlessLeftSum));

        // The available line is hidden whenever the left line is shown, so at most one of the two
        // appears. For example, if both shouldShowCashlessLeft and shouldShowCashlessAvailable are
        // true, available goes GONE.
        boolean showMaxCashless = PaymentManager.getInstance().shouldShowCashlessAvailable()
                && !PaymentManager.getInstance().shouldShowCashlessLeft();
        cashlessAvailable.setVisibility(showMaxCashless ? View.VISIBLE : View.GONE);
        String cashlessAvailableSum = PaymentManager.getInstance().getCashlessAvailable();
        // The whole if/else is the body of this emptiness check. The string sum decides whether
        // any text is set. When formatting is on, the text shows the numeric amount through
        // formatAmount instead of that string.
        if (!TextUtils.isEmpty(cashlessAvailableSum))
            if (SettingsManager.getInstance().shouldFormatAmounts()) {
                String cashlessCurNorAvailableSum =
                        PaymentManager.getInstance().formatAmount(PaymentManager.getInstance().getCashlessAvailableAmount());
                cashlessAvailable.setText(getString(R.string.activity_balance_cashless_available,
                        cashlessCurNorAvailableSum));
            } else {
                cashlessAvailable.setText(getString(R.string.activity_balance_cashless_available,
                        cashlessAvailableSum));
            }

        // Same pattern as the available line, but visibility depends only on its own flag. The
        // non-empty string check gates the text, and with formatting on the numeric min-limit
        // amount is formatted instead.
        boolean showMinCashless = PaymentManager.getInstance().shouldShowCashlessMinLimit();
        cashlessMinLimit.setVisibility(showMinCashless ? View.VISIBLE : View.GONE);
        String cashlessMinLimitSum = PaymentManager.getInstance().getCashlessMinLimit();
        if (!TextUtils.isEmpty(cashlessMinLimitSum))
            if (SettingsManager.getInstance().shouldFormatAmounts()) {
                String cashlessCurNorMinLimitSum =
                        PaymentManager.getInstance().formatAmount(PaymentManager.getInstance().getCashlessMinLimitAmount());
                cashlessMinLimit.setText(getString(R.string.activity_balance_cashless_min_limit,
                        cashlessCurNorMinLimitSum));
            } else {
                cashlessMinLimit.setText(getString(R.string.activity_balance_cashless_min_limit,
                        cashlessMinLimitSum));
            }

        cashlessDefault.setText(R.string.activity_balance_cashless_default);

        // The default label text is always set, and only its visibility depends on whether
        // cashless is the default payment.
        boolean showDefaultSign = PaymentManager.getInstance().isCashlessDefault();
        cashlessDefault.setVisibility(showDefaultSign ? View.VISIBLE : View.GONE);
        cashlessIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_beznal));
    }

    /**
     * The list is shown only when ClientManager reports several clients. If getClients returns
     * null at that point, the list is still made visible but keeps its earlier items.
     */
    private void updateClientTypes() {
        if (ClientManager.getInstance().hasMultipleClients()) {
            List<ClientInfo> clientTypes = ClientManager.getInstance().getClients();
            if (clientTypes != null) {
                clientTypeAdapter.setItems(clientTypes);
                clientTypeAdapter.refresh();
            }
            clientTypesList.setVisibility(View.VISIBLE);
        } else {
            clientTypesList.setVisibility(View.GONE);
        }
    }

    private void setupTopBar() {
        topBar = findViewById(R.id.top_bar_view);
        topBar.setShouldShowTitle(true);
        topBar.setBackButtonState(true, false);
        topBar.setBackgroundType(ThemeColor.SECONDARY_ACCENT);
        updateTitle();
        topBar.setClickListener(this::onBackClick);
    }

    /**
     * Loads on the io scheduler and delivers to the main thread, because the callbacks touch
     * views. On error it logs, shows a short toast and leaves the screen, the same outcome as a
     * null result in onDataLoaded.
     */
    private void loadData() {
        io.reactivex.disposables.Disposable disposable = ClientManager.getInstance().loadClientsFromServer()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDataLoaded, e -> {
                    Logger.getInstance().logException(e);
                    Toast.makeText(this, R.string.activity_balance_error, Toast.LENGTH_SHORT).show();
                    onBackPressed();
                });

        disposables.add(disposable);
    }

    /**
     * Counts the list passed from the load rather than calling hasMultipleClients. A list of two
     * or more shows the button, which closes the screen; a single client or null hides it.
     */
    private void updateFinishButton(List<ClientInfo> clientTypes) {
        FooterButtonView btnFinish = findViewById(R.id.balance_finish_button);
        int visibility = View.GONE;

        if (clientTypes != null && clientTypes.size() > 1) {
            btnFinish.setText(R.string.fragment_referral_code_checked_button);
            btnFinish.setOnClickListener(this::onFinishClick);
            visibility = View.VISIBLE;
        }

        btnFinish.setVisibility(visibility);
    }

    /**
     * The adapter reports the clicked position, which onClientTypeSelected uses as an index into
     * the client list.
     */
    private void setupClientTypesList() {
        clientTypesList = findViewById(R.id.list_client_types);
        clientTypeAdapter = new RadioButtonAdapter(this);
        clientTypeAdapter.setOnItemClickListener(this::onClientTypeSelected);
        clientTypesList.setAdapter(clientTypeAdapter);
        clientTypesList.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Must run before any load callback, because the fill methods dereference these fields without
     * null checks.
     */
    private void bindViews() {
        progressBar = findViewById(R.id.balance_progress);
        scrollView = findViewById(R.id.balance_scroll);
        bonusTitle = findViewById(R.id.balance_bonus_title);
        bonusValue = findViewById(R.id.balance_bonus_value);
        bonusLeft = findViewById(R.id.balance_bonus_left);
        bonusMax = findViewById(R.id.balance_bonus_max);
        bonusIcon = findViewById(R.id.balance_bonus_icon);
        cashlessTitle = findViewById(R.id.balance_cashless_title);
        cashlessValue = findViewById(R.id.balance_cashless_value);
        cashlessLeft = findViewById(R.id.balance_cashless_left);
        cashlessAvailable = findViewById(R.id.balance_cashless_available);
        cashlessMinLimit = findViewById(R.id.balance_cashless_min_limit);
        cashlessDefault = findViewById(R.id.balance_cashless_default);
        cashlessIcon = findViewById(R.id.balance_cashless_icon);
        setupClientTypesList();
    }

    /**
     * Declared with throws Exception to match the RxJava success consumer it is passed as. A
     * non-null list, even an empty one, takes the success path.
     */
    private void onDataLoaded(List<ClientInfo> clientTypes) throws Exception {
        if (clientTypes != null) {
            updateClientTypes();
            fillBonusSection();
            fillCashlessSection();
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            updateFinishButton(clientTypes);
        } else {
            Toast.makeText(this, R.string.activity_balance_error, Toast.LENGTH_SHORT).show();
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before setupTopBar and bindViews, since both look up views in
        // this layout. Those lookups must in turn precede loadData, whose callbacks use the bound
        // views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);
        setupTopBar();
        bindViews();
        loadData();
        applyEntryMode();
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so a load still in flight cannot deliver into this
        // destroyed activity.
        disposables.clear();
        super.onDestroy();
    }
}
