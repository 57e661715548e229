/*
 * Replaces the fragment in a container with a fade animation. Without the back stack it commits at
 * once; with the back stack it uses a commit suited to whether state is saved, then runs any
 * pending transactions.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ru.zenrenix.taxophone.R;

@SuppressLint("Registered")
public class FragmentTransitionActivity extends KeyboardHidingActivity {
    protected void replaceFragment(int containerViewId, Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_opacity_transition_animation_enter, R.anim.fragment_opacity_transition_animation_exit);
        transaction.replace(containerViewId, fragment);
        if (!addToBackStack) {
            // commitNow cannot be combined with addToBackStack, so it is used only on this branch.
            transaction.commitNow();
        } else {
            transaction.addToBackStack(null);
            // After onSaveInstanceState a plain commit throws, so the state-loss variant is used
            // in that case.
            if (getSupportFragmentManager().isStateSaved()) {
                transaction.commitAllowingStateLoss();
            } else {
                transaction.commit();
            }
            // Forces the queued replace to run before the method returns, matching what commitNow
            // does on the other branch.
            getSupportFragmentManager().executePendingTransactions();
        }
    }
}
