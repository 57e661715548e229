/*
 * Shows a bar of up to three tabs for payment method, order requirements and pre-order time, and
 * keeps them in step with the payment, requirement, order, client and crew-type singletons. A tab
 * is in use when its feature flag is on, and a tab is only filled when at least two flags are on.
 * onBind first sets the guideline split and all group visibilities, then lets each per-tab update
 * fill texts and icons and set its own group visibility last. Selection is drawn by building a
 * TabViews that puts the chosen tab's views first and passing it to applyTabColors. Taps go out
 * through TabListener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.SavedCard;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.utils.animation.ViewAnimations;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MenuFullTabsAndButtonView extends BaseView implements View.OnClickListener {

    /**
     * Height the bar is grown back to in restoreHeight, set through setHeight. The default of 0
     * means no height was given, and nothing is restored.
     */
    private int fixedHeight;

    /**
     * Receives tab taps from onClick. It may be null, and then taps are dropped.
     */
    private TabListener listener;

    /**
     * Constraint root whose guideline_0 and guideline_1 updateGuidelines moves to split the width
     * between the tabs.
     */
    private ConstraintLayout rootLayout;
    /**
     * Each tab has two stacked icons: the plain one shown when the tab is selected and a tinted
     * copy shown when it is not. applyTabColors switches between them by alpha.
     */
    private ImageView paymentTypeIcon;
    private ImageView paymentTypeIconUnselected;
    private TextView paymentTypeName;
    private TextView paymentTypeSubtitle;
    private View paymentTypeTabView;
    /**
     * Groups toggle a whole tab's views at once. Both updateGuidelines and the per-tab update
     * methods set them, and in onBind the per-tab methods run last.
     */
    private Group paymentGroup;

    private ImageView requirementsIcon;
    private ImageView requirementsIconUnselected;
    /**
     * Badge with the number of requirements for the selected crew type. Its background colour
     * follows tab selection.
     */
    private TextView requirementsCounter;
    private TextView requirementsLabel;
    private View requirementsTabView;
    private Group requirementsGroup;

    private ImageView preOrderTimeIcon;
    private ImageView preOrderTimeIconUnselected;
    private View preOrderTimeTabView;
    private TextView dateTime;
    private TextView flightNumber;
    private TextView preOrderLabel;
    private Group preOrderTimeGroup;

    public MenuFullTabsAndButtonView(Context context) {
        super(context);
        initView();
    }

    public MenuFullTabsAndButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MenuFullTabsAndButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Inflates into this view itself (attachToRoot is true), so the views bound next are children
     * of this bar.
     */
    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View view = inflater.inflate(R.layout.layout_menu_full_tabs_and_button_view, this, true);

        bindViews(view);
    }

    private void bindViews(View view) {
        rootLayout = view.findViewById(R.id.root);

        paymentTypeIcon = view.findViewById(R.id.payment_type_icon);
        paymentTypeIconUnselected = view.findViewById(R.id.payment_type_icon_unselected);
        paymentTypeName = view.findViewById(R.id.payment_type_name);
        paymentTypeSubtitle = view.findViewById(R.id.payment_type_subtitle);
        paymentTypeTabView = view.findViewById(R.id.payment_type_tab_view);
        // This view is the click handler for all three tab areas, and onClick tells them apart by
        // id.
        paymentTypeTabView.setOnClickListener(this);
        paymentGroup = view.findViewById(R.id.payment_group);

        requirementsIcon = view.findViewById(R.id.requirements_icon);
        // Requirement icons are set here once and again on each onBind by updateRequirementsTab,
        // which also clears them when the tab is off.
        requirementsIcon.setImageDrawable(ResourceUtils.getMenuIcon(R.drawable.ic_requirements));

        requirementsIconUnselected = view.findViewById(R.id.requirements_icon_unselected);
        requirementsIconUnselected.setImageDrawable(ResourceUtils.getMenuIconTinted(R.drawable.ic_requirements, R.color.secondary_accent_color));
        requirementsCounter = view.findViewById(R.id.requirements_counter);
        requirementsLabel = view.findViewById(R.id.requirements_label);
        requirementsLabel.setText(R.string.requirements_views_list_title);
        requirementsTabView = view.findViewById(R.id.requirements_tab_view);
        requirementsTabView.setOnClickListener(this);
        requirementsGroup = findViewById(R.id.requirements_group);

        preOrderTimeIcon = view.findViewById(R.id.pre_order_time_icon);
        preOrderTimeIconUnselected = view.findViewById(R.id.pre_order_time_icon_unselected);
        // Pre-order icons get drawables here only when pre-order is on. Otherwise they keep what
        // the layout gave them until updatePreOrderTab runs.
        if (OrderManager.getInstance().isPreOrderEnabled()) {
            preOrderTimeIcon.setImageDrawable(ResourceUtils.getMenuIcon(R.drawable.ic_pre_order));
            preOrderTimeIconUnselected.setImageDrawable(ResourceUtils.getMenuIconTinted(R.drawable.ic_pre_order, R.color.secondary_accent_color));
        }
        preOrderLabel = view.findViewById(R.id.pre_order_lable);
        preOrderLabel.setText(R.string.requirements_views_pre_order_time);
        dateTime = view.findViewById(R.id.date_time);
        flightNumber = view.findViewById(R.id.flight_number);
        preOrderTimeTabView = view.findViewById(R.id.pre_order_time_tab_view);
        preOrderTimeTabView.setOnClickListener(this);
        preOrderTimeGroup = view.findViewById(R.id.pre_order_time_group);

    }

    /**
     * Shows the name of the selected saved card as the payment title and hides the subtitle. It
     * walks the payment results and stops at the first one whose id the payment options report as
     * selected. With special transport active, no results or no match, the title and subtitle stay
     * as they were.
     */
    private void updateCardName() {
        if (!SpecialTransportManager.getInstance().isActive()) {
            List<SavedCard> payments = PaymentManager.getInstance().getPaymentResults();
            for (SavedCard payment : payments) {
                if (PaymentManager.getInstance().getPaymentOptions().isSelectedCard(payment.getId())) {
                    paymentTypeName.setText(payment.getName());
                    paymentTypeSubtitle.setVisibility(INVISIBLE);
                    paymentTypeSubtitle.setText(null);
                    break;
                }
            }
        }
    }

    /**
     * Recolours the counter badge background in place to the accent colour. A background that is
     * neither a ColorDrawable nor a GradientDrawable keeps its colour.
     */
    private void tintCounterBackground() {
        int tintColor = ContextCompat.getColor(getContext(), R.color.accent);

        if (requirementsCounter.getBackground() instanceof ColorDrawable) {
            ColorDrawable drawable = (ColorDrawable) requirementsCounter.getBackground();
            if (drawable != null) {
                drawable.setColor(tintColor);
            }
        } else if (requirementsCounter.getBackground() instanceof GradientDrawable) {
            GradientDrawable drawable = (GradientDrawable) requirementsCounter.getBackground();
            if (drawable != null) {
                drawable.setColor(tintColor);
            }
        }
    }

    /**
     * Draws the selection held in tabViews. The selected tab gets the accent label colour and its
     * plain icon; the other two get the secondary colour and their tinted icons. With isAnimated
     * the colours and alphas are animated through ViewAnimations from the opposite state. Without
     * it they are set at once, and null slots, such as the pre-order views when pre-order is off,
     * are skipped.
     */
    private void applyTabColors(TabViews tabViews, boolean isAnimated) {
        // transparent is the background of unselected tabs, hovered is the selected label colour,
        // and others is the colour of unselected labels.
        int transparent = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        int hovered = ContextCompat.getColor(getContext(), R.color.accent);
        int others = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);

        // Tinted icons switch instantly even in animated mode: the selected tab's tinted copy
        // disappears and the other tabs' tinted copies appear, while the plain icons above them
        // fade.
        if (tabViews.selectedInactiveIcon != null) {
            tabViews.selectedInactiveIcon.setAlpha(0f);
        }

        if (tabViews.secondInactiveIcon != null) {
            tabViews.secondInactiveIcon.setAlpha(1f);
        }

        if (tabViews.thirdInactiveIcon != null) {
            tabViews.thirdInactiveIcon.setAlpha(1f);
        }

        if (isAnimated) {
            ViewAnimations.animateBackgroundColor(tabViews.selectedTab, transparent, 0xFFFFFF);
            ViewAnimations.animateTextView(tabViews.selectedLabel, others, hovered);
            ViewAnimations.animateAlpha(tabViews.selectedIcon, 1f);
        } else {
            if (tabViews.selectedTab != null) tabViews.selectedTab.setBackgroundColor(0xFFFFFF);
            if (tabViews.selectedLabel != null) tabViews.selectedLabel.setTextColor(hovered);
            if (tabViews.selectedIcon != null) tabViews.selectedIcon.setAlpha(1f);
        }

        if (isAnimated) {
            ViewAnimations.animateBackgroundColor(tabViews.secondTab, 0xFFFFFF, transparent);
            ViewAnimations.animateTextView(tabViews.secondLabel, hovered, others);
            ViewAnimations.animateAlpha(tabViews.secondIcon, 0f);
        } else {
            if (tabViews.secondTab != null) tabViews.secondTab.setBackgroundColor(transparent);
            if (tabViews.secondLabel != null) tabViews.secondLabel.setTextColor(others);
            if (tabViews.secondIcon != null) tabViews.secondIcon.setAlpha(0f);
        }

        if (isAnimated) {
            ViewAnimations.animateBackgroundColor(tabViews.thirdTab, 0xFFFFFF, transparent);
            ViewAnimations.animateTextView(tabViews.thirdLabel, hovered, others);
            ViewAnimations.animateAlpha(tabViews.thirdIcon, 0f);
        } else {
            if (tabViews.thirdTab != null) tabViews.thirdTab.setBackgroundColor(transparent);
            if (tabViews.thirdLabel != null) tabViews.thirdLabel.setTextColor(others);
            if (tabViews.thirdIcon != null) tabViews.thirdIcon.setAlpha(0f);
        }


        // The counter badge follows selection, compared by view id: accent while the requirements
        // tab is selected, the secondary colour otherwise. This is animated even when isAnimated
        // is false.
        if (tabViews.selectedTab != null) {
            if (tabViews.selectedTab.getId() == requirementsTabView.getId()) {
                ViewAnimations.animateBackgroundColor(requirementsCounter, others, hovered);
            } else {
                ViewAnimations.animateBackgroundColor(requirementsCounter, hovered, others);
            }
        }

    }

    /**
     * Builds the selected-first ordering for a tab index. 1 puts payment first, 2 puts pre-order
     * first, and any other value, 0 included, puts requirements first. When pre-order is off,
     * every pre-order slot is null, so for index 2 the selected slot itself is null.
     */
    private TabViews createTabViews(int selectedTab) {
        boolean isPreOrderTimeEnabled = OrderManager.getInstance().isPreOrderEnabled();

        TabViews tabViews = null;

        switch (selectedTab) {

            case 1:
                // Payment is selected; requirements and pre-order follow.
                tabViews = new TabViews(paymentTypeTabView, requirementsTabView, isPreOrderTimeEnabled ? preOrderTimeTabView : null,
                        paymentTypeName, requirementsLabel, isPreOrderTimeEnabled ? preOrderLabel : null,
                        paymentTypeIcon, requirementsIcon, isPreOrderTimeEnabled ? preOrderTimeIcon : null,
                        paymentTypeIconUnselected, requirementsIconUnselected, isPreOrderTimeEnabled ? preOrderTimeIconUnselected : null
                );
                break;
            case 2:
                // Pre-order is selected. In the second and third slots, requirements and payment
                // appear in a different order for tabs and labels than for icons. applyTabColors
                // treats both unselected slots alike, so this order has no visible effect.
                tabViews = new TabViews(isPreOrderTimeEnabled ? preOrderTimeTabView : null, requirementsTabView, paymentTypeTabView,
                        isPreOrderTimeEnabled ? preOrderLabel : null, requirementsLabel, paymentTypeName,
                        isPreOrderTimeEnabled ? preOrderTimeIcon : null, paymentTypeIcon, requirementsIcon,
                        isPreOrderTimeEnabled ? preOrderTimeIconUnselected : null, paymentTypeIconUnselected, requirementsIconUnselected
                );
                break;
            default:
                // Requirements is selected; this is the fallback for 0 and for any unknown index.
                tabViews = new TabViews(requirementsTabView, paymentTypeTabView, isPreOrderTimeEnabled ? preOrderTimeTabView : null,
                        requirementsLabel, paymentTypeName, isPreOrderTimeEnabled ? preOrderLabel : null,
                        requirementsIcon, paymentTypeIcon, isPreOrderTimeEnabled ? preOrderTimeIcon : null,
                        requirementsIconUnselected, paymentTypeIconUnselected, isPreOrderTimeEnabled ? preOrderTimeIconUnselected : null
                );
                break;
        }

        return tabViews;
    }

    /**
     * Grows the bar back to fixedHeight when its current height has fallen below it. For example,
     * fixedHeight 300 with a current height of 180 sets the layout height to 300. A taller bar is
     * never shrunk, and without layout params nothing happens.
     */
    private void restoreHeight() {
        if (getHeight() < fixedHeight && fixedHeight != 0) {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                params.height = fixedHeight;
                setLayoutParams(params);
                requestLayout();
            }
        }
    }

    /**
     * Splits the root width with two guidelines according to which of the three features are on,
     * and sets each group's visibility to match. INVISIBLE keeps a hidden tab's space in the
     * layout while GONE removes it, and each case below picks its own mode. Changes are made on a
     * copy of the current constraints and then applied back to rootLayout.
     */
    private void updateGuidelines() {
        ConstraintSet guidelinesSet = new ConstraintSet();

        boolean isPaymentEnabled = PaymentManager.getInstance().isLiveMode();
        boolean isRequirementEnabled = RequirementRepository.getInstance().isEnabled();
        boolean isPreOrderTimeEnabled = OrderManager.getInstance().isPreOrderEnabled();

        // Cloning first keeps every other constraint of the layout, so only the two guideline
        // percentages are replaced.
        guidelinesSet.clone(rootLayout);
        if (isPaymentEnabled && isRequirementEnabled && isPreOrderTimeEnabled) {
            // 3 tabs
            guidelinesSet.setGuidelinePercent(R.id.guideline_0, 0.333f);
            guidelinesSet.setGuidelinePercent(R.id.guideline_1, 0.666f);
            paymentGroup.setVisibility(VISIBLE);
            requirementsGroup.setVisibility(VISIBLE);
            preOrderTimeGroup.setVisibility(VISIBLE);
        } else if (isRequirementEnabled && isPaymentEnabled) {
            // requirements + payments
            guidelinesSet.setGuidelinePercent(R.id.guideline_0, 0.5f);
            guidelinesSet.setGuidelinePercent(R.id.guideline_1, 1.0f);
            paymentGroup.setVisibility(VISIBLE);
            requirementsGroup.setVisibility(VISIBLE);
            preOrderTimeGroup.setVisibility(INVISIBLE);
        } else if (isRequirementEnabled && isPreOrderTimeEnabled) {
            // requirements + preorder
            guidelinesSet.setGuidelinePercent(R.id.guideline_0, 0.5f);
            guidelinesSet.setGuidelinePercent(R.id.guideline_1, 0.5f);
            paymentGroup.setVisibility(GONE);
            requirementsGroup.setVisibility(VISIBLE);
            preOrderTimeGroup.setVisibility(VISIBLE);
        } else if (isPaymentEnabled && isPreOrderTimeEnabled) {
            // payments + preorder time
            guidelinesSet.setGuidelinePercent(R.id.guideline_0, 0f);
            guidelinesSet.setGuidelinePercent(R.id.guideline_1, 0.5f);
            paymentGroup.setVisibility(VISIBLE);
            requirementsGroup.setVisibility(INVISIBLE);
            preOrderTimeGroup.setVisibility(VISIBLE);
        } else {
            // one tab or none
            guidelinesSet.setGuidelinePercent(R.id.guideline_0, 0f);
            guidelinesSet.setGuidelinePercent(R.id.guideline_1, 0.1f);
            paymentGroup.setVisibility(GONE);
            requirementsGroup.setVisibility(GONE);
            preOrderTimeGroup.setVisibility(GONE);
        }
        // The new split is applied to the root, and a layout pass is requested so it takes effect.
        guidelinesSet.applyTo(rootLayout);
        requestLayout();
    }

    /**
     * Fills the payment tab from the current payment type when live mode is on and at least two
     * tabs are enabled; otherwise it clears the tab and makes its group INVISIBLE. Each known type
     * sets the icon box via setImageLayout, the plain and tinted icons, the title, the subtitle
     * and a scale type. An unrecognised type leaves the tab as it was. The payment type must be
     * non-null, since a switch on a null String throws NullPointerException.
     */
    private void updatePaymentTab() {
        if (PaymentManager.getInstance().isLiveMode() && !hasFewerThanTwoTabs()) {
            paymentGroup.setVisibility(VISIBLE);

            String paymentType = PaymentManager.getInstance().getPaymentOptions().getPaymentType();
            ClientInfo clientInfo = ClientManager.getInstance().getCurrentClient();

            switch (paymentType) {

                case "card":
                    setImageLayout(false);
                    SavedCard savedCard = PaymentManager.getInstance().getPaymentOptions().getSavedCard();

                    // Visa and Mastercard icons are set from resources directly, while the generic
                    // bank card goes through ResourceUtils. Without a saved card, the generic icon
                    // is used.
                    if (savedCard != null) {
                        if (savedCard.isVisa()) {
                            paymentTypeIcon.setImageResource(R.drawable.ic_visa);
                            paymentTypeIconUnselected.setImageDrawable(ResourceUtils.getPaymentIconTinted(R.drawable.ic_visa, R.color.secondary_accent_color));
                        } else if (savedCard.isMastercard()) {
                            paymentTypeIcon.setImageResource(R.drawable.ic_mastercard);
                            paymentTypeIconUnselected.setImageDrawable(ResourceUtils.getPaymentIconTinted(R.drawable.ic_mastercard, R.color.secondary_accent_color));
                        } else {
                            paymentTypeIcon.setImageDrawable(ResourceUtils.getPaymentIcon(R.drawable.ic_bank_card));
                            paymentTypeIconUnselected.setImageDrawable(ResourceUtils.getPaymentIconTinted(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                        }
                    } else {
                        paymentTypeIcon.setImageDrawable(ResourceUtils.getPaymentIcon(R.drawable.ic_bank_card));
                        paymentTypeIconUnselected.setImageDrawable(ResourceUtils.getPaymentIconTinted(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                    }

                    // For an entity client, the title is the saved card's name and the subtitle
                    // the client's name. Any other client, or no client, takes the title from the
                    // selected card in the payment results via updateCardName.
                    if (clientInfo != null) {
                        switch (clientInfo.getClientType()) {
                            case ENTITY:
                                if (savedCard != null) {
                                    paymentTypeName.setText(savedCard.getName());
                                }

                                paymentTypeSubtitle.setText(clientInfo.getName());
                                paymentTypeSubtitle.setVisibility(VISIBLE);
                                break;

                            default:
                                updateCardName();
                                break;
                        }
                    } else {
                        updateCardName();
                    }

                    // With special transport active, the subtitle is always cleared, overriding
                    // any entity subtitle set above. updateCardName does nothing in that case, so
                    // the title keeps its previous text unless the entity branch set it.
                    if (SpecialTransportManager.getInstance().isActive()) {
                        paymentTypeSubtitle.setVisibility(INVISIBLE);
                        paymentTypeSubtitle.setText(null);
                    }

                    paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    break;

                case "cashless":
                case "cashless_n_cash":
                    setImageLayout(false);
                    paymentTypeIcon.setImageDrawable(ResourceUtils.getPaymentIcon(R.drawable.ic_beznal));
                    paymentTypeIconUnselected.setImageDrawable(ResourceUtils.getPaymentIconTinted(R.drawable.ic_beznal, R.color.secondary_accent_color));

                    // The client's name becomes the title and the subtitle names the client type.
                    // With no client, the title falls back to the individual label and the
                    // subtitle is left untouched.
                    if (clientInfo != null) {
                        paymentTypeName.setText(clientInfo.getName());
                        paymentTypeSubtitle.setVisibility(VISIBLE);
                        switch (clientInfo.getClientType()) {
                            case ENTITY:
                                paymentTypeSubtitle.setText(R.string.activity_balance_item_client_type_entity);
                                break;
                            default:
                                paymentTypeSubtitle.setText(R.string.activity_balance_item_client_type_individual);
                                break;
                        }
                    } else {
                        paymentTypeName.setText(R.string.activity_balance_item_client_type_individual);
                    }

                    paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                    paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                    break;

                case "cash":
                    setImageLayout(false);
                    paymentTypeIcon.setImageDrawable(ResourceUtils.getPaymentIcon(R.drawable.ic_cash_small));
                    paymentTypeIconUnselected.setImageDrawable(ResourceUtils.getPaymentIconTinted(R.drawable.ic_cash_small, R.color.secondary_accent_color));
                    // Title and subtitle are first reset for cash, then set again by client type.
                    // Only an entity client shows its name as the subtitle.
                    paymentTypeName.setText(R.string.select_payment_options_cash);
                    paymentTypeSubtitle.setText(null);
                    paymentTypeSubtitle.setVisibility(INVISIBLE);
                    if (clientInfo != null) {
                        switch (clientInfo.getClientType()) {
                            case ENTITY:
                                paymentTypeName.setText(R.string.select_payment_options_cash);
                                paymentTypeSubtitle.setText(clientInfo.getName());
                                paymentTypeSubtitle.setVisibility(VISIBLE);
                                break;

                            default:
                                paymentTypeName.setText(R.string.select_payment_options_cash);
                                paymentTypeSubtitle.setText(null);
                                paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                                break;
                        }
                    } else {
                        paymentTypeName.setText(R.string.select_payment_options_cash);
                        paymentTypeSubtitle.setText(null);
                        paymentTypeSubtitle.setVisibility(INVISIBLE);
                    }

                    paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;

                case "gPay":

                    // Google Pay uses the enlarged icon box and a tinted icon drawn with a white
                    // background colour. Its title is a fixed literal rather than a string
                    // resource.
                    setImageLayout(true);

                    paymentTypeIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
                    int colorIcon = Color.parseColor("#FFFFFF");
                    Drawable iconUnselected = ResourceUtils.getPaymentIconWithBackground(R.drawable.ic_google_pay_mark_800_gray, R.color.secondary_accent_color, colorIcon);
                    paymentTypeIconUnselected.setImageDrawable(iconUnselected);

                    paymentTypeName.setText("Google Pay");
                    paymentTypeSubtitle.setText(null);
                    paymentTypeSubtitle.setVisibility(INVISIBLE);

                    paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;
            }
        } else {
            paymentTypeIcon.setImageDrawable(null);
            paymentTypeIconUnselected.setImageDrawable(null);
            paymentTypeName.setText(null);
            paymentTypeSubtitle.setText(null);
            paymentGroup.setVisibility(INVISIBLE);
        }
    }

    /**
     * Fills the requirements tab when requirements are on and at least two tabs are enabled. The
     * counter shows only when the selected crew type has at least one requirement; for example, 3
     * requirements give the text 3 on an accent badge. With no selected crew type, the method
     * returns after setting the label and icons, leaving the counter as it was. When the tab is
     * off, everything is cleared and hidden.
     */
    private void updateRequirementsTab() {
        if (RequirementRepository.getInstance().isEnabled() && !hasFewerThanTwoTabs()) {
            requirementsLabel.setText(R.string.requirements_views_list_title);
            requirementsIcon.setImageDrawable(ResourceUtils.getMenuIcon(R.drawable.ic_requirements));
            requirementsIconUnselected.setImageDrawable(ResourceUtils.getMenuIconTinted(R.drawable.ic_requirements, R.color.secondary_accent_color));
            requirementsGroup.setVisibility(VISIBLE);

            CrewType ct = CrewTypeManager.getInstance().getSelectedCrewType();
            if (ct == null) return;

            List<Requirement> requirements =
                    RequirementRepository.getInstance().getRequirements(ct, true, false);
            if (requirements != null && !requirements.isEmpty()) {
                requirementsCounter.setText(String.valueOf(requirements.size()));
                tintCounterBackground();
                requirementsCounter.setVisibility(VISIBLE);
            } else {
                requirementsCounter.setVisibility(INVISIBLE);
                requirementsCounter.setText(null);
            }
        } else {
            requirementsCounter.setText(null);
            requirementsLabel.setText(null);
            requirementsIcon.setImageDrawable(null);
            requirementsIconUnselected.setImageDrawable(null);
            requirementsGroup.setVisibility(INVISIBLE);
            requirementsCounter.setVisibility(INVISIBLE);
        }
    }

    /**
     * Fills the pre-order tab from the order draft. For a non-urgent order it shows the formatted
     * pre-order date and, if flight numbers are enabled and one is set, the flight number. An
     * urgent order clears and hides both. When the tab is off, its texts are cleared and the group
     * is hidden. getOrder must return a draft here, because isUrgent is called on it directly.
     */
    private void updatePreOrderTab() {
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.isPreOrderEnabled() && !hasFewerThanTwoTabs()) {
            preOrderLabel.setText(R.string.requirements_views_pre_order_time);
            preOrderTimeIcon.setImageDrawable(ResourceUtils.getMenuIcon(R.drawable.ic_pre_order));
            preOrderTimeIconUnselected.setImageDrawable(ResourceUtils.getMenuIconTinted(R.drawable.ic_pre_order, R.color.secondary_accent_color));
            Order orderDraft = orderManager.getOrder();
            if (!orderDraft.isUrgent()) {
                Date date = orderDraft.getPreOrderDate();
                PreOrderTime time = PreOrderTime.getInstance();
                String text = time.formatDateTime(date);
                dateTime.setText(text);
                dateTime.setVisibility(VISIBLE);

                if (orderManager.isFlightNumberEnabled() && !TextUtils.isEmpty(orderDraft.getFlightNumber())) {
                    flightNumber.setText(orderDraft.getFlightNumber());
                    flightNumber.setVisibility(VISIBLE);
                }
            } else {
                dateTime.setText(null);
                dateTime.setVisibility(INVISIBLE);
                flightNumber.setText(null);
                flightNumber.setVisibility(INVISIBLE);
            }
        } else {
            dateTime.setText(null);
            flightNumber.setText(null);
            preOrderLabel.setText(null);
            dateTime.setVisibility(INVISIBLE);
            preOrderTimeGroup.setVisibility(INVISIBLE);
        }
    }

    /**
     * Sizes the payment icon box as icon_size times 1.4 for Google Pay or 1.0 otherwise, truncated
     * to int. For example, an icon_size of 48 px gives 67 px for Google Pay (67.2 truncated). The
     * top margin is small_margin for Google Pay and medium_margin otherwise. Only the plain icon's
     * params change; the tinted icon is just asked to lay out again.
     */
    private void setImageLayout(boolean isGooglePay) {
        ViewGroup.MarginLayoutParams paymentIconLayoutParams = (ViewGroup.MarginLayoutParams) paymentTypeIcon.getLayoutParams();
        double size = getResources().getDimension(R.dimen.icon_size) * (isGooglePay ? 1.4f : 1.0);
        paymentIconLayoutParams.height = (int) size;
        size = getResources().getDimension(R.dimen.icon_size) * (isGooglePay ? 1.4f : 1.0);
        paymentIconLayoutParams.width = (int) size;
        float marginSize = isGooglePay ? getResources().getDimension(R.dimen.small_margin) : getResources().getDimension(R.dimen.medium_margin);
        paymentIconLayoutParams.topMargin = (int) marginSize;
        paymentTypeIcon.setLayoutParams(paymentIconLayoutParams);
        paymentTypeIcon.requestLayout();
        paymentTypeIconUnselected.requestLayout();
    }

    @Override
    protected void onBind() {
        // Nothing is refreshed while the bar is not shown, so a hidden bar keeps its old contents
        // until it is bound again. Guidelines go first because they set all three group
        // visibilities, which the per-tab updates then refine.
        if (isShown()) {
            updateGuidelines();
            restoreHeight();
            updatePaymentTab();
            updateRequirementsTab();
            updatePreOrderTab();
        }
    }

    /**
     * Matches !hasFewerThanTwoTabs: true when at least two of the three features are on, for
     * example payment live and pre-order on with requirements off.
     */
    public boolean hasAnyTwoTabs() {
        boolean isPaymentEnabled = PaymentManager.getInstance().isLiveMode();
        boolean isRequirementsEnabled = RequirementRepository.getInstance().isEnabled();
        boolean isPreOrderTimeEnabled = OrderManager.getInstance().isPreOrderEnabled();

        return (isPaymentEnabled && isRequirementsEnabled && isPreOrderTimeEnabled) ||
                (isPaymentEnabled && isRequirementsEnabled) ||
                (isRequirementsEnabled && isPreOrderTimeEnabled) ||
                (isPaymentEnabled && isPreOrderTimeEnabled);
    }

    /**
     * Counts the enabled features: live payment mode, requirements and pre-order. Every per-tab
     * update clears its tab when this is true, so a single enabled feature shows no filled tab.
     */
    public boolean hasFewerThanTwoTabs() {
        int activeTabsCount = 0;

        if (PaymentManager.getInstance().isLiveMode()) activeTabsCount++;
        if (RequirementRepository.getInstance().isEnabled()) activeTabsCount++;
        if (OrderManager.getInstance().isPreOrderEnabled()) activeTabsCount++;

        return activeTabsCount < 2;
    }

    /**
     * Shows the payment tab as selected without animation, whether or not payment is live.
     */
    public void resetTabs() {
        TabViews resetTabViews = createTabViews(1);
        applyTabColors(resetTabViews, false);
    }

    @Override
    public void onClick(View view) {
        // Ids not listed here, and all taps while no listener is set, are ignored.
        switch (view.getId()) {
            case R.id.requirements_tab_view:
                if (listener != null) listener.onRequirementsClick();
                break;
            case R.id.payment_type_tab_view:
                if (listener != null) listener.onPaymentClick();
                break;

            case R.id.pre_order_time_tab_view:
                if (listener != null) listener.onPreOrderTimeClick();
                break;
        }
    }

    /**
     * Takes effect at the next onBind through restoreHeight. Passing 0 turns restoring off.
     */
    public void setHeight(int height) {
        this.fixedHeight = height;
    }

    public void setListener(TabListener listener) {
        this.listener = listener;
    }

    /**
     * Selects a tab by index with a fallback: 0 is requirements, else payment; 1 is payment, else
     * pre-order, even when pre-order is off and its slots are null; 2 is pre-order, only when it
     * is on. With no match, such as index 0 with requirements and payment both off, or any other
     * index, the current colours stay. The change is animated.
     */
    public void setSelectedTab(int tabIndex) {
        boolean isPaymentEnabled = PaymentManager.getInstance().isLiveMode();
        boolean isRequirementsEnabled = RequirementRepository.getInstance().isEnabled();
        boolean isPreOrderTimeEnabled = OrderManager.getInstance().isPreOrderEnabled();

        TabViews tabViews = null;

        switch (tabIndex) {
            case 0:
                if (isRequirementsEnabled) {
                    tabViews = createTabViews(0);
                } else if (isPaymentEnabled) {
                    tabViews = createTabViews(1);
                }
                break;

            case 1:
                if (isPaymentEnabled) {
                    tabViews = createTabViews(1);
                } else {
                    tabViews = createTabViews(2);
                }
                break;

            case 2:
                if (isPreOrderTimeEnabled) {
                    tabViews = createTabViews(2);
                }
        }

        if (tabViews != null) {
            applyTabColors(tabViews, true);
        }
    }

    // Views of the selected tab come first, followed by the two other tabs.
    private static class TabViews {

        /**
         * Any slot may be null when its tab is not in use. applyTabColors checks the slots before
         * use in its non-animated path.
         */
        View selectedTab;
        View secondTab;
        View thirdTab;
        TextView selectedLabel;
        TextView secondLabel;
        TextView thirdLabel;
        ImageView selectedIcon;
        ImageView secondIcon;
        ImageView thirdIcon;
        ImageView selectedInactiveIcon;
        ImageView secondInactiveIcon;
        ImageView thirdInactiveIcon;

        TabViews(
                View selectedTab,
                View secondTab,
                View thirdTab,
                TextView selectedLabel,
                TextView secondLabel,
                TextView thirdLabel,
                ImageView selectedIcon,
                ImageView secondIcon,
                ImageView thirdIcon,
                ImageView selectedInactiveIcon,
                ImageView secondInactiveIcon,
                ImageView thirdInactiveIcon
        ) {
            this.selectedTab = selectedTab;
            this.secondTab = secondTab;
            this.thirdTab = thirdTab;
            this.selectedLabel = selectedLabel;
            this.secondLabel = secondLabel;
            this.thirdLabel = thirdLabel;
            this.selectedIcon = selectedIcon;
            this.secondIcon = secondIcon;
            this.thirdIcon = thirdIcon;
            this.selectedInactiveIcon = selectedInactiveIcon;
            this.secondInactiveIcon = secondInactiveIcon;
            this.thirdInactiveIcon = thirdInactiveIcon;
        }
    }

    /**
     * Callbacks for taps on the requirements, payment and pre-order tab areas, one call per tap.
     */
    public interface TabListener {
        void onRequirementsClick();

        void onPaymentClick();

        void onPreOrderTimeClick();
    }

    /**
     * True when the bar has nothing to offer: fewer than two of its tabs are enabled.
     */
    public boolean isEmpty() {
        return hasFewerThanTwoTabs();
    }

    /**
     * Same test as !isEmpty().
     */
    public boolean shouldBeShown() {
        return hasAnyTwoTabs();
    }

    /**
     * Updates the tabs from the order (the same as onBind).
     */
    public void refreshTabs() {
        // Because onBind checks isShown, this refresh does nothing while the bar is hidden.
        onBind();
    }
}
