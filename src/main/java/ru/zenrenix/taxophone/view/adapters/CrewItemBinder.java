/*
 * Binding first clears the old photo and shows the progress bar, then fills car info and name
 * views before choosing a photo path from CrewCache. With photos enabled, a crew without a session
 * key has its photo URL fetched; otherwise the photo loads by session key. With photos off, a
 * default icon is shown, or the photo is hidden and the names are cleared when the crew's name
 * parts are null. The CompositeDisposable is handed to the loader at construction, and dispose
 * clears it.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.view.view.CarInfoView;
import ru.zenrenix.taxophone.view.view.order.model.ViewItemBinder;

/**
 * Fills a crew row: car info, driver name parts and the driver photo, loaded through
 * CrewInfoAdapter.CrewViewBinder.
 */
public class CrewItemBinder implements ViewItemBinder<Crew> {

    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private CrewInfoAdapter.CrewViewBinder imageLoader;

    public CrewItemBinder(Context context) {
        imageLoader = new CrewInfoAdapter.CrewViewBinder(disposables, context);
    }

    @Override
    public void bind(View rootView, Crew crew) {

        CarInfoView carInfoView = rootView.findViewById(R.id.car_info_view);
        // The SELECT display type is set on each bind, before the crew is applied and refreshed.
        carInfoView.setDisplayType(CarInfoView.DisplayType.SELECT);

        ImageView driverPhotoView = rootView.findViewById(R.id.driver_photo);
        ProgressBar driverPhotoLoadingProgressBar = rootView.findViewById(R.id.driver_photo_load_wait_bar);

        TextView driverNameView0 = rootView.findViewById(R.id.driver_name_0);
        TextView driverNameView1 = rootView.findViewById(R.id.driver_name_1);
        TextView driverNameView2 = rootView.findViewById(R.id.driver_name_2);

        View divider = rootView.findViewById(R.id.divider);

        // Clearing first keeps an earlier photo from showing while the new one loads.
        driverPhotoView.setImageDrawable(null);
        driverPhotoLoadingProgressBar.setVisibility(View.VISIBLE);

        carInfoView.setSelectedCrew(crew);
        carInfoView.refresh();

        String[] driverNameParts = crew.getDriverNameParts();

        imageLoader.bindNameViews(crew, driverNameView0, driverNameView1, driverNameView2);

        if (CrewCache.getInstance().isDriverPhotoEnabled()) {
            driverPhotoLoadingProgressBar.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(crew.getSessionKey())) {
                imageLoader.fetchPhotoUrl(driverPhotoView, crew, driverPhotoLoadingProgressBar);
            } else {
                imageLoader.loadPhoto(driverPhotoView, crew.getSessionKey(), driverPhotoLoadingProgressBar, crew);
            }
        } else {
            driverPhotoLoadingProgressBar.setVisibility(View.GONE);
            if (driverNameParts != null) {
                driverPhotoView.setImageDrawable(Crew.getDefaultIcon());
            } else {
                driverPhotoView.setImageDrawable(null);
                driverPhotoView.setVisibility(View.GONE);
                imageLoader.clearNameViews(driverNameView0, driverNameView1, driverNameView2);
            }
        }

        // Alpha 0 hides the divider while it keeps its layout space.
        divider.setAlpha(0f);
    }

    /**
     * clear disposes whatever the container holds but leaves it usable, so this binder can keep
     * binding afterwards.
     */
    public void dispose() {
        disposables.clear();
    }
}
