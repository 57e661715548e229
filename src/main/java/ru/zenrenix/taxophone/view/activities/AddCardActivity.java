/*
 * Lets the user bind a payment card, picking on create between a web-form flow and an in-app form
 * according to PaymentManager's payment mode. In the web-form flow an all-empty CardForGate goes
 * to requestCardInfo, and a returned CardForGate's authorization path is handed to a WebFragment.
 * In the in-app flow AddCardFragment reports each field through listener callbacks, and the footer
 * or the fragment's submit sends them. The reply then finishes with RESULT_OK, opens web
 * authorization, or opens a CardAuthDialog whose code goes to bindCard. Every Rx call runs on the
 * io scheduler, delivers on the main thread and is kept in one CompositeDisposable that onDestroy
 * clears.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentModel;
import ru.zenrenix.taxophone.provider.payment_provider.models.SavedCard;
import ru.zenrenix.taxophone.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.fragments.AddCardFragment;
import ru.zenrenix.taxophone.fragments.WebFragment;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;

public class AddCardActivity extends RestartActivity implements WebFragment.WebPageListener, AddCardFragment.Listener, CardAuthDialog.CardAuthListener {

    private FooterButtonView addCardButton;
    private AddCardFragment cardInputFragment;
    private WebFragment webAuthFragment;
    /**
     * Holds every subscription started here so that onDestroy can cancel replies still pending for
     * this activity.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * The card request last sent or last returned by the server. It is set by createEmptyCard,
     * submitCardData and onCardStatus, and read by authorizeCard and onBackPressed.
     */
    private CardForGate cardForGate;

    /**
     * These four fields hold the latest text reported by AddCardFragment and stay null until the
     * first change; TextUtils.isEmpty treats null as empty in submitCardData.
     */
    private String cardNumber;
    private String cardOwner;
    private String cardExpiration;
    private String cardCvv;

    /**
     * The caller gets the outcome in onActivityResult under request code 421. RESULT_OK is set
     * only by finishWithSuccess; the error paths finish without a result, which Android reports as
     * RESULT_CANCELED.
     */
    public static void startForResult(Activity activity) {
        Intent intent = new Intent(activity, AddCardActivity.class);
        activity.startActivityForResult(intent, 421);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);
        setupTopBar();
        setupAddButton();
        // Must run after setupAddButton, because both flows change addCardButton: showCardInput
        // makes it visible and showWebAuth hides it.
        checkExistingCard();
    }

    /**
     * The two checks are independent ifs, so if both modes were reported both flows would start.
     * If neither is reported, the layout stays as inflated and no fragment is shown.
     */
    private void checkExistingCard() {
        if (PaymentManager.getInstance().isWebformPayment()) {
            createEmptyCard();
        }
        if (PaymentManager.getInstance().isApplicationPayment()) {
            showCardInput();
        }
    }

    private void createEmptyCard() {
        // Only a CardForGate reply to this all-empty request is acted on, in onPaymentModelLoaded.
        cardForGate = new CardForGate("", "", "", "");
        io.reactivex.disposables.Disposable selectedCard = PaymentManager.getInstance()
                .requestCardInfo(cardForGate)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentModelLoaded, this::onLoadError);
        disposables.add(selectedCard);
    }

    /**
     * Any other model type is ignored, so the progress bar stays visible until a later callback
     * hides it.
     */
    private void onPaymentModelLoaded(PaymentModel paymentModel) throws Exception {
        if (paymentModel instanceof CardForGate) {
            PaymentManager.getInstance().setClientId(((CardForGate) paymentModel).getAuthorizationPath());
            showWebAuth((CardForGate) paymentModel);
        }
    }

    private void setupAddButton() {
        addCardButton = findViewById(R.id.add_card_button);
        setupFooterText();
        // Both this click and the fragment's onSubmit end in submitCardData.
        addCardButton.setClickListener(this::onFooterClick);
    }

    private void setupFooterText() {
        if (addCardButton != null) {
            addCardButton.setText(R.string.fragment_add_card_button_text);
        }
    }

    private void onFooterClick(View view) {
        submitCardData();
    }

    @Override
    protected void onDestroy() {
        if (disposables != null) {
            disposables.clear();
        }
        super.onDestroy();
    }

    /**
     * In any other mode, back is consumed and the screen stays open.
     */
    @Override
    public void onBackPressed() {
        // With web form payment or pending web authorization the screen closes as successful
        if (PaymentManager.getInstance().isWebformPayment()
                || cardForGate != null && cardForGate.requiresWebAuthorization()) {
            finishWithSuccess();
            return;
        }

        if (PaymentManager.getInstance().isApplicationPayment()) {
            super.onBackPressed();
        }
    }

    private void submitCardData() {
        // Only emptiness is checked here. If any field is missing, a toast is shown and nothing is
        // sent.
        if (TextUtils.isEmpty(cardNumber) || TextUtils.isEmpty(cardOwner) || TextUtils.isEmpty(cardExpiration) || TextUtils.isEmpty(cardCvv)) {
            Toast.makeText(this, R.string.activity_add_card_need_to_fill_warning, Toast.LENGTH_LONG).show();
            return;
        }
        // Disables the fields and puts the footer into progress. onSubmitError and
        // showAppAuthDialog undo this with setProgress(true).
        setProgress(false);
        cardForGate = new CardForGate(cardNumber, cardOwner, cardExpiration, cardCvv);
        io.reactivex.disposables.Disposable disposable = PaymentManager.getInstance()
                .requestCardInfo(cardForGate)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onCardStatus, this::onSubmitError);
        disposables.add(disposable);
    }

    private void hideProgressBar() {
        findViewById(R.id.add_card_progress).setVisibility(View.GONE);
    }

    /**
     * Sends the cardForGate last stored by onCardStatus together with the dialog code. Success
     * ends with RESULT_OK, and failure logs, shows a toast and closes the screen.
     */
    private void authorizeCard(String code) {
        io.reactivex.disposables.Disposable disposable = PaymentManager.getInstance()
                .bindCard(cardForGate, code)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onCardAdded, this::onAddCardError);
        disposables.add(disposable);
    }

    private void onCardAdded(SavedCard savedCard) throws Exception {
        finishWithSuccess();
    }

    private void finishWithSuccess() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * The argument means input enabled: true enables the fields and stops the footer progress,
     * false does the opposite. In the web flow cardInputFragment is null, so only the button
     * changes.
     */
    private void setProgress(boolean enableInput) {
        if (cardInputFragment != null) {
            cardInputFragment.setFieldsEnabled(enableInput);
        }
        addCardButton.setInProgress(!enableInput);
    }

    private void setupTopBar() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setClickListener(this::onTopBarBackClick);
        topBarView.setBackButtonState(true, false);
        topBarView.setTitle(getString(R.string.fragment_add_card_button_text));
        topBarView.setTitleLargeStyle();
        topBarView.setShouldShowTitle(true);
        topBarView.setBackgroundType(ThemeColor.WHITE);
        topBarView.setBackBackgroundType(ThemeColor.WHITE);
        topBarView.refreshView();
    }

    private void onTopBarBackClick(View view) {
        onBackPressed();
    }

    /**
     * Finishes without setResult, so the caller sees RESULT_CANCELED.
     */
    private void showErrorAndFinish() {
        Toast.makeText(this, R.string.activity_add_card_error, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onPageLoaded() {
        hideProgressBar();
    }

    /**
     * The no-argument callback comes from WebFragment, and the Throwable overload comes from
     * createEmptyCard. Both close the screen through showErrorAndFinish.
     */
    @Override
    public void onLoadError() {
        showErrorAndFinish();
    }

    @Override
    public void onSubmit() {
        submitCardData();
    }

    // AddCardFragment.Listener

    @Override
    public void onNumberChanged(String number) {
        cardNumber = number;
    }

    @Override
    public void onOwnerChanged(String owner) {
        cardOwner = owner;
    }

    @Override
    public void onExpirationChanged(String expiration) {
        cardExpiration = expiration;
    }

    @Override
    public void onCvvChanged(String cvv) {
        cardCvv = cvv;
    }

    private void onAddCardError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
        showErrorAndFinish();
    }

    /**
     * Unlike the other error handlers, this one keeps the screen open and re-enables input so the
     * user can retry.
     */
    private void onSubmitError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
        setProgress(true);
        Toast.makeText(this, R.string.activity_add_card_error, Toast.LENGTH_LONG).show();
    }

    private void onLoadError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
        showErrorAndFinish();
    }

    /**
     * A SavedCard means the card was bound with no further step. If both authorization flags are
     * set on a CardForGate, web authorization is chosen. If neither is set, nothing happens and
     * the form stays disabled with the footer in progress.
     */
    private void onCardStatus(PaymentModel paymentModel) throws Exception {
        if (paymentModel instanceof SavedCard) {
            finishWithSuccess();
        } else if (paymentModel instanceof CardForGate) {
            cardForGate = (CardForGate) paymentModel;
            if (cardForGate.requiresWebAuthorization()) {
                showWebAuth(cardForGate);
            } else if (cardForGate.requiresAppAuthorization()) {
                showAppAuthDialog();
            }
        }
    }

    private void showCardInput() {
        hideProgressBar();
        addCardButton.setVisibility(View.VISIBLE);
        // The fragment is created once and reused on later calls.
        if (cardInputFragment == null) {
            cardInputFragment = new AddCardFragment();
            cardInputFragment.setListener(this);
        }
        replaceFragment(R.id.add_card_container, cardInputFragment, false);
    }

    /**
     * The parameter shadows the field of the same name. The fragment is created and attached
     * before the canShowFragment check, so a later call can reuse it even when this call returns
     * without placing it.
     */
    private void showWebAuth(CardForGate cardForGate) {
        PaymentManager.getInstance().setClientId(cardForGate.getAuthorizationPath());
        addCardButton.setVisibility(View.GONE);
        if (webAuthFragment == null) {
            webAuthFragment = new WebFragment();
            webAuthFragment.attachTo(this);
        }
        if (!canShowFragment()) {
            return;
        }
        replaceFragment(R.id.add_card_container, webAuthFragment, false);
    }

    private void showAppAuthDialog() {
        // Input is re-enabled before the dialog opens, so cancelling it, which onCancelled
        // ignores, leaves the form usable.
        setProgress(true);
        CardAuthDialog dialog = new CardAuthDialog();
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
    }

    @Override
    public void onCancelled() {
        // Ignore
    }

    @Override
    public void onCodeSubmitted(String code) {
        authorizeCard(code);
    }
}
