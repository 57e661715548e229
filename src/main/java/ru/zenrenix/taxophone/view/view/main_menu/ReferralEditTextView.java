/*
 * Shows a referral or promo code field whose user edits are pushed into a processor and checked
 * remotely after a pause. The answer is mapped to a promo, referral or wrong state. refreshState,
 * run from onBind, disables the field when there is no auth token; otherwise it adds the text
 * watcher once, subscribes the check stream and fills the field from IntegrationManager's stored
 * trip, promo or tracking data. Programmatic text is written under a tag so the watcher ignores
 * it. The subscription is cleared on detach and restored by the next refreshState.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.Single;
import io.reactivex.processors.PublishProcessor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.integration.IntegrationManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.order.model.DisplayLocation;

public class ReferralEditTextView extends BaseView {

    /**
     * Tag that marks programmatic setText calls so onTextChanged skips them.
     */
    private static final String NON_USER_EDITING = "TAG_NON_USER_EDITING";
    /**
     * Result strings from getSuggestions that applyResult maps to UI states.
     */
    private static final String REFERRAL = "referral";
    private static final String PROMO = "promo";
    private static final String UNKNOWN = "unknown";

    private ImageView icon;
    private EditText referralEdit;
    private ProgressBar progress;
    private TextInputLayout editLayout;
    private TextView statusText;
    private TextView usedText;
    private TextView hintText;
    private View divider;

    /**
     * Holds at most the one check subscription, because subscribeToChecks adds only when it is
     * empty.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Carries each user-entered text to the check stream; applyStoredCode also pushes the stored
     * route into it.
     */
    private final PublishProcessor<String> queryRelay = PublishProcessor.create();
    private ReferralListener listener;
    private DisplayLocation state;
    /**
     * Set after the first authenticated refreshState so that the TextWatcher is never added twice.
     */
    private boolean watcherAdded;

    public interface ReferralListener {
        void onReferralApplied();
    }

    public ReferralEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public ReferralEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @Override
    public void onBind() {
        ResourceUtils.setImageTint(icon, ContextCompat.getColor(getContext(), R.color.accent));
        refreshState();
        updateDividerVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        hideKeyboard(referralEdit);
        // clear rather than dispose keeps the composite usable and empties it, so the next
        // refreshState can subscribe again.
        if (disposables != null) disposables.clear();
    }

    /**
     * Used by the map step in checkCode: it applies the result string to the UI and returns it,
     * rethrowing anything applyResult throws as unchecked.
     */
    public String processCode(String code) {
        try {
            applyResult(code);
            return code;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void setListener(ReferralListener listener) {
        this.listener = listener;
    }

    public void setState(DisplayLocation location) {
        state = location;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private void setupTextWatcher() {
        referralEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged runs inside setText, so the tag set by setTextSilently is still
                // present during programmatic changes.
                if (!isNonUserEditing(referralEdit, NON_USER_EDITING)) queryRelay.onNext(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        subscribeToChecks();

    }

    /**
     * Prefills by priority. An active trip puts the last route in the field and, because silent
     * text skips the watcher, pushes it to the relay for a check. Otherwise a stored promo code
     * shows the promo state. Otherwise active tracking outside debug builds shows the referral
     * state. Otherwise the field is emptied.
     */
    private void applyStoredCode() {
        if (IntegrationManager.getInstance().isTripActive()) {
            setTextSilently(referralEdit, IntegrationManager.getInstance().getLastRoute(), NON_USER_EDITING);
            queryRelay.onNext(IntegrationManager.getInstance().getLastRoute());
        } else if (IntegrationManager.getInstance().hasPromoCode()) {
            setTextSilently(referralEdit, IntegrationManager.getInstance().getPromoCode(), NON_USER_EDITING);
            showPromo();
        } else if (IntegrationManager.getInstance().isTrackingActive() && !IntegrationManager.getInstance().isDebugBuild()) {
            setTextSilently(referralEdit, IntegrationManager.getInstance().getLastRoute(), NON_USER_EDITING);
            showReferral();
        } else {
            setTextSilently(referralEdit, "", NON_USER_EDITING);
            showEmptyState();
        }
    }

    private static void setTextSilently(EditText edit, String text, String tag) {
        // The tag is cleared right after, so later user edits reach the relay again.
        edit.setTag(tag);
        edit.setText(text);
        edit.setTag(null);
    }

    protected void refreshState() {
        editLayout.setHint(getResources().getString(R.string.fragment_referral_code_checking_edit_hint));
        // Without a token the field is disabled, the status texts are hidden and a tap on the
        // layout only shows an auth-required toast; no check is subscribed.
        if (!AuthRepository.getInstance().hasToken()) {
            editLayout.setOnClickListener(this::onUnauthClick);
            editLayout.setEnabled(false);
            referralEdit.setEnabled(false);
            statusText.setVisibility(View.GONE);
            usedText.setVisibility(View.GONE);
            hintText.setVisibility(View.GONE);
            return;
        }
        editLayout.setEnabled(true);
        referralEdit.setEnabled(true);
        // The TextWatcher is added once. Later calls only restore the check subscription if it
        // was cleared.
        if (watcherAdded) subscribeToChecks(); else setupTextWatcher();
        watcherAdded = true;
        applyStoredCode();
        updateUsed();
        updateHint();
    }

    private void onUnauthClick(View v) {
        Toast.makeText(getContext(), R.string.auth_required, Toast.LENGTH_SHORT).show();
    }

    private void subscribeToChecks() {
        // A terminated relay cannot emit, and an active subscription is not duplicated.
        if (queryRelay.hasComplete() || disposables.size() > 0) return;
        // Each emission first resets to the empty state and shows progress only for three or more
        // characters. debounce passes a value only after 1.5 s without a newer one, and the filter
        // drops shorter values, so "ab" hides progress and is never checked, while "abc" followed
        // by a pause is checked. switchMapSingle drops a pending check when a newer value arrives,
        // and doOnTerminate hides progress only if the stream itself ends.
        Disposable disposable = queryRelay.subscribeOn(AndroidSchedulers.mainThread())
                .onBackpressureLatest().observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onEmptyInput)
                .onBackpressureLatest().observeOn(AndroidSchedulers.mainThread())
                .doOnNext(s -> { if (s.length() >= 3) showProgress(s); else hideProgress(s); })
                .debounce(1500, TimeUnit.MILLISECONDS)
                .filter(s -> s.length() >= 3)
                .onBackpressureLatest().observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(this::onCheckFinished)
                .switchMapSingle(this::checkCode)
                .subscribe(r -> {

                }, e -> Logger.getInstance().logException(e));
        disposables.add(disposable);
    }

    private void updateDividerVisibility() {
        // A null or other state leaves the divider as it is.
        if (DisplayLocation.IN_MENU.equals(state)) {
            divider.setVisibility(View.VISIBLE);
        } else if (DisplayLocation.ON_SCREEN.equals(state)) {
            divider.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fades the change when visible, resets the text color and hides the status; the hint shows
     * only on screen and only while the field is empty.
     */
    private void showEmptyState() {
        if (isShown()) {
            Transition transition = new Fade();
            transition.setDuration(250);
            TransitionManager.beginDelayedTransition(this, transition);
        }
        referralEdit.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
        statusText.setVisibility(View.GONE);
        hintText.setVisibility(DisplayLocation.ON_SCREEN.equals(state) && TextUtils.isEmpty(referralEdit.getText())
                ? View.VISIBLE
                : View.GONE);
    }

    private void showPromo() {
        if (isShown()) {
            Transition transition = new Fade();
            transition.setDuration(250);
            TransitionManager.beginDelayedTransition(this, transition);
        }
        statusText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
        statusText.setText(R.string.fragment_referral_code_promo_value);
        statusText.setVisibility(View.VISIBLE);
        if (listener != null) listener.onReferralApplied();
    }

    @SuppressLint("StringFormatInvalid")
    private void showReferral() {
        if (!IntegrationManager.getInstance().isDebugBuild()) {
            statusText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
            statusText.setText(getContext().getString(R.string.fragment_referral_code_ref_value, IntegrationManager.getInstance().getDeviceId()));
            statusText.setVisibility(View.VISIBLE);
            if (listener != null) listener.onReferralApplied();
            IntegrationManager.getInstance().setEnabled(true);
        } else {
            showWrong();
        }
    }

    private void showWrong() {
        if (isShown()) {
            Transition transition = new Fade();
            transition.setDuration(250);
            TransitionManager.beginDelayedTransition(this, transition);
        }
        referralEdit.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusText.setText(R.string.fragment_referral_code_wrong_value);
        statusText.setVisibility(View.VISIBLE);
    }

    /**
     * Queries suggestions off the main thread and applies the answer on it. On failure, progress
     * is hidden, the error is logged and the original code is emitted instead, so the error does
     * not reach switchMapSingle and the check stream stays subscribed.
     */
    private Single<String> checkCode(String code) {
        return IntegrationManager.getInstance().getSuggestions(code)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::hideProgress)
                .map(this::processCode)
                .doOnError(e -> {
                    onCheckFinished();
                    Logger.getInstance().logException(e);
                })
                .onErrorReturnItem(code);
    }

    /**
     * On screen the hint shows the integration auth token and hides when it is empty; elsewhere it
     * stays hidden.
     */
    private void updateHint() {
        if (DisplayLocation.ON_SCREEN.equals(state)) {
            String authToken = IntegrationManager.getInstance().getAuthToken();
            hintText.setText(authToken);
            hintText.setVisibility(!TextUtils.isEmpty(authToken) ? View.VISIBLE : View.GONE);
        } else {
            hintText.setVisibility(View.GONE);
        }
    }

    /**
     * The used text ends visible only in debug builds.
     */
    private void updateUsed() {
        usedText.setVisibility(View.VISIBLE);
        usedText.setText(getContext().getString(R.string.fragment_referral_code_ref_used, IntegrationManager.getInstance().getApiKey()));
        usedText.setVisibility(!IntegrationManager.getInstance().isDebugBuild() ? View.GONE : View.VISIBLE);
    }

    private void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_referral_edit_text, this, true);
        icon = view.findViewById(R.id.referral_icon);
        referralEdit = view.findViewById(R.id.referral_edit);
        progress = view.findViewById(R.id.referral_progress);
        editLayout = view.findViewById(R.id.referral_edit_layout);
        statusText = view.findViewById(R.id.referral_status);
        usedText = view.findViewById(R.id.referral_used);
        hintText = view.findViewById(R.id.referral_hint);
        divider = view.findViewById(R.id.divider);
    }

    /**
     * True only when the current tag equals the given tag; a null edit or a null tag gives false.
     */
    private static boolean isNonUserEditing(EditText editText, String tag) {
        return editText != null && editText.getTag() != null && editText.getTag().equals(tag);
    }

    private void hideProgress(String code) throws Exception {
        progress.setVisibility(View.GONE);
    }

    /**
     * Strings other than the three known results leave the status as it was; afterwards the status
     * is hidden whenever the field is empty.
     */
    private String applyResult(String result) throws Exception {
        switch (result) {
            case REFERRAL:
                showReferral();
                break;
            case PROMO:
                showPromo();
                break;
            case UNKNOWN:
                showWrong();
                break;
        }
        statusText.setVisibility(TextUtils.isEmpty(referralEdit.getText()) ? View.GONE : View.VISIBLE);
        return result;
    }

    /**
     * Called for every emission, not only for empty text, so each keystroke clears the previous
     * result before a new check.
     */
    private void onEmptyInput(String s) throws Exception {
        showEmptyState();
    }

    private void showProgress(String s) throws Exception {
        progress.setVisibility(View.VISIBLE);
    }

    private void onCheckFinished() throws Exception {
        progress.setVisibility(View.GONE);
    }
}
