/*
 * Shows the crew passed to setAvailableCrew, with its car info, driver names and photo.
 * setAvailableCrew stores the crew and runs onViewReset, which rebinds the children. With a null
 * crew it clears Glide's memory cache instead. Name binding and photo loading go through a
 * CrewInfoAdapter.CrewViewBinder built with this view's CompositeDisposable. releaseResources
 * clears that disposable and runs on detach.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;

import io.reactivex.disposables.CompositeDisposable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.view.adapters.CrewInfoAdapter;
import ru.zenrenix.taxophone.view.view.CarInfoView;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class SelectedCrewInfoView extends BaseView {

    private Crew availableCrew;

    /**
     * Passed to photoLoader on construction. releaseResources clears it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private CarInfoView carInfoView;
    private ImageView driverPhoto;
    private ProgressBar driverPhotoWaitBar;

    private TextView driverNameFirst, driverNameSecond, driverNameThird;

    private CrewInfoAdapter.CrewViewBinder photoLoader;

    private View divider, clickableArea;

    public SelectedCrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SelectedCrewInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        photoLoader = new CrewInfoAdapter.CrewViewBinder(disposables, getContext());

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.layout_selected_crew_info_view, this, true);

        carInfoView = rootView.findViewById(R.id.car_info_view);
        // availableCrew is still null during construction, so the car info starts without a crew
        // until onViewReset sets one.
        carInfoView.setSelectedCrew(availableCrew);
        carInfoView.setDisplayType(CarInfoView.DisplayType.STATE);

        driverPhoto = rootView.findViewById(R.id.driver_photo);
        driverPhotoWaitBar = rootView.findViewById(R.id.driver_photo_load_wait_bar);

        driverNameFirst = rootView.findViewById(R.id.driver_name_0);
        driverNameSecond = rootView.findViewById(R.id.driver_name_1);
        driverNameThird = rootView.findViewById(R.id.driver_name_2);

        divider = rootView.findViewById(R.id.divider);
        clickableArea = rootView.findViewById(R.id.clickable_area);
    }

    @Override
    public void onViewReset() {
        if (availableCrew != null) {
            if (carInfoView != null) {
                carInfoView.setSelectedCrew(availableCrew);
                carInfoView.refresh();
            }

            String[] nameParts = availableCrew.getDriverNameParts();

            photoLoader.bindNameViews(availableCrew, driverNameFirst, driverNameSecond, driverNameThird);
            driverPhoto.setVisibility(View.VISIBLE);

            // With the feature on, an empty session key makes the binder fetch the photo URL.
            // Otherwise the key is used as the path to load directly.
            if (CrewCache.getInstance().isFeatureFiveEnabled()) {
                String path = availableCrew.getSessionKey();

                if (TextUtils.isEmpty(path)) {
                    photoLoader.fetchPhotoUrl(driverPhoto, availableCrew, driverPhotoWaitBar);
                } else {
                    photoLoader.loadPhoto(driverPhoto, path, driverPhotoWaitBar, availableCrew);
                }

            } else {
                // With the feature off, a crew that has name parts gets the default icon. Without
                // name parts the photo and names are cleared and the photo is hidden.
                if (nameParts != null) {
                    driverPhoto.setImageDrawable(Crew.getDefaultIcon());

                } else {
                    driverPhoto.setImageDrawable(null);
                    driverPhoto.setVisibility(View.GONE);
                    photoLoader.clearNameViews(driverNameFirst, driverNameSecond, driverNameThird);

                }
            }
            // The divider is hidden through alpha on every reset that has a crew.
            divider.setAlpha(0f);
            // The clickable area is disabled while OrderManager holds an order.
            boolean hasOrder = availableCrew != null && OrderManager.getInstance().getOrder() != null;
            clickableArea.setEnabled(!hasOrder);
        } else {
            // With no crew nothing is rebound, and Glide's application-wide memory cache is
            // cleared.
            Glide.get(TaxophoneApplication.instance())
                    .clearMemory();
        }
    }

    public void releaseResources() {
        disposables.clear();

        if (carInfoView != null) {
            carInfoView.clearDisposable();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Resources are released before the superclass handles the detach.
        releaseResources();
        super.onDetachedFromWindow();
    }

    public void setAvailableCrew(Crew availableCrew) {
        this.availableCrew = availableCrew;
        onViewReset();
    }

    public void setCarInfoState(@Nullable CarInfoView.DisplayType displayType) {
        // A null type leaves the current display type unchanged.
        if (displayType != null) {
            carInfoView.setDisplayType(displayType);
        }
    }

}
