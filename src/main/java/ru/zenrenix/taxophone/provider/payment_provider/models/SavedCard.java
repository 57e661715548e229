/*
 * Saved bank card as Gson reads it from the id, number and brand keys. All three default to empty
 * strings, so the brand checks and getName work on a fresh instance. getName builds a masked label
 * from the last four characters of the number.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Pattern;

import ru.zenrenix.taxophone.logging2.Logger;

public class SavedCard implements PaymentModel {

    @SerializedName("id")
    private String id = "";
    @SerializedName("number")
    private String number = "";
    @SerializedName("brand")
    private String brand = "";

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Returns "****" plus the last four characters when they are four digits: "4111 1111 1111
     * 1234" gives "****1234". An empty number or one ending in non-digits gives null. A number
     * shorter than four characters makes substring throw; the exception is logged and null is
     * returned.
     */
    public String getName() {
        if (TextUtils.isEmpty(number)) {
            return null;
        }

        try {
            String maskedNumber = number.substring(number.length() - 4).trim();
            Pattern pattern = Pattern.compile("^\\d{4}$", Pattern.CASE_INSENSITIVE);

            if (pattern.matcher(maskedNumber).matches()) {
                maskedNumber = "****" + maskedNumber;

                return maskedNumber;
            }
        } catch (Exception exception) {
            Logger.getInstance().logException(exception);
        }

        return null;
    }

    /**
     * Exact, case-sensitive match; both spellings count as Mastercard.
     */
    public boolean isMastercard() {
        return brand.equals("mastercard") || brand.equals("master_card");
    }

    public boolean isVisa() {
        return brand.equals("visa");
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setHolder(String holder) {
    }

    public void setExpiry(String expiry) {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPrimary(boolean primary) {
    }
}
