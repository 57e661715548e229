package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;

/**
 * Joins the two base chains: the drawer, location and fragment bases below it, the order
 * validation, dialog and connectivity bases above it.
 */
@SuppressLint("Registered")
public class BaseActivity extends FragmentTransitionActivity {
    private Disposable updatesDisposable;

    /**
     * Puts the view into the container with the given id, in place of whatever the container
     * held.
     */
    protected void showContent(int containerId, View view) {
        // The id must name a ViewGroup in this activity's layout; a missing id or a view that is
        // not a group throws.
        ViewGroup container = (ViewGroup) findViewById(containerId);
        container.removeAllViews();
        container.addView(view);
    }

    /**
     * Adds the view to the container with the given id, over the views it already holds.
     */
    protected void addToContainer(int containerId, View view) {
        ViewGroup container = (ViewGroup) findViewById(containerId);
        container.addView(view);
    }

    /**
     * Special transport (order bundles) is offered only to a client the server allows it for.
     */
    protected boolean isSpecialTransportEnabled() {
        ClientInfo currentClient = ClientManager.getInstance().getCurrentClient();
        // With no current client the answer is false.
        return currentClient != null && currentClient.isCanUseSpecialTransport();
    }

    /**
     * Fragments are shown only while the activity is in the foreground.
     */
    protected boolean canShowFragment() {
        return isInForeground();
    }

    public FragmentManager getDialogFragmentManager() {
        return getSupportFragmentManager();
    }

    /**
     * The "other city" answer of the city offer: the user picks the city by hand.
     */
    protected void onCityOfferAccepted() {
        SelectCityActivity.start(this);
    }

    /**
     * Follows the active orders list while subscribed; onDataUpdated runs on the main thread for
     * each new list.
     */
    protected void subscribeToUpdates() {
        // Any earlier subscription is dropped first, so calling this twice does not run
        // onDataUpdated twice for each list.
        unsubscribeFromUpdates();
        // An error is logged and ends the stream, so no further updates arrive until this is
        // called again.
        updatesDisposable = OrderManager.getInstance().getOrderStateList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(orderStates -> onDataUpdated(), e -> Logger.getInstance().logException(e));
    }

    protected void unsubscribeFromUpdates() {
        if (updatesDisposable != null) {
            updatesDisposable.dispose();
            // Cleared so that a later unsubscribe does nothing and the field shows whether updates
            // are being followed.
            updatesDisposable = null;
        }
    }

    /**
     * Does nothing by default; subclasses override it to react to a new list.
     */
    protected void onDataUpdated() {
    }
}
