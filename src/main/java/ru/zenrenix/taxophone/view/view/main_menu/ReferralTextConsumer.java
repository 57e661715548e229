/*
 * RxJava mapping function that hands each emitted string to the referral edit text view's
 * processCode, then emits the same string unchanged so the stream continues with it.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import io.reactivex.functions.Function;

public final class ReferralTextConsumer implements Function {
    public final ReferralEditTextView editTextView;

    public ReferralTextConsumer(ReferralEditTextView referralEditTextView) {
        this.editTextView = referralEditTextView;
    }

    @Override
    public final Object apply(Object obj) {
        ReferralEditTextView referralEditTextView = this.editTextView;
        // The cast throws ClassCastException if the stream emits anything other than a String.
        String str = (String) obj;
        referralEditTextView.processCode(str);
        return str;
    }
}
