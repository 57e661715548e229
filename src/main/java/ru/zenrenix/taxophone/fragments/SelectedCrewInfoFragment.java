/*
 * Shows the car and driver of one special-transport order chosen by id. The order is looked up in
 * SpecialTransportManager's cached items first and then its current items. refresh repeats the
 * lookup and either hides the crew views through alpha (no order, no crew, or an unassigned crew)
 * or shows them, loads the driver photo and binds the car and name views. When a crew arrives from
 * CrewCache or from the car view, it is written into the matching current orders. Loads made here
 * and by CrewViewBinder share one composite, which onDestroy clears along with the car view's
 * subscriptions.
 */
package ru.zenrenix.taxophone.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.disposables.Disposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.web.base.BaseInputFragment;
import ru.zenrenix.taxophone.view.adapters.CrewInfoAdapter;
import ru.zenrenix.taxophone.view.view.CarInfoView;

public class SelectedCrewInfoFragment
        extends BaseInputFragment {
    /**
     * Created in onCreate with the shared composite, so its photo loads are cancelled together
     * with this fragment's own.
     */
    private CrewInfoAdapter.CrewViewBinder crewLoader;

    /**
     * Compared with getOrderId in every lookup and update.
     */
    private long transportId;
    private CarInfoView carInfoView;
    private ImageView driverPhoto;
    private ProgressBar driverPhotoLoadWaitBar;
    private TextView driverNameFirst, driverNameSecond, driverNameThird;
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Null when no cached or current order has the id.
     */
    private SpecialTransportOrder selectedTransport;

    @Nullable
    private SpecialTransportOrder findSelectedTransport() {
        SpecialTransportManager manager = SpecialTransportManager.getInstance();
        List<SpecialTransportOrder> cachedItems = manager.getCachedItems();
        if (cachedItems != null) {
            for (SpecialTransportOrder order : cachedItems) {
                if (order != null && order.getOrderId() == transportId) {
                    return order;
                }
            }
        }
        for (SpecialTransportOrder order : manager.getCurrentItems()) {
            if (order != null && order.getOrderId() == transportId) {
                return order;
            }
        }
        return null;
    }

    /**
     * Looks the order up at once; refresh repeats the lookup when the view is created.
     */
    public static SelectedCrewInfoFragment newInstance(long id) {
        final SelectedCrewInfoFragment instance = new SelectedCrewInfoFragment();
        instance.setTransportId(id);
        instance.loadTransport();
        return instance;
    }

    /**
     * Alpha 0 hides the views but keeps their layout space, so showing them again does not shift
     * the layout.
     */
    private void hideCrewViews() {
        if (carInfoView != null) {
            carInfoView.setAlpha(0f);
        }
        driverPhoto.setImageDrawable(null);
        driverPhoto.setAlpha(0f);
        driverNameFirst.setAlpha(0f);
        driverNameSecond.setAlpha(0f);
        driverNameThird.setAlpha(0f);
    }

    private void bindViews(@NonNull View v) {
        carInfoView = v.findViewById(R.id.car_info_view);
        // Crew changes reported by the car view are written back into the manager's current
        // orders.
        carInfoView.setListener(this::updateCrewInTransports);

        driverPhoto = v.findViewById(R.id.driver_photo);
        driverPhotoLoadWaitBar = v.findViewById(R.id.driver_photo_load_wait_bar);
        driverNameFirst = v.findViewById(R.id.driver_name_0);
        driverNameSecond = v.findViewById(R.id.driver_name_1);
        driverNameThird = v.findViewById(R.id.driver_name_2);
    }

    /**
     * Receives the crew loaded by CrewCache. It stores the crew first, then with the feature on
     * uses its session key as the photo URL, or the default icon when the key is empty. With the
     * feature off it shows the default icon, or clears the picture and names when the crew is
     * null.
     */
    private void loadDriverPhoto(Crew crew) throws Exception {
        updateCrewInTransports(crew);
        if (CrewCache.getInstance().isFeatureFiveEnabled()) {
            String url = crew.getSessionKey();
            if (!TextUtils.isEmpty(url)) {
                crewLoader.loadPhoto(driverPhoto, url,
                        driverPhotoLoadWaitBar, crew);
            } else {
                driverPhotoLoadWaitBar.setVisibility(View.GONE);
                driverPhoto.setImageDrawable(Crew.getDefaultIcon());
                if (driverPhoto.getVisibility() != View.VISIBLE) {
                    driverPhoto.setVisibility(View.VISIBLE);
                }
            }
        } else {
            driverPhotoLoadWaitBar.setVisibility(View.GONE);
            if (crew != null) {
                driverPhoto.setImageDrawable(Crew.getDefaultIcon());
            } else {
                driverPhoto.setImageDrawable(null);
                crewLoader.clearNameViews(driverNameFirst, driverNameSecond, driverNameThird);
            }
        }
    }

    private void loadCrewPhoto() {
        if (selectedTransport == null) {
            return;
        }
        final Crew crew = selectedTransport.getCrewInfo();
        if (crew == null) {
            return;
        }

        // Three cases by session key: empty starts a CrewCache fetch that ends in loadDriverPhoto;
        // the literal "No photo" shows the default icon with no request; any other value is used
        // as the photo URL.
        if (TextUtils.isEmpty(crew.getSessionKey())) {
            driverPhotoLoadWaitBar.setVisibility(View.VISIBLE);
            Disposable request =
                    CrewCache.getInstance().loadDriverPhoto(crew)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(loadedCrew -> {
                                        loadDriverPhoto(loadedCrew);
                                    },
                                    throwable -> {
                                        Logger.getInstance().logException(throwable);
                                    });
            disposables.add(request);
        } else if (crew.getSessionKey().equals("No photo")) {
            driverPhotoLoadWaitBar.setVisibility(View.GONE);
            driverPhoto.setImageDrawable(Crew.getDefaultIcon());
            if (driverPhoto.getVisibility() != View.VISIBLE) {
                driverPhoto.setVisibility(View.VISIBLE);
            }
        } else {
            driverPhotoLoadWaitBar.setVisibility(View.GONE);
            crewLoader.loadPhoto(driverPhoto, crew.getSessionKey(),
                    driverPhotoLoadWaitBar, crew);
        }
    }

    /**
     * refresh has already checked the order and crew before calling this, so here the checks only
     * guard other callers.
     */
    private void checkCrewAvailable() {
        if (selectedTransport == null) {
            return;
        }

        Crew crew = selectedTransport.getCrewInfo();
        if (crew == null) {
            return;
        }

        showCrewViews();
    }

    private void loadTransport() {
        selectedTransport = findSelectedTransport();
    }

    public void setTransportId(long id) {
        this.transportId = id;
    }

    /**
     * Alpha is set only when it is not already 1, so repeated refreshes leave views that are
     * already shown untouched.
     */
    private void showCrewViews() {
        if (carInfoView != null) {
            if (carInfoView.getAlpha() != 1) {
                carInfoView.setAlpha(1f);
            }
        }
        if (driverPhoto.getAlpha() != 1) {
            driverPhoto.setAlpha(1f);
        }
        if (driverNameFirst.getAlpha() != 1) {
            driverNameFirst.setAlpha(1f);
        }
        if (driverNameSecond.getAlpha() != 1) {
            driverNameSecond.setAlpha(1f);
        }
        if (driverNameThird.getAlpha() != 1) {
            driverNameThird.setAlpha(1f);
        }
    }

    /**
     * Synchronized on the fragment; every current order with the selected order's id gets the
     * crew, and a null crew or missing order changes nothing.
     */
    private synchronized void updateCrewInTransports(@Nullable final Crew crew) {
        if (crew != null && selectedTransport != null) {
            final List<SpecialTransportOrder> list = SpecialTransportManager.getInstance().getCurrentItems();
            if (!list.isEmpty()) {
                for (SpecialTransportOrder order : list) {
                    if (order != null &&
                            order.getOrderId() == selectedTransport.getOrderId()) {
                        order.setCrewInfo(crew);
                    }
                }
            }
        }
    }

    /**
     * The car view shows the crew in history display with the special-transport flag and is
     * redrawn; the binder then fills the three name views.
     */
    private void bindCrewInfo() {
        if (selectedTransport == null) {
            return;
        }

        final Crew crew = selectedTransport.getCrewInfo();
        if (crew == null) {
            return;
        }

        if (carInfoView != null) {
            carInfoView.setDisplayType(CarInfoView.DisplayType.HISTORY);
            carInfoView.setSelectedCrew(crew);
            carInfoView.setSpecialTransport(true);
            carInfoView.refresh();
        }
        crewLoader.bindNameViews(crew,
                driverNameFirst, driverNameSecond, driverNameThird);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binder gets the context available at creation and the same composite that onDestroy
        // clears.
        crewLoader = new CrewInfoAdapter.CrewViewBinder(disposables, getContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_selected_crew_info_view, container, false);
    }

    /**
     * The car view's subscriptions and the shared disposables are cleared here.
     */
    @Override
    public void onDestroy() {
        if (carInfoView != null) {
            carInfoView.clearDisposable();
        }
        disposables.clear();

        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View divider = view.findViewById(R.id.divider);
        // The divider is hidden whenever the view is created.
        divider.setAlpha(0f);
        bindViews(view);
        refresh();
    }

    /**
     * Public so the crew can be redrawn later. For example, an order whose crew is unassigned is
     * found, then hideCrewViews runs and no photo is loaded. The show, photo and bind steps run
     * only for an assigned crew.
     */
    public void refresh() {
        loadTransport();
        if (selectedTransport != null &&
                selectedTransport.getCrewInfo() != null) {
            if (selectedTransport.getCrewInfo().isUnassigned()) {
                hideCrewViews();
            } else {
                checkCrewAvailable();
                loadCrewPhoto();
                bindCrewInfo();
            }
        } else {
            hideCrewViews();
        }
    }
}
