/*
 * Shows the details of one order-history item and passes the user's actions on it to a listener.
 * The caller supplies the item through setOrder and the listener through setListener.
 * onViewCreated looks up every view and calls bindOrderContent, which either shows an error text
 * or fills the address, statistics, crew, feedback, requirements, tariff and action-button
 * sections in turn. Pull-to-refresh, the repeat button and the options button each reach the
 * listener with the current item. stopRefreshing ends the spinner started by a pull, and
 * bindOrderContent can be called again to redraw. The two nested interfaces hold the callbacks
 * shared with the history list.
 */
package ru.zenrenix.taxophone.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.orderhistory.OrdersHistoryManager;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.dialogs.OrdersHistoryOptionsDialog;
import ru.zenrenix.taxophone.web.base.BaseInputFragment;
import ru.zenrenix.taxophone.view.view.CarInfoView;
import ru.zenrenix.taxophone.view.view.EllipsizedTextView;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;
import ru.zenrenix.taxophone.view.view.finish_order.OrderStatisticsView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectedCrewInfoView;

public class OrderHistoryDetailFragment extends BaseInputFragment {

  private SwipeRefreshLayout swipeRefresh;
  private TextView errorText;
  private OrdersHistoryAddressView addressView;
  private OrderStatisticsView statisticsView;
  private SelectedCrewInfoView crewInfoView;
  private TextView tariffText;
  private LinearLayout requirementsLayout;
  private TextView commentText;
  private RatingBar ratingBar;
  private View ratingDivider;
  private FooterButtonView repeatOrderButton;
  private FooterButtonView moreOptionsButton;

  /**
   * Set by setListener and may be null, in which case resume, refresh and both button clicks do
   * nothing.
   */
  private OrderHistoryDetailListener listener;
  /**
   * Set by setOrder before the view is created or before bindOrderContent is called; a null item,
   * or one whose details are not loaded, makes bindOrderContent show the error text instead.
   */
  private OrdersHistoryItem order;

  private void showCancelError() {
    // The same message is shown both for a missing item and for one whose details are not loaded
    // yet.
    errorText.setText(R.string.dialog_about_unable_to_cancel_order_title);
    errorText.setVisibility(View.VISIBLE);
  }

  private void showOptionsDialog() {
    OrdersHistoryOptionsDialog optionsDialog = new OrdersHistoryOptionsDialog();
    // The dialog is given this fragment's item and listener, so its options act on the same order.
    optionsDialog.setOrder(order);
    optionsDialog.setListener(listener);

    FragmentActivity activity = getActivity();
    // The dialog is already built at this point; without an activity there is no fragment manager
    // to show it with, so it is dropped.
    if (activity == null) {
      return;
    }

    optionsDialog.show(activity.getSupportFragmentManager(), "ORDER_HISTORY_OPTIONS_DIALOG_TAG");
  }

  private void bindTariff() {
    String value = null;
    CrewType crewType = order.getCrewGroup();
    if (crewType != null) {
      // Any crew type other than DefaultCrewType carries its own name, which is shown as is and
      // always makes the label visible.
      boolean manualTariffName = !(crewType instanceof DefaultCrewType);
      if (manualTariffName) {
        tariffText.setVisibility(View.VISIBLE);
        value = crewType.getName();
      } else {
        // The default crew type carries no name of its own; it is looked up by code.
        int stateCode = order.getHistoryItemDetails().getStateCode();
        value = OrdersHistoryManager.getInstance().getStatusText(stateCode);

        // An empty status text hides the label, so a state code with no status text leaves
        // tariffText GONE.
        int visibility = TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE;
        tariffText.setVisibility(visibility);
      }
      tariffText.setText(value);
    } else {
      // With no crew type the text is cleared, but the label's visibility is left as it was.
      tariffText.setText(null);
    }
  }

  private void bindCrew() {
    Crew crew = order.getAssignedCrew();
    // Only an assigned crew is bound; with none, the crew view keeps whatever it showed before.
    if (crew != null) {
      crewInfoView.setCarInfoState(CarInfoView.DisplayType.HISTORY);
      crewInfoView.setAvailableCrew(crew);
    }
  }

  private void bindOrder() {
    if (order == null) {
      showCancelError();
      return;
    }

    addressView.setDisplayType(OrdersHistoryAddressView.DisplayType.DETAIL);
    addressView.setOrdersHistoryItem(order);
    addressView.refresh();
  }

  private void bindFeedback() {
    Drawable progress = ratingBar.getProgressDrawable();

    // Before Lollipop the rating bar's drawable is tinted by hand with the accent colour; SRC_IN
    // keeps the star shapes and replaces only their colour.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      Context context = getContext();
      if (context != null) {
        int color = ContextCompat.getColor(context, R.color.accent);
        progress.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
    }

    Feedback feedback = order.getFeedback();
    if (feedback != null) {
      int rating = feedback.getRating();
      // Only a positive rating shows the bar; zero or a negative value hides it and resets it to 0
      // stars.
      if (rating > 0) {
        ratingBar.setVisibility(View.VISIBLE);
        // The rating is posted to the bar's queue so it is applied after the bar has been made
        // visible.
        ratingBar.post(() -> setFeedbackRating(feedback));
      } else {
        // The reset is posted while the bar is hidden at once, so rebinding after a rated order
        // does not leave old stars in the bar.
        ratingBar.post(() -> resetRatingPosted());
        ratingBar.setVisibility(View.GONE);
      }

      commentText.setText(feedback.getComment());
      commentText.setVisibility(
          TextUtils.isEmpty(feedback.getComment()) ? View.GONE : View.VISIBLE
      );

      // The divider shows when a rating or a comment is visible, and the return skips the GONE at
      // the end; rating 0 with comment "late" keeps the divider, while rating 0 with an empty
      // comment falls through and hides it.
      if (rating > 0 || !TextUtils.isEmpty(feedback.getComment())) {
        ratingDivider.setVisibility(View.VISIBLE);
        return;
      }
    } else {
      // With no feedback at all, the bar's visibility is not changed; only its rating is reset.
      ratingBar.post(() -> resetRatingOnNoFeedback());
      commentText.setText(null);
      commentText.setVisibility(View.GONE);
    }

    ratingDivider.setVisibility(View.GONE);
  }

  private void bindRequirements() {
    List<String> requirements = order.getRequirementsList();

    // Old rows are removed first so that repeated binds do not stack duplicate requirement rows.
    requirementsLayout.removeAllViews();
    if (requirements != null && !requirements.isEmpty()) {
      for (String requirement : requirements) {
        // One two-line, end-ellipsized row is built per requirement; styling is skipped when the
        // fragment has no context, but the text is still added.
        TextView requirementView = new EllipsizedTextView(getContext());
        Context context = getContext();
        if (context != null) {
          requirementView.setLayoutParams(
              new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT));

          requirementView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
          requirementView.setTextColor(
              ContextCompat.getColor(context, R.color.disabled_marker_color));
          // getDimension yields pixels, so the size is set with COMPLEX_UNIT_PX to keep it from
          // being scaled a second time.
          float secondaryTextSize = getResources().getDimension(R.dimen.secondary_text_size);
          requirementView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);
          requirementView.setMaxLines(2);
          requirementView.setEllipsize(TextUtils.TruncateAt.END);
        }

        requirementView.setText(requirement);
        requirementsLayout.addView(requirementView);
      }
      requirementsLayout.setVisibility(View.VISIBLE);
    } else {
      requirementsLayout.setVisibility(View.GONE);
    }
  }

  private void bindStatistics() {
    // The "history" display type is set before the item is handed to the statistics view.
    statisticsView.setCurrentDisplayType("history");
    statisticsView.setCurrentHistoryItem(order);
  }

  // An address counts as empty when it is missing or has neither a title nor coordinates.
  private boolean isAddressEmpty(AddressAfterCreating address) {
    // For example, an address with an empty title but with coordinates is not empty, and neither
    // is one with a title but no coordinates.
    boolean noTitle = address == null
        || (TextUtils.isEmpty(address.getTitle()) && !address.hasCoordinates());
    return noTitle;
  }

  private void hideError() {
    errorText.setVisibility(View.GONE);
  }

  private void bindActionButtons() {
    AddressAfterCreating departure = order.getDepartureAddress();
    AddressAfterCreating arrival = order.getArrivalAddress();

    // Both buttons depend on OrderManager reporting that an order still needs setup; repeating
    // also needs at least one non-empty address.
    boolean needOrderSetup = OrderManager.getInstance().needsOrderSetup();
    boolean hasAnyAddress = !isAddressEmpty(departure) || !isAddressEmpty(arrival);
    boolean showMoreOptions = needOrderSetup;
    // With needsOrderSetup true, an empty departure and an arrival that has coordinates, both
    // buttons are enabled; with needsOrderSetup false, both are disabled whatever the addresses.
    boolean enableRepeatOrder = showMoreOptions && hasAnyAddress;

    repeatOrderButton.setText(R.string.order_history_repeat_order);
    repeatOrderButton.setEnabled(enableRepeatOrder);
    // The click listener is attached only when the button is enabled; a listener attached earlier
    // is not removed when a rebind disables the button.
    if (enableRepeatOrder) {
      repeatOrderButton.setOnClickListener(v -> onRepeatOrderClick(v));
    }

    moreOptionsButton.setText(R.string.order_history_menu_more_options);
    moreOptionsButton.setEnabled(showMoreOptions);
    if (showMoreOptions) {
      moreOptionsButton.setOnClickListener(v -> onMoreOptionsClick(v));
    }
  }

  private void setupSwipeRefresh() {
    Context context = getContext();
    if (context == null) {
      return;
    }

    // Setup is skipped without a context, and the spinner colour and refresh callback are set only
    // if the layout has the refresh view.
    if (swipeRefresh != null) {
      swipeRefresh.setColorSchemeColors(ContextCompat.getColor(context, R.color.accent));
      swipeRefresh.setOnRefreshListener(() -> onRefreshRequested());
    }
  }

  private void setFeedbackRating(Feedback feedback) {
    int rating = feedback.getRating();
    float value = (float) rating;
    ratingBar.setRating(value);
  }

  /**
   * Posted from bindFeedback when the rating is not positive.
   */
  private void resetRatingPosted() {
    ratingBar.setRating(0.0F);
  }

  /**
   * Posted from bindFeedback when the item has no feedback; it does the same as resetRatingPosted.
   */
  private void resetRatingOnNoFeedback() {
    ratingBar.setRating(0.0F);
  }

  private void onRepeatOrderClick(View view) {
    if (listener != null) {
      listener.onRepeatOrder(order);
    }
  }

  /**
   * The dialog is given the listener, so none opens while no listener is set.
   */
  private void onMoreOptionsClick(View view) {
    if (listener != null) {
      showOptionsDialog();
    }
  }

  private void onRefreshRequested() {
    if (listener != null) {
      // The spinner started by the pull stays on until stopRefreshing is called.
      listener.onRefreshOrder(order);
    }
  }

  public void stopRefreshing() {
    if (swipeRefresh != null) {
      swipeRefresh.setRefreshing(false);
    }
  }

  /**
   * Only stores the item; nothing is redrawn until bindOrderContent runs, either from
   * onViewCreated or from the caller.
   */
  public void setOrder(OrdersHistoryItem order) {
    this.order = order;
  }

  public void setListener(OrderHistoryDetailListener listener) {
    this.listener = listener;
  }

  public void bindOrderContent() {
    // Needs the view fields set in onViewCreated; a missing item, or one without loaded details,
    // shows the error text and leaves the other sections as they were.
    if (order == null || !order.isDetailsLoaded()) {
      showCancelError();
      return;
    }

    // The error text is hidden first, since an earlier failed bind may have shown it.
    hideError();
    bindOrder();
    bindStatistics();
    bindCrew();
    bindFeedback();
    bindRequirements();
    bindTariff();
    bindActionButtons();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_order_history_detail, container, false);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (listener != null) {
      // The listener is told each time this screen resumes.
      listener.onScreenResumed();
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    swipeRefresh = view.findViewById(R.id.swipe_to_refresh);
    errorText = view.findViewById(R.id.error_msg);
    addressView = view.findViewById(R.id.order_history_address_view);
    statisticsView = view.findViewById(R.id.order_history_statistics_view);
    crewInfoView = view.findViewById(R.id.order_history_crews_info_view);
    tariffText = view.findViewById(R.id.order_history_tariff);
    requirementsLayout = view.findViewById(R.id.order_history_requirements);
    commentText = view.findViewById(R.id.order_history_comment);
    ratingBar = view.findViewById(R.id.finish_order_rating);
    ratingDivider = view.findViewById(R.id.order_history_rating_divider);
    repeatOrderButton = view.findViewById(R.id.repeat_order);
    moreOptionsButton = view.findViewById(R.id.menu_more_options);

    // Content is bound as soon as the views are found, so setOrder must already have been called
    // for the first draw to show the item.
    bindOrderContent();
    setupSwipeRefresh();
  }

  /**
   * Adds a resume callback to the shared order actions.
   */
  public interface OrderHistoryDetailListener extends
      ru.zenrenix.taxophone.fragments.OrderHistoryDetailFragment.OrderHistoryActions {

    void onScreenResumed();
  }

  /**
   * Callbacks for actions on a single history item, extended by both the detail and the list
   * listeners.
   */
  public interface OrderHistoryActions {

    void onRepeatOrder(OrdersHistoryItem order);

    void onOrderCancelled(OrdersHistoryItem order);

    void onOrderRated(OrdersHistoryItem order);

    void onOrderTrackRequested(OrdersHistoryItem order);

    void onOrderDetailsRequested(OrdersHistoryItem order);

    void onOrderCallRequested(OrdersHistoryItem order);

    void onOrderClicked(OrdersHistoryItem order);

    void onOrderDeleted(OrdersHistoryItem order);

    void onRefreshOrder(OrdersHistoryItem order);
  }
}
