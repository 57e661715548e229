package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

import androidx.fragment.app.d_2;
import androidx.fragment.app.p;

import ru.zenrenix.taxophone.R;

@SuppressLint("Registered")
public class FragmentTransitionActivity extends KeyboardHidingActivity {
    /**
     * Replaces the fragment in the container with a fade animation. With the back stack, it
     * commits now if possible and falls back to a state-loss commit.
     */
    protected void replaceFragment(int containerViewId, d_2 fragment, boolean addToBackStack) {
        p transaction = n2().a();
        transaction.n(R.anim.fragment_opacity_transition_animation_enter, R.anim.fragment_opacity_transition_animation_exit);
        transaction.m(containerViewId, fragment);
        if (!addToBackStack) {
            // Without the back stack, the transaction is committed only at this call.
            transaction.i();
        } else {
            transaction.e(null);
            try {
                transaction.g();
            } catch (IllegalStateException ise) {
                transaction.h();
            }
            // Pending transactions are executed right away, so the new fragment is in place when
            // this method returns.
            n2().c();
        }
    }
}
