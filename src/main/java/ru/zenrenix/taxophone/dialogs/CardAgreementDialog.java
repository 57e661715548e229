/*
 * Shows the card-binding agreement: the user has to tick a checkbox before OK has any effect, and
 * the agreement link opens either in a browser or in AgreementActivity. On view creation the views
 * are bound and the listeners are attached with the controls disabled. The agreement is then
 * requested from PaymentManager on an IO thread, and the result is delivered on the main thread. A
 * non-empty result enables the controls and fills agreementUrl, while an error is logged and shown
 * as a toast. Dismissing the dialog disposes the pending request, and OK or Cancel report to a
 * CardAgreementListener.
 */
package ru.zenrenix.taxophone.dialogs;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import io.reactivex.disposables.Disposable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.view.activities.AgreementActivity;

/**
 * Пользовательское соглашение для привязки карты к системе оплаты
 */
public class CardAgreementDialog extends BaseDialogs.BaseDialogFragment {
    private CardAgreementListener listener;

    /**
     * Subscription of the agreement request; onDismiss disposes it so that a late result no longer
     * reaches this dialog's views.
     */
    private Disposable loadDisposable;

    private AppCompatCheckBox agreementCheck;
    private View cancelButton;
    private TextView linkText;
    private TextView okButton;
    private TextView promptText;

    /**
     * Trimmed agreement link or text; it stays null until a non-empty result arrives, and the
     * link, prompt and open handlers all check it for emptiness first.
     */
    private String agreementUrl;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_card_agreement, container, true);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        bindViews(dialogView);

        setupListeners();

        // Loading starts only after setupListeners has disabled the controls, so onAgreementLoaded
        // is what turns them on.
        loadAgreement();

        return dialogView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Widens the dialog window to the full width and wraps its height to the content.
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
        }
    }

    public void setListener(CardAgreementListener listener) {
        this.listener = listener;
    }

    private void loadAgreement() {
        loadDisposable = PaymentManager.getInstance()
                .getGpayStatusMessage()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onAgreementLoaded, this::onLoadError);
    }

    private void onAgreementLoaded(String agreement) {
        // An empty or null result is ignored, which leaves the checkbox, prompt and OK disabled
        // and the link grey.
        if (!TextUtils.isEmpty(agreement)) {
            agreementUrl = agreement.trim();

            okButton.setEnabled(true);
            agreementCheck.setEnabled(true);
            promptText.setEnabled(true);

            if (!agreementUrl.startsWith("http")) { // пришла не ссылка, а текст соглашения - он показывается в самом приложении
                PaymentManager.getInstance().setToken(agreement);
            }

            // Recolours the link from the disabled grey set in setupListeners to the hyperlink
            // colour.
            setLinkColor(R.color.hyperlink_color);
        }
    }

    private void onLoadError(Throwable throwable) {
        Logger.getInstance().logException(throwable);
        showError();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners() {
        agreementCheck.setOnCheckedChangeListener(this::onCheckChanged);
        agreementCheck.setEnabled(false);

        // The link label shows the value returned by PaymentManager.getMerchantKey().
        linkText.setText(PaymentManager.getInstance().getMerchantKey());
        setLinkColor(R.color.disabled_marker_color);
        linkText.setOnTouchListener(this::onLinkTouch);

        // OK starts disabled and in the secondary text colour until the agreement loads or the box
        // is ticked.
        updateOkState(false);
        okButton.setOnClickListener(this::onOkClick);
        okButton.setEnabled(false);

        cancelButton.setOnClickListener(this::onCancelClick);

        promptText.setEnabled(false);
        promptText.setOnClickListener(this::onPromptClick);
    }

    private void bindViews(View dialogView) {
        agreementCheck = dialogView.findViewById(R.id.card_agreement_check);
        promptText = dialogView.findViewById(R.id.card_agreement_prompt);
        linkText = dialogView.findViewById(R.id.card_agreement_link);
        okButton = dialogView.findViewById(R.id.card_agreement_ok);
        cancelButton = dialogView.findViewById(R.id.card_agreement_cancel);
    }


    private void openLink() {
        if (TextUtils.isEmpty(agreementUrl)) {
            showError();
            return;
        }

        // A value starting with http is opened through an ACTION_VIEW intent; any other value is
        // treated as agreement text, which AgreementActivity displays. The link takes the visited
        // colour before the intent is started and reverts to grey if startActivity throws, for
        // example when no app can handle the URI.
        if (agreementUrl.startsWith("http")) {
            try {
                setLinkColor(R.color.hyperlink_visited_color);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(agreementUrl));
                startActivity(intent);
            } catch (Exception e) { // ссылку не удалось открыть
                setLinkColor(R.color.disabled_marker_color);
                showError();
            }
        } else {
            AgreementActivity.start(getContext());
        }
    }

    private void setLinkColor(@ColorRes int colorId) {
        linkText.setTextColor(ContextCompat.getColor(getContext(), colorId));
    }

    private void showError() {
        Toast.makeText(getContext(), R.string.activity_agreement_error, Toast.LENGTH_SHORT).show();
    }

    private void onOkClick(View view) {
        // onAgreementLoaded can enable OK before the box is ticked, so the checked state is tested
        // again here; with no listener the click does nothing and the dialog stays open.
        if (listener == null || !agreementCheck.isChecked()) {
            return;
        }

        listener.onAgreed();
        getDialog().dismiss();
    }

    private void onCancelClick(View view) {
        if (listener != null) {
            listener.onCancelled();
        }
        // Dismisses the dialog even when no listener is set.
        getDialog().dismiss();
    }

    private void onCheckChanged(CompoundButton buttonView, boolean isChecked) {
        updateOkState(isChecked);
    }

    /**
     * Returns true for every event, so the touch is consumed here and the link opens on ACTION_UP.
     * For http links the text is underlined while pressed: ACTION_DOWN adds the underline flag and
     * ACTION_UP removes it. Before the agreement loads, each touch event shows the error toast
     * instead.
     */
    private boolean onLinkTouch(View view, MotionEvent event) {
        if (TextUtils.isEmpty(agreementUrl)) {
            showError();
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (agreementUrl.startsWith("http")) {
                linkText.setPaintFlags(linkText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (agreementUrl.startsWith("http")) {
                linkText.setPaintFlags(linkText.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            }

            openLink();
        }
        return true;
    }

    /**
     * Sets both the enabled state and the text colour: the accent colour when checked, the
     * secondary text colour otherwise.
     */
    private void updateOkState(boolean isChecked) {
        if (isChecked) {
            okButton.setEnabled(true);
            okButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
        } else {
            okButton.setEnabled(false);
            okButton.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        }
    }

    /**
     * Ignored until the agreement has loaded; toggling the checkbox also fires onCheckChanged,
     * which updates OK as well.
     */
    private void onPromptClick(View view) {
        if (TextUtils.isEmpty(agreementUrl)) {
            return;
        }

        agreementCheck.setChecked(!agreementCheck.isChecked());
        updateOkState(agreementCheck.isChecked());
    }

    public interface CardAgreementListener {
        void onCancelled();

        void onAgreed();
    }
}
