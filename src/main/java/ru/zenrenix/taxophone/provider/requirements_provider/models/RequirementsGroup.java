/*
 * Groups a list of Requirement objects under a numeric id and, as a ValidatableItem, carries a
 * validation status set through setStatus.
 */
package ru.zenrenix.taxophone.provider.requirements_provider.models;

import java.util.List;

import ru.zenrenix.taxophone.validation.ValidatableItem;

public class RequirementsGroup extends ValidatableItem {

    private long groupId;
    private List<Requirement> requirements;

    public RequirementsGroup() {
        super();
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    /**
     * Passes the status straight to the inherited setState without touching groupId or
     * requirements.
     */
    public void setStatus(ValidatableItem.Status status) {
        setState(status);
    }
}
