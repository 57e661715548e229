/*
 * Renders CrewType tariffs as cards, each with a 3D car icon, a name, a price line, an optional
 * raised or lowered tariff badge and an info icon, and reports taps through CrewTypeListener. Each
 * bind reads shared singletons: CrewTypeManager for the globally selected type, OrderManager for
 * order state and preliminary costs, and PaymentManager for money formatting. The adapter itself
 * holds only the list, the locally tapped type and the selectionEnabled flag. setSelectionEnabled
 * and clearSelection change state without notifying, so their effect shows only on the next
 * rebind, for example after setCrewTypes.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;

public class CrewTypeAdapter extends ClickableAdapter<CrewTypeAdapter.CrewTypeViewHolder> {

    /**
     * Stored as given by setCrewTypes; getItemCount tolerates null, but onBindViewHolder and
     * handleClick call into the list directly and need it non-null.
     */
    private List<CrewType> crewTypes = new ArrayList<>();
    /**
     * Type last tapped in this adapter, kept apart from CrewTypeManager's selected type;
     * handleClick uses it to turn a second tap on a NORMAL type into a deselection, and
     * clearSelection resets it to null.
     */
    private CrewType selectedCrewType;
    /**
     * While true, isCurrentCrew returns false for every row, so no info icon is shown.
     */
    private boolean selectionEnabled;

    private CrewTypeListener listener;

    /**
     * Resolved once when the class loads, from the application instance, so it uses the resources
     * active at that moment; it is filled with a single argument, the formatted cost.
     */
    private final static String minCostFormat = TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from);

    @Override
    public void onBindViewHolder(CrewTypeViewHolder holder, int position) {
        // Marks the holder non-recyclable, so RecyclerView does not reuse it for another position
        // while this flag is set.
        holder.setIsRecyclable(false);
        holder.bind(crewTypes.get(position));
    }

    @Override
    public CrewTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_crew_type_new, parent, false);
        return new CrewTypeViewHolder(v);
    }

    public void setCrewTypes(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes;
        notifyDataSetChanged();
    }

    public void setListener(CrewTypeListener listener) {
        this.listener = listener;
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    public void clearSelection() {
        this.selectedCrewType = null;
    }

    @Override
    public int getItemCount() {
        return crewTypes != null ? crewTypes.size() : 0;
    }

    public class CrewTypeViewHolder extends RecyclerView.ViewHolder {

        private final ConstraintLayout root;
        private final ImageView crewImage;
        private final ImageView tariffIcon;
        private final TextView typeName;

        private final TextView minPrice;
        private final View border;
        private final ImageView infoIcon;

        public CrewTypeViewHolder(View v) {
            super(v);

            root = v.findViewById(R.id.root);
            crewImage = v.findViewById(R.id.crew_image);
            tariffIcon = v.findViewById(R.id.inc_image_view);
            typeName = v.findViewById(R.id.type_name);
            minPrice = v.findViewById(R.id.min_price);
            border = v.findViewById(R.id.border_view);
            infoIcon = v.findViewById(R.id.info_image_view);

            // The click is wired once per holder; handleClick reads the adapter position only when
            // the tap happens.
            root.setOnClickListener(this::handleClick);
        }

        /**
         * True only when selection mode is off, the row is a NORMAL group type and its id equals
         * the id of CrewTypeManager's selected type; bind shows the info icon for that row alone.
         */
        private boolean isCurrentCrew(CrewType crewType) {
            CrewType selectedCrew = CrewTypeManager.getInstance().getSelectedType();
            return !selectionEnabled
                    && crewType.getGroupProperties() == CrewType.CrewGroupProperties.NORMAL
                    && selectedCrew != null
                    && crewType.getId().equals(selectedCrew.getId());
        }

        /**
         * Decides full or half opacity and the border style for a row, based only on
         * CrewTypeManager's selected type and the order state, not on selectedCrewType.
         */
        private boolean isAvailable(CrewType type) {
            CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedType();

            boolean isAvailable = true;

            // For an auto-created order, only the row whose id matches the selected type is
            // available, and none is when nothing is selected.
            if (OrderManager.getInstance().isAutoCreated()) {
                isAvailable = currentCrewType != null && type.getId().equals(currentCrewType.getId());
            } else {
                // Otherwise a row is available when its name matches the selected type's neighbor,
                // or, when there is no neighbor, when it equals the selected type; for example,
                // selected A with neighbor B leaves only the row named B at full opacity.
                CrewType neighbor = CrewTypeManager.getInstance().getNeighbor(currentCrewType);
                if ((neighbor != null && type.getName().equals(neighbor.getName()))
                        || (neighbor == null && currentCrewType != null && currentCrewType.equals(type)))
                    isAvailable = true;
                else
                    isAvailable = false;
            }
            return isAvailable;
        }

        private void handleClick(View view) {
            // The position is checked against the list at tap time because the holder may no
            // longer be attached (NO_POSITION is -1) or the list may have been replaced since
            // binding.
            int position = getAdapterPosition();
            if (position >= 0 && position < crewTypes.size()) {
                CrewType clickedCrewType = crewTypes.get(position);

                // A repeat tap on the already tapped NORMAL type deselects it; a repeat tap on any
                // other group kind fires onCrewTypeSelected again.
                if (selectedCrewType != null
                        && selectedCrewType.getId().equals(clickedCrewType.getId())
                        && clickedCrewType.getGroupProperties() == CrewType.CrewGroupProperties.NORMAL) {

                    // selectedCrewType is cleared only when a listener is set, so without one the
                    // type stays tapped.
                    if (listener != null) {
                        listener.onCrewTypeDeselected(clickedCrewType);
                        selectedCrewType = null;
                    }
                } else {
                    // Keeps the stored object when it already equals the tapped one; otherwise the
                    // tapped type becomes the stored selection.
                    if (selectedCrewType == null || !selectedCrewType.equals(clickedCrewType)) {
                        selectedCrewType = clickedCrewType;
                    }

                    if (listener != null) {
                        listener.onCrewTypeSelected(clickedCrewType);
                    }
                }

            }
        }

        /**
         * True when the preliminary cost for this type is REDUCED; with isSoundOn set, any
         * non-NORMAL group type is reported as not reduced, and with no preliminary info the
         * result is false.
         */
        private boolean isReducedTariff(CrewType type) {
            if (OrderManager.getInstance().isSoundOn() && type.getGroupProperties() != CrewType.CrewGroupProperties.NORMAL)
                return false;

            if (type == null)
                return false;

            OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            if (preliminaryInfo == null)
                return false;

            return preliminaryInfo.getCostForCrewType(type).getTariffKind() ==
                    OrderPreliminaryInfo.TariffKind.REDUCED;
        }

        /**
         * Same checks as isReducedTariff, but matching the INCREASED tariff kind.
         */
        private boolean isIncreasedTariff(CrewType type) {
            if (OrderManager.getInstance().isSoundOn() && type.getGroupProperties() != CrewType.CrewGroupProperties.NORMAL)
                return false;

            if (type == null)
                return false;

            OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            if (preliminaryInfo == null)
                return false;

            return preliminaryInfo.getCostForCrewType(type).getTariffKind() ==
                    OrderPreliminaryInfo.TariffKind.INCREASED;
        }

        private void applyAvailability(CrewType type) {
            // Unavailable rows are drawn at half opacity on all six child views, while the root
            // keeps full alpha.
            float alpha = isAvailable(type) ? 1.0f : 0.5f;

            crewImage.setAlpha(alpha);
            tariffIcon.setAlpha(alpha);
            typeName.setAlpha(alpha);
            minPrice.setAlpha(alpha);
            border.setAlpha(alpha);
            infoIcon.setAlpha(alpha);
        }

        @SuppressLint("StringFormatInvalid")
        private void bindPrice(CrewType type) {
            if (type != null) {
                // With isSoundOn, a group row shows the selected type's name when that type is one
                // of the group's members from getTypesFor, and a SUPER_GROUP row with a visible
                // cost shows empty text; any other case falls through to the price logic below.
                if (OrderManager.getInstance().isSoundOn()) {
                    CrewType selectedCommon = CrewTypeManager.getInstance().getSelectedType();
                    List<CrewType> possibleTypes = CrewTypeManager.getInstance().getTypesFor(type);

                    if (selectedCommon != null
                            && !possibleTypes.isEmpty()
                            && possibleTypes.contains(selectedCommon)) {
                        minPrice.setText(selectedCommon.getName());
                        return;
                    } else if (type.getGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP
                            && isCostVisible(type)) {
                        minPrice.setText("");
                        return;
                    }
                }

                OrderManager orderManager = OrderManager.getInstance();
                // A type whose id is -100 gets null text and keeps its existing text color.
                if (type.getId() != -100) {

                    PaymentManager paymentManager = PaymentManager.getInstance();

                    OrderPreliminaryInfo preliminaryInfo = orderManager.getPreliminaryInfo();
                    // With no preliminary info, an order that is not busy, or available payment,
                    // only the minimum cost is shown: with isSafeRide it is the bare amount from
                    // formatAmountText, otherwise the currency-formatted cost filled into
                    // minCostFormat; a minimum cost of zero or less clears the text.
                    if (preliminaryInfo == null || !orderManager.isBusyNow() || orderManager.isPaymentAvailable()) {
                        if (type.getMinCost() > 0d) {
                            String costText;
                            if (OrderManager.getInstance().isSafeRide()) {
                                costText = PaymentManager.getInstance().formatAmountText(type.getMinCost());
                                minPrice.setText(costText);
                            } else {
                                costText = paymentManager.formatCostWithCurrency(type.getMinCost());
                                minPrice.setText(String.format(minCostFormat, costText));
                            }
                        } else
                            minPrice.setText("");

                        return;
                    }

                    if (type instanceof DefaultCrewType) {
                        // For DefaultCrewType rows, the final-estimate flag is overwritten from
                        // isTariffAvailable before the cost is read, and that flag decides the "~"
                        // prefix below.
                        type.setEstimateIsFinal(orderManager.isTariffAvailable());
                    }

                    OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostForCrewType(type);

                    // A visible cost is the preliminary cost for this type, prefixed with "~" when
                    // the estimate is not final and the cost is positive; for example, a non-final
                    // 420 becomes "~" followed by the formatted 420, while a cost of 0 gets no
                    // prefix.
                    if (isCostVisible(type)) {
                        String costText;
                        if (OrderManager.getInstance().isSafeRide()) {
                            costText = PaymentManager.getInstance().formatAmountText(cost.getCost());
                            String priceString = !type.isEstimateIsFinal() && cost.getCost() > 0 ? "~" : "";
                            minPrice.setText(String.format("%1$s%2$s", priceString, costText));
                        } else {
                            costText = paymentManager.formatCostWithCurrency(cost.getCost());
                            String priceString = !type.isEstimateIsFinal() && cost.getCost() > 0 ? "~" : "";
                            minPrice.setText(String.format("%1$s%2$s", priceString, costText));
                        }
                    } else {
                        // With the cost hidden, the minimum cost is used instead, and on this path
                        // both isSafeRide branches wrap the amount in minCostFormat, unlike the
                        // early branch above.
                        if (type.getMinCost() > 0d) {
                            String costText;
                            if (!OrderManager.getInstance().isSafeRide()) {
                                costText = paymentManager.formatCostWithCurrency(type.getMinCost());
                                minPrice.setText(String.format(minCostFormat, costText));
                            } else {
                                costText = PaymentManager.getInstance().formatAmountText(type.getMinCost());
                                minPrice.setText(String.format(minCostFormat, costText));
                            }
                        } else
                            minPrice.setText("");
                    }

                    Context appContext = TaxophoneApplication.instance();
                    // The accent color marks a raised or lowered tariff; text color is set only on
                    // this path, so rows that returned earlier keep the color the view already
                    // had.
                    if (isIncreasedTariff(type) || isReducedTariff(type))
                        minPrice.setTextColor(ContextCompat.getColor(appContext, R.color.accent));
                    else
                        minPrice.setTextColor(ContextCompat.getColor(appContext, android.R.color.black));
                } else {
                    minPrice.setText(null);
                }
            } else
                minPrice.setText("");
        }

        private void bindImage(CrewType type) {
            if (type != null) {
                // With isSoundOn, a group row borrows the icon of the selected member type, or
                // failing that the icon of its first member from getTypesFor; otherwise the type's
                // own map icon is used. A null type leaves the previous image in place.
                if (OrderManager.getInstance().isSoundOn()) {
                    CrewType selectedCommon = CrewTypeManager.getInstance().getSelectedType();
                    List<CrewType> possibleTypes = CrewTypeManager.getInstance().getTypesFor(type);

                    if (selectedCommon != null
                            && !possibleTypes.isEmpty()
                            && possibleTypes.contains(selectedCommon)) {
                        crewImage.setImageBitmap(CrewType.get3dIcon(selectedCommon.getMapIcon()));
                        return;
                    } else if (!possibleTypes.isEmpty() && possibleTypes.get(0) != null) {
                        crewImage.setImageBitmap(CrewType.get3dIcon(possibleTypes.get(0).getMapIcon()));
                        return;
                    }
                }

                crewImage.setImageBitmap(CrewType.get3dIcon(type.getMapIcon()));
            }
        }

        /**
         * With a tariff badge, the type name's start is attached to the badge's end with no
         * margin; without one, it is attached to the root's start with small_margin. The set is
         * cloned from the current layout so that all other constraints are kept.
         */
        private void updatePriceConstraints(boolean tariff) {
            ConstraintSet set = new ConstraintSet();
            set.clone(root);

            int startSide = tariff
                    ? R.id.inc_image_view
                    : R.id.root;

            int toSide = tariff
                    ? ConstraintSet.END
                    : ConstraintSet.START;

            int margin = tariff
                    ? 0
                    : (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.small_margin);
            set.connect(R.id.type_name, ConstraintSet.START, startSide, toSide, margin);
            set.applyTo(root);
        }

        /**
         * Computes both tariff flags once and reuses them for the badge drawable, its visibility
         * and the name constraints; bindPrice computes them again for the text color. A null type
         * leaves the row untouched.
         */
        void bind(CrewType type) {

            if (type != null) {
                typeName.setText(type.getName());
                bindImage(type);

                boolean isIncreasedTariff = isIncreasedTariff(type);
                boolean isReducedTariff = isReducedTariff(type);

                if (isIncreasedTariff) {
                    Drawable tariffImage = ResourceUtils.getDrawable(R.drawable.icon_tariff_increased);
                    tariffIcon.setImageDrawable(tariffImage);
                } else if (isReducedTariff) {
                    Drawable tariffImage = ResourceUtils.getDrawable(R.drawable.icon_tariff_decreased);
                    tariffIcon.setImageDrawable(tariffImage);
                } else {
                    tariffIcon.setImageDrawable(null);
                }

                // INVISIBLE rather than GONE keeps the badge's space in the layout, and
                // updatePriceConstraints decides whether the name is attached to it.
                tariffIcon.setVisibility(isIncreasedTariff || isReducedTariff ? View.VISIBLE : View.INVISIBLE);

                updatePriceConstraints(isIncreasedTariff || isReducedTariff);
                bindPrice(type);

                boolean isCurrentCrew = isCurrentCrew(type);
                infoIcon.setVisibility(isCurrentCrew ? View.VISIBLE : View.INVISIBLE);
                // Available rows get the rounded border drawable and unavailable ones a plain
                // white background, on top of the half alpha set by applyAvailability.
                border.setBackgroundResource(isAvailable(type)
                        ? R.drawable.rounded_corners_background
                        : android.R.color.white
                );

                applyAvailability(type);
            }
        }
    }

    /**
     * The exact cost is shown only when the order is busy, a route is active, the type is neither
     * partner nor delivery, the draft has an AddressBeforeCreating with a non-empty title, and
     * payment is not available.
     */
    private boolean isCostVisible(CrewType type) {
        OrderManager manager = OrderManager.getInstance();
        if (!manager.isBusyNow())
            return false;

        if (!manager.isRouteActive())
            return false;

        if (type.isPartner() || type.isDelivery())
            return false;

        boolean paymentAvailable = manager.isPaymentAvailable();
        AddressBeforeCreating addressBeforeCreating = manager.getOrderDraft().getAddressBeforeCreating();
        return addressBeforeCreating != null && !addressBeforeCreating.isTitleEmpty() && !paymentAvailable;
    }

    /**
     * onCrewTypeSelected fires on every tap except a repeat tap on the tapped NORMAL type, which
     * fires onCrewTypeDeselected instead.
     */
    public interface CrewTypeListener {
        void onCrewTypeSelected(CrewType crewType);
        void onCrewTypeDeselected(CrewType crewType);
    }

    /**
     * Empties the list.
     */
    public void clear() {
        // Goes through setCrewTypes, so every row is redrawn, while selectedCrewType is left as it
        // was.
        setCrewTypes(new ArrayList<>());
    }
}
