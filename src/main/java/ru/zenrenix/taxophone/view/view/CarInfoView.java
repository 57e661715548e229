/*
 * Compound view that shows one crew's car: a photo or crew-group icon, colour, title, plate
 * number, rating, seat count, favourite mark and a distance/ETA line. Callers set the crew,
 * display type and special-transport flag and then call refresh. refresh first chooses the photo
 * path (loadPhoto for special transport, otherwise updatePhoto) and then posts updateViews, which
 * fills the texts, extras and estimate after refresh returns. Photo and rating binding goes
 * through a CrewInfoAdapter.CrewViewBinder that is given this view's CompositeDisposable, and
 * clearDisposable disposes everything added to that container, including loadPhoto's subscription.
 * OrderManager and CrewCache supply order state and feature flags.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.NumberFormatUtils;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.adapters.CrewInfoAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class CarInfoView extends BaseView {

    /**
     * HISTORY hides the estimate; SELECT enables the seat count, shows the ETA next to the
     * distance even with an active order, and forces the width to about two thirds of the screen;
     * STATE shows the estimate but no seats.
     */
    public enum DisplayType {
        HISTORY,
        STATE,
        SELECT
    }

    public CarInfoView(Context context,
                       AttributeSet attrs,
                       int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Field initializers, including the disposable, run before this body, so bindViews gives
        // the binder a non-null container; both constructors bind every child view before any
        // setter or refresh can be used.
        inflateLayout();
    }

    public CarInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    /**
     * Holds loadPhoto's subscription and is passed to the binder; it is never reassigned, and
     * clearDisposable clears it.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();
    private CrewInfoAdapter.CrewViewBinder crewImageLoader;

    private ProgressBar waitBar;
    private ImageView crewIcon;
    private TextView estimateView;
    private TextView colorView;
    private TextView titleView;
    private TextView numberView;
    private ImageView seatIcon;
    private TextView seatValue;
    private ImageView ratingStar;
    private TextView ratingView;
    private ImageView favoriteIcon;
    /**
     * Set through setSelectedCrew; when it is null, refresh clears the photo and texts.
     */
    private Crew crew;
    /**
     * Null until setDisplayType is called; in that state neither the estimate nor the seats are
     * shown, and onMeasure keeps the given width.
     */
    private DisplayType displayType;
    /**
     * When true, refresh fetches the photo through CrewCache and hides the rating, seats and
     * favourite mark.
     */
    private boolean specialTransport;

    /**
     * Matches the crew's group id against the types from CrewTypeManager.getTypes(false) and
     * returns the matching type's icon, e.g. group 5 with types 3 and 5 gives type 5's icon. A
     * null crew, group id 0, a null or empty list, or no match falls back to
     * Crew.getCurrentIcon().
     */
    private Drawable getCrewDrawable(Crew crew) {
        int crewGroupId;
        if (crew != null && (crewGroupId = crew.getCrewGroupId()) != 0) {
            List<CrewType> types = CrewTypeManager.getInstance().getTypes(false);
            if (types != null && !types.isEmpty()) {
                for (CrewType typeModel : types) {
                    if (typeModel != null && typeModel.getId() == crewGroupId) {
                        return Crew.getIconForType(typeModel);
                    }
                }
            }
        }
        return Crew.getCurrentIcon();
    }

    private void inflateLayout() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot true the layout is added to this view and the returned root is this
        // view, so the child lookups search it.
        final View rootLayout = inflater.inflate(R.layout.layout_car_info, this, true);
        bindViews(rootLayout);
    }

    private void bindViews(View rootLayout) {
        // photo and estimate (eta, distance)
        waitBar = rootLayout.findViewById(R.id.crew_info_wait_bar);

        crewIcon = rootLayout.findViewById(R.id.crew_info_image);
        estimateView = rootLayout.findViewById(R.id.crew_estimate);

        // title (color, model, number)
        colorView = rootLayout.findViewById(R.id.available_crew_color);
        titleView = rootLayout.findViewById(R.id.available_crew_title);
        numberView = rootLayout.findViewById(R.id.available_crew_number);

        // extras (rating, seat info, favorite)
        seatIcon = rootLayout.findViewById(R.id.sitting_position);
        seatValue = rootLayout.findViewById(R.id.sitting_position_value);
        ratingStar = rootLayout.findViewById(R.id.available_crew_rating_star);
        ratingView = rootLayout.findViewById(R.id.available_crew_rating);
        favoriteIcon = rootLayout.findViewById(R.id.available_crew_favorite_heart);

        // Created only after the views are bound, with the same disposable and context this view
        // uses.
        crewImageLoader = new CrewInfoAdapter.CrewViewBinder(disposable, getContext());
    }

    /**
     * True when OrderManager holds a crew directly or its current order has one; updateEstimate
     * uses it to drop the ETA outside SELECT mode.
     */
    private boolean hasCrewOrOrder() {
        if (OrderManager.getInstance().getCrew() != null) {
            return true;
        }
        Order currentOrder = OrderManager.getInstance().getOrder();
        return currentOrder != null && currentOrder.getCrew() != null;
    }

    /**
     * Success handler for loadPhoto's CrewCache request, run on the main thread, and declared to
     * throw Exception so it can serve as an RxJava Consumer. It first passes the emitted crew to
     * the selection listener. The image URL comes from the crew field, and the "No photo" marker
     * is checked on the emitted crew. An empty field address triggers a fetch through the binder,
     * the marker shows the group icon, and any other address loads a rounded photo. With photos
     * disabled in CrewCache, it shows the group icon.
     */
    private void showCrewPhoto(Crew selectedCrew) throws Exception {
        if(listener != null) {
            listener.onCrewSelected(selectedCrew);
        }

        if (CrewCache.getInstance().isCrewPhotoEnabled()) {
            String crewPhotoUrl = crew.getAddress();

            if (TextUtils.isEmpty(crewPhotoUrl)) {
                crewImageLoader.fetchPhotoForCrew(crew, crewIcon, waitBar);
            } else {
                if (selectedCrew.getAddress() == null || !selectedCrew.getAddress().equals("No photo")) {
                    waitBar.setVisibility(View.GONE);
                    crewImageLoader.loadRoundedPhoto(crewPhotoUrl, crewIcon, crew);
                }
                else {
                    waitBar.setVisibility(View.GONE);
                    setCrewGroupIcon(crew);
                    if (crewIcon.getVisibility() != View.VISIBLE) {
                        crewIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            setCrewGroupIcon(crew);
            if (crewIcon.getVisibility() != View.VISIBLE) {
                crewIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateViews() {
        // Each step handles a null crew itself; updateEstimate leaves the estimate untouched in
        // that case.
        updateTexts();
        updateExtras();
        updateEstimate();
    }

    /**
     * Photo path for ordinary crews. A "No photo" address, compared without regard to case, shows
     * the binder's placeholder; any other non-empty address loads a rounded photo. A null or empty
     * address shows the wait bar and lets the binder fetch the photo with that bar. With photos
     * disabled only the placeholder is set, and a null crew clears the icon and hides the bar.
     */
    private void updatePhoto() {

        if(crew != null) {
            if(CrewCache.getInstance().isCrewPhotoEnabled()) {
                String url = crew.getAddress();
                if(url != null && !url.isEmpty()) {
                    if(url.equalsIgnoreCase("No photo")) {
                        waitBar.setVisibility(View.GONE);
                        crewImageLoader.setPlaceholder(crewIcon);
                        crewIcon.setVisibility(View.VISIBLE);

                    } else {
                        waitBar.setVisibility(View.GONE);
                        crewImageLoader.loadRoundedPhoto(crew.getAddress(), crewIcon, crew);
                    }
                } else {
                    waitBar.setVisibility(View.VISIBLE);
                    crewImageLoader.fetchPhotoForCrew(crew, crewIcon, waitBar);
                }

            } else {
                crewImageLoader.setPlaceholder(crewIcon);
            }
        } else {
            waitBar.setVisibility(View.GONE);
            crewIcon.setImageDrawable(null);
        }
    }

    /**
     * Photo path for special transport. An empty address starts CrewCache.loadCrewPhoto on the io
     * scheduler, delivers the result to showCrewPhoto on the main thread, and logs any error. The
     * subscription is kept in the disposable so clearDisposable can cancel it. An exact "No photo"
     * address shows the crew-group icon rather than a placeholder, and any other address loads the
     * rounded photo directly.
     */
    private void loadPhoto() {
        if(crew != null) {
            if(TextUtils.isEmpty(crew.getAddress())) {

                waitBar.setVisibility(View.VISIBLE);
                Disposable showCrewEvent = CrewCache.getInstance()
                        .loadCrewPhoto(crew)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                this::showCrewPhoto,

                                e -> Logger.getInstance().logException(e));
                disposable.add(showCrewEvent);

            } else {

                if (crew.getAddress() != null && crew.getAddress().equals("No photo")) {
                    waitBar.setVisibility(View.GONE);
                    setCrewGroupIcon(crew);
                    if (crewIcon.getVisibility() != View.VISIBLE) {
                        crewIcon.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    waitBar.setVisibility(View.GONE);
                    crewImageLoader.loadRoundedPhoto(crew.getAddress() ,crewIcon , crew);
                }
            }

        } else {
            waitBar.setVisibility(View.GONE);
            crewIcon.setImageDrawable(null);
        }
    }

    /**
     * Requires STATE or SELECT mode, a non-empty distance string, and no crew order currently
     * loading in OrderManager.
     */
    private boolean shouldShowEstimate(String distance) {
        return (displayType == DisplayType.STATE || displayType == DisplayType.SELECT) && !TextUtils.isEmpty(distance) && !OrderManager.getInstance().isCrewOrderLoading();
    }

    private void updateFavorite() {
        if (crew != null) {
            // The heart is tinted on every call, and it is visible only when both the CrewCache
            // favourites flag and the crew's own flag are set; a null crew leaves it as it was.
            Drawable d = ResourceUtils.getTintedDrawable(R.drawable.icon_favorite, R.color.accent);
            favoriteIcon.setImageDrawable(d);
            favoriteIcon.setVisibility(CrewCache.getInstance().isFavoriteCrewsEnabled() && crew.isFavourite() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Centres the group icon without scaling; nothing happens while crewIcon is still null.
     */
    private void setCrewGroupIcon(Crew crew) {
        if (crewIcon != null) {
            crewIcon.setScaleType(ImageView.ScaleType.CENTER);
            crewIcon.setImageDrawable(getCrewDrawable(crew));
        }
    }

    private void updateExtras() {
        // Special transport is treated like a null crew: the extras are hidden with INVISIBLE, so
        // they keep their layout space.
        if (crew != null && !specialTransport) {
            crewImageLoader.bindRating(crew, ratingStar);
            crewImageLoader.bindRatingText(crew, ratingView);
            updateSeatInfo();
            updateFavorite();
        } else {
            ratingStar.setVisibility(View.INVISIBLE);
            ratingView.setVisibility(View.INVISIBLE);
            seatValue.setVisibility(View.INVISIBLE);
            ratingStar.setVisibility(View.INVISIBLE);
            favoriteIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void updateSeatInfo() {
        // The seat count shows only in SELECT mode with a positive passenger count, e.g. 4 gives
        // "x 4"; Locale.US keeps ASCII digits, and the hidden state uses GONE so the space
        // collapses.
        if(crew != null && displayType == DisplayType.SELECT && crew.getPassengerPlaces() > 0) {
            seatIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_sitting_pos));
            seatValue.setText(String.format(Locale.US, "x %1$d", crew.getPassengerPlaces()));
            seatIcon.setVisibility(View.VISIBLE);
            seatValue.setVisibility(View.VISIBLE);
        } else {
            seatIcon.setVisibility(View.GONE);
            seatValue.setText(null);
            seatValue.setVisibility(View.GONE);
        }
    }

    private void updateTexts() {
        if (crew != null) {
            colorView.setText(crew.getCarColor());
            titleView.setText(crew.getCarTitle());

            String carNumber = crew.getCarNumber();
            // An empty or null plate hides the number with INVISIBLE, so the title row keeps its
            // layout.
            if (carNumber != null && !carNumber.isEmpty()) {
                numberView.setText(crew.getCarNumber());
                numberView.setVisibility(View.VISIBLE);
            } else {
                numberView.setText(null);
                numberView.setVisibility(View.INVISIBLE);
            }

        } else {
            numberView.setText(null);
            numberView.setVisibility(View.INVISIBLE);
            colorView.setText(null);
            titleView.setText(null);
        }
    }

    private void updateEstimate() {
        if(crew != null) {
            // The string from metersToKmString serves both as the emptiness test in
            // shouldShowEstimate and, after re-parsing and adding a unit, as the displayed
            // distance.
            final String prefix = NumberFormatUtils.metersToKmString(crew.getDistance());
            if (shouldShowEstimate(prefix) && displayType != DisplayType.HISTORY) {
                String formattedDistance = NumberFormatUtils.formatDistanceWithUnit(NumberFormatUtils.formatParsedNumber(prefix));
                String eta = crewImageLoader.formatEta(crew);

                boolean hasCrewOrOrder = hasCrewOrOrder();

                // With an active crew or order, STATE mode shows only the distance; SELECT mode,
                // or having no crew and no order, shows the distance, a space and the binder's
                // ETA.
                if (hasCrewOrOrder && displayType != DisplayType.SELECT) {
                    estimateView.setText(formattedDistance);
                } else {
                    estimateView.setText(String.format("%1$s %2$s", formattedDistance, eta));
                }

                estimateView.setVisibility(View.VISIBLE);

            } else {
                estimateView.setText(null);
                estimateView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void refresh() {
        if (specialTransport) {
            loadPhoto();
        } else {
            updatePhoto();
        }

        // Texts are posted rather than set inline, so they fill in after the current message; new
        // Handler() needs a Looper on the calling thread, normally the main thread.
        new Handler().post(this::updateViews);
    }

    public CompositeDisposable getDisposable() {
        return disposable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In SELECT mode the width is forced to 0.666 of the screen width before measuring, e.g.
        // 1080 pixels gives 719; getLayoutParams must already be non-null here.
        if (displayType == DisplayType.SELECT) {
            final ViewGroup.LayoutParams lp = this.getLayoutParams();
            lp.width = (int) (ScreenUtils.getScreenWidth() * 0.666);
            this.setLayoutParams(lp);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void clearDisposable() {
        // clear, unlike dispose, leaves the container usable, so later refreshes can add new photo
        // loads to it.
        if (disposable != null && !disposable.isDisposed()) disposable.clear();
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * Only stores the crew; nothing is shown until refresh is called.
     */
    public void setSelectedCrew(Crew crew) {
        this.crew = crew;
    }

    public void setSpecialTransport(boolean isSpecialTransport) {
        this.specialTransport = isSpecialTransport;
    }

    public interface CrewSelectionListener{
        void onCrewSelected(Crew crew);
    }

    /**
     * Optional; it is called only from showCrewPhoto, which runs when a special-transport crew's
     * photo had to be loaded from CrewCache.
     */
    private CrewSelectionListener listener;

    public void setListener(CrewSelectionListener listener) {
        this.listener = listener;
    }
}
