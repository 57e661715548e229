/*
 * Base class for splash-style launch activities. onCreate sets the splash layout and then calls
 * readIntentExtras before startLoading, so subclasses read their intent before loading starts.
 * Every subscription a subclass adds to disposables is cleared in onDestroy.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.annotation.SuppressLint;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;

@SuppressLint("Registered")
public abstract class SplashActivity extends RestartActivity {
    protected io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * главный метод запуска
     **/
    public abstract void startLoading();

    public abstract void readIntentExtras();

    /**
     * Prefers city selection when items exist and falls back to group selection; it finishes even
     * when neither applies.
     */
    public void openVtmSelection() {
        if (VtmGroupManager.getInstance().hasItems()) {
            SelectCityActivity.startWithFlagDisabled(this);
        } else if (VtmGroupManager.getInstance().hasGroups()) {
            SelectVtmActivity.startWithCurrentCity(this);
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_splash);
        readIntentExtras();
        startLoading();
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }
}
