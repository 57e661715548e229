/*
 * Shows how an order total is split between bonuses and the chosen payment option, and lets the
 * user move the bonus share with a seek bar or a text field. The amounts are read once from
 * PaymentManager at construction. refreshContent then binds the payment rows, wires the listeners
 * and runs applyBonusDistribution, which hands the remainder to distributePayment to fill the
 * cash, cashless and card amounts. The text field and the seek bar update each other. A tag set
 * around each update made by code keeps one handler from re-triggering the other. The pay and
 * options buttons pass the four current amounts to DistributionListener, which must be set before
 * either button is clicked.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.locale.LocaleManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.tracking.TrackingFacade;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.SavedCard;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.NonSelectionCustomEditText;

public class FinishOrderPaymentDistributionView extends BaseView {
	private OrderStatisticsView statisticsView;
	private ImageView bonusIcon;
    private TextView bonusesLabel;
	private TextView bonusValueView;

	private ImageView paymentOptionIcon;
	private TextView paymentOptionView;
	private TextView paymentOptionValueView;

	private ImageView cashIcon;
    private TextView cashLabel;
	private TextView cashValueView;

	private NonSelectionCustomEditText distributionEditText;
	private TextView distributionValueView;
	private SeekBar distributionBar;
	private View rootView;

    private TextView cardCommissionView;

	private FooterButtonView payButton;
	private FooterButtonView paymentOptionsButton;

	/**
	 * Bonus share of totalSum. The cash, cashless and card amounts below hold the rest of the
	 * total, as computed by distributePayment.
	 */
	private double bonusDistribution;
	private double cashAmount;
	private double cashlessAmount;
	private double cardAmount;
	/**
	 * Cap on the cashless share. Any part of the remainder above it goes to cash in the
	 * cashless_n_cash split.
	 */
	private double cashlessLimit;

	/**
	 * Value taken from PaymentManager.getTipValue(). Every split and every bonus clamp is computed
	 * against it.
	 */
	private double totalSum;
	private String bonusText;

	private DistributionListener listener;
	/**
	 * Holds the asynchronous card lookup so onDetachedFromWindow can cancel it.
	 */
	private CompositeDisposable compositeDisposable = new CompositeDisposable();

	/**
	 * Both callbacks receive the field values as they stand at click time, not values recomputed
	 * for the call.
	 */
	public interface DistributionListener {
        void pay(double bonusAmount, double cashAmount, double cashlessAmount, double cardAmount);
		void openPaymentOptions(double bonusAmount, double cashAmount, double cashlessAmount, double cardAmount);
	}

	public FinishOrderPaymentDistributionView(Context context) {
		super(context);

		initViews();
	}

	public FinishOrderPaymentDistributionView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews();
	}

	public FinishOrderPaymentDistributionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initViews();
	}

	/**
	 * A press on the root clears the field's focus, and onDistributionFocusChanged then hides the
	 * keyboard. Returning false leaves the touch unconsumed.
	 */
	private boolean onDistributionTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			distributionEditText.clearFocus();
		}

		rootView.performClick();
		return false;
	}

	/**
	 * An empty field is rewritten as "0.0" through the by-code path, so the text watcher skips it
	 * and the split already applied stays unchanged.
	 */
	private void onDistributionFocusChanged(View v, boolean hasFocus) {
		if (!hasFocus) {
			if (TextUtils.isEmpty(distributionEditText.getText())) {
				setDistributionEditTextValueByCode("0.0");
			}

			hideKeyboard(distributionEditText);
		}
	}

	private void onDistributionImeBack(String text) {
		if (TextUtils.isEmpty(text)) {
			setDistributionEditTextValueByCode("0.0");
		}
	}

	/**
	 * Done clears focus, which leads to the keyboard being hidden in onDistributionFocusChanged.
	 * Returning true consumes the action.
	 */
	private boolean onDistributionEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			distributionEditText.clearFocus();
			return true;
		}
		return false;
	}

    /**
     * Declared with throws Exception so it can be used as the success consumer in loadCardInfo.
     * The icon follows the card brand and falls back to a generic card icon. A null card leaves
     * the row unchanged.
     */
    private void showPaymentCard(SavedCard savedCard) throws Exception {
        if (savedCard == null) {
            return;
        }

        if (savedCard.isVisa()) {
            paymentOptionIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_visa));
        } else if (savedCard.isMastercard()) {
            paymentOptionIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_mastercard));
        } else {
            paymentOptionIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_bank_card));
        }

        paymentOptionView.setText(savedCard.getNumber());
    }

	/**
	 * Takes the bonus share and gives the remainder to the current payment type. For example, a
	 * total of 500 with 120 in bonuses gives otherSum 380, and under "cash" cashAmount becomes
	 * 380.
	 */
	private void applyBonusDistribution(double bonusDistribution) {
		String paymentType = PaymentManager.getInstance().getPaymentOptions().getPaymentType();
		double otherSum = totalSum - bonusDistribution;
        this.bonusDistribution = bonusDistribution;

        PaymentManager.getInstance().getPaymentOptions().markAmountEdited();
		distributePayment(paymentType, otherSum);
		distributionValueView.setText(formatAmount(otherSum));
		// Has an effect only for cashless_n_cash. It reads cashlessAmount just set by
		// distributePayment.
		updateCashSplit(paymentType, otherSum);
	}

	private void onDistributionTextChanged(CharSequence text) {
		// Changes made through setDistributionEditTextValueByCode are ignored here, so rewriting
		// the field does not re-enter this handler.
		if (distributionEditText.getTag() != null && distributionEditText.getTag().equals("TAG_TO_SET_EDIT_TEXT_VALUE_BY_CODE")) {
			return;
		}

		String resultText = text.toString().trim();
		double resultValue = 0.0;
		if (TextUtils.isEmpty(resultText)) {
			resultText = formatAmountForInput(0.0);
		}

		// Accepts digits, then an optional dot, an optional comma and more digits. Any other text
		// counts as 0 and the field is reset. For example, "12a" gives 0.
		if (!resultText.matches("\\d+\\.?,?\\d*$")) {
			resultText = formatAmountForInput(0.0);
			setDistributionEditTextValueByCode("0.0");
		}

		resultValue = parseAmount(resultText);
		// Input above the bonuses available for distribution is clamped to them and the field is
		// rewritten to match.
		if (resultValue > getBonusValueForDistribution()) {
			resultValue = getBonusValueForDistribution();
			setDistributionEditTextValueByCode(String.valueOf(resultValue));
		}

		applyBonusDistribution(resultValue);
		// The seek bar only holds whole numbers, so 12.7 moves it to 12. It is set by code so
		// onProgressChanged does not apply the value a second time.
		setDistributionBarValueByCode((int) resultValue);
	}

	/**
	 * Runs only when a card id is selected. The lookup runs on the io scheduler and the result is
	 * shown on the main thread. Errors are only logged, which leaves the payment row as it was.
	 */
	private void loadCardInfo() {
        String cardId = PaymentManager.getInstance().getPaymentOptions().getSelectedCardId();
        if (TextUtils.isEmpty(cardId)) {
            return;
        }

        Disposable disposable = PaymentManager.getInstance().loadPaymentResult(cardId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        savedCard -> showPaymentCard(savedCard),
                        throwable -> Logger.getInstance().logException(throwable)
                );

        compositeDisposable.add(disposable);
	}

	/**
	 * When recurring cards are enabled and the limit is below the total, the options are switched
	 * to cashless_n_cash. The cashless share is then fixed at the limit, and cash is whatever
	 * remains after the limit and the bonuses, never below 0. With total 1000 and limit 700, a
	 * bonus of 100 gives cash 200. A bonus of 400 gives 0 and hides the cash row.
	 */
	private void showCashlessPayment() {
		paymentOptionIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_beznal));

		String cardString = PaymentManager.getInstance().getCardPrefix();
		if (cardString != null) {
			paymentOptionView.setText(cardString);
		} else {
			paymentOptionView.setText(getContext().getString(R.string.select_payment_options_cashless, "\n"));
		}

		if (PaymentManager.getInstance().isRecurringCardEnabled()) {
			if (cashlessLimit < totalSum) {
				PaymentManager.getInstance().getPaymentOptions().selectCashlessNCash();
				cashlessAmount = cashlessLimit;

				paymentOptionValueView.setVisibility(View.VISIBLE);
				paymentOptionValueView.setText(formatAmount(cashlessAmount));

				cashIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_cash));
				cashLabel.setText(R.string.select_payment_options_cash);
				cashAmount = totalSum - cashlessLimit > bonusDistribution ? totalSum - cashlessLimit - bonusDistribution : 0.0;

                cashLabel.setVisibility(cashAmount == 0 ? View.GONE : View.VISIBLE);
				cashValueView.setVisibility(cashAmount == 0 ? View.GONE : View.VISIBLE);
				cashIcon.setVisibility(cashAmount == 0 ? View.GONE : View.VISIBLE);
				cashValueView.setText(formatAmount(cashAmount));
			}
		}
	}

	/**
	 * The upper bound for bonuses, used as the seek bar maximum and as the clamp for typed input.
	 * It is min(fee amount, total), further capped by the base amount when the client is
	 * selectable and split is enabled. With total 500, fee 300 and base 200, the bound is 200
	 * under split and 300 otherwise.
	 */
	private double getBonusValueForDistribution() {
		double maxBonus = PaymentManager.getInstance().getBaseAmount();
		double savedAmount = PaymentManager.getInstance().getFeeAmount();

		if (ClientManager.getInstance().isClientSelectable() && PaymentManager.getInstance().isSplitEnabled()) {
			return Math.min(maxBonus, Math.min(savedAmount, totalSum));
		} else {
			return Math.min(savedAmount, totalSum);
		}
	}

	/**
	 * The options button is shown only when card payment is selected. Otherwise it is made
	 * invisible and given a height of 0 so it takes no space.
	 */
	private void setupFooterButtons() {
		payButton.setText(R.string.finish_order_pay_button_text);
		payButton.setClickListener(this::onPayClick);

		if (PaymentManager.getInstance().isCardPaymentSelected()) {
			paymentOptionsButton.setText(R.string.finish_order_payment_options_button_text);
			paymentOptionsButton.setTextColor(R.color.primary_text_color);
			paymentOptionsButton.setBackgroundColor(Color.TRANSPARENT);

			paymentOptionsButton.setClickListener(this::onPaymentOptionsClick);
		} else {
			paymentOptionsButton.setVisibility(INVISIBLE);
			paymentOptionsButton.getLayoutParams().height = 0;
		}
	}

	/**
	 * Cash takes the remainder above the cashless limit. With otherSum 900 and limit 700, cash is
	 * 200. At or under the limit, cash is 0 and the cash row is hidden.
	 */
	private void updateCashSplit(String paymentType, double otherSum) {
		if (paymentType.equals("cashless_n_cash")) {
			paymentOptionValueView.setText(formatAmount(cashlessAmount));
			if (otherSum > cashlessLimit) {
				cashAmount = otherSum - cashlessLimit;

				cashLabel.setVisibility(View.VISIBLE);
				cashLabel.setText(R.string.select_payment_options_cash);
				cashValueView.setVisibility(View.VISIBLE);
				cashValueView.setText(formatAmount(cashAmount));
			} else {
				cashAmount = 0.0;

                cashLabel.setVisibility(View.GONE);
                cashValueView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Brings the field, the remainder label and the bar in line with the loaded bonus share, then
	 * recomputes the split. The bar maximum is the integer part of getBonusValueForDistribution.
	 */
	private void setupDistributionBar() {
		double otherSum = totalSum;
		double bonuses = bonusDistribution;

		setDistributionEditTextValueByCode(formatAmountForInput(bonuses));
		distributionValueView.setText(formatAmount(otherSum - bonuses));

		distributionBar.setMax((int) getBonusValueForDistribution());
		distributionBar.setProgress((int) bonusDistribution);
		distributionBar.refreshDrawableState();

		applyBonusDistribution(bonusDistribution);

		distributionBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress set through setDistributionBarValueByCode is ignored, which stops text
				// edits from echoing back into the field.
				if (distributionBar.getTag() != null && distributionBar.getTag().equals("TAG_TO_SET_DISTRIBUTION_BAR_VALUE_BY_CODE")) {
					return;
				}

				// Values from the bar are whole numbers, so bonuses chosen by dragging have no
				// fractional part.
				applyBonusDistribution(progress);
				setDistributionEditTextValueByCode(formatAmountForInput(progress));
			}
		});

		// When card binding is not allowed, the bar stays visible but cannot be moved. The text
		// field is disabled in the same way.
		if (!PaymentManager.getInstance().isCardBindingAllowed()) {
			distributionBar.setEnabled(false);
		}
	}

	private void setupDistributionListeners() {
		distributionEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				onDistributionTextChanged(s);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The casts pick the listener interface each method reference should implement.
		rootView.setOnTouchListener((OnTouchListener) this::onDistributionTouch);
		distributionEditText.setOnFocusChangeListener((v, hasFocus) -> onDistributionFocusChanged(v, hasFocus));
		distributionEditText.setOnEditTextImeBackListener(this::onDistributionImeBack);
		distributionEditText.setOnEditorActionListener((TextView.OnEditorActionListener) this::onDistributionEditorAction);

		if (!PaymentManager.getInstance().isCardBindingAllowed()) {
			distributionEditText.setEnabled(false);
		}
	}

	/**
	 * Fills the bonus row and the payment option row according to the selected option, then sets
	 * up distribution. Distribution comes last because showCashlessPayment may call
	 * selectCashlessNCash before applyBonusDistribution reads the payment type.
	 */
	private void bindPaymentState() {
		bonusIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_bonus));
        bonusesLabel.setText(R.string.select_payment_options_bonus);
		bonusValueView.setText(bonusText);

		PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

		if (paymentOptions.isCashPayment()) {
			paymentOptionIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_cash));
			paymentOptionView.setText(R.string.select_payment_options_cash);
        } else if (paymentOptions.isCashless() || paymentOptions.isCashlessNCash()) {
            showCashlessPayment();
        } else if (paymentOptions.isCardPayment()) {
            loadCardInfo();
        } else if (paymentOptions.isGPayPayment()) {
            paymentOptionIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
            paymentOptionView.setText("Google Pay");
        }

		setupDistributionListeners();
		setupDistributionBar();
	}

	/**
	 * Commas become dots. The number is then formatted with the getGatewayLocale() pattern in
	 * Locale.US, so a dot separator is produced, and parsed back, which rounds it to that pattern.
	 * Text that cannot be parsed yields 0.
	 */
	private double parseAmount(String value) {
		// a comma is accepted as decimal separator; the value is rounded by the amount format
		value = value.replaceAll(",", ".");
		double resultValue = 0.0;

		try {
			value = String.format(Locale.US, PaymentManager.getInstance().getGatewayLocale(), Double.valueOf(value));
			resultValue = Double.valueOf(value);
		} catch (NumberFormatException e) {
		}

		return resultValue;
	}

	/**
	 * Uses the current locale, so the separator may be a comma. The input regex and parseAmount
	 * both accept a comma.
	 */
	private String formatAmountForInput(double amount) {
		return String.format(LocaleManager.getInstance().getCurrentLocale(), PaymentManager.getInstance().getGatewayLocale(), Double.valueOf(amount));
	}

	private String formatAmount(double amount) {
		return String.format(LocaleManager.getInstance().getCurrentLocale(), PaymentManager.getInstance().getDefaultCurrency(), Double.valueOf(amount));
	}

	/**
	 * Text and seek bar listeners run synchronously inside setText and setProgress, so the tag is
	 * present while they run and cleared right after.
	 */
	private void setDistributionBarValueByCode(int value) {
		distributionBar.setTag("TAG_TO_SET_DISTRIBUTION_BAR_VALUE_BY_CODE");
		distributionBar.setProgress(value);
		distributionBar.setTag(null);
	}

	private void setDistributionEditTextValueByCode(String value) {
		distributionEditText.setTag("TAG_TO_SET_EDIT_TEXT_VALUE_BY_CODE");
		distributionEditText.setText(value);
		distributionEditText.setTag(null);
	}

	/**
	 * All views are found and the amounts loaded here, so refreshContent can run at any time after
	 * construction.
	 */
	private void initViews() {
		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_activity_payment_distribution_view, this, true);
		this.rootView = rootView.findViewById(R.id.root_view);

		statisticsView = (OrderStatisticsView) rootView.findViewById(R.id.finish_order_statistics);

		bonusIcon = (ImageView) rootView.findViewById(R.id.finish_order_bonuses_icon);
        bonusesLabel = (TextView) rootView.findViewById(R.id.finish_order_bonuses);
		bonusValueView = (TextView) rootView.findViewById(R.id.finish_order_bonus_value);

		paymentOptionIcon = (ImageView) rootView.findViewById(R.id.finish_order_payment_option_icon);
		paymentOptionView = (TextView) rootView.findViewById(R.id.finish_order_payment_option);
		paymentOptionValueView = (TextView) rootView.findViewById(R.id.finish_order_payment_option_value);

		cashIcon = (ImageView) rootView.findViewById(R.id.finish_order_cash_icon);
        cashLabel = (TextView) rootView.findViewById(R.id.finish_order_cash);
		cashValueView = (TextView) rootView.findViewById(R.id.finish_order_cash_value);

		distributionEditText = (NonSelectionCustomEditText) rootView.findViewById(R.id.finish_order_distribution_bonus_value);
		distributionValueView = (TextView) rootView.findViewById(R.id.finish_order_distribution_payment_option_value);
		distributionBar = (SeekBar) rootView.findViewById(R.id.finish_order_distribution_bar);

        cardCommissionView = (TextView) rootView.findViewById(R.id.finish_order_card_commission_comment);

		payButton = (FooterButtonView) rootView.findViewById(R.id.pay_button);
		paymentOptionsButton = (FooterButtonView) rootView.findViewById(R.id.payment_options_button);

		ellipsizePaymentOption();
		loadAmounts();
	}

	/**
	 * Loads the total, the cashless limit and the previously saved split from PaymentOptions.
	 * Because it runs from the constructors, the opening is tracked once per view instance.
	 */
	private void loadAmounts() {
		bonusText = PaymentManager.getInstance().getGatewayName();
        cashlessLimit = PaymentManager.getInstance().getCashlessLimit();
        totalSum = PaymentManager.getInstance().getTipValue();

        bonusDistribution = PaymentManager.getInstance().getPaymentOptions().getPaidAmount();
		cashAmount = PaymentManager.getInstance().getPaymentOptions().getCashAmount();
		cashlessAmount = PaymentManager.getInstance().getPaymentOptions().getCashlessAmount();
		cardAmount = PaymentManager.getInstance().getPaymentOptions().getCardAmount();

		TrackingFacade.getInstance().trackDistributionOpened();
	}

	/**
	 * After the first layout, text longer than two lines is cut two characters before the end of
	 * line two and "..." is added. For example, a second line ending at index 40 keeps 38
	 * characters. The listener removes itself, so this happens once.
	 */
	private void ellipsizePaymentOption() {
		paymentOptionView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				paymentOptionView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				int linesCount = paymentOptionView.getLineCount();

				if (linesCount > 2) {
					int ellipsizeIndex = paymentOptionView.getLayout().getLineEnd(1) - 2;
					String resultText = paymentOptionView.getText().subSequence(0, ellipsizeIndex) + "...";
					paymentOptionView.setText(resultText);
				}
			}
		});
	}

	/**
	 * The listener must be set before the button can be clicked.
	 */
	private void onPayClick(View view) {
	    listener.pay(bonusDistribution, cashAmount, cashlessAmount, cardAmount);
		TrackingFacade.getInstance().trackPayClick();
	}

	private void onPaymentOptionsClick(View view) {
        listener.openPaymentOptions(bonusDistribution, cashAmount, cashlessAmount, cardAmount);
	}

	/**
	 * Resets the three non-bonus amounts and gives savedAmount, the remainder after bonuses, to
	 * the given type. For example, cashless_n_cash with 900 and a limit of 700 gives cashless 700
	 * and cash 200. Card and gPay fall back to cash when card payment is disabled or pending.
	 * Unknown types leave all three amounts at 0.
	 */
	public void distributePayment(final String type, final double savedAmount) {
		cashAmount = 0.0;
		cashlessAmount = 0.0;
		cardAmount = 0.0;
		PaymentManager pm = PaymentManager.getInstance();

		switch (type) {
			case "cash":
				cashAmount = savedAmount;
				// Cash returns before applyCashlessDistribution; only the cashless types reach it
				// after the switch.
				return;
			case "cashless":
				cashlessAmount = savedAmount;
				break;
			case "cashless_n_cash":
				if (savedAmount <= pm.getCashlessLimit()) {
					cashAmount = 0.0;
					cashlessAmount = savedAmount;
				} else {
					cashlessAmount = pm.getCashlessLimit();
					cashAmount = savedAmount - cashlessAmount;
				}
				break;
			case "card":
			case "gPay":
				if (pm.isCardPaymentDisabled() || pm.isCardPaymentPending()) {
					cashAmount = savedAmount;
				} else {
					cardAmount = savedAmount;
				}

				pm.getPaymentOptions().applyCardDistribution();
				return;
			default:
				return;
		}

		pm.getPaymentOptions().applyCashlessDistribution();
	}

	@Override
	public void refreshContent() {
		statisticsView.setCurrentDisplayType("payment");
		statisticsView.refreshContent();

		bindPaymentState();
        // The commission note is shown only for card payment. Its text is filled in either way.
        cardCommissionView.setVisibility(PaymentManager.getInstance().getPaymentOptions().isCardPayment() ? View.VISIBLE : View.GONE);
        cardCommissionView.setText(getContext().getString(R.string.finish_order_distribution_card_commission, PaymentManager.getInstance().getGatewayHost()));
		setupFooterButtons();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancels a pending card lookup so its callback does not update views after detach.
		if (compositeDisposable != null) {
			compositeDisposable.clear();
		}

		super.onDetachedFromWindow();
	}

	public void setListener(DistributionListener listener) {
		this.listener = listener;
 	}
}
