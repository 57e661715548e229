package ru.zenrenix.taxophone.location.cache;

/**
 * Process-wide holder of the partner that opened the app by a link ("pid" and "pic"), sent with
 * the order being created. It counts as navigating from the first getInstance() on.
 */
public class NavigationState {
    private static NavigationState instance;

    private String partnerId;
    private String partnerInternalCode;

    public static NavigationState getInstance() {
        if (instance == null) {
            synchronized (NavigationState.class) {
                if (instance == null) {
                    instance = new NavigationState();
                }
            }
        }
        return instance;
    }

    /**
     * True from the first getInstance() on and never false again: instance is only ever assigned,
     * never cleared.
     */
    public static boolean isNavigating() {
        return instance != null;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getPartnerInternalCode() {
        return partnerInternalCode;
    }

    /**
     * Stored as the partner id; null clears it.
     */
    public void setPid(String pid) {
        this.partnerId = pid;
    }

    public void setPic(String pic) {
        this.partnerInternalCode = pic;
    }
}
