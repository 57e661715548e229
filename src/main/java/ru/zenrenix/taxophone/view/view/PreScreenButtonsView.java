/*
 * Fills the bottom of the pre-order screen with either a next button or a horizontal list of
 * earlier addresses. refreshView chooses by displayType: only CAN_USE_DESTINATION loads addresses,
 * and a null or other mode shows the next button. Loading zips two history sources of an
 * OrderManager on the io scheduler, merges them, and rebuilds the adapter on the main thread with
 * a sorted copy. Item clicks and the button go to the ButtonsListener if one is set, and the load
 * subscription is disposed when the view leaves the window.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.orders.OrderManager;
import ru.zenrenix.taxophone.history.HistoryAddress;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.view.adapters.PreScreenAddressAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class PreScreenButtonsView extends BaseView {
    /**
     * Receives the button press and list picks; every call is skipped while it is null.
     */
    public interface ButtonsListener {
        void onNextPressed();
        void onCurrentLocationSelected();
        void onAddressSelected(AddressBeforeCreating address, boolean isAddressHistory);
    }

    public enum DestinationMode {
        CAN_USE_DESTINATION, NOT_USE_DESTINATION
    }

    private ButtonsListener listener;

    private RecyclerView lastAddressRecycler;
    private FooterButtonView nextButton;

    private PreScreenAddressAdapter adapter;
    /**
     * Last loaded list, in load order; the adapter shows its own sorted copy.
     */
    private List<HistoryAddress> addresses = new ArrayList<>();
    private io.reactivex.disposables.Disposable disposable;
    private DestinationMode displayType;
    /**
     * Keeps the spacing decoration to one per view; without it each reload would stack another.
     */
    private boolean decorationAdded;

    public PreScreenButtonsView(Context context) {
        super(context);
        initView();
    }

    public PreScreenButtonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PreScreenButtonsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void setupClickListener() {
        nextButton.setOnClickListener(v -> onNextClicked(v));
    }

    private void updateAdapter(List<HistoryAddress> addresses) {
        // The adapter is rebuilt on every load, so it always shows the loaded addresses.
        adapter = createAdapter(addresses);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        lastAddressRecycler.setLayoutManager(llm);
        lastAddressRecycler.setAdapter(adapter);

        lastAddressRecycler.setVisibility(VISIBLE);
        nextButton.setVisibility(GONE);

        // Added only when a list with more than one item first arrives; a first load of 0 or 1
        // addresses puts it off.
        if (addresses.size() > 1 && !decorationAdded) {
            decorationAdded = true;
            PreScreenAddressAdapter.ItemSpacingDecoration decor = new PreScreenAddressAdapter.ItemSpacingDecoration(getContext(), R.dimen.micro_margin);
            lastAddressRecycler.addItemDecoration(decor);
        }
    }

    private PreScreenAddressAdapter createAdapter(List<HistoryAddress> addresses) {
        PreScreenAddressAdapter adapter = new PreScreenAddressAdapter();
        // Sorts a copy so this.addresses keeps load order.
        List<HistoryAddress> sortedAddresses = sortAddresses(new ArrayList<>(addresses));
        adapter.setAddresses(sortedAddresses);

        // The listener closes over the same sorted list the adapter holds, so positions index the
        // displayed order.
        adapter.setOnItemClickListener((position) -> onItemClicked(sortedAddresses, position));
        return adapter;
    }

    /**
     * Addresses with a street come first, ordered by ByStreetComparator, followed by the rest
     * ordered by ByDateComparator and capped at five. For example, 3 with a street and 8 without
     * give 3 + 5 = 8 items. A null list gives an empty result.
     */
    private List<HistoryAddress> sortAddresses(List<HistoryAddress> addresses) {
        List<HistoryAddress> results = new ArrayList<>();
        if (addresses == null) {
            return results;
        }

        List<HistoryAddress> streetAddresses = new ArrayList<>();
        List<HistoryAddress> otherAddresses = new ArrayList<>();
        for (HistoryAddress address: addresses) {
            if (!TextUtils.isEmpty(address.getStreet())) {
                streetAddresses.add(address);
            } else {
                otherAddresses.add(address);
            }
        }

        Collections.sort(streetAddresses, new HistoryAddress.ByStreetComparator());
        Collections.sort(otherAddresses, new HistoryAddress.ByDateComparator());

        results.addAll(streetAddresses);
        if (otherAddresses.size() > 5) {
            otherAddresses = otherAddresses.subList(0, 5);
            results.addAll(otherAddresses);
        } else {
            results.addAll(otherAddresses);
        }
        return results;
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_pre_screen_buttons_view, this, false);
        lastAddressRecycler = view.findViewById(R.id.pre_screen_last_address_recycler);
        nextButton = view.findViewById(R.id.pre_screen_next_button);
        setupClickListener();
        addView(view);
    }

    private void onNextClicked(View view) {
        if (listener != null) {
            listener.onNextPressed();
        }
    }

    private void onItemClicked(List<HistoryAddress> addresses, int position) {
        if (listener != null) {
            // Position 0 is always reported as the current location and is never turned into an
            // address.
            if (position == 0) {
                listener.onCurrentLocationSelected();
            } else {
                AddressBeforeCreating address = new AddressBeforeCreating(addresses.get(position));
                // The history flag is true only when the picked item has a non-empty street.
                listener.onAddressSelected(address, !TextUtils.isEmpty(addresses.get(position).getStreet()));
            }
        }
    }

    /**
     * Raw List from the zip; its elements must be HistoryAddress. An empty list gets margins on
     * both sides, any other list only on the left.
     */
    private void onAddressesLoaded(List addresses) throws Exception {
        this.addresses = addresses;
        updateRecyclerMargins(addresses.isEmpty());
        updateAdapter(this.addresses);
    }

    private void loadAddresses() {
        // A new OrderManager from the orders package is created for each load.
        OrderManager historyManager = new OrderManager();

        // zip waits for both sources and emits once, with orders before saved orders. Errors go to
        // the logger and leave the view as it was. The disposable field keeps only the latest
        // subscription.
        disposable = Single.zip(historyManager.loadFilteredOrders(), historyManager.loadFilteredSavedOrders(),
                (list, list2) -> {
                    List<HistoryAddress> result = new ArrayList<>();
                    result.addAll(list);
                    result.addAll(list2);
                    return result;
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onAddressesLoaded, Logger.getInstance()::logException);
    }

    /**
     * precise true, for an empty list, sets the small margin on both sides; false keeps the left
     * margin and drops the right one, so the list runs to the right edge.
     */
    private void updateRecyclerMargins(boolean precise) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) lastAddressRecycler.getLayoutParams();
        int margin = (int) getContext().getResources().getDimension(R.dimen.small_margin);
        if (precise) {
            params.rightMargin = margin;
            params.leftMargin = margin;
        } else {
            params.leftMargin = margin;
            params.rightMargin = 0;
        }
        lastAddressRecycler.setLayoutParams(params);
        lastAddressRecycler.requestLayout();
    }

    @Override
    public void refreshView() {
        if (displayType == DestinationMode.CAN_USE_DESTINATION) {
            loadAddresses();
        } else {
            nextButton.setText(R.string.button_next);
            lastAddressRecycler.setVisibility(GONE);
            nextButton.setVisibility(VISIBLE);
        }
    }

    public void clearAddresses() {
        // Clears only the stored list; the adapter keeps its own copy, so the shown items stay
        // until the next load.
        addresses.clear();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposing keeps a load still in flight from touching views after detach.
        if (disposable != null) {
            disposable.dispose();
        }
        super.onDetachedFromWindow();
    }

    public void setDisplayType(DestinationMode displayType) {
        this.displayType = displayType;
    }

    public void setListener(ButtonsListener listener) {
        this.listener = listener;
    }

    public void setContentAlpha(float alpha) {
        setAlpha(alpha);
    }
}
