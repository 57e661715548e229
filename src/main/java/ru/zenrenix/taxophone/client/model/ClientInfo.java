/*
 * Holds one client account as Gson parses it from the server's clients array: its id, raw type
 * string, balance, bonus and cashless limits with their on/off flags, referral and promo
 * permissions and crew group settings. Fields are filled by reflection under their SerializedName
 * keys, so a key missing from the JSON leaves the field at its Java default of 0, false or null.
 * The type stays a string and is read two ways, the enum view of getClientType and the exact-match
 * checks isEntity and isIndividual. Hashing rests on the id alone, while equals also compares
 * names.
 */
package ru.zenrenix.taxophone.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ClientInfo
{
    /**
     * Stays 0 when absent, which is also the id of the synthetic individual client ClientFetcher
     * builds; ClientManager persists this value as the selected client.
     */
    @SerializedName("id")
    private int clientId;

    /**
     * Raw server text, compared case-sensitively, so anything but the two lowercase values counts
     * as unknown.
     */
    @SerializedName("client_type")
    private String clientType;

    @SerializedName("name")
    private String clientName;

    @SerializedName("email")
    private String email;

    /**
     * ClientManager compares this with minBalance and minBalanceForCashless to decide whether a
     * cashless entity stays listed.
     */
    @SerializedName("balance")
    private double balance;

    @SerializedName("bonus_balance")
    private double bonusBalance;

    @SerializedName("can_use_bonus")
    private boolean canUseBonus;

    @SerializedName("use_min_balance_for_use_bonus")
    private boolean useMinBalanceForBonus;

    @SerializedName("min_balance_for_use_bonus")
    private double minBalanceForBonus;

    @SerializedName("use_max_bonus_sum")
    private boolean useMaxBonusSum;

    @SerializedName("max_bonus_sum")
    private double maxBonusSum;

    /**
     * ClientManager checks balance limits only for clients with this flag set and the entity type.
     */
    @SerializedName("use_cashless")
    private boolean useCashless;

    @SerializedName("use_min_balance_for_use_cashless")
    private boolean useMinBalanceForCashless;

    @SerializedName("min_balance_for_use_cashless")
    private double minBalanceForCashless;

    /**
     * Together with useMinBalanceForCashless this flag picks which minimums ClientManager checks;
     * each minimum counts only when its flag is true.
     */
    @SerializedName("use_min_balance")
    private boolean useMinBalance;

    @SerializedName("min_balance")
    private double minBalance;

    @SerializedName("referral_code")
    private String referralCode;

    @SerializedName("invite_referral_code")
    private String inviteReferralCode;

    @SerializedName("use_crew_groups_filter")
    private boolean useCrewGroupsFilter;

    @SerializedName("default_crew_group")
    private int defaultCrewGroup;

    @SerializedName("use_email_informing")
    private boolean useEmailInforming;

    @SerializedName("invite_referral_code_used")
    private boolean inviteReferralCodeUsed;

    /**
     * Null when the key is missing, since Gson then leaves the field unset.
     */
    @SerializedName("crew_groups_filter")
    private List<Integer> crewGroupsFilter;

    @SerializedName("can_use_promo_codes")
    private boolean canUsePromoCodes;

    @SerializedName("employee_id")
    private int employeeId;

    @SerializedName("can_use_special_transport")
    private boolean canUseSpecialTransport;

    @SerializedName("employee_name")
    private String employeeName;

    @SerializedName("can_use_referral_codes")
    private boolean canUseReferralCodes;

    @SerializedName("taxophone_can_view_balance")
    private boolean taxophoneCanViewBalance;

    /**
     * getClientType maps every unknown raw type to INDIVIDUAL, so these two values cover all
     * cases.
     */
    public enum ClientType {
        ENTITY, INDIVIDUAL,
    }

    public boolean isCanUseBonus() {
        return canUseBonus;
    }

    public boolean isUseMinBalanceForBonus() {
        return useMinBalanceForBonus;
    }

    public boolean isUseMaxBonusSum() {
        return useMaxBonusSum;
    }

    public boolean isUseCashless() {
        return useCashless;
    }

    public boolean isUseMinBalanceForCashless() {
        return useMinBalanceForCashless;
    }

    public boolean isUseMinBalance() {
        return useMinBalance;
    }

    public double getMinBalanceForBonus() {
        return minBalanceForBonus;
    }

    public double getMaxBonusSum() {
        return maxBonusSum;
    }

    public double getBonusBalance() {
        return bonusBalance;
    }

    public double getMinBalanceForCashless() {
        return minBalanceForCashless;
    }

    public double getMinBalance() {
        return minBalance;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        // The exact class check means a subclass instance never equals a ClientInfo.
        if (o == null || ClientInfo.class != o.getClass()) return false;

        ClientInfo that = (ClientInfo) o;
        // Equality needs the same id and a case-insensitive name match; two null names count as
        // equal. The synthetic individual client has a null name. hashCode uses only the id.
        return (this.clientId == that.clientId)
                && (this.clientName == null ? that.clientName == null
                        : this.clientName.equalsIgnoreCase(that.clientName));
    }

    @Override
    public int hashCode() {
        // Using only the id keeps hashCode consistent with equals, since equal objects share an
        // id; same-id clients with different names share a hash but stay unequal.
        return clientId;
    }

    public double getBalance()
    {
        return balance;
    }

    /**
     * String.valueOf turns a null field into the text null, which falls to the default branch
     * instead of throwing.
     */
    public ClientInfo.ClientType getClientType()
    {
        // A missing or unknown type counts as INDIVIDUAL. isEntity and isIndividual compare the
        // raw string, so for an unknown type both return false while this returns INDIVIDUAL.
        switch (String.valueOf(clientType))
        {
            case "individual":
                return ClientInfo.ClientType.INDIVIDUAL;
            case "entity":
                return ClientInfo.ClientType.ENTITY;
            default:
                return ClientInfo.ClientType.INDIVIDUAL;
        }
    }

    public List<Integer> getCrewGroupsFilter()
    {
        return crewGroupsFilter;
    }

    public int getDefaultCrewGroup()
    {
        return defaultCrewGroup;
    }

    public String getEmail()
    {
        return email;
    }

    public int getClientId()
    {
        return clientId;
    }

    /**
     * May be null, as for the synthetic individual client.
     */
    public String getName()
    {
        return clientName;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public String getInviteReferralCode()
    {
        return inviteReferralCode;
    }

    public boolean isCanUsePromoCodes() {
        return canUsePromoCodes;
    }

    public boolean isCanUseReferralCodes() {
        return canUseReferralCodes;
    }

    public boolean isCanUseSpecialTransport() {
        return canUseSpecialTransport;
    }

    public boolean isEntity()
    {
        // Returns false when the type was never set; the type is case-sensitive,
        // so "Entity" does not count.
        return "entity".equals(clientType);
    }

    public boolean isIndividual()
    {
        return "individual".equals(clientType);
    }

    public boolean isInviteReferralCodeUsed()
    {
        return inviteReferralCodeUsed;
    }

    @Override
    public String toString() {
        // Labels differ from field names: balance prints as cashlessValue, useCashless as
        // useCashlessByDefault and minBalance as cashlessMinLimit, among others, and some strings
        // are quoted.
        return "ClientInfo{" +
                "name=" + clientName +
                " useBonus=" + canUseBonus +
                ", bonusValue=" + bonusBalance +
                ", useBonusLeft=" + useMinBalanceForBonus +
                ", bonusLeft=" + minBalanceForBonus +
                ", useBonusMax=" + useMaxBonusSum +
                ", bonusMax=" + maxBonusSum +
                ", cashlessValue=" + balance +
                ", useCashlessLeft=" + useMinBalanceForCashless +
                ", cashlessLeft=" + minBalanceForCashless +
                ", useCashlessMinLimit=" + useMinBalance +
                ", cashlessMinLimit=" + minBalance +
                ", useCashlessByDefault=" + useCashless +
                ", refCodeForSharing='" + referralCode + '\'' +
                ", refCodeFromUsers='" + inviteReferralCode + '\'' +
                ", isRefCodeFromUsersUsed=" + inviteReferralCodeUsed +
                ", email='" + email + '\'' +
                ", useEmailInforming=" + useEmailInforming +
                ", useCrewGroupsFilter=" + useCrewGroupsFilter +
                ", defaultCrewGroup=" + defaultCrewGroup +
                ", crewGroupsFilter=" + crewGroupsFilter +
                ", id=" + clientId +
                ", employeeId=" + employeeId +
                ", employeeName=" + employeeName +
                ", clientType=" + clientType +
                ", taxophoneCanViewBalance=" + taxophoneCanViewBalance +
                ", canUseReferralCodes=" + canUseReferralCodes +
                ", canUsePromoCodes=" + canUsePromoCodes +
                ", canUseSpecialTransport=" + canUseSpecialTransport +
                '}';
    }

    public boolean isTaxophoneCanViewBalance()
    {
        return taxophoneCanViewBalance;
    }

    public boolean isUseCrewGroupsFilter()
    {
        return useCrewGroupsFilter;
    }

    public boolean isUseEmailInforming()
    {
        return useEmailInforming;
    }

    /**
     * ClientFetcher uses this to mark its synthetic client as individual; each setter changes this
     * object in place.
     */
    public void setClientType(String clientType)
    {
        this.clientType = clientType;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setUseEmailInforming(boolean useEmailInforming)
    {
        this.useEmailInforming = useEmailInforming;
    }
}
