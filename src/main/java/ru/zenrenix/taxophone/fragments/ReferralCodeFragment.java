/*
 * Shows the referral-code input and manages the soft keyboard around it. The input is put into its
 * on-screen state and bound when the view is created. The keyboard is toggled on every resume and
 * hidden from the input on pause.
 */
package ru.zenrenix.taxophone.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.web.base.BaseInputFragment;
import ru.zenrenix.taxophone.view.view.main_menu.ReferralEditTextView;
import ru.zenrenix.taxophone.view.view.order.model.DisplayLocation;

public class ReferralCodeFragment extends BaseInputFragment {

  private ReferralEditTextView referralInput;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_referral_code_checking, container, false);
  }

  @Override
  public void onPause() {
    // Uses the input found in onViewCreated and hides the keyboard before the fragment finishes
    // pausing.
    hideKeyboard(referralInput);
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    // toggleKeyboard is inherited from BaseInputFragment and runs on every resume, after
    // super.onResume.
    toggleKeyboard();
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    referralInput = view.findViewById(R.id.referral_code_checking_edit);
    // The state is set before onBind, so the bind runs with the on-screen display location.
    referralInput.setState(DisplayLocation.ON_SCREEN);
    referralInput.onBind();
  }
}
