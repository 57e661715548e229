/*
 * Keeps the options picked for an order before it is sent (crew type, draft, payment type, card
 * id, requirements and a bonus flag) in one process-wide object. Callers reach it through
 * getInstance and fill it with chained setters, while reset and clear drop it so the next
 * getInstance hands out a builder with empty fields.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class OrderBuilder {
    private static OrderBuilder instance;
    private String comment;
    private String referralCode;
    private List<Requirement> requirements;
    private boolean preOrder;
    private OrderDraft draft;
    private CrewType crewType;

    /**
     * Double-checked locking: the outer test skips the lock once a builder exists, and the inner
     * test stops two threads that both saw null from each creating one.
     */
    public static OrderBuilder getInstance() {
        if (instance == null) {
            synchronized (OrderBuilder.class) {
                if (instance == null)
                    instance = new OrderBuilder();
            }
        }
        return instance;
    }

    /**
     * Clears only the shared reference. Callers still holding the old builder keep its values, and
     * the next getInstance builds one with null fields and a false bonus flag.
     */
    public void reset() {
        instance = null;
    }

    public CrewType getCrewType() {
        return crewType;
    }

    public OrderDraft getDraft() {
        return draft;
    }

    public String getPaymentType() {
        return comment;
    }

    public String getCardId() {
        return referralCode;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    /**
     * Each setter returns the shared instance rather than this, so a chain continues on whatever
     * builder getInstance currently holds.
     */
    public OrderBuilder setCrewType(CrewType crewType) {
        this.crewType = crewType;
        return instance;
    }

    public OrderBuilder setDraft(OrderDraft draft) {
        this.draft = draft;
        return instance;
    }

    public OrderBuilder setPaymentType(String comment) {
        this.comment = comment;
        return instance;
    }

    public OrderBuilder setCardId(String referralCode) {
        this.referralCode = referralCode;
        return instance;
    }

    public OrderBuilder setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
        return instance;
    }

    public OrderBuilder setBonusUsed(boolean preOrder) {
        this.preOrder = preOrder;
        return instance;
    }

    public boolean isBonusUsed() {
        return preOrder;
    }

    public void clear() {
        reset();
    }
}
