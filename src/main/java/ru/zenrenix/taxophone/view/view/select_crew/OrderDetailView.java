/*
 * Shows the details panel of the current taxi order, reading everything from the singletons
 * OrderManager, PaymentManager, CrewTypeManager, RequirementRepository and AuthRepository. It
 * covers the route addresses, tariff name and cost, pre-order time, the other phone number, the
 * comment, a payment breakdown of up to three lines, and one row per requirement. init inflates
 * and binds the layout, sets the titles and click listeners, and fills each block once. refresh
 * refills the blocks, then updateClickableStates and updateTrackAndRequirements decide which edit
 * icons and tap targets apply, based on the order state string the server reports. The newOrder
 * flag is state shared by all of these steps: it loosens the edit guards, and it is set by
 * setNewOrder or by the "new" state and cleared by several other states. Taps reach the
 * OrderDetailListener only when the handler's own guard passes.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;
import ru.zenrenix.taxophone.locale.LocaleManager;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResponse;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsGroup;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.utils.FractionFormatter;
import ru.zenrenix.taxophone.utils.NumberFormatUtils;
import ru.zenrenix.taxophone.utils.NumericUtils;
import ru.zenrenix.taxophone.utils.StringUtils;
import ru.zenrenix.taxophone.view.view.EllipsizedTextView;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.finish_order.OrderStatisticsView;

@SuppressLint("NonConstantResourceId")
public final class OrderDetailView extends BaseView {

    /**
     * Shared by every instance; used wherever a requirement value is shown as a whole number,
     * after the double has been truncated to long.
     */
    private static final DecimalFormat INTEGER_FORMAT = NumberFormatUtils.createIntegerFormat();
    /**
     * Also static and shared. buildRequirementLines changes its minimum fraction digits in place,
     * so the last setting carries over to later calls on any instance.
     */
    private static final DecimalFormat DECIMAL_FORMAT = NumberFormatUtils.createGroupingFormat();

    @NonNull
    @BindView(R.id.root)
    public ConstraintLayout root;

    @NonNull
    @BindView(R.id.track_title)
    public TextView trackTitleTextView;
    @NonNull
    @BindView(R.id.address_view)
    public OrdersHistoryAddressView ordersAddressView;
    @NonNull
    @BindView(R.id.track_clickable)
    public View trackClickable;
    @NonNull
    @BindView(R.id.track_edit_icon)
    public ImageView trackEditImageView;
    @NonNull
    @BindView(R.id.tariff_clickable)
    public View tariffClickable;
    @NonNull
    @BindView(R.id.tariff_title)
    public TextView tariffTitleTextView;
    @NonNull
    @BindView(R.id.tariff_name)
    public TextView tariffNameTextView;
    @NonNull
    @BindView(R.id.order_cost)
    public TextView orderCostTextView;
    @NonNull
    @BindView(R.id.tariff_edit_icon)
    public ImageView tariffEditImageView;
    @NonNull
    @BindView(R.id.pre_order_title)
    public TextView preOrderTitleTextView;
    @NonNull
    @BindView(R.id.pre_order_date_time)
    public TextView preOrderDateTimeTextView;
    @NonNull
    @BindView(R.id.pre_order_edit_icon)
    public ImageView preOrderTimeEditImageView;
    @NonNull
    @BindView(R.id.phone_clickable)
    public View phoneClickable;
    @NonNull
    @BindView(R.id.phone_title)
    public TextView phoneTitleTextView;
    @NonNull
    @BindView(R.id.phone_content)
    public TextView phoneContentTextView;
    @NonNull
    @BindView(R.id.phone_edit_icon)
    public ImageView phoneEditImageView;
    @NonNull
    @BindView(R.id.phone_divider)
    public View phoneDivider;
    @NonNull
    @BindView(R.id.comment_clickable)
    public View commentClickable;
    @NonNull
    @BindView(R.id.comment_title)
    public TextView commentTitleTextView;
    @NonNull
    @BindView(R.id.comment_content)
    public TextView commentContentTextView;
    @NonNull
    @BindView(R.id.comment_edit_icon)
    public ImageView commentEditImageView;
    @NonNull
    @BindView(R.id.comment_divider)
    public View commentDivider;
    @NonNull
    @BindView(R.id.payment_divider)
    public View paymentDivider;
    @NonNull
    @BindView(R.id.payment_title)
    public TextView paymentTitleTextView;
    @NonNull
    @BindView(R.id.payment_edit_icon)
    public ImageView paymentIcon;
    @NonNull
    @BindView(R.id.payment_0_line_title)
    public TextView paymentFirstLineTextView;
    @NonNull
    @BindView(R.id.payment_1_line_title)
    public TextView paymentSecondLineTextView;
    @NonNull
    @BindView(R.id.payment_2_line_title)
    public TextView paymentThirdLineTextView;
    @NonNull
    @BindView(R.id.payment_0_line_value)
    public TextView paymentFirstValueTextView;
    @NonNull
    @BindView(R.id.payment_1_line_value)
    public TextView paymentSecondValueTextView;
    @NonNull
    @BindView(R.id.payment_2_line_value)
    public TextView paymentThirdValueTextView;
    @NonNull
    @BindView(R.id.requirements_clickable)
    public View requirementsClickable;
    @NonNull
    @BindView(R.id.requirements_title)
    public TextView requirementsTitleTextView;
    @NonNull
    @BindView(R.id.order_requirements)
    public LinearLayout requirementsLayout;
    @NonNull
    @BindView(R.id.requirements_icon)
    public ImageView requirementsEditImageView;
    @NonNull
    @BindView(R.id.requirements_divider)
    public View requirementsDivider;

    /**
     * May be null. Every click handler reads it through getListener at tap time and does nothing
     * when it is absent.
     */
    private OrderDetailListener listener;

    /**
     * True after setNewOrder or when the server state is "new". The states crew_assigned,
     * crew_at_place, in_queue and client_inside clear it, while driver_refused and unknown states
     * leave it unchanged. canChangeRoute and most click guards OR it in, so a new order stays
     * editable even when OrderManager reports the order as not editable.
     */
    private boolean newOrder;

    /**
     * Read only in the last branch of setPaymentOptionsWithoutBonus. The early return there needs
     * both a non-positive cash amount and this flag false, so while it is true the cash line is
     * shown even when there are no amounts at all.
     */
    private final boolean showCashWhenEmpty = true;

    /**
     * Both constructors run init right away, so the layout is inflated and filled from the manager
     * singletons' state at the moment the view is built from XML.
     */
    public OrderDetailView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OrderDetailView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Icon set for the client_inside state, where nothing can be edited. INVISIBLE keeps a row's
     * space and GONE collapses it. Track, tariff and requirements icons keep their space, and the
     * pre-order icon collapses.
     */
    private void updateEditIconsClientInside() {
        final PaymentManager paymentProvider = PaymentManager.getInstance();
        final boolean isSbpPaymentActive = paymentProvider.isLiveMode();
        trackEditImageView.setVisibility(View.INVISIBLE);
        tariffEditImageView.setVisibility(View.INVISIBLE);
        preOrderTimeEditImageView.setVisibility(View.GONE);
        // The comment and phone icons are never shown here. The flags only decide whether their
        // rows keep space (INVISIBLE) or collapse (GONE).
        if (OrderManager.getInstance().isCancelPending()) {
            commentEditImageView.setVisibility(View.INVISIBLE);
        } else {
            commentEditImageView.setVisibility(View.GONE);
        }
        if (OrderManager.getInstance().isCarPaymentAllowed()) {
            phoneEditImageView.setVisibility(View.INVISIBLE);
        } else {
            phoneEditImageView.setVisibility(View.GONE);
        }
        // No method in this class sets paymentIcon to VISIBLE. Live mode only decides whether the
        // divider is drawn and whether the icon keeps its space.
        if (isSbpPaymentActive) {
            paymentIcon.setVisibility(View.INVISIBLE);
            paymentDivider.setVisibility(View.VISIBLE);
        } else {
            paymentIcon.setVisibility(View.GONE);
            paymentDivider.setVisibility(View.GONE);
        }
        requirementsEditImageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Icon set for crew_assigned. Only the track icon can become VISIBLE, and only while
     * OrderManager reports the route as active. Tariff and requirements icons keep their space but
     * stay hidden.
     */
    private void updateEditIconsCrewAssigned() {
        final boolean trackEditable = OrderManager.getInstance().isRouteActive();
        final PaymentManager paymentProvider = PaymentManager.getInstance();
        final boolean isSbpPaymentActive = paymentProvider.isLiveMode();
        trackEditImageView.setVisibility(trackEditable ? View.VISIBLE : View.INVISIBLE);
        if (isSbpPaymentActive) {
            paymentIcon.setVisibility(View.INVISIBLE);
            paymentDivider.setVisibility(View.VISIBLE);
        } else {
            paymentIcon.setVisibility(View.GONE);
            paymentDivider.setVisibility(View.GONE);
        }
        tariffEditImageView.setVisibility(View.INVISIBLE);
        preOrderTimeEditImageView.setVisibility(View.GONE);
        if (OrderManager.getInstance().isCancelPending()) {
            commentEditImageView.setVisibility(View.INVISIBLE);
        } else {
            commentEditImageView.setVisibility(View.GONE);
        }
        if (OrderManager.getInstance().isCarPaymentAllowed()) {
            phoneEditImageView.setVisibility(View.INVISIBLE);
        } else {
            phoneEditImageView.setVisibility(View.GONE);
        }
        requirementsEditImageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Icon set for crew_at_place. The statements are ordered differently from
     * updateEditIconsCrewAssigned, but every view ends up with the same visibility for the same
     * manager flags.
     */
    private void updateEditIconsCrewAtPlace() {
        final boolean trackEditable = OrderManager.getInstance().isRouteActive();
        final PaymentManager paymentProvider = PaymentManager.getInstance();
        final boolean isSbpPaymentActive = paymentProvider.isLiveMode();
        trackEditImageView.setVisibility(trackEditable ? View.VISIBLE : View.INVISIBLE);
        tariffEditImageView.setVisibility(View.INVISIBLE);
        preOrderTimeEditImageView.setVisibility(View.GONE);
        if (OrderManager.getInstance().isCancelPending()) {
            commentEditImageView.setVisibility(View.INVISIBLE);
        } else {
            commentEditImageView.setVisibility(View.GONE);
        }
        if (OrderManager.getInstance().isCarPaymentAllowed()) {
            phoneEditImageView.setVisibility(View.INVISIBLE);
        } else {
            phoneEditImageView.setVisibility(View.GONE);
        }
        if (isSbpPaymentActive) {
            paymentIcon.setVisibility(View.INVISIBLE);
            paymentDivider.setVisibility(View.VISIBLE);
        } else {
            paymentIcon.setVisibility(View.GONE);
            paymentDivider.setVisibility(View.GONE);
        }
        requirementsEditImageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Icon set for in_queue, the first state in which tariff, comment and phone icons become
     * VISIBLE rather than merely keeping space. The requirements icon is not touched. It keeps
     * whatever updateTrackAndRequirements gave it earlier in the same call, which is VISIBLE or
     * GONE because this method only runs when the route is needed.
     */
    private void updateEditIconsInQueue() {
        final boolean trackEditable = OrderManager.getInstance().isRouteActive();
        final PaymentManager paymentProvider = PaymentManager.getInstance();
        final boolean isSbpPaymentActive = paymentProvider.isLiveMode();
        trackEditImageView.setVisibility(trackEditable ? View.VISIBLE : View.INVISIBLE);
        tariffEditImageView.setVisibility(View.VISIBLE);
        preOrderTimeEditImageView.setVisibility(View.GONE);
        if (OrderManager.getInstance().isCancelPending()) {
            commentEditImageView.setVisibility(View.VISIBLE);
        } else {
            commentEditImageView.setVisibility(View.GONE);
        }
        if (OrderManager.getInstance().isCarPaymentAllowed()) {
            phoneEditImageView.setVisibility(View.VISIBLE);
        } else {
            phoneEditImageView.setVisibility(View.GONE);
        }
        if (isSbpPaymentActive) {
            paymentIcon.setVisibility(View.INVISIBLE);
            paymentDivider.setVisibility(View.VISIBLE);
        } else {
            paymentIcon.setVisibility(View.GONE);
            paymentDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Icon set for a new order. The track icon follows isRouteActive, the tariff icon needs at
     * least one non-hidden crew type, and the pre-order icon needs the current order to be a
     * preorder. As with in_queue, the requirements icon keeps its earlier visibility.
     */
    private void updateEditIconsNewOrder() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        final PaymentManager paymentProvider = PaymentManager.getInstance();
        final boolean isSbpPaymentActive = paymentProvider.isLiveMode();
        final boolean trackEditable = OrderManager.getInstance().isRouteActive();
        final CrewTypesResponse crewTypesResponse = CrewTypeManager.getInstance().getCurrent();
        // Same hidden-type filter as the tariff click handler, so icon and tap agree. Example:
        // with four crew types of which three are hidden, the list has one entry and the icon is
        // VISIBLE; if all four are hidden, the list is empty and the icon is INVISIBLE.
        final List<CrewType> allCrewTypes = crewTypesResponse != null ? crewTypesResponse.getCrewTypes() : null;
        List<CrewType> crewTypes = null;
        if (allCrewTypes != null) {
            crewTypes = new ArrayList<>();
            for (CrewType crewType : allCrewTypes) {
                if (!crewType.isHidden()) {
                    crewTypes.add(crewType);
                }
            }
        }
        trackEditImageView.setVisibility(trackEditable ? View.VISIBLE : View.INVISIBLE);
        // When crew types are not loaded, an empty list is used so the tariff icon is hidden.
        if (crewTypes == null) {
            crewTypes = new ArrayList<>();
        }
        final boolean tariffEditable = !crewTypes.isEmpty();
        tariffEditImageView.setVisibility(tariffEditable ? View.VISIBLE : View.INVISIBLE);
        if (isSbpPaymentActive) {
            paymentIcon.setVisibility(View.INVISIBLE);
            paymentDivider.setVisibility(View.VISIBLE);
        } else {
            paymentIcon.setVisibility(View.GONE);
            paymentDivider.setVisibility(View.GONE);
        }
        // A null order counts as not a preorder, so the icon collapses.
        if (order != null && order.isPreorder()) {
            preOrderTimeEditImageView.setVisibility(View.VISIBLE);
        } else {
            preOrderTimeEditImageView.setVisibility(View.GONE);
        }

        if (OrderManager.getInstance().isCancelPending()) {
            commentEditImageView.setVisibility(View.VISIBLE);
        } else {
            commentEditImageView.setVisibility(View.GONE);
        }
        if (OrderManager.getInstance().isCarPaymentAllowed()) {
            phoneEditImageView.setVisibility(View.VISIBLE);
        } else {
            phoneEditImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Used when OrderManager says no route is needed, that is, a read-only view. No edit icon is
     * made VISIBLE. The comment and phone rows are collapsed entirely when there is nothing worth
     * showing in them.
     */
    private void updateDefaultState() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        final PaymentManager paymentProvider = PaymentManager.getInstance();
        final boolean isSbpPaymentActive = paymentProvider.isLiveMode();
        trackEditImageView.setVisibility(View.INVISIBLE);
        tariffEditImageView.setVisibility(View.INVISIBLE);
        preOrderTimeEditImageView.setVisibility(View.INVISIBLE);
        // A null order leaves commentHidden false, so the comment block stays shown; only a loaded
        // order with an empty comment collapses it.
        final boolean commentHidden = order != null && TextUtils.isEmpty(order.getComment());
        if (commentHidden) {
            commentTitleTextView.setVisibility(View.GONE);
            commentEditImageView.setVisibility(View.GONE);
            commentContentTextView.setVisibility(View.GONE);
            commentClickable.setVisibility(View.GONE);
            commentDivider.setVisibility(View.GONE);
        } else {
            commentTitleTextView.setVisibility(View.VISIBLE);
            commentEditImageView.setVisibility(View.INVISIBLE);
            commentContentTextView.setVisibility(View.VISIBLE);
            commentClickable.setVisibility(View.VISIBLE);
            commentDivider.setVisibility(View.VISIBLE);
        }
        final String clientPhone = AuthRepository.getInstance().getPhone();
        // The phone block hides when the order has no number to dial or that number is the
        // signed-in client's own. Example: phoneToDial equals AuthRepository's phone → hidden. A
        // null order keeps it shown.
        final boolean phoneNumberBlockHidden = order != null
                && (TextUtils.isEmpty(order.getPhoneToDial()) || order.getPhoneToDial().equals(clientPhone));
        if (phoneNumberBlockHidden) {
            phoneEditImageView.setVisibility(View.GONE);
            phoneTitleTextView.setVisibility(View.GONE);
            phoneContentTextView.setVisibility(View.GONE);
            phoneClickable.setVisibility(View.GONE);
            phoneDivider.setVisibility(View.GONE);
        } else {
            phoneEditImageView.setVisibility(View.INVISIBLE);
            phoneTitleTextView.setVisibility(View.VISIBLE);
            phoneContentTextView.setVisibility(View.VISIBLE);
            // Unlike the comment block, the phone tap target is collapsed even when the row is
            // shown, so the number cannot be tapped in this state.
            phoneClickable.setVisibility(View.GONE);
            phoneDivider.setVisibility(View.VISIBLE);
        }
        if (isSbpPaymentActive) {
            paymentIcon.setVisibility(View.INVISIBLE);
            paymentDivider.setVisibility(View.VISIBLE);
        } else {
            paymentIcon.setVisibility(View.GONE);
            paymentDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a string resource into a line title by deleting every colon. Example: a resource text
     * "Cash:" becomes "Cash". A null amount is shown as an empty string.
     */
    private void showFirstPaymentLineRes(final int res, final String prepayValue) {
        final String title = getResources().getString(res);
        final String line = title.replace(":", "");
        showFirstPaymentLine(line, prepayValue == null ? "" : prepayValue);
    }

    /**
     * Both null title and null cost become "", so the views never receive null from here.
     */
    private void showFirstPaymentLine(final String paymentTitle, final String cost) {
        setLineAndValue(paymentFirstLineTextView, paymentFirstValueTextView, paymentTitle == null ? "" : paymentTitle, cost == null ? "" : cost);
    }

    /**
     * The title is always written. The amount is written only for a subscribed order and cleared
     * otherwise. Visibility of both views is left to the caller.
     */
    private void setLineAndValue(final TextView line, final TextView value, final String lineText, final String valueText) {
        line.setText(lineText);
        if (OrderManager.getInstance().isSubscribed()) {
            value.setText(valueText);
        } else {
            value.setText(null);
        }
    }

    /**
     * Unlike showFirstPaymentLineRes, the amount is passed on as given, without turning null into
     * "".
     */
    private void showSecondPaymentLineRes(final int res, final String prepayValue) {
        final String title = getResources().getString(res);
        final String line = title.replace(":", "");
        setLineAndValue(paymentSecondLineTextView, paymentSecondValueTextView, line, prepayValue);
    }

    /**
     * Null-to-"" mapping as for the first line, aimed at the second title/value pair.
     */
    private void showSecondPaymentLine(final String paymentTitle, final String cost) {
        setLineAndValue(paymentSecondLineTextView, paymentSecondValueTextView, paymentTitle == null ? "" : paymentTitle, cost == null ? "" : cost);
    }

    /**
     * Third-line version of the resource helper; the amount is passed on as given.
     */
    private void showThirdPaymentLineRes(final int res, final String prepayValue) {
        final String title = getResources().getString(res);
        final String line = title.replace(":", "");
        setLineAndValue(paymentThirdLineTextView, paymentThirdValueTextView, line, prepayValue);
    }

    /**
     * Null-to-"" mapping for the third title/value pair.
     */
    private void showThirdPaymentLine(final String paymentTitle, final String cost) {
        setLineAndValue(paymentThirdLineTextView, paymentThirdValueTextView, paymentTitle == null ? "" : paymentTitle, cost == null ? "" : cost);
    }

    /**
     * True only when the repository returns a non-null, non-empty collection for the selected crew
     * type. Used to gate both the requirements tap target and its click handler.
     */
    private boolean hasRequirements() {
        final CrewType crewType = getSelectedCrewType();
        final Collection<Requirement> requirements = RequirementRepository.getInstance().getRequirementsFor(crewType);
        return requirements != null && !requirements.isEmpty();
    }

    /**
     * Comments are shown only while OrderManager.isCancelPending is true; then the text is the
     * order's comment, or "-" when it is null or empty. With a null order in that mode, the views
     * are left exactly as they were. The tap target is only ever collapsed here, never re-shown.
     */
    private void updateCommentView() {
        if (OrderManager.getInstance().isCancelPending()) {
            final Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                if (order.getComment() != null && order.getComment().length() > 0) {
                    commentContentTextView.setText(order.getComment());
                } else {
                    commentContentTextView.setText("-");
                }
                commentTitleTextView.setVisibility(View.VISIBLE);
                commentContentTextView.setVisibility(View.VISIBLE);
                commentEditImageView.setVisibility(View.VISIBLE);
                commentDivider.setVisibility(View.VISIBLE);
            }
        } else {
            commentTitleTextView.setVisibility(View.GONE);
            commentContentTextView.setVisibility(View.GONE);
            commentEditImageView.setVisibility(View.GONE);
            commentDivider.setVisibility(View.GONE);
            commentClickable.setVisibility(View.GONE);
        }
    }

    /**
     * The other-phone row is driven by isCarPaymentAllowed. A null order returns early and leaves
     * the row untouched. The number appears only when both it and the client's phone are non-empty
     * and they differ. Example: phoneToDial "+700" with client phone "+701" shows "+700", while
     * equal numbers or a missing client phone show "-".
     */
    private void updatePhoneView() {
        if (OrderManager.getInstance().isCarPaymentAllowed()) {
            final Order order = OrderManager.getInstance().getCurrentOrder();
            final String clientPhone = AuthRepository.getInstance().getPhone();
            if (order == null) {
                return;
            }
            final String phoneToDial = order.getPhoneToDial();
            if (phoneToDial != null && phoneToDial.length() > 0
                    && clientPhone != null && clientPhone.length() > 0 && !phoneToDial.equals(clientPhone)) {
                phoneContentTextView.setText(phoneToDial);
            } else {
                phoneContentTextView.setText("-");
            }
            phoneTitleTextView.setVisibility(View.VISIBLE);
            phoneEditImageView.setVisibility(View.VISIBLE);
            phoneContentTextView.setVisibility(View.VISIBLE);
            // The divider under the phone row is drawn only for preorders.
            if (order.isPreorder()) {
                phoneDivider.setVisibility(View.VISIBLE);
            } else {
                phoneDivider.setVisibility(View.GONE);
            }
        } else {
            phoneTitleTextView.setVisibility(View.GONE);
            phoneEditImageView.setVisibility(View.GONE);
            phoneContentTextView.setVisibility(View.GONE);
            phoneDivider.setVisibility(View.GONE);
            phoneClickable.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when PaymentManager has no options. A positive bonus amount picks the layout
     * whose first line is the bonus; otherwise the first line holds the main payment.
     */
    private void updatePaymentOptions() {
        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options != null) {
            // getInvoiceParams reads the options again and dereferences them without a null check,
            // so it must only be called after a non-null check like this one.
            final OrderStatisticsView.InvoiceParams invoiceParams = getInvoiceParams();
            if (options.getBonusAmount() > 0.0) {
                setPaymentOptionsWithBonus(invoiceParams);
            } else {
                setPaymentOptionsWithoutBonus(invoiceParams);
            }
        }
    }

    /**
     * Enables or disables the tap targets. Example: a selected crew type whose route, track and
     * hidden flags are all false gets its track target disabled even when canChangeRoute is true.
     * When no crew type is found, only canChangeRoute decides.
     */
    private void updateClickableStates() {
        final CrewType crewType = getSelectedCrewType();
        if (crewType != null) {
            trackClickable.setEnabled((crewType.isRouteEditable() || crewType.isTrackEditable() || crewType.isHidden()) && canChangeRoute());
        } else {
            trackClickable.setEnabled(canChangeRoute());
        }
        tariffClickable.setEnabled(OrderManager.getInstance().isOrderEditable() || newOrder);
        // Requirements taps also need the selected crew type to have at least one requirement in
        // the repository.
        requirementsClickable.setEnabled(hasRequirements() && (OrderManager.getInstance().isOrderEditable() || newOrder));
        commentClickable.setEnabled(OrderManager.getInstance().isOrderEditable() || newOrder);
        phoneClickable.setEnabled(OrderManager.getInstance().isOrderEditable() || newOrder);
    }

    /**
     * Runs last in refresh. It sets the requirements section visibility, then the track tap
     * target, then delegates edit icons to a state-specific method chosen from the server state.
     * The newOrder flag is updated along the way.
     */
    private void updateTrackAndRequirements() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        final boolean routeNeeded = OrderManager.getInstance().isRouteNeeded();
        final CrewType selectedCrewType = getSelectedCrewType();
        OrderManager.getInstance().isRouteActive();
        if (selectedCrewType != null) {
            final List<Requirement> requirements = RequirementRepository.getInstance().getRequirementsFor(selectedCrewType);
            final List<RequirementState> states = order != null ? order.getRequirements() : null;
            // && binds tighter than ||. The section shows when the repository lists requirements
            // and a route is needed, or when the order carries states of which at least one
            // matches a non-acceleration requirement. Example: with routeNeeded false and an order
            // holding such a state, the section is shown with its icon INVISIBLE.
            if (requirements != null && !requirements.isEmpty() && routeNeeded
                    || states != null && !states.isEmpty() && hasUnacceleratedRequirement(states, requirements)) {
                requirementsTitleTextView.setVisibility(View.VISIBLE);
                requirementsEditImageView.setVisibility(routeNeeded ? View.VISIBLE : View.INVISIBLE);
                requirementsLayout.setVisibility(View.VISIBLE);
                requirementsDivider.setVisibility(View.VISIBLE);
                requirementsClickable.setVisibility(View.VISIBLE);
            } else {
                requirementsTitleTextView.setVisibility(View.GONE);
                requirementsEditImageView.setVisibility(View.GONE);
                requirementsLayout.setVisibility(View.GONE);
                requirementsDivider.setVisibility(View.GONE);
                requirementsClickable.setVisibility(View.GONE);
            }
            // Same editability test as updateClickableStates. The icon is hidden through post, so
            // the hide runs after this whole call; that overrides any VISIBLE the state methods
            // below set synchronously on trackEditImageView.
            if (!selectedCrewType.isRouteEditable() && !selectedCrewType.isTrackEditable() && !selectedCrewType.isHidden()
                    || !canChangeRoute()) {
                trackClickable.setEnabled(false);
                trackEditImageView.post(() -> getTrackEditImageView().setVisibility(View.INVISIBLE));
            } else {
                trackEditImageView.post(() -> getTrackEditImageView().getVisibility());
            }
        }
        // Without a route the read-only default icon set applies, and newOrder is neither set nor
        // cleared.
        if (routeNeeded) {
            final OrderInfo orderInfo = OrderManager.getInstance().getOrder();
            String state = null;
            if (orderInfo != null) {
                state = orderInfo.getState();
            }
            if (state != null) {
                // the edit icons depend on the state the server reports for the order
                switch (state) {
                    case "crew_assigned":
                        newOrder = false;
                        updateEditIconsCrewAssigned();
                        break;
                    case "crew_at_place":
                        newOrder = false;
                        updateEditIconsCrewAtPlace();
                        break;
                    case "in_queue":
                        newOrder = false;
                        updateEditIconsInQueue();
                        break;
                    case "new":
                        newOrder = true;
                        updateEditIconsNewOrder();
                        break;
                    case "client_inside":
                        newOrder = false;
                        updateEditIconsClientInside();
                        break;
                    // driver_refused keeps newOrder. The new-order icons are re-applied only if
                    // the order was already treated as new; otherwise the icons keep their
                    // previous visibilities.
                    case "driver_refused":
                        if (newOrder) {
                            updateEditIconsNewOrder();
                        }
                        break;
                    // Unknown or absent states change neither icons nor newOrder.
                    default:
                        break;
                }
            }
        } else {
            updateDefaultState();
        }
    }

    /**
     * Strips the ellipsis character from the hint so it reads as a title. replaceAll removes every
     * occurrence, not just the trailing one. Example: "Comment…" becomes "Comment".
     */
    private String getCommentTitle() {
        final String title = getResources().getString(R.string.finish_order_comment_hint);
        return title.endsWith("\u2026") ? title.replaceAll("\u2026", "") : title;
    }

    /**
     * Bundles PaymentManager amounts and order details for the payment lines. paySystem is
     * GOOGLE_PAY when the order reports that, else CARD for card orders, else null; a null
     * OrderInfo gives a null client name and pay system.
     */
    private OrderStatisticsView.InvoiceParams getInvoiceParams() {
        final PaymentManager provider = PaymentManager.getInstance();
        final PaymentOptions options = provider.getPaymentOptions();
        final double bonuses = options.getBonusAmount();
        final double cacheValue = options.getCashAmount();
        final double cashlessAmount = options.getCashlessAmount();
        final double cardAmount = options.getCardAmount();
        final double commValue = options.getCardCommission();
        final OrderInfo order = OrderManager.getInstance().getOrder();
        final String clientName;
        final OrdersHistoryItem.PaySystem paySystem;
        if (order != null) {
            clientName = order.getClientName();
            paySystem = order.isGooglePay() ? OrdersHistoryItem.PaySystem.GOOGLE_PAY
                    : order.isCard() ? OrdersHistoryItem.PaySystem.CARD : null;
        } else {
            clientName = null;
            paySystem = null;
        }
        return new OrderStatisticsView.InvoiceParams(bonuses, cacheValue, cashlessAmount, cardAmount, commValue, clientName, paySystem);
    }

    /**
     * Resolves the current order's crew group through CrewTypeManager. A missing group id is
     * looked up as 0, and a null order yields null without any lookup.
     */
    @Nullable
    private CrewType getSelectedCrewType() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            Integer crewGroupId = order.getCrewGroupId();
            if (crewGroupId == null) {
                crewGroupId = 0;
            }
            return CrewTypeManager.getInstance().findById(crewGroupId);
        }
        return null;
    }

    /**
     * routeNeeded is read once here, during init, and captured by every handler. Later changes to
     * OrderManager.isRouteNeeded do not reach these guards, and every handler also requires that
     * captured value to be true.
     */
    private void setupClickListeners() {
        final boolean routeNeeded = OrderManager.getInstance().isRouteNeeded();
        trackClickable.setOnClickListener(view -> {
            final CrewType crewType = getSelectedCrewType();
            // The track tap passes when there is no selected crew type or it is route-editable,
            // track-editable or hidden, and the route can change and is active.
            if ((crewType != null && (crewType.isRouteEditable() || crewType.isTrackEditable() || crewType.isHidden()) || crewType == null)
                    && canChangeRoute() && OrderManager.getInstance().isRouteActive() && routeNeeded) {
                final OrderDetailListener listener = getListener();
                if (listener != null) {
                    listener.onTrackClicked();
                }
            }
        });
        tariffClickable.setOnClickListener(view -> {
            // First gate: the order is editable, or this view treats it as new.
            if (OrderManager.getInstance().isOrderEditable() || newOrder) {
                final CrewTypesResponse crewTypesResponse = CrewTypeManager.getInstance().getCurrent();
                final List<CrewType> allCrewTypes = crewTypesResponse != null ? crewTypesResponse.getCrewTypes() : null;
                List<CrewType> crewTypes = null;
                if (allCrewTypes != null) {
                    crewTypes = new ArrayList<>();
                    for (CrewType crewType : allCrewTypes) {
                        if (!crewType.isHidden()) {
                            crewTypes.add(crewType);
                        }
                    }
                }
                // Second gate: at least one non-hidden crew type must exist. A missing
                // CrewTypesResponse leaves crewTypes null, which blocks the tap.
                if ((crewTypes != null && !crewTypes.isEmpty()
                        || newOrder && crewTypes != null && !crewTypes.isEmpty())
                        && routeNeeded) {
                    final OrderDetailListener listener = getListener();
                    if (listener != null) {
                        listener.onTariffClicked();
                    }
                }
            }
        });
        // Uses the same requirement check as updateClickableStates, so the guard matches the
        // target's enabled state.
        requirementsClickable.setOnClickListener(view -> {
            if (hasRequirements()
                    && (OrderManager.getInstance().isOrderEditable() || newOrder) && routeNeeded) {
                final OrderDetailListener listener = getListener();
                if (listener != null) {
                    listener.onRequirementsClicked();
                }
            }
        });
        // The pre-order tap target has no bound field and is looked up by id. Its check uses
        // OrderInfo.isOnTime through isPreOrder, not Order.isPreorder, which drives the pre-order
        // block.
        findViewById(R.id.pre_order_date_time_clickable).setOnClickListener(view -> {
            if ((isPreOrder() || newOrder) && routeNeeded) {
                final OrderDetailListener listener = getListener();
                if (listener != null) {
                    listener.onPreOrderClicked();
                }
            }
        });
        commentClickable.setOnClickListener(view -> {
            if ((OrderManager.getInstance().isOrderEditable() || newOrder) && routeNeeded) {
                final OrderDetailListener listener = getListener();
                if (listener != null) {
                    listener.onCommentClicked();
                }
            }
        });
        // Only a new order lets the phone be changed; editability of an existing order is not
        // enough.
        phoneClickable.setOnClickListener(view -> {
            if (newOrder && routeNeeded) {
                final OrderDetailListener listener = getListener();
                if (listener != null) {
                    listener.onPhoneClicked();
                }
            }
        });
    }

    /**
     * True when OrderManager allows a route change or the order is still treated as new.
     */
    private boolean canChangeRoute() {
        return OrderManager.getInstance().isRouteChangeAllowed() || newOrder;
    }

    /**
     * A null order leaves the block as it was. For a preorder the block is shown, but the time
     * text is replaced only when both the formatted source time and the time zone exist; otherwise
     * the previous text stays on screen.
     */
    private void updatePreOrderView() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            if (order.isPreorder()) {
                final String dateTime = order.getSourceTimeFormatted();
                final TimeZoneInfo tzInfo = order.getTimeZoneInfo();
                if ((dateTime != null) && (tzInfo != null)) {
                    final String preorderTimeStr = DateUtils.formatScheduledTimeWithZone(order, false);
                    preOrderDateTimeTextView.setText(preorderTimeStr);
                }
                preOrderTitleTextView.setVisibility(View.VISIBLE);
                preOrderTimeEditImageView.setVisibility(View.VISIBLE);
                preOrderDateTimeTextView.setVisibility(View.VISIBLE);
            } else {
                preOrderTitleTextView.setVisibility(View.GONE);
                preOrderTimeEditImageView.setVisibility(View.GONE);
                preOrderDateTimeTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * showCash is simply OrderManager.isRouteNeeded. It decides the placeholder row and whether
     * the requirements icon is VISIBLE or INVISIBLE. The layout is emptied before new rows are
     * added, so repeated refreshes do not pile up rows.
     */
    private void updateRequirementsView() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        final boolean showCash = OrderManager.getInstance().isRouteNeeded();
        if (order != null) {
            List<String> requirementValueItems = buildRequirementLines(order.getMergedRequirements());
            requirementsLayout.removeAllViews();
            // buildRequirementLines returns null or an empty list when nothing is selected; both
            // fall back to the crew-type check below.
            if (requirementValueItems == null || requirementValueItems.isEmpty()) {
                Integer crewTypeId = order.getCrewGroupId();
                if (crewTypeId == null) {
                    crewTypeId = 0;
                }
                // A negative crew type id returns right after removeAllViews, so the layout stays
                // empty with whatever visibility it had before.
                if (crewTypeId < 0) {
                    return;
                }
                CrewType crewType = CrewTypeManager.getInstance().findById(crewTypeId);
                // An unknown id falls back to DefaultCrewType, so the repository is still asked
                // which requirements would be possible.
                if (crewType == null) {
                    crewType = new DefaultCrewType();
                }
                Collection<Requirement> requirementItems = RequirementRepository.getInstance().getRequirementsFor(crewType);
                // Example: the type offers requirements, none is selected and a route is needed,
                // so one "-" row is shown with a VISIBLE icon; if no requirements exist the whole
                // section collapses.
                if (requirementItems != null && !requirementItems.isEmpty() && showCash) {
                    final String requirements = "-";
                    EllipsizedTextView textView = createRequirementTextView(getContext());
                    textView.setText(requirements);
                    requirementsLayout.addView(textView);
                    requirementsLayout.setVisibility(View.VISIBLE);
                    requirementsTitleTextView.setVisibility(View.VISIBLE);
                    requirementsEditImageView.setVisibility(showCash ? View.VISIBLE : View.INVISIBLE);
                    requirementsDivider.setVisibility(View.VISIBLE);
                } else {
                    requirementsLayout.setVisibility(View.GONE);
                    requirementsTitleTextView.setVisibility(View.GONE);
                    requirementsEditImageView.setVisibility(View.GONE);
                    requirementsDivider.setVisibility(View.GONE);
                }
            } else {
                for (String requirement : requirementValueItems) {
                    // A row is added only when a Context is present.
                    if (getContext() != null) {
                        EllipsizedTextView textView = createRequirementTextView(getContext());
                        textView.setText(requirement);
                        requirementsLayout.addView(textView);
                    }
                }
                requirementsLayout.setVisibility(View.VISIBLE);
                requirementsTitleTextView.setVisibility(View.VISIBLE);
                requirementsEditImageView.setVisibility(showCash ? View.VISIBLE : View.INVISIBLE);
                requirementsDivider.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds one requirement row that takes the full width and wraps to at most two lines, ending
     * with an ellipsis. getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size
     * from being scaled twice.
     */
    private EllipsizedTextView createRequirementTextView(Context context) {
        EllipsizedTextView textView = new EllipsizedTextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        textView.setTextColor(ContextCompat.getColor(context, R.color.disabled_marker_color));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.secondary_text_size));
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }

    /**
     * Gives the card line its title. Only a positive card amount with a known pay system yields a
     * name; every other case returns "", which shows as an empty title.
     */
    private String getPaySystemName(final OrderStatisticsView.InvoiceParams invoiceParams) {
        if (invoiceParams.cardAmount > 0) {
            if (invoiceParams.paySystem == OrdersHistoryItem.PaySystem.CARD) {
                return getResources().getString(R.string.order_statistics_card);
            } else if (invoiceParams.paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY) {
                return "Google Pay";
            } else if (invoiceParams.paySystem == OrdersHistoryItem.PaySystem.APPLE_PAY) {
                return "Apple Pay";
            }
        }
        return "";
    }

    /**
     * The client name serves as the cashless line title. When it is null or empty, the generic
     * cashless resource text is used with its colons removed.
     */
    private String getCashlessLabel(final String name) {
        String result = name;
        if (TextUtils.isEmpty(result)) {
            result = getResources().getString(R.string.order_statistics_cashless);
            result = result.replace(":", "");
        }
        return result;
    }

    /**
     * Turns the order's requirement states into "name - value" rows, in the order of the
     * repository's requirements group. It returns null when there are no states or the group or
     * its list is missing. Acceleration requirements are never listed, and neither is a
     * requirement without a value type or without a matching state.
     */
    private List<String> buildRequirementLines(List<RequirementState> state) {
        if (state == null || state.isEmpty()) {
            return null;
        }

        final List<String> result = new ArrayList<>();
        final RequirementsGroup group = RequirementRepository.getInstance().getRequirementsGroup();
        if (group == null) {
            return null;
        }
        final List<Requirement> requirements = group.getRequirements();
        if (requirements == null) {
            return null;
        }

        for (Requirement requirement : requirements) {
            // getValue is dereferenced directly, so every non-acceleration requirement here must
            // carry a Value.
            if (!requirement.isAcceleration()) {
                final Requirement.Value value = requirement.getValue();
                final Requirement.ValueType valueType = value.getValueType();
                if (valueType == null) {
                    continue;
                }
                final RequirementState requirementState = OrdersHistoryItem.getTheSameRequirementForState(state, requirement);
                if (requirementState == null) {
                    continue;
                }

                String valueString = "";
                switch (valueType) {
                    // STR shows the text only when it is non-empty; a null text is treated as "".
                    case STR:
                        String sv = requirementState.getStringValue();
                        if (sv == null) {
                            sv = "";
                        }
                        if (sv.length() > 0) {
                            valueString = sv;
                        }
                        break;
                    // ENUM treats the number as an index into the value's string list, with null
                    // meaning index 0. Example: list ["a","b","c"] with value 1.0 gives "b"; value
                    // 3.0 fails size 3 > 3 and the row is skipped. An empty entry is shown as "-".
                    case ENUM:
                        Double numberv = 0.d;
                        if (requirementState.getNumberValue() != null) {
                            numberv = requirementState.getNumberValue();
                        }
                        List<String> strListValues = value.getTypeStrListValues();
                        if (strListValues != null && strListValues.size() > numberv) {
                            final String enumValue = strListValues.get(numberv.intValue());
                            if (enumValue != null) {
                                valueString = TextUtils.isEmpty(enumValue) ? "-" : enumValue;
                            }
                        }
                        break;
                    // NUM falls back to 0 when the number is null. Decimal-typed values are
                    // formatted in the branch below; other values are listed only when they differ
                    // from the requirement's default.
                    case NUM:
                        double d = 0;
                        if (requirementState.getNumberValue() != null) {
                            d = requirementState.getNumberValue();
                        }
                        final double numberSV = d;
                        if (value.isDecimalValue()) {
                            final String str = String.valueOf(numberSV);
                            if (!TextUtils.isEmpty(str)) {
                                final float f = (float) numberSV;
                                final int decimalCount = NumericUtils.countDecimals(f);
                                String line;
                                // Decimal places are counted on the float form of the value, and a
                                // whole value skips fraction handling. Example: 5.0 counts 0
                                // decimals and becomes "name - 5" through INTEGER_FORMAT.
                                if (decimalCount > 0) {
                                    final int ndec = NumericUtils.countDecimals(f);
                                    // Sets the minimum fraction digits on the shared
                                    // DECIMAL_FORMAT before FractionFormatter uses it; the setting
                                    // stays for later calls.
                                    DECIMAL_FORMAT.setMinimumFractionDigits(ndec);
                                    final FractionFormatter fractionFormatter = new FractionFormatter(DECIMAL_FORMAT, ndec);
                                    final String svalue = fractionFormatter.formatKeepingPrecision(str, numberSV);
                                    final int decimalPartLength = svalue.substring(svalue.indexOf(DECIMAL_FORMAT.getDecimalFormatSymbols().getDecimalSeparator()) + 1).length();
                                    final String decimalSeparator = NumericUtils.getDecimalSeparatorString();
                                    if (svalue.contains(decimalSeparator)) {
                                        final String zerrs = svalue + StringUtils.repeat("0", ndec);
                                        line = String.format("%1$s - %2$s", requirement.getName(), zerrs);
                                    } else if (decimalPartLength < ndec) {
                                        final String zerrs = svalue + StringUtils.repeat("0", ndec - decimalPartLength);
                                        line = String.format("%1$s - %2$s", requirement.getName(), zerrs);
                                    } else {
                                        final String formatValue = fractionFormatter.formatKeepingPrecision(str, numberSV);
                                        line = String.format("%1$s - %2$s", requirement.getName(), formatValue);
                                    }
                                } else {
                                    line = String.format("%1$s - %2$s", requirement.getName(), INTEGER_FORMAT.format((long) numberSV));
                                }
                                result.add(line);
                            }
                            // Decimal rows are already added, so continue skips the shared add at
                            // the end of the loop.
                            continue;
                        }
                        // Both sides are truncated to long before comparing. Example: default 2
                        // and state 3.4 compare 2 with 3 and add "name - 3"; state 2.9 compares
                        // equal and adds nothing.
                        if (((long) value.getDecimalValue()) != ((long) numberSV)) {
                            result.add(String.format("%1$s - %2$s", requirement.getName(), INTEGER_FORMAT.format((long) numberSV)));
                        }
                        continue;
                    // BOOL lists only the requirement name, and only when the state is true; a
                    // null value counts as false.
                    case BOOL:
                        boolean bool = false;
                        if (requirementState.getBoolValue() != null) {
                            bool = requirementState.getBoolValue();
                        }
                        if (bool) {
                            result.add(requirement.getName());
                        }
                        continue;
                    // NUM_LIST compares a whole value exactly with the default, and a fractional
                    // value after truncating both to long. Example: default 2 and state 3.0 gives
                    // "name - 3", while state 2.0 gives nothing.
                    case NUM_LIST:
                        double ld = 0;
                        if (requirementState.getNumberValue() != null) {
                            ld = requirementState.getNumberValue();
                        }
                        if (ld - (int) ld == 0) {
                            if (value.getDecimalValue() != ld) {
                                result.add(String.format("%1$s - %2$s", requirement.getName(), INTEGER_FORMAT.format((long) ld)));
                            }
                        } else {
                            if (((long) value.getDecimalValue()) != ((long) ld)) {
                                final String str = String.valueOf(ld);
                                if (!TextUtils.isEmpty(str)) {
                                    final int ndec = NumericUtils.countDecimals((float) ld);
                                    final FractionFormatter fractionFormatter = new FractionFormatter(DECIMAL_FORMAT, ndec);
                                    final String svalue = fractionFormatter.formatKeepingPrecision(str, ld);
                                    result.add(String.format("%1$s - %2$s", requirement.getName(), svalue));
                                }
                            }
                        }
                        continue;
                    default:
                        break;
                }
                // Only STR and ENUM reach this point; an empty result means no row.
                if (TextUtils.isEmpty(valueString)) {
                    continue;
                }
                result.add(String.format("%1$s - %2$s", requirement.getName(), valueString));
            }
        }
        return result;
    }

    /**
     * Inflating and binding must come before anything else, because every later step touches bound
     * views. Titles are set before the blocks are filled. Click listeners capture routeNeeded at
     * this point. Clickable states and state-based icons are left for the first refresh.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_detail_view, this, true);
        ButterKnife.bind(this);
        updateTitles();
        setupClickListeners();
        updateOrdersAddress();
        updateTariffName();
        updateOrderCost();
        updatePaymentVisibility();
        updateRequirementsView();
        updatePreOrderView();
        updateCommentView();
        updatePhoneView();
    }

    /**
     * Used when bonuses exist. Line one is the bonus amount as raw String.valueOf text (150.0
     * shows as "150.0", with no currency formatting). Lines two and three follow the first
     * matching case: card plus commission, cash plus cashless, cashless only, then cash only. In a
     * safe ride every amount is shown through convertMoneyToTime instead of getFormattedAmount.
     */
    private void setPaymentOptionsWithBonus(OrderStatisticsView.InvoiceParams invoiceParams) {
        final PaymentManager provider = PaymentManager.getInstance();
        String formatted;
        showFirstPaymentLineRes(R.string.order_statistics_bonuses, String.valueOf(invoiceParams.bonuses));
        paymentFirstLineTextView.setVisibility(View.VISIBLE);
        paymentFirstValueTextView.setVisibility(View.VISIBLE);
        // Example: bonuses 100, card 300, commission 5 gives "100.0", then the pay system name
        // with 300, then the card commission line with 5.
        if (invoiceParams.cardAmount > 0) {
            if (OrderManager.getInstance().isSafeRide()) {
                formatted = provider.convertMoneyToTime(invoiceParams.cardAmount);
            } else {
                formatted = provider.getFormattedAmount(invoiceParams.cardAmount);
            }
            showSecondPaymentLine(getPaySystemName(invoiceParams), formatted);
            paymentSecondLineTextView.setVisibility(View.VISIBLE);
            paymentSecondValueTextView.setVisibility(View.VISIBLE);

            if (invoiceParams.commValue > 0) {
                final String commission;
                if (OrderManager.getInstance().isSafeRide()) {
                    commission = provider.convertMoneyToTime(invoiceParams.commValue);
                } else {
                    commission = provider.getFormattedAmount(invoiceParams.commValue);
                }
                showThirdPaymentLineRes(R.string.order_statistics_card_commission, commission);
                paymentThirdLineTextView.setVisibility(View.VISIBLE);
                paymentThirdValueTextView.setVisibility(View.VISIBLE);
            } else {
                paymentThirdLineTextView.setVisibility(View.GONE);
                paymentThirdValueTextView.setVisibility(View.GONE);
            }
        } else if (invoiceParams.cacheValue > 0 && invoiceParams.cashlessAmount > 0) {
            if (OrderManager.getInstance().isSafeRide()) {
                formatted = provider.convertMoneyToTime(invoiceParams.cacheValue);
            } else {
                formatted = provider.getFormattedAmount(invoiceParams.cacheValue);
            }
            showSecondPaymentLineRes(R.string.order_statistics_cash, formatted);
            paymentSecondLineTextView.setVisibility(View.VISIBLE);
            paymentSecondValueTextView.setVisibility(View.VISIBLE);
            if (OrderManager.getInstance().isSafeRide()) {
                formatted = provider.convertMoneyToTime(invoiceParams.cashlessAmount);
            } else {
                formatted = provider.getFormattedAmount(invoiceParams.cashlessAmount);
            }
            showThirdPaymentLine(getCashlessLabel(invoiceParams.clientName), formatted);
            paymentThirdLineTextView.setVisibility(View.VISIBLE);
            paymentThirdValueTextView.setVisibility(View.VISIBLE);
        } else if (invoiceParams.cashlessAmount > 0) {
            if (OrderManager.getInstance().isSafeRide()) {
                formatted = provider.convertMoneyToTime(invoiceParams.cashlessAmount);
            } else {
                formatted = provider.getFormattedAmount(invoiceParams.cashlessAmount);
            }
            showSecondPaymentLine(getCashlessLabel(invoiceParams.clientName), formatted);
            paymentSecondLineTextView.setVisibility(View.VISIBLE);
            paymentSecondValueTextView.setVisibility(View.VISIBLE);
            paymentThirdLineTextView.setVisibility(View.GONE);
            paymentThirdValueTextView.setVisibility(View.GONE);
        } else if (invoiceParams.cacheValue > 0) {
            if (OrderManager.getInstance().isSafeRide()) {
                formatted = provider.convertMoneyToTime(invoiceParams.cacheValue);
            } else {
                formatted = provider.getFormattedAmount(invoiceParams.cacheValue);
            }
            showSecondPaymentLineRes(R.string.order_statistics_cash, formatted);
            paymentSecondLineTextView.setVisibility(View.VISIBLE);
            paymentSecondValueTextView.setVisibility(View.VISIBLE);
            paymentThirdLineTextView.setVisibility(View.GONE);
            paymentThirdValueTextView.setVisibility(View.GONE);
        } else {
            paymentSecondLineTextView.setVisibility(View.GONE);
            paymentSecondValueTextView.setVisibility(View.GONE);
            paymentThirdLineTextView.setVisibility(View.GONE);
            paymentThirdValueTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Same priority as the bonus layout, moved up one line. Whichever branch runs, the third value
     * view is collapsed at the end; the last branch skips that step only on its early return.
     */
    private void setPaymentOptionsWithoutBonus(OrderStatisticsView.InvoiceParams invoiceParams) {
        final PaymentManager provider = PaymentManager.getInstance();
        String formatted;
        if (invoiceParams.cardAmount > 0) {
            if (OrderManager.getInstance().isSafeRide()) {
                formatted = provider.convertMoneyToTime(invoiceParams.cardAmount);
            } else {
                formatted = provider.getFormattedAmount(invoiceParams.cardAmount);
            }
            showFirstPaymentLine(getPaySystemName(invoiceParams), formatted);
            paymentFirstLineTextView.setVisibility(View.VISIBLE);
            paymentFirstValueTextView.setVisibility(View.VISIBLE);

            if (invoiceParams.commValue > 0) {
                if (OrderManager.getInstance().isSafeRide()) {
                    formatted = provider.convertMoneyToTime(invoiceParams.commValue);
                } else {
                    formatted = provider.getFormattedAmount(invoiceParams.commValue);
                }
                showSecondPaymentLineRes(R.string.order_statistics_card_commission, formatted);
                paymentSecondLineTextView.setVisibility(View.VISIBLE);
                paymentSecondValueTextView.setVisibility(View.VISIBLE);
            } else {
                paymentSecondLineTextView.setVisibility(View.GONE);
                paymentSecondValueTextView.setVisibility(View.GONE);
            }
            // Only the third title view is collapsed here; its value view is collapsed after the
            // if chain.
            paymentThirdLineTextView.setVisibility(View.GONE);
        } else if (invoiceParams.cacheValue > 0 && invoiceParams.cashlessAmount > 0) {
            if (OrderManager.getInstance().isSafeRide()) {
                formatted = provider.convertMoneyToTime(invoiceParams.cacheValue);
            } else {
                formatted = provider.getFormattedAmount(invoiceParams.cacheValue);
            }
            showFirstPaymentLineRes(R.string.order_statistics_cash, formatted);
            paymentFirstLineTextView.setVisibility(View.VISIBLE);
            paymentFirstValueTextView.setVisibility(View.VISIBLE);
            if (OrderManager.getInstance().isSafeRide()) {
                formatted = provider.convertMoneyToTime(invoiceParams.cashlessAmount);
            } else {
                formatted = provider.getFormattedAmount(invoiceParams.cashlessAmount);
            }
            showSecondPaymentLine(getCashlessLabel(invoiceParams.clientName), formatted);
            paymentSecondLineTextView.setVisibility(View.VISIBLE);
            paymentSecondValueTextView.setVisibility(View.VISIBLE);
            paymentThirdLineTextView.setVisibility(View.GONE);
        } else if (invoiceParams.cashlessAmount > 0) {
            if (OrderManager.getInstance().isSafeRide()) {
                formatted = provider.convertMoneyToTime(invoiceParams.cashlessAmount);
            } else {
                formatted = provider.getFormattedAmount(invoiceParams.cashlessAmount);
            }
            showFirstPaymentLine(getCashlessLabel(invoiceParams.clientName), formatted);
            paymentFirstLineTextView.setVisibility(View.VISIBLE);
            paymentFirstValueTextView.setVisibility(View.VISIBLE);
            paymentSecondLineTextView.setVisibility(View.GONE);
            paymentSecondValueTextView.setVisibility(View.GONE);
            paymentThirdLineTextView.setVisibility(View.GONE);
        } else {
            // With showCashWhenEmpty true, this return is never taken. Example: all amounts 0
            // still shows the cash title with a formatted zero.
            if (!(invoiceParams.cacheValue > 0) && !showCashWhenEmpty) {
                return;
            }
            if (OrderManager.getInstance().isSafeRide()) {
                formatted = provider.convertMoneyToTime(invoiceParams.cacheValue);
            } else {
                formatted = provider.getFormattedAmount(invoiceParams.cacheValue);
            }
            showFirstPaymentLineRes(R.string.order_statistics_cash, formatted);
            paymentFirstLineTextView.setVisibility(View.VISIBLE);
            paymentFirstValueTextView.setVisibility(View.VISIBLE);

            paymentSecondLineTextView.setVisibility(View.GONE);
            paymentSecondValueTextView.setVisibility(View.GONE);
            paymentThirdLineTextView.setVisibility(View.GONE);
        }
        paymentThirdValueTextView.setVisibility(View.GONE);
    }

    /**
     * When OrderManager has no current state yet, copyOrderState is called first and the state is
     * read again. Either way the address view is switched to the STATUS display type before its
     * content is rebuilt.
     */
    private void updateOrdersAddress() {
        final Order2 orderState = OrderManager.getInstance().getCurrentState();
        if (orderState != null) {
            ordersAddressView.setDisplayType(OrdersHistoryAddressView.DisplayType.STATUS);
            ordersAddressView.setUpdatedOrder(orderState);
        } else {
            OrderManager.getInstance().copyOrderState();
            ordersAddressView.setDisplayType(OrdersHistoryAddressView.DisplayType.STATUS);
            ordersAddressView.setUpdatedOrder(OrderManager.getInstance().getCurrentState());
        }
        ordersAddressView.updateContent();
    }

    /**
     * The tariff name comes from OrderInfo.getTariffId looked up as a crew type id. An unknown id
     * shows the fake_crew_type_name text. A null OrderInfo leaves the previous text.
     */
    private void updateTariffName() {
        final OrderManager orderProvider = OrderManager.getInstance();
        @Nullable final OrderInfo order = orderProvider.getOrder();
        if (order != null) {
            final int tariffId = order.getTariffId();
            final CrewType crewType = CrewTypeManager.getInstance().findById(tariffId);
            if (crewType != null) {
                tariffNameTextView.setText(crewType.getName());
            } else {
                tariffNameTextView.setText(R.string.fake_crew_type_name);
            }
        }
    }

    /**
     * Whether the cost is final starts from OrderManager.isStateActive. When the current order's
     * crew type appears in the loaded list with the same id, that entry's isEstimateIsFinal
     * replaces it. A cost that is not final gets a "~" prefix.
     */
    private void updateOrderCost() {
        final OrderManager orderProvider = OrderManager.getInstance();
        CrewTypesResponse crewTypesResponse = CrewTypeManager.getInstance().getCurrent();
        final OrderManager provider = orderProvider;
        boolean needBringZone = provider.isStateActive();
        final Order orderState = provider.getCurrentOrder();
        if (orderState != null) {
            final CrewType crewType = orderState.getCrewType();
            if (crewTypesResponse != null) {
                final List<CrewType> crewTypes = crewTypesResponse.getCrewTypes();
                if (crewTypes != null && !crewTypes.isEmpty()) {
                    for (CrewType item : crewTypes) {
                        if (crewType != null && Objects.equals(crewType.getId(), item.getId())) {
                            needBringZone = item.isEstimateIsFinal();
                            break;
                        }
                    }
                }
            }
        }
        final OrderInfo order = provider.getOrder();
        final String format;
        // The default currency string is used as the String.format pattern, with the rate as its
        // argument, in the system locale; the "~" is prefixed to that pattern.
        if (needBringZone) {
            format = PaymentManager.getInstance().getDefaultCurrency();
        } else {
            format = "~" + PaymentManager.getInstance().getDefaultCurrency();
        }
        // Only subscribed orders show a cost; the rest collapse the view. The safe-ride branch
        // writes time text but does not set visibility, so the view keeps whatever visibility it
        // had.
        if (OrderManager.getInstance().isSubscribed()) {
            if (OrderManager.getInstance().isSafeRide()) {
                if (order != null) {
                    final PaymentManager orderPaymentProvider = PaymentManager.getInstance();
                    if (needBringZone) {
                        orderCostTextView.setText(orderPaymentProvider.convertMoneyToTime(order.getRate()));
                    } else {
                        final String cost = orderPaymentProvider.convertMoneyToTime(order.getRate());
                        orderCostTextView.setText("~" + cost);
                    }
                }
            } else if (order != null) {
                final String cost = String.format(LocaleManager.getInstance().getSystemLocale(), format, order.getRate());
                orderCostTextView.setText(cost);
                orderCostTextView.setVisibility(View.VISIBLE);
            }
        } else {
            orderCostTextView.setText(null);
            orderCostTextView.setVisibility(View.GONE);
        }
    }

    /**
     * In live mode the title and first line are shown and lines two and three are kept as
     * INVISIBLE placeholders. updatePaymentOptions then sets the final visibility from the
     * amounts. Otherwise the whole payment block collapses.
     */
    private void updatePaymentVisibility() {
        final PaymentManager provider = PaymentManager.getInstance();
        final boolean isSbpPaymentActive = provider.isLiveMode();
        if (isSbpPaymentActive) {
            paymentTitleTextView.setVisibility(View.VISIBLE);
            paymentFirstLineTextView.setVisibility(View.VISIBLE);
            paymentSecondLineTextView.setVisibility(View.INVISIBLE);
            paymentThirdLineTextView.setVisibility(View.INVISIBLE);
            paymentFirstValueTextView.setVisibility(View.VISIBLE);
            paymentSecondValueTextView.setVisibility(View.INVISIBLE);
            paymentThirdValueTextView.setVisibility(View.INVISIBLE);
            updatePaymentOptions();
        } else {
            paymentTitleTextView.setVisibility(View.GONE);
            paymentFirstLineTextView.setVisibility(View.GONE);
            paymentSecondLineTextView.setVisibility(View.GONE);
            paymentThirdLineTextView.setVisibility(View.GONE);
            paymentFirstValueTextView.setVisibility(View.GONE);
            paymentSecondValueTextView.setVisibility(View.GONE);
            paymentThirdValueTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Fixed titles that never change after init. The comment title comes from getCommentTitle so
     * it shows without the ellipsis.
     */
    private void updateTitles() {
        trackTitleTextView.setText(R.string.order_detail_track_title);
        tariffTitleTextView.setText(R.string.order_detail_tariff_title);
        paymentTitleTextView.setText(R.string.order_detail_payments_title);
        requirementsTitleTextView.setText(R.string.requirements_views_list_title);
        preOrderTitleTextView.setText(R.string.requirements_views_pre_order_title);
        commentTitleTextView.setText(getCommentTitle());
        phoneTitleTextView.setText(R.string.menu_select_other_phone_desc);
    }

    /**
     * Reads OrderInfo.isOnTime, not Order.isPreorder; a null OrderInfo counts as not a preorder.
     */
    private boolean isPreOrder() {
        boolean isPreOrder = false;
        final OrderManager orderProvider = OrderManager.getInstance();
        final OrderInfo order = orderProvider.getOrder();
        if (order != null) {
            isPreOrder = order.isOnTime();
        }
        return isPreOrder;
    }

    /**
     * Returns true at the first state whose matching requirement is not an acceleration one. A
     * null or empty requirement list, or no matches, gives false.
     */
    private boolean hasUnacceleratedRequirement(List<RequirementState> states, List<Requirement> requirements) {
        if (!states.isEmpty() && requirements != null && !requirements.isEmpty()) {
            for (RequirementState state : states) {
                Requirement requirement = state.findRequirement(requirements);
                if (requirement != null && !requirement.isAcceleration()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Call before refresh to treat the order as new, which widens the edit guards. It stays set
     * until the server reports a state that clears it.
     */
    public void setNewOrder() {
        newOrder = true;
    }

    /**
     * The address content is updated directly and again through updateOrdersAddress.
     * updateTrackAndRequirements must stay last: its state-based icon sets override the comment,
     * phone, pre-order and requirements icon visibilities chosen by the update methods before it.
     */
    @Override
    public void refresh() {
        ordersAddressView.updateContent();
        updateClickableStates();
        updateOrdersAddress();
        updateTariffName();
        updateOrderCost();
        updatePaymentVisibility();
        updateRequirementsView();
        updatePreOrderView();
        updateCommentView();
        updatePhoneView();
        updateTrackAndRequirements();
    }

    /**
     * Accessors for the bound views; each returns the current field, including any view swapped in
     * through the matching setter.
     */
    @NonNull
    public View getCommentClickable() {
        return this.commentClickable;
    }

    @NonNull
    public TextView getCommentContentTextView() {
        return this.commentContentTextView;
    }

    @NonNull
    public View getCommentDivider() {
        return this.commentDivider;
    }

    @NonNull
    public ImageView getCommentEditImageView() {
        return this.commentEditImageView;
    }

    @NonNull
    public TextView getCommentTitleTextView() {
        return this.commentTitleTextView;
    }

    /**
     * Nullable, and read at tap time, so a listener set after construction still receives clicks.
     */
    @Nullable
    public OrderDetailListener getListener() {
        return this.listener;
    }

    @NonNull
    public TextView getOrderCostTextView() {
        return this.orderCostTextView;
    }

    @NonNull
    public OrdersHistoryAddressView getOrdersAddressView() {
        return this.ordersAddressView;
    }

    @NonNull
    public View getPaymentDivider() {
        return this.paymentDivider;
    }

    @NonNull
    public TextView getPaymentFirstLineTextView() {
        return this.paymentFirstLineTextView;
    }

    @NonNull
    public TextView getPaymentFirstValueTextView() {
        return this.paymentFirstValueTextView;
    }

    @NonNull
    public ImageView getPaymentIcon() {
        return this.paymentIcon;
    }

    @NonNull
    public TextView getPaymentSecondLineTextView() {
        return this.paymentSecondLineTextView;
    }

    @NonNull
    public TextView getPaymentSecondValueTextView() {
        return this.paymentSecondValueTextView;
    }

    @NonNull
    public TextView getPaymentThirdLineTextView() {
        return this.paymentThirdLineTextView;
    }

    @NonNull
    public TextView getPaymentThirdValueTextView() {
        return this.paymentThirdValueTextView;
    }

    @NonNull
    public TextView getPaymentTitleTextView() {
        return this.paymentTitleTextView;
    }

    @NonNull
    public View getPhoneClickable() {
        return this.phoneClickable;
    }

    @NonNull
    public TextView getPhoneContentTextView() {
        return this.phoneContentTextView;
    }

    @NonNull
    public View getPhoneDivider() {
        return this.phoneDivider;
    }

    @NonNull
    public ImageView getPhoneEditImageView() {
        return this.phoneEditImageView;
    }

    @NonNull
    public TextView getPhoneTitleTextView() {
        return this.phoneTitleTextView;
    }

    @NonNull
    public TextView getPreOrderDateTimeTextView() {
        return this.preOrderDateTimeTextView;
    }

    @NonNull
    public ImageView getPreOrderTimeEditImageView() {
        return this.preOrderTimeEditImageView;
    }

    @NonNull
    public TextView getPreOrderTitleTextView() {
        return this.preOrderTitleTextView;
    }

    @NonNull
    public View getRequirementsClickable() {
        return this.requirementsClickable;
    }

    @NonNull
    public View getRequirementsDivider() {
        return this.requirementsDivider;
    }

    @NonNull
    public ImageView getRequirementsEditImageView() {
        return requirementsEditImageView;
    }

    @NonNull
    public LinearLayout getRequirementsLayout() {
        return this.requirementsLayout;
    }

    @NonNull
    public TextView getRequirementsTitleTextView() {
        return this.requirementsTitleTextView;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return this.root;
    }

    @NonNull
    public View getTariffClickable() {
        return this.tariffClickable;
    }

    @NonNull
    public ImageView getTariffEditImageView() {
        return this.tariffEditImageView;
    }

    @NonNull
    public TextView getTariffNameTextView() {
        return this.tariffNameTextView;
    }

    @NonNull
    public TextView getTariffTitleTextView() {
        return this.tariffTitleTextView;
    }

    @NonNull
    public View getTrackClickable() {
        return this.trackClickable;
    }

    @NonNull
    public ImageView getTrackEditImageView() {
        return trackEditImageView;
    }

    @NonNull
    public TextView getTrackTitleTextView() {
        return this.trackTitleTextView;
    }

    /**
     * Each setter replaces the view that later updates write to. Click listeners attached in init
     * stay on the previously bound views and are not moved to the new ones.
     */
    public void setCommentClickable(@NonNull View view) {
        this.commentClickable = view;
    }

    public void setCommentContentTextView(@NonNull TextView textView) {
        this.commentContentTextView = textView;
    }

    public void setCommentDivider(@NonNull View view) {
        this.commentDivider = view;
    }

    public void setCommentEditImageView(@NonNull ImageView imageView) {
        this.commentEditImageView = imageView;
    }

    public void setCommentTitleTextView(@NonNull TextView textView) {
        this.commentTitleTextView = textView;
    }

    /**
     * Passing null stops callbacks; taps still run their guards but notify nobody.
     */
    public void setListener(@Nullable OrderDetailListener orderDetailListener) {
        this.listener = orderDetailListener;
    }

    public void setOrderCostTextView(@NonNull TextView textView) {
        this.orderCostTextView = textView;
    }

    public void setOrdersAddressView(@NonNull OrdersHistoryAddressView ordersHistoryAddressView) {
        this.ordersAddressView = ordersHistoryAddressView;
    }

    public void setPaymentDivider(@NonNull View view) {
        this.paymentDivider = view;
    }

    public void setPaymentFirstLineTextView(@NonNull TextView textView) {
        this.paymentFirstLineTextView = textView;
    }

    public void setPaymentFirstValueTextView(@NonNull TextView textView) {
        this.paymentFirstValueTextView = textView;
    }

    public void setPaymentIcon(@NonNull ImageView imageView) {
        this.paymentIcon = imageView;
    }

    public void setPaymentSecondLineTextView(@NonNull TextView textView) {
        this.paymentSecondLineTextView = textView;
    }

    public void setPaymentSecondValueTextView(@NonNull TextView textView) {
        this.paymentSecondValueTextView = textView;
    }

    public void setPaymentThirdLineTextView(@NonNull TextView textView) {
        this.paymentThirdLineTextView = textView;
    }

    public void setPaymentThirdValueTextView(@NonNull TextView textView) {
        this.paymentThirdValueTextView = textView;
    }

    public void setPaymentTitleTextView(@NonNull TextView textView) {
        this.paymentTitleTextView = textView;
    }

    public void setPhoneClickable(@NonNull View view) {
        this.phoneClickable = view;
    }

    public void setPhoneContentTextView(@NonNull TextView textView) {
        this.phoneContentTextView = textView;
    }

    public void setPhoneDivider(@NonNull View view) {
        this.phoneDivider = view;
    }

    public void setPhoneEditImageView(@NonNull ImageView imageView) {
        this.phoneEditImageView = imageView;
    }

    public void setPhoneTitleTextView(@NonNull TextView textView) {
        this.phoneTitleTextView = textView;
    }

    public void setPreOrderDateTimeTextView(@NonNull TextView textView) {
        this.preOrderDateTimeTextView = textView;
    }

    public void setPreOrderTimeEditImageView(@NonNull ImageView imageView) {
        this.preOrderTimeEditImageView = imageView;
    }

    public void setPreOrderTitleTextView(@NonNull TextView textView) {
        this.preOrderTitleTextView = textView;
    }

    public void setRequirementsClickable(@NonNull View view) {
        this.requirementsClickable = view;
    }

    public void setRequirementsDivider(@NonNull View view) {
        this.requirementsDivider = view;
    }

    public void setRequirementsEditImageView(@NonNull ImageView imageView) {
        this.requirementsEditImageView = imageView;
    }

    public void setRequirementsLayout(@NonNull LinearLayout linearLayout) {
        this.requirementsLayout = linearLayout;
    }

    public void setRequirementsTitleTextView(@NonNull TextView textView) {
        this.requirementsTitleTextView = textView;
    }

    public void setRoot(@NonNull ConstraintLayout constraintLayout) {
        this.root = constraintLayout;
    }

    public void setTariffClickable(@NonNull View view) {
        this.tariffClickable = view;
    }

    public void setTariffEditImageView(@NonNull ImageView imageView) {
        this.tariffEditImageView = imageView;
    }

    public void setTariffNameTextView(@NonNull TextView textView) {
        this.tariffNameTextView = textView;
    }

    public void setTariffTitleTextView(@NonNull TextView textView) {
        this.tariffTitleTextView = textView;
    }

    public void setTrackClickable(@NonNull View view) {
        this.trackClickable = view;
    }

    public void setTrackEditImageView(@NonNull ImageView imageView) {
        this.trackEditImageView = imageView;
    }

    public void setTrackTitleTextView(@NonNull TextView textView) {
        this.trackTitleTextView = textView;
    }


    /**
     * Callbacks for the tappable rows. Each one fires only after its click handler's guard,
     * including the captured routeNeeded check, has passed, and none of them carries order data.
     */
    public interface OrderDetailListener {

        void onTrackClicked();

        void onRequirementsClicked();

        void onTariffClicked();

        void onPhoneClicked();

        void onPreOrderClicked();

        void onCommentClicked();
    }

    /**
     * Returns the view to its initial state; the next refresh() fills every block again.
     */
    public void resetState() {
        reset();
    }
}
