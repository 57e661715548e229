/*
 * Shows special-transport order bundles as cards, filling each from an OrderBundle plus lookups in
 * SpecialTransportManager. bind runs the binders in a fixed order (state, id, start date and time,
 * work name, first address, duration) and then attaches the base class click handler for the
 * position. The work name and duration binders both ask shouldHideDuration, so a hidden duration
 * line and the extra bottom padding under the work name follow from the same rule. Start times are
 * shown in the bundle's own time zone.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;

public class SpecialTransportBundlesAdapter extends ClickableAdapter<SpecialTransportBundlesAdapter.BundleViewHolder> {

    /**
     * Starts empty so getItemCount works before setBundles; setBundles keeps the caller's list and
     * may set null, which also gives zero rows.
     */
    private List<OrderBundle> bundles = new ArrayList<>();

    @Override
    public void onBindViewHolder(BundleViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public BundleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_bundles, parent, false);
        return new BundleViewHolder(view);
    }

    public void setBundles(List<OrderBundle> bundles) {
        this.bundles = bundles;
    }

    @Override
    public int getItemCount() {
        return bundles != null ? bundles.size() : 0;
    }

    class BundleViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup rootView;
        private TextView stateView;
        private TextView idHeaderView;
        private TextView dateTimeHeaderView;
        private TextView workNameView;
        private TextView workAddressTitleView;
        private TextView workAddressSubTitleView;
        private TextView workDurationView;

        BundleViewHolder(View view) {
            super(view);

            rootView = view.findViewById(R.id.root_view);
            stateView = view.findViewById(R.id.state);
            idHeaderView = view.findViewById(R.id.id_header);
            dateTimeHeaderView = view.findViewById(R.id.date_time_header);
            workNameView = view.findViewById(R.id.work_name);
            workAddressTitleView = view.findViewById(R.id.work_address_title);
            workAddressSubTitleView = view.findViewById(R.id.work_address_sub_title);
            workDurationView = view.findViewById(R.id.work_duration);
        }

        /**
         * Converts an instant into the bundle's time zone through PreOrderTime; with no bundle or
         * no source it falls back to the current time.
         */
        private Date toTimeZoneDate(OrderBundle bundle, Date source) {
            if (bundle == null || source == null) {
                return new Date();
            }

            PreOrderTime preOrderTime = PreOrderTime.getInstance();
            Calendar preOrderCalendar =
                    preOrderTime.
                            getCalendarForTimeZone(source, bundle.getTimeZone());

            return preOrderCalendar.getTime();
        }

        /**
         * Hides the duration only when the currently active work type forbids changing duration
         * and the bundle is still NEW; with no active work type or no bundle the duration is
         * shown. Example: canChangeDuration false and state NEW gives true, while the same work
         * type with any other state gives false.
         */
        private boolean shouldHideDuration(OrderBundle bundle) {
            if (bundle != null) {
                SpecialTransportManager specialTransportManager = SpecialTransportManager.getInstance();
                WorkType workType = specialTransportManager.findCurrentBundle();

                if (workType != null && bundle != null) {
                    boolean durationCanChangeInActiveWorkType = workType.isCanChangeDuration();
                    boolean firstBundleState = bundle.getState() == OrderBundle.State.NEW;

                    return !durationCanChangeInActiveWorkType && firstBundleState;
                }
            }

            return false;
        }

        /**
         * Only the first address is shown, its departure form joined with ", " as the title and
         * its group name below; nothing is set when the list is null or empty or starts with null.
         */
        private void bindAddress(OrderBundle bundle) {
            List<AddressAfterCreating> addresses = bundle.getAddresses();

            if (addresses != null && !addresses.isEmpty()) {
                AddressAfterCreating firstAddress = addresses.get(0);
                if (firstAddress != null) {
                    String title = firstAddress.formatForDirection(AddressAfterCreating.Direction.DEPARTURE, ", ");
                    String subTitle = firstAddress.findGroupName();

                    workAddressTitleView.setText(title);
                    workAddressSubTitleView.setText(subTitle);
                }
            }
        }

        /**
         * The bundle id is turned into a string before it is placed into the header template.
         */
        private void bindId(OrderBundle bundle) {
            Resources resources = TaxophoneApplication.instance().getResources();
            String template = resources.getString(R.string.special_transport_state_view_header_id);
            String bundleId = String.valueOf(bundle.getBundleId());

            template = String.format(template, bundleId);

            idHeaderView.setText(template);
        }

        private void bindState(OrderBundle bundle) {
            Context app = TaxophoneApplication.instance();
            String template = app.getString(R.string.special_transport_list_state);
            String stateName = bundle.getStateName();

            stateName = String.format(template, stateName);

            stateView.setText(stateName);
        }

        /**
         * When shown, the duration is formatted into its template and the view made visible again,
         * since a recycled card may have hidden it.
         */
        private void bindDuration(OrderBundle bundle) {
            boolean shouldHideDuration = shouldHideDuration(bundle);

            if (shouldHideDuration) {
                workDurationView.setVisibility(View.GONE);
            } else {
                Context app = TaxophoneApplication.instance();
                Resources resources = app.getResources();

                String template = resources.getString(R.string.special_transport_state_duration);
                String text = String.format(template, bundle.getDuration());

                workDurationView.setText(text);
                workDurationView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Parses the ISO start time, shifts it into the bundle's time zone and formats the day and
         * clock time with the app's current locale, then places both into one header template; new
         * formats are created on each bind.
         */
        private void bindDateTime(OrderBundle bundle) {
            Context app = TaxophoneApplication.instance();
            Calendar calendar = DateUtils.parseIsoCalendar(bundle.getStartTime());
            Locale currentLocale = LocaleManager.getInstance().getCurrentLocale();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", currentLocale);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", currentLocale);
            String template = app.getResources().getString(R.string.special_transport_state_view_header);
            Date date = toTimeZoneDate(bundle, calendar.getTime());

            String formattedDate = dateFormat.format(date);
            String formattedTime = timeFormat.format(date);

            String formattedHeader = String.format(template, formattedDate, formattedTime);
            dateTimeHeaderView.setText(formattedHeader);
        }

        /**
         * Searches the manager's work types in order for the bundle's work type id; without a list
         * or a match the name view keeps its current text.
         */
        private void bindWorkName(OrderBundle bundle) {
            SpecialTransportManager manager = SpecialTransportManager.getInstance();
            List<WorkType> workTypes = manager.getBundles();

            if (workTypes != null) {
                WorkType selectedWorkType = null;

                for (WorkType workType : workTypes) {
                    if (workType.getId() == bundle.getWorkTypeId()) {
                        selectedWorkType = workType;
                        break;
                    }
                }

                if (selectedWorkType != null) {
                    workNameView.setText(selectedWorkType.getName());
                }
            }

            // without the duration line the work name needs its own bottom padding
            if (shouldHideDuration(bundle)) {
                // The left padding is kept and top and right come from the compound padding; only
                // the bottom differs, normal_margin when the duration is hidden and 0 otherwise.
                Context app = TaxophoneApplication.instance();
                workNameView.setPadding(workNameView.getPaddingLeft(),
                        workNameView.getCompoundPaddingTop(),
                        workNameView.getCompoundPaddingRight(),
                        (int) app.getResources().getDimension(R.dimen.normal_margin));
            } else {
                workNameView.setPadding(workNameView.getPaddingLeft(),
                        workNameView.getCompoundPaddingTop(),
                        workNameView.getCompoundPaddingRight(),
                        0);
            }
        }

        /**
         * The click handler is bound even when the bundle at this position is null, in which case
         * the card's contents are left as they were.
         */
        void bind(int position) {
            OrderBundle bundle = bundles.get(position);

            if (bundle != null) {
                bindState(bundle);
                bindId(bundle);
                bindDateTime(bundle);
                bindWorkName(bundle);
                bindAddress(bundle);
                bindDuration(bundle);
            }

            bindClickListener(rootView, position);
        }
    }
}
