/*
 * Renders OrderInfo entries as rows from list_item_orders: a crew area, the order state, departure
 * and arrival addresses, and a click listener. Each bind first cancels any crew photo load still
 * pending for that row's image view. It then fills the crew area either from the assigned crew or
 * from the crew type's icon and minimum cost. Crew photos load on the io scheduler and are applied
 * on the main thread. Each load is held both in a shared CompositeDisposable and as a tag on its
 * ImageView under R.id.crew_img; that is how a later bind or clearDisposables stops it.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.address2.AddressBase;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderInfo.CreationStatus;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;

public class OrdersAdapter extends ClickableAdapter<OrdersAdapter.OrdersViewHolder> {

    /**
     * Context given by the caller, used for strings and colours in every bind.
     */
    private Context context;

    private List<OrderInfo> orders = new ArrayList<>();

    /**
     * Holds each crew photo load started by this adapter; an entry leaves it when its row is
     * rebound or when clearDisposables runs.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;

    public OrdersAdapter(Context context) {
        disposables = new io.reactivex.disposables.CompositeDisposable();
        this.context = context;
    }

    @Override
    public OrdersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_orders, parent, false);

        return new OrdersViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OrdersViewHolder holder, int position) {
        holder.bind(orders.get(position), position);
    }

    /**
     * Keeps the caller's list by reference and redraws all rows.
     */
    public void setOrders(List<OrderInfo> orders) {
        this.orders = orders;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    /**
     * Disposes every pending photo load and leaves the container usable for later loads; call it
     * when the list goes away so no callback writes into an image view that is no longer shown.
     */
    public void clearDisposables() {
        disposables.clear();
    }

    private void cancelCrewImageLoad(ImageView imageView) {
        // The tag is the Disposable stored by the last load started for this view; a fresh view
        // has no such tag, and then nothing happens.
        Object pending = imageView.getTag(R.id.crew_img);
        if (pending instanceof Disposable) {
            // CompositeDisposable.remove also disposes, so the old load's callback never runs and
            // cannot paint a previous order's photo into a reused row.
            disposables.remove((Disposable) pending);
        }
    }

    /**
     * Fetches the crew's scaled photo, decodes the Base64 text from the response into bytes and
     * hands them to Glide, with the crew type icon as placeholder and automatic disk caching. An
     * empty crew address, or any error, leaves only the crew type icon in the view.
     */
    private void loadCrewImageOrPlaceholder(Crew crew, CrewType crewType, ImageView imageView) {
        Disposable disposable =
                CrewCache.getInstance().loadCrewPhotoScaled(crew)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            // The emptiness test reads the crew object passed in, while the
                            // decoded Base64 comes from the loaded response.
                            if (!TextUtils.isEmpty(crew.getAddress())) {
                                byte[] imageBytes = Base64.decode(response.getAddress(), Base64.DEFAULT);
                                com.bumptech.glide.Glide.with(TaxophoneApplication.instance())
                                        .asBitmap()
                                        .load(imageBytes)
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                        .placeholder(Crew.getIconForType(crewType))
                                        .into(imageView);
                            } else {
                                imageView.setImageDrawable(Crew.getIconForType(crewType));
                            }
                        }, throwable -> imageView.setImageDrawable(Crew.getIconForType(crewType)));

        // Registering the load in both places lets clearDisposables stop it in bulk and lets the
        // next bind of the same view stop it alone.
        disposables.add(disposable);
        imageView.setTag(R.id.crew_img, disposable);
    }

    /**
     * Same load as loadCrewImageOrPlaceholder, but it sets no disk cache strategy and tests for
     * null instead of emptiness. If the crew address is null on success the view is left as it
     * was; only an error puts in the crew type icon.
     */
    private void loadCrewImageData(Crew crew, CrewType crewType, ImageView imageView) {
        Disposable disposable =
                CrewCache.getInstance().loadCrewPhotoScaled(crew)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            if (crew.getAddress() != null) {
                                byte[] imageBytes = Base64.decode(response.getAddress(), Base64.DEFAULT);
                                com.bumptech.glide.Glide.with(TaxophoneApplication.instance())
                                        .asBitmap()
                                        .load(imageBytes)
                                        .placeholder(Crew.getIconForType(crewType))
                                        .into(imageView);
                            }
                        }, throwable -> imageView.setImageDrawable(Crew.getIconForType(crewType)));

        disposables.add(disposable);
        imageView.setTag(R.id.crew_img, disposable);
    }

    class OrdersViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup container;
        private ImageView crewImage;
        private TextView crewDescView;
        private TextView orderStateView;
        private TextView orderStateCommentView;
        private TextView addressFromTitleView;
        private TextView addressFromSubtitleView;
        private TextView addressToTitleView;
        private TextView addressToSubtitleView;

        OrdersViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.item_orders_view);
            crewImage = itemView.findViewById(R.id.crew_img);
            crewDescView = itemView.findViewById(R.id.crew_desc);
            orderStateView = itemView.findViewById(R.id.order_state);
            orderStateCommentView = itemView.findViewById(R.id.order_state_comment);
            addressFromTitleView = itemView.findViewById(R.id.address_from_title);
            addressFromSubtitleView = itemView.findViewById(R.id.address_from_subtitle);
            addressToTitleView = itemView.findViewById(R.id.address_to_title);
            addressToSubtitleView = itemView.findViewById(R.id.address_to_subtitle);
        }

        /**
         * Departure comes from the order's first option and arrival from its last. A missing
         * address or an empty title shows the empty-address string with no subtitle. An uncreated
         * order shows the title with its district below. An AddressAfterCreating shows its
         * direction-formatted text, falling back to the title, with the group name as subtitle.
         */
        private void bindAddresses(OrderInfo order) {
            final AddressBase addressFrom = order.getFirstOption();

            if (addressFrom == null || TextUtils.isEmpty(addressFrom.getTitle())) {
                addressFromTitleView.setText(context.getString(R.string.orders_activity_empty_address));
                addressFromSubtitleView.setVisibility(View.GONE);
            } else {
                addressFromTitleView.setText(addressFrom.getTitle());

                // uncreated order
                if (CreationStatus.UNCREATED.equals(order.getType())) {
                    addressFromSubtitleView.setText(addressFrom.getDistrict());
                    addressFromSubtitleView.setVisibility(View.VISIBLE);
                } else if (addressFrom instanceof AddressAfterCreating) {
                    AddressAfterCreating castedAddress = (AddressAfterCreating) addressFrom;

                    // Formatted with a single space as separator; an empty result is taken to mean
                    // the address consists of the district only.
                    String fullAddressAsFromDirection = castedAddress.formatForDirection(AddressAfterCreating.Direction.DEPARTURE, " ");
                    String district = castedAddress.findGroupName();

                    String shortAddress = fullAddressAsFromDirection;

                    // если адрес уже состоит только из района, то оставляем title
                    if (shortAddress.isEmpty()) {
                        shortAddress = addressFrom.getTitle();

                        // убираем из заголовка адреса название района, если он там находится
                        if (shortAddress != null && district != null && shortAddress.toLowerCase().contains(district.toLowerCase())) {
                            // Example: title "main st 5 central" and district "Central" match
                            // case-insensitively; removing "central" and trimming leaves "main st
                            // 5".
                            shortAddress = shortAddress.replace(district.toLowerCase(), "").trim();
                        }
                    }

                    addressFromTitleView.setText(shortAddress);

                    // An empty or null group name hides the subtitle instead of showing a blank
                    // line.
                    if (!TextUtils.isEmpty(district)) {
                        addressFromSubtitleView.setText(district);
                        addressFromSubtitleView.setVisibility(View.VISIBLE);
                    } else {
                        addressFromSubtitleView.setVisibility(View.GONE);
                    }
                }
            }

            // Mirrors the departure handling, but formats with the ARRIVAL direction.
            final AddressBase addressTo = order.getLastOption();
            if (addressTo == null || TextUtils.isEmpty(addressTo.getTitle())) {
                addressToTitleView.setText(context.getString(R.string.orders_activity_empty_address));
                addressToSubtitleView.setVisibility(View.GONE);
            } else {
                addressToTitleView.setText(addressTo.getTitle());

                // uncreated order
                if (CreationStatus.UNCREATED.equals(order.getType())) {
                    addressToSubtitleView.setText(addressTo.getDistrict());
                    addressToSubtitleView.setVisibility(View.VISIBLE);
                } else if (addressTo instanceof AddressAfterCreating) {
                    AddressAfterCreating castedAddress = (AddressAfterCreating) addressTo;

                    String fullAddress = castedAddress.formatForDirection(AddressAfterCreating.Direction.ARRIVAL, " ");

                    String district = castedAddress.findGroupName();
                    String shortAddress = fullAddress;

                    // если адрес уже состоит только из района, то оставляем title
                    if (shortAddress.isEmpty()) {
                        shortAddress = addressTo.getTitle();

                        // убираем из заголовка адреса название района, если он там находится
                        if (shortAddress != null && district != null && shortAddress.toLowerCase().contains(district.toLowerCase())) {
                            shortAddress = shortAddress.replace(district.toLowerCase(), "").trim();
                        }
                    }

                    addressToTitleView.setText(shortAddress);

                    if (!TextUtils.isEmpty(district)) {
                        addressToSubtitleView.setText(district);
                        addressToSubtitleView.setVisibility(View.VISIBLE);
                    } else {
                        addressToSubtitleView.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Each bind calls OrderManager.addOrder with this order. The returned flag picks the
         * colour for all four address texts: accent when true, primary text colour when false.
         */
        private void bindAddressColors(OrderInfo order) {
            boolean hasLastOption = OrderManager.getInstance().addOrder(order);

            int colorRes;
            if (hasLastOption) {
                colorRes = R.color.accent;
            } else {
                colorRes = R.color.primary_text_color;
            }

            addressFromTitleView.setTextColor(ContextCompat.getColor(context, colorRes));
            addressFromSubtitleView.setTextColor(ContextCompat.getColor(context, colorRes));
            addressToTitleView.setTextColor(ContextCompat.getColor(context, colorRes));
            addressToSubtitleView.setTextColor(ContextCompat.getColor(context, colorRes));
        }

        /**
         * Shows the crew type icon in a square slot sized by medium_extra_large_margin on both
         * sides.
         */
        private void bindCrewPlaceholder(CrewType crewType) {
            setCrewImageSize(R.dimen.medium_extra_large_margin, R.dimen.medium_extra_large_margin);
            crewImage.setImageDrawable(Crew.getIconForType(crewType));
        }

        /**
         * The crew type is looked up by the order's number, and the image slot gets a wide shape,
         * extra_extra_extra_large_margin by large_margin. On the else branch the crew address was
         * empty when checked, so a successful load there ends in the icon branch of
         * loadCrewImageOrPlaceholder.
         */
        private void bindCrewPhoto(OrderInfo order, Crew crew) {
            CrewType crewType = CrewTypeManager.getInstance().findById(order.getNumber());

            setCrewImageSize(R.dimen.extra_extra_extra_large_margin, R.dimen.large_margin);

            if (!TextUtils.isEmpty(crew.getAddress())) {
                loadCrewImageData(crew, crewType, crewImage);
            } else {
                loadCrewImageOrPlaceholder(crew, crewType, crewImage);
            }
        }

        /**
         * The resource dimensions are converted to pixels and written into the image view's
         * existing layout params, which must already be set; requestLayout makes the new size take
         * effect.
         */
        private void setCrewImageSize(int widthRes, int heightRes) {
            Resources r = TaxophoneApplication.instance().getResources();

            int widthIconDef = r.getDimensionPixelSize(widthRes);
            int heightIconDef = r.getDimensionPixelSize(heightRes);

            ViewGroup.LayoutParams params = crewImage.getLayoutParams();

            params.width = widthIconDef;
            params.height = heightIconDef;

            crewImage.setLayoutParams(params);
            crewImage.requestLayout();
        }

        /**
         * With no crew object the crew views are not touched at all. Otherwise CrewCache's
         * isFeatureFourEnabled flag chooses between loading a photo and showing the type icon, and
         * the car number is shown in the primary text colour.
         */
        private void bindCrewInfo(OrderInfo order) {
            Crew crew = order.getCrew();

            if (crew == null) {
                return;
            }

            if (CrewCache.getInstance().isFeatureFourEnabled()) {
                bindCrewPhoto(order, crew);
            } else {
                CrewType crewType = CrewTypeManager.getInstance().findById(order.getNumber());
                bindCrewPlaceholder(crewType);
            }

            crewDescView.setText(crew.getCarNumber());
            crewDescView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
            crewDescView.setVisibility(View.VISIBLE);
        }

        /**
         * Used when no crew is assigned. The crew type icon is always shown. A positive minimum
         * cost is shown as PaymentManager text in the accent colour. A missing type, or a cost of
         * zero or less, clears the text and uses INVISIBLE, so the view still takes its space in
         * the layout.
         */
        private void bindCrewCount(OrderInfo order) {
            CrewType crewType = CrewTypeManager.getInstance().findById(order.getNumber());

            bindCrewPlaceholder(crewType);

            if (crewType != null && crewType.getMinCost() > 0) {
                crewDescView.setText(PaymentManager.getInstance().getMinCostText(crewType.getMinCost(), context));
                crewDescView.setTextColor(ContextCompat.getColor(context, R.color.accent));
                crewDescView.setVisibility(View.VISIBLE);
            } else {
                crewDescView.setText(null);
                crewDescView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Three cases by state string. "new" with a schedule shows the elapsed-time label and the
         * scheduled time, taken from DateUtils for a full Order and from getTimeText otherwise.
         * "crew_assigned" shows the same label with the arrival time. Any other state, null
         * included, shows the state description and hides the comment line.
         */
        private void bindOrderState(OrderInfo order) {
            String orderState = order.getState();

            if ("new".equals(orderState) && order.isScheduled()) {
                orderStateView.setText(context.getString(R.string.available_crews_status_elapsed_time));

                if (order instanceof Order) {
                    orderStateCommentView.setText(DateUtils.formatOrderDateTime((Order) order));
                } else {
                    orderStateCommentView.setText(order.getTimeText());
                }
                orderStateCommentView.setVisibility(View.VISIBLE);
            } else if ("crew_assigned".equals(orderState)) {
                orderStateView.setText(context.getString(R.string.available_crews_status_elapsed_time));
                orderStateCommentView.setText(order.getArrivalTimeText());
                orderStateCommentView.setVisibility(View.VISIBLE);
            } else {
                orderStateView.setText(order.getStateDescription());
                orderStateCommentView.setVisibility(View.GONE);
            }
        }

        /**
         * The pending photo load is cancelled first so it cannot land in this row after the new
         * order is bound. Crew, state, addresses and colours are then set, and the click listener
         * is bound last with the current position.
         */
        void bind(OrderInfo order, int position) {
            cancelCrewImageLoad(crewImage);

            if (order.hasCrew()) {
                bindCrewInfo(order);
            } else {
                bindCrewCount(order);
            }

            bindOrderState(order);
            bindAddresses(order);
            bindAddressColors(order);

            bindClickListener(container, position);
        }
    }
}
