/*
 * Pairs office details with a timestamp that isStale compares against the company's taxi info
 * timestamp; both are fixed at construction, while the inherited validation state can change.
 */
package ru.zenrenix.taxophone.officeinfo.model;

import ru.zenrenix.taxophone.validation.ValidatableItem;

public class OfficeInfo
extends ValidatableItem {
    private OfficeInfoDetails data;
    private long timestamp;

    public OfficeInfo(long timestamp, OfficeInfoDetails officeInfoDetails) {
        this.timestamp = timestamp;
        this.data = officeInfoDetails;
    }

    public OfficeInfoDetails getData() {
        return this.data;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
