/*
 * Copies values from an OrderSummary into an OrderDraft and pushes the summary's crew type and
 * options into shared managers. apply is the only public entry point. It runs four field copies,
 * and each writes to the draft only when its source value is present. It then selects a crew type
 * through CrewTypeManager, merges the summary's options into RequirementRepository and finally
 * refreshes PaymentManager's payment options. A missing source value leaves the draft's current
 * value as it was instead of clearing it.
 */
package ru.zenrenix.taxophone.order.prefs;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.history.logic.OrderHistoryRestorer;
import ru.zenrenix.taxophone.order2.OrderSummary;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;

/**
 * Применяет данные черновика заказа к новому заказу и текущим настройкам.
 */
public class OrderDataApplier {

    public static void apply(OrderDraft orderDraft, OrderSummary draft) {

        // A null summary makes the whole call a no-op, including the payment refresh at the end.
        if (draft == null)
            return;

        applyRoutes(orderDraft, draft);
        applyComment(orderDraft, draft);
        applyCrewId(orderDraft, draft);
        applyDestination(orderDraft, draft);
        // Crew type and requirements are written to singletons, not to the draft, and both steps
        // look up the crew type by the summary's getRating value.
        applyCrewType(draft);
        applyRequirements(draft);
        // Payment options are refreshed only after the crew type and requirements have been
        // updated.
        refreshOrderState();
    }

    /**
     * Converts each non-null stop into an AddressBeforeCreating and replaces the draft's addresses
     * with the result; for example, stops [A, null, B] give two addresses.
     */
    private static void applyRoutes(OrderDraft orderDraft, OrderSummary draft) {
        List<AddressAfterCreating> routes = draft.getStops();
        if (routes == null || routes.isEmpty())
            return;
        List<AddressBeforeCreating> addresses = new ArrayList<>();
        for (AddressAfterCreating item : routes) {
            if (item != null)
                addresses.add(new AddressBeforeCreating(item));
        }
        // If every stop was null, the draft keeps its previous addresses instead of getting an
        // empty list.
        if (!addresses.isEmpty())
            orderDraft.setAddresses(addresses);
    }

    private static void applyComment(OrderDraft orderDraft, OrderSummary draft) {
        String tariffName = draft.getTariffName();
        // The tariff name becomes the draft's comment; a null or empty name leaves the comment
        // unchanged.
        if (!TextUtils.isEmpty(tariffName))
            orderDraft.setComment(tariffName);
    }

    private static void applyCrewId(OrderDraft orderDraft, OrderSummary draft) {
        String clientPhone = AuthRepository.getInstance().getPhone();
        // The payment method value from the draft is used as the phone to dial.
        String phoneToDial = draft.getPaymentMethod();
        // значение, совпадающее с телефоном клиента, не применяется
        if (!TextUtils.isEmpty(phoneToDial) && !clientPhone.equals(phoneToDial)) {
            // When the value is empty or equals the client's own phone, setPhoneToDial is not
            // called, so the draft keeps whatever phone to dial it already had.
            orderDraft.setPhoneToDial(phoneToDial);
        }
    }

    private static void applyDestination(OrderDraft orderDraft, OrderSummary draft) {
        String note = draft.getNote();
        // The summary's note is stored as the flight number, but only when it is non-empty.
        if (!TextUtils.isEmpty(note))
            orderDraft.setFlightNumber(note);
    }

    private static void applyCrewType(OrderSummary orderDraft) {
        // getRating is used as the crew type id; if the manager cannot resolve the id, nothing is
        // selected.
        CrewType crewType = CrewTypeManager.getInstance().findById(orderDraft.getRating());
        if (crewType == null)
            return;

        ClientInfo client = ClientManager.getInstance().getCurrentClient();
        // The filter applies only when the client has it switched on and the list has entries; a
        // null or empty list lets any type through. Example: with filter [3, 5], id 4 returns
        // without selecting, while id 5 is selected.
        if (client != null && client.isUseCrewGroupsFilter()) {
            List<Integer> crewTypeFilterList = client.getCrewGroupsFilter();
            if (crewTypeFilterList != null && !crewTypeFilterList.isEmpty()) {
                if (!crewTypeFilterList.contains(orderDraft.getRating()))
                    return;
            }
        }
        CrewTypeManager.getInstance().selectCrewType(crewType);
    }

    private static void applyRequirements(OrderSummary orderDraft) {
        CrewType crewType = CrewTypeManager.getInstance().findById(orderDraft.getRating());
        // crewType may be null here when the id is unknown, and it is passed on as is because this
        // method does not check it.
        List<Requirement> requirements = RequirementRepository.getInstance().getRequirementsForType(crewType);
        if (requirements == null || requirements.isEmpty())
            return;

        // With no requirements for the type, or no options in the summary, there is nothing to
        // merge and the repository is left unchanged.
        if (orderDraft.getOptions() == null || orderDraft.getOptions().isEmpty())
            return;

        List<Requirement> mergedRequirements = new OrderHistoryRestorer().mergeRequirements(requirements, orderDraft.getOptions());
        // A null merge result also leaves the stored requirements untouched.
        if (mergedRequirements == null)
            return;

        // The merged list replaces the requirements stored for this crew type.
        RequirementRepository.getInstance().setRequirements(crewType, mergedRequirements);
    }

    private static void refreshOrderState() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        paymentManager.getPaymentOptions().refresh();
    }

}
