/*
 * Static helpers for the order screens. They build fixed lists of finish-order choices for a bad
 * or a good trip, fill an OrderCreationState from a create-order response plus the current draft,
 * and compare the address options of two orders. fillOrderState also reads the singleton crew
 * type, requirement, payment and group managers, so its result depends on their selections at the
 * moment it is called. It builds new lists of new elements through the Requirement and
 * AddressBeforeCreating copy constructors rather than storing the source lists.
 */
package ru.zenrenix.taxophone.order2;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CrewSelection;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class OrderHelper {

    /**
     * Each call returns a new list of four choices, each pairing a string resource with the flag
     * false, so one caller changing its list does not affect another's.
     */
    public static List<CrewSelection> getBadFinishChoices() {
        return new ArrayList<CrewSelection>() {{
            add(new CrewSelection(R.string.finish_order_choice_0_bad_msg, false));
            add(new CrewSelection(R.string.finish_order_choice_1_bad_msg, false));
            add(new CrewSelection(R.string.finish_order_choice_2_bad_msg, false));
            add(new CrewSelection(R.string.finish_order_choice_3_bad_msg, false));
        }};
    }

    public static List<CrewSelection> getGoodFinishChoices() {
        return new ArrayList<CrewSelection>() {{
            add(new CrewSelection(R.string.finish_order_choice_0_good_msg, false));
            add(new CrewSelection(R.string.finish_order_choice_1_good_msg, false));
            add(new CrewSelection(R.string.finish_order_choice_2_good_msg, false));
            add(new CrewSelection(R.string.finish_order_choice_3_good_msg, false));
        }};
    }

    /**
     * Null or empty input gives null, not an empty list, so the state's requirements stay null and
     * OrderCreationState.isEmpty can still hold; otherwise each element is passed through the copy
     * constructor into a new list.
     */
    private static List<Requirement> copyRequirements(List<Requirement> oldRequirements) {
        if (oldRequirements == null || oldRequirements.isEmpty()) {
            return null;
        }
        List<Requirement> newRequirements = new ArrayList<>();
        for (Requirement oldRequirement : oldRequirements) {
            Requirement newRequirement = new Requirement(oldRequirement);
            newRequirements.add(newRequirement);
        }
        return newRequirements;
    }

    /**
     * Unlike copyRequirements, null or empty input gives a new empty list and never null, so after
     * fillOrderState the options are non-null and isEmpty on that state is false.
     */
    private static List<AddressBeforeCreating> copyOptions(List<AddressBeforeCreating> oldOptions) {
        if (oldOptions == null || oldOptions.isEmpty()) {
            return new ArrayList<>();
        }
        List<AddressBeforeCreating> newOptions = new ArrayList<>();
        for (AddressBeforeCreating oldOption : oldOptions) {
            AddressBeforeCreating newOption = new AddressBeforeCreating(oldOption);
            newOptions.add(newOption);
        }
        return newOptions;
    }

    public static OrderCreationState fillOrderState(OrderForCreatingResponse response, OrderDraft orderDraft, OrderCreationState orderState) {

        // A null argument turns the fill into a no-op that returns null; otherwise the given state
        // is changed in place and the same object is returned.
        if (response == null || orderDraft == null || orderState == null) {
            return null;
        }

        orderState.setOptions(copyOptions(orderDraft.getAddresses()));
        // The crew group and the requirements come from the currently selected crew type, not from
        // the draft.
        orderState.setCrewGroupId(CrewTypeManager.getInstance().getSelectedId());
        CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedType();
        orderState.setRequirements(copyRequirements(RequirementRepository.getInstance().getRequirements(selectedCrewType, false, true)));
        orderState.setComment(orderDraft.getComment());
        orderState.setServiceName(orderDraft.getPhoneToDial());
        // The flight number is stored as the source address, and the phone to dial above as the
        // service name.
        orderState.setSourceAddress(orderDraft.getFlightNumber());
        orderState.setTime(orderDraft.getTime());
        // The has...Error checks on the state read the errorSource of this data.
        orderState.setErrorData(response.data);
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        // Without payment options, the five payment-related values keep whatever the state held
        // before.
        if (paymentOptions != null) {
            orderState.setPreorder(paymentOptions.isCashPayment());
            orderState.setAirport(paymentOptions.isCashless());
            orderState.setReturnTrip(paymentOptions.isCardPayment());
            orderState.setPaymentNote(paymentOptions.getSelectedCardId());
            orderState.setCardPayment(paymentOptions.isCardSaveEnabled());
        }
        orderState.setClientPhone(VtmGroupManager.getInstance().getCheckedGroupName());
        return orderState;
    }

    /**
     * Compares the two orders' address options. Null orders give false, while a null list on
     * either side gives true, as does one empty list against a non-empty one. Two empty lists pass
     * the first check, run zero loop iterations and give false. Lists of equal size are compared
     * pair by pair with equals, skipping any pair with a null element. For example [a, b] against
     * [a, c] returns true at index 1.
     */
    public static boolean isRequirementsChanged(Order info1, Order info2) {
        if (info1 == null || info2 == null) {
            return false;
        }
        List<AddressAfterCreating> options1 = info1.getOptions();
        List<AddressAfterCreating> options2 = info2.getOptions();
        if (options1 == null || (options1.isEmpty() && options2 != null && !options2.isEmpty()) ||
                options2 == null || (options2.isEmpty() && options1 != null && !options1.isEmpty())) {
            return true;
        }
        int k = options1.size();
        if (k != options2.size()) {
            return true;
        }
        for (int i = 0; i < k; i++) {
            AddressAfterCreating o1 = options1.get(i);
            AddressAfterCreating o2 = options2.get(i);

            if ((o1 != null && o2 != null) && !o1.equals(o2)) {
                return true;
            }
        }

        return false;
    }
}
