/*
 * Shows crews in a RecyclerView: one row per crew, or a single placeholder row bound with null
 * when the list is empty. Each CrewViewHolder looks up its views once, and bind fills them through
 * the shared CrewViewBinder. The binder sets the driver name lines, starts Rx photo loads on an IO
 * thread, and handles the results on the main thread, where Glide decodes the base64 photo. The
 * adapter, every holder's car info view and the binder add to one CompositeDisposable, so
 * dispose() stops pending photo loads and car info subscriptions together. CrewPhotoKey and
 * CrewImageKey give Glide cache signatures derived from crew fields.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.utils.animation.ViewAnimations;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;
import ru.zenrenix.taxophone.view.view.CarInfoView;

public class CrewInfoAdapter extends ClickableAdapter<CrewInfoAdapter.CrewViewHolder> {

    /**
     * Passed to the binder and fed by every holder's car info view, so one clear() covers all
     * their subscriptions.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private CrewViewBinder binder;

    /**
     * Holds a measured height, not a width: it stays 0 until the first holder is created, and
     * later holders reuse that value; getItemHeight returns it.
     */
    private int cachedWidth;

    /**
     * Target pixel size passed to Glide's override in loadRoundedPhoto, read once when the class
     * is initialized.
     */
    private static final int imageWidth;
    private static final int imageHeight;

    static {
        // Class initialization reads resources through the application instance, so that instance
        // must exist before this class is first touched; getDimension returns a float, which is
        // truncated to int.
        Context context = TaxophoneApplication.instance();
        imageWidth = (int) context.getResources().getDimension(R.dimen.crew_info_image_width);
        imageHeight = (int) context.getResources().getDimension(R.dimen.crew_info_image_height);
    }

    /**
     * Starts empty, so before setCrews runs the adapter already reports one placeholder row.
     */
    private List<Crew> crews = new ArrayList<>();

    public CrewInfoAdapter(Context context) {
        this.binder = new CrewViewBinder(disposables, context);
    }

    /**
     * clear() disposes every subscription added so far but leaves the composite usable, so new
     * loads can still be added after this call.
     */
    public void dispose() {
        disposables.clear();
    }

    /**
     * Returns the live list itself; changing it through this reference does not notify the
     * RecyclerView.
     */
    public List<Crew> getCrews(){
        return crews;
    }

    /**
     * Returns 0 if no holder has been created yet.
     */
    public int getItemHeight(){
        return cachedWidth;
    }

    @Override
    public void onBindViewHolder(@NonNull CrewViewHolder holder, int position) {
        // With an empty list the only position is 0, and the holder receives null, which takes the
        // placeholder branch of bind.
        holder.bind(crews.isEmpty() ? null : crews.get(position), position);
    }

    @NonNull
    @Override
    public CrewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.layout_selected_crew_info_view, parent, false);

        return new CrewViewHolder(root);
    }

    /**
     * Keeps the caller's list reference rather than a copy; the full notify rebinds every visible
     * row.
     */
    public void setCrews(List<Crew> newCrews) {
        this.crews = newCrews;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Example: 0 crews give 1 row (the null placeholder); 3 crews give 3 rows.
        return crews.isEmpty() ? 1 : crews.size();
    }

    //region view holder

    public class CrewViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup rootView;

        private CarInfoView carInfoView;
        private ImageView driverPhoto;
        private ProgressBar photoLoadWaitBar;

        private TextView driverName0;
        private TextView driverName1;
        private TextView driverName2;

        private androidx.constraintlayout.widget.ConstraintSet initialConstraints;

        CrewViewHolder(View itemView) {
            super(itemView);

            this.carInfoView = itemView.findViewById(R.id.car_info_view);
            // Registering the car info view's subscription in the shared composite lets dispose()
            // stop it along with the photo loads.
            disposables.add(carInfoView.getDisposable());
            carInfoView.setDisplayType(CarInfoView.DisplayType.SELECT);
            this.rootView = itemView.findViewById(R.id.item_root_view);
            // Snapshot of the constraints as inflated, taken before any bind changes them; bind
            // reapplies it because the no-name case moves guideline0 and a recycled holder would
            // otherwise keep that shift.
            this.initialConstraints = new androidx.constraintlayout.widget.ConstraintSet();
            this.initialConstraints.clone((ConstraintLayout) rootView);
            this.driverPhoto = itemView.findViewById(R.id.driver_photo);
            this.photoLoadWaitBar = itemView.findViewById(R.id.driver_photo_load_wait_bar);
            this.driverName0 = itemView.findViewById(R.id.driver_name_0);
            this.driverName1 = itemView.findViewById(R.id.driver_name_1);
            this.driverName2 = itemView.findViewById(R.id.driver_name_2);

            // Only the first holder is measured; all rows are assumed to share that height.
            if (cachedWidth == 0){
                cachedWidth = ViewAnimations.measureHeight(itemView);
            }
        }

        void bind(Crew crew, int position) {
            // Clearing the photo and showing the wait bar first stops a recycled row from briefly
            // showing the previous crew's photo.
            driverPhoto.setImageDrawable(null);
            photoLoadWaitBar.setVisibility(View.VISIBLE);

            if (crew != null) {

                driverPhoto.setVisibility(View.VISIBLE);
                // Undoes a guideline change left over from an earlier no-name bind of this holder.
                initialConstraints.applyTo((ConstraintLayout) rootView);

                if (this.carInfoView != null) {
                    carInfoView.setSelectedCrew(crew);
                    carInfoView.refresh();
                }

                // Read again here so the photo branch and the hiding block below can test for
                // missing names.
                final String[] names = crew.getDriverNameParts();

                // Установка имени водителя
                binder.bindNameViews(crew, driverName0, driverName1, driverName2);

                // Установка фотографии на экран
                if (CrewCache.getInstance().isFeatureFiveEnabled()) {
                    // On this path the binder hides the wait bar when the load finishes, and the
                    // name parts are not checked.
                    binder.fetchPhotoUrl(driverPhoto, crew, photoLoadWaitBar);
                } else {

                    photoLoadWaitBar.setVisibility(View.GONE);

                    // A null name array means there is nothing to show, so the photo is hidden and
                    // the name lines are cleared.
                    if (names != null) {

                        // Установка плейсхолдера
                        driverPhoto.setImageDrawable(Crew.getDefaultIcon());

                    } else {

                        driverPhoto.setImageDrawable(null);
                        driverPhoto.setVisibility(View.INVISIBLE);

                        binder.clearNameViews(driverName0, driverName1, driverName2);
                    }
                }

                // Example: feature five is off and getDriverNameParts returns an empty array;
                // bindNameViews has already cleared the lines through its default case, and here
                // the photo and all three lines become invisible and guideline0 is pinned to the
                // end.
                if ((names == null || names.length == 0) && !CrewCache.getInstance().isFeatureFiveEnabled()) {
                    photoLoadWaitBar.setVisibility(View.GONE);
                    driverPhoto.setVisibility(View.INVISIBLE);

                    driverName0.setVisibility(View.INVISIBLE);
                    driverName1.setVisibility(View.INVISIBLE);
                    driverName2.setVisibility(View.INVISIBLE);

                    androidx.constraintlayout.widget.ConstraintSet constraintSet = new androidx.constraintlayout.widget.ConstraintSet();
                    constraintSet.clone((ConstraintLayout) rootView);
                    constraintSet.setGuidelineEnd(R.id.guideline0, 0);
                    // The constraint set is cloned, edited and then applied back; the initial
                    // layout is restored at the start of the next crew bind.
                    constraintSet.applyTo((ConstraintLayout) rootView);
                    // Forces a layout pass so the moved guideline takes effect on this row.
                    rootView.requestLayout();
                }

                // Only real crews get a click listener; the placeholder branch sets none.
                bindClickListener(rootView, position);

            } else {

                // The placeholder row resets the name lines and detaches any crew from the car
                // info view, which a recycled holder may still hold.
                binder.clearNameViews(driverName0, driverName1, driverName2);
                if (carInfoView != null) {
                    carInfoView.setSelectedCrew(null);
                    carInfoView.refresh();
                }

                Context context = TaxophoneApplication.instance();
                // Drops Glide's in-memory bitmap cache each time the placeholder row is bound;
                // Glide requires this call on the main thread, where RecyclerView binds rows.
                com.bumptech.glide.Glide.get(context).clearMemory();
            }
        }
    }

    //endregion

    public static class CrewViewBinder {

        /**
         * The same composite the adapter owns, so the adapter's dispose() also cancels loads
         * started here.
         */
        private io.reactivex.disposables.CompositeDisposable disposables;
        private Context context;
        /**
         * Latest photo subscription for each ImageView, so rebinding the same view can cancel the
         * load it started before.
         */
        private final java.util.Map<ImageView, io.reactivex.disposables.Disposable> photoLoads = new java.util.HashMap<>();

        public CrewViewBinder(io.reactivex.disposables.CompositeDisposable disposables, Context context) {
            this.disposables = disposables;
            this.context = context;
        }

        /**
         * The current icon is centered rather than scaled, so it keeps its own size inside the
         * photo slot.
         */
        public void setPlaceholder(ImageView driverPhoto) {
            if (driverPhoto != null) {
                driverPhoto.setScaleType(ImageView.ScaleType.CENTER);
                driverPhoto.setImageDrawable(Crew.getCurrentIcon());
            }
        }

        public void clearNameViews(TextView driverName0, TextView driverName1, TextView driverName2) {
            driverName0.setText(null);
            driverName1.setText(null);
            driverName2.setText(null);

            driverName0.setVisibility(View.GONE);
            driverName1.setVisibility(View.GONE);
            driverName2.setVisibility(View.GONE);
        }

        public void bindNameViews(Crew crew, TextView driverName0, TextView driverName1, TextView driverName2) {
            if (crew == null) {
                clearNameViews(driverName0, driverName1, driverName2);
                return;
            }

            String[] nameParts = crew.getDriverNameParts();

            if (nameParts != null) {

                switch (nameParts.length) {
                    case 1:
                        driverName0.setText(nameParts[0]);
                        driverName1.setText(null);
                        driverName2.setText(null);

                        driverName0.setVisibility(View.VISIBLE);
                        driverName1.setVisibility(View.GONE);
                        break;
                    case 2:
                        driverName0.setText(nameParts[0]);
                        driverName1.setText(nameParts[1]);
                        driverName2.setText(null);

                        driverName0.setVisibility(View.VISIBLE);
                        driverName1.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        driverName0.setText(nameParts[0]);
                        driverName1.setText(nameParts[1]);
                        driverName2.setText(nameParts[2]);

                        driverName0.setVisibility(View.VISIBLE);
                        driverName1.setVisibility(View.VISIBLE);
                        driverName2.setVisibility(View.VISIBLE);
                        return;
                    default:
                        clearNameViews(driverName0, driverName1, driverName2);
                        return;
                }

                // Reached only from the one- and two-part cases; the three-part and default cases
                // return early.
                driverName2.setVisibility(View.GONE);
            }
        }

        /**
         * Loads the crew through loadCrewPhotoScaled off the main thread. The address string is
         * then either drawn as a rounded base64 photo, or replaced with the current icon when the
         * crew's address is empty, the emitted crew's address is null, or it equals "No photo". An
         * error is only logged and leaves the wait bar visible.
         */
        public void fetchPhotoForCrew(Crew crew, ImageView crewPhoto, ProgressBar photoLoadWaitBar) {
            io.reactivex.disposables.Disposable disposable = CrewCache
                    .getInstance()
                    .loadCrewPhotoScaled(crew)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(crew1 -> {
                        photoLoadWaitBar.setVisibility(View.GONE);

                        if (TextUtils.isEmpty(crew.getAddress()) || crew1.getAddress() == null || crew1.getAddress().equals("No photo")) {
                            crewPhoto.setScaleType(ImageView.ScaleType.CENTER);
                            crewPhoto.setImageDrawable(Crew.getCurrentIcon());
                        } else {
                            crewPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                            loadRoundedPhoto(crew.getAddress(), crewPhoto, crew);
                        }

                    }, Logger.getInstance()::logException);

            // Unlike fetchPhotoUrl, this load is not tracked per view, so a rebind does not cancel
            // it.
            disposables.add(disposable);
        }

        public void fetchPhotoUrl(ImageView crewPhoto, Crew crew, ProgressBar photoLoadWaitBar) {
            // CompositeDisposable.remove also disposes, so the earlier load for this view is
            // cancelled and cannot overwrite the new crew's photo after the holder is recycled.
            io.reactivex.disposables.Disposable previous = photoLoads.remove(crewPhoto);
            if (previous != null) {
                disposables.remove(previous);
            }
            io.reactivex.disposables.Disposable disposable = CrewCache
                    .getInstance()
                    .loadDriverPhoto(crew)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(crew1 -> {

                        // The emitted crew's session key decides the branch: empty or "No photo"
                        // gives the default icon, and anything else is decoded as image data.
                        if (TextUtils.isEmpty(crew1.getSessionKey()) || crew1.getSessionKey().equals("No photo")) {
                            if (photoLoadWaitBar != null) {
                                photoLoadWaitBar.setVisibility(View.GONE);
                            }
                            crewPhoto.setScaleType(ImageView.ScaleType.CENTER);
                            crewPhoto.setImageDrawable(Crew.getDefaultIcon());
                        } else {
                            crewPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                            // loadPhoto hides the wait bar itself before decoding.
                            loadPhoto(crewPhoto, crew.getSessionKey(), photoLoadWaitBar, crew);
                        }

                    }, Logger.getInstance()::logException);

            disposables.add(disposable);
            // Stored after subscribing, so the next call for this view finds and cancels this
            // load.
            photoLoads.put(crewPhoto, disposable);
        }

        public void bindRating(Crew crew, ImageView rating) {
            if (crew == null || rating == null) {
                return;
            }

            // Outside debug mode the rating icon is always hidden, whatever the rating is.
            if (CrewCache.getInstance().isDebugMode()) {
                rating.setVisibility(View.VISIBLE);

                Drawable ratingImage = null;
                // Example: a rating of 4.0 gives the full icon, while 3.9 gives the empty one.
                if (crew.getRating() >= 4.0) {
                    ratingImage = ResourceUtils.getDrawable(R.drawable.icon_rating_full);
                } else {
                    ratingImage = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.icon_rating_empty);
                }

                rating.setImageDrawable(ratingImage);
            } else {
                rating.setVisibility(View.GONE);
            }
        }

        public void bindRatingText(Crew crew, TextView driverName) {
            if (crew == null || driverName == null) {
                return;
            }

            // INVISIBLE rather than GONE keeps the text's space in the layout when the rating is
            // hidden.
            if (crew.isRatingVisible()) {
                driverName.setText(crew.getFormattedRating());
                driverName.setVisibility(View.VISIBLE);
            } else {
                driverName.setText(null);
                driverName.setVisibility(View.INVISIBLE);
            }

            // The color follows the same 4.0 threshold as bindRating and is set even while the
            // text is hidden.
            int color = crew.getRating() >= 4.0 ? R.color.accent : R.color.secondary_text_color;
            driverName.setTextColor(androidx.core.content.ContextCompat.getColor(context, color));
        }

        /**
         * Reads getSourceTimeMinutes as the hours figure and getSourceTimeSeconds as the minutes
         * figure. When hours are 0 or below, minutes are raised to at least 1: 0 h 0 m gives "~"
         * plus the minutes format with 1, and 2 h 5 m uses the hours-minutes format. Negative
         * hours still take the hours-minutes branch.
         */
        public String formatEta(Crew crew) {
            int etaHours = crew.getSourceTimeMinutes();
            int etaMinutes = crew.getSourceTimeSeconds();

            if (etaHours <= 0) {
                etaMinutes = Math.max(etaMinutes, 1);
            }

            if (etaHours == 0) {
                return "~" + context.getString(R.string.time_minutes_abbr, etaMinutes);
            } else {
                return "~" + context.getString(R.string.time_hours_minutes_abbr, etaHours, etaMinutes);
            }
        }

        private com.bumptech.glide.request.target.BitmapImageViewTarget createRoundedTarget(ImageView view) {
            // Replaces Glide's default bitmap handling so the decoded image is drawn as a circle.
            return new com.bumptech.glide.request.target.BitmapImageViewTarget(view) {
                @Override
                protected void setResource(Bitmap resource) {
                    androidx.core.graphics.drawable.RoundedBitmapDrawable roundedDrawable =
                            androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                    roundedDrawable.setCircular(true);
                    view.setImageDrawable(roundedDrawable);
                }
            };
        }

        public void loadRoundedPhoto(String photo, ImageView view, Crew crew) {
            // Flag 0 is Base64.DEFAULT; malformed input makes decode throw
            // IllegalArgumentException.
            byte[] base64photo = Base64.decode(photo, 0);

            // The photo is cropped to fill the target first, and its corners are then rounded by
            // 15 pixels.
            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                    .transform(
                            new CenterCrop(),
                            new RoundedCorners(15)
                    );

            // The signature ties the cache entry to the crew's car number, not to the bytes being
            // loaded.
            com.bumptech.glide.Glide
                    .with(TaxophoneApplication.instance())
                    .asBitmap()
                    .load(base64photo)
                    .override(imageWidth, imageHeight)
                    .signature(new CrewPhotoKey(crew))
                    .apply(options)
                    .into(view);
        }

        /**
         * Photo data that is null or "No photo" gives the centered default icon; anything else is
         * decoded as base64 and drawn as a circle through createRoundedTarget.
         */
        public void loadPhoto(ImageView taxoPhoto, String photo, ProgressBar photoLoadWaitBar, Crew crew) {
            Drawable defaultPlaceholder = Crew.getDefaultIcon();

            if (photoLoadWaitBar != null) {
                photoLoadWaitBar.setVisibility(View.GONE);
            }

            if (photo == null || photo.equals("No photo")) {
                taxoPhoto.setScaleType(ImageView.ScaleType.CENTER);
                taxoPhoto.setImageDrawable(defaultPlaceholder);
            } else {
                taxoPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                byte[] base64photo = Base64.decode(photo, 0);

                com.bumptech.glide.Glide
                        .with(TaxophoneApplication.instance())
                        .asBitmap()
                        .load(base64photo)
                        .signature(new CrewImageKey(crew))
                        .centerCrop()
                        .placeholder(taxoPhoto.getDrawable() == null ? defaultPlaceholder : null)
                        .into(createRoundedTarget(taxoPhoto));
            }
        }
    }

    // Glide cache signature
    static class CrewPhotoKey implements Key {

        /**
         * Hash of the car number, or of a random UUID when the car number is empty; equals,
         * hashCode and the disk key all use only this value.
         */
        private final int hashValue;

        CrewPhotoKey(Crew crew) {
            // Example: two crews with the same car number share cache entries, while a crew
            // without one gets a fresh random key each time, so its entries practically never
            // match.
            String key = !TextUtils.isEmpty(crew.getCarNumber()) ? crew.getCarNumber() : UUID.randomUUID().toString();

            hashValue = key.hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // Writes the stored hash into the digest as big-endian bytes inside a buffer sized by
            // Integer.SIZE.
            messageDigest.update(ByteBuffer.allocate(Integer.SIZE).putInt(hashValue).array());
        }

        @Override
        public boolean equals(Object obj) {

            if (obj instanceof CrewPhotoKey) {

                CrewPhotoKey other = (CrewPhotoKey) obj;

                // Compares hashes only, so two different car numbers whose String hashes collide
                // count as equal keys.
                return this.hashValue == other.hashValue;
            }

            return false;
        }

        @Override
        public int hashCode() {
            return this.hashValue;
        }

    }

    static class CrewImageKey implements Key {

        /**
         * Built from the driver name, or else the phone, followed by the driver id; with neither
         * present, a random UUID is used, so that key practically never matches another.
         */
        private final int hashValue;

        CrewImageKey(Crew crew) {
            String key = null;

            if (!TextUtils.isEmpty(crew.getDriverName())) {
                key = crew.getDriverName() + crew.getDriverId();

            } else if (!TextUtils.isEmpty(crew.getDriverPhone())) {
                key = crew.getDriverPhone() + crew.getDriverId();

            } else {
                key = UUID.randomUUID().toString();
            }

            hashValue = key.hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // Same digest layout as CrewPhotoKey; the two key classes stay distinct in equals
            // through their instanceof checks.
            messageDigest.update(ByteBuffer.allocate(Integer.SIZE).putInt(hashValue).array());
        }

        @Override
        public boolean equals(Object obj) {

            if (obj instanceof CrewImageKey) {

                CrewImageKey other = (CrewImageKey) obj;

                return this.hashValue == other.hashValue;
            }

            return false;
        }

        @Override
        public int hashCode() {
            return this.hashValue;
        }

    }

}
