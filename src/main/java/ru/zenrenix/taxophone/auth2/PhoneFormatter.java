/*
 * Reshapes phone strings against a mask in which '#' marks one digit.
 */
package ru.zenrenix.taxophone.auth2;

import android.text.TextUtils;

import ru.zenrenix.taxophone.auth.AuthRepository;

public class PhoneFormatter {

  private int countHashes(String template) {
    if (TextUtils.isEmpty(template)) {
      return 0;
    }
    // Counts '#' by how much the length drops once they are removed: "+7 (###) ###-##-##" gives 18
    // - 8 = 10.
    return template.length() - template.replace(hashSign, "").length();
  }

  public static final CharSequence underscore = "_";
  public static final CharSequence hashSign = "#";

  public String keepDigits(String phone) {
    if (TextUtils.isEmpty(phone)) {
      return phone;
    }
    // Keeps digits and '+', so "+7 (916) 123-45-67" becomes "+79161234567"; null and "" are
    // returned unchanged.
    return phone.replaceAll("[^0-9+]", "");
  }

  public String trimAfterParen(String maskedPhone) {
    return !TextUtils.isEmpty(maskedPhone)
      ? maskedPhone.replaceAll("\\(.*", "\\(")
      : "";
  }

  public String lastDigits(String phone) {
    if (TextUtils.isEmpty(phone)) {
      return "";
    }
    String phoneMask = AuthRepository
      .getInstance()
      .getSavedPhone();
    // The number of '#' in the string from getSavedPhone sets how many trailing characters to
    // keep. With 10, "+79161234567" becomes "9161234567"; a phone no longer than that is returned
    // whole.
    int requiredLength = countHashes(phoneMask);
    int phoneLength = phone.length();
    return phoneLength > requiredLength
      ? phone.substring(phoneLength - requiredLength)
      : phone;
  }


  // The mask marks a digit with '#'; the input field shows an empty slot as '_'.
  public static final String MASK_DIGIT_SYMBOL = hashSign.toString();
  public static final String SLOT_SYMBOL = underscore.toString();
}
