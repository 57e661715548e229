/*
 * Shows the details of a single crew type for the order being built: name, image, cars text,
 * minimum price, estimated current price, tariff description with an info button, and a banner for
 * increased or reduced tariffs. The crew type comes from newInstance or, when the system recreates
 * the fragment, from CrewTypeManager by the id in the arguments. onViewCreated binds the views and
 * populateViews fills them once from the shared OrderManager, SpecialTransportManager and
 * PaymentManager state. isPreliminaryCostShown decides whether estimate-based prices apply. A
 * ConstraintSet moves the cars text up when no image can be shown and restores the image link
 * before each load.
 */
package ru.zenrenix.taxophone.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;
import androidx.transition.TransitionManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.officeinfo.OfficeInfoRepository;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.web.base.BaseInputFragment;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCompany;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;

public class CrewGroupDetailFragment extends BaseInputFragment {
  private ConstraintLayout rootLayout;
  private NestedScrollView tariffDescScroll;
  private TextView currentPriceText;
  private TextView minPriceText;
  private TextView crewGroupNameText;
  private TextView tariffCarsText;
  private TextView tariffDescText;
  private TextView tariffIncMsgText;
  private TextView tariffIncCommentText;
  private ImageButton infoButton;
  private ImageView incImageView;
  private ImageView crewTypeImage;
  private ProgressBar imageLoadWaitBar;
  private Group tariffIncGroup;
  private static final String ARG_CREW_TYPE_ID = "crew_type_id";
  /**
   * May stay null if neither newInstance nor the id lookup supplies a type; populateViews then
   * leaves every view unfilled.
   */
  private CrewType crewType;

  /**
   * Heights are known only after a layout pass, so the work waits for one and removes the listener
   * so it runs once. It centres the button against the visible part of the description. For
   * example, with a scroll height of 200, text height 300 and button height 40, the top margin is
   * 100 - 20 = 80. With a text height of 120 and the same button, it is 60 - 20 = 40.
   */
  private void setupInfoButtonPosition() {
    tariffDescText
        .getViewTreeObserver()
        .addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                tariffDescText.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int tariffDescScrollH = tariffDescScroll.getHeight();
                int tariffDescH = tariffDescText.getHeight();

                int infoButtonH = infoButton.getHeight();

                ViewGroup.MarginLayoutParams mlp =
                    (ViewGroup.MarginLayoutParams) infoButton.getLayoutParams();

                if (tariffDescH > tariffDescScrollH) {
                  mlp.topMargin = tariffDescScrollH / 2 - infoButtonH / 2;
                } else {
                  mlp.topMargin = tariffDescH / 2 - infoButtonH / 2;
                }

                infoButton.setLayoutParams(mlp);
                infoButton.requestLayout();
              }
            });
  }

  /**
   * loadCrewTypeImage resets the image constraints before the later updates run, so a layout
   * change from an earlier load does not carry over.
   */
  private void populateViews() {
    if (crewType != null) {
      updateCrewGroupName();
      loadCrewTypeImage();
      updateMinPrice();
      updateCurrentPrice();
      updateCrewTypeTariff();
      updateTariffDescription();
      updateTariffIncrease();
    }
  }

  /**
   * When a locked-cost order is being edited, only whether the cost was calculated counts.
   * Otherwise the cost must be calculated and not hidden, special transport must be off, and the
   * source must be non-empty. The destination is checked only while it is active; for example, an
   * inactive destination with a null address does not block the estimate.
   */
  private boolean isPreliminaryCostShown() {
    OrderManager orderManager = OrderManager.getInstance();
    OrderDraft order = orderManager.getOrderDraft();

    if (orderManager.getEditedOrder() != null
        && orderManager.isEditing()
        && orderManager.isCostLocked()) {
      return orderManager.isCostCalculated();
    }

    AddressBeforeCreating srcAddress = orderManager.getSourceAddress();
    AddressBeforeCreating dstAddress = order.getDestinationAddress();
    boolean isDestinatinonActive = OrderManager.getInstance().isDestinationActive();

    boolean isSrcAddressEmpty = srcAddress == null || srcAddress.isEmpty();
    boolean isDstAddressEmpty =
        isDestinatinonActive && (dstAddress == null || dstAddress.isEmpty());
    boolean isSpecialTransport = SpecialTransportManager.getInstance().isActive();

    return orderManager.isCostCalculated()
        && !isSpecialTransport
        && !isSrcAddressEmpty
        && !isDstAddressEmpty
        && !orderManager.isCostHidden();
  }

  /**
   * Used when no image is shown. It frees the image's bottom edge and pins the cars text to the
   * top guideline with a medium margin, so the text moves into the empty space. The transition
   * runs only while the fragment is visible.
   */
  private void applyCrewTypeLayout() {
    if (isVisible()) {
      TransitionManager.beginDelayedTransition(rootLayout);
    }

    Context context = TaxophoneApplication.instance();

    ConstraintSet constraintSet = new ConstraintSet();
    // Cloning the current layout keeps every other constraint and changes only the two edges
    // below.
    constraintSet.clone(rootLayout);

    constraintSet.clear(R.id.crew_type_image, ConstraintSet.BOTTOM);
    constraintSet.connect(
        R.id.tariff_cars,
        ConstraintSet.TOP,
        R.id.top_guideline,
        ConstraintSet.BOTTOM,
            (int) context.getResources()
                    .getDimension(R.dimen.medium_margin));

    constraintSet.applyTo(rootLayout);
    rootLayout.requestLayout();
  }

  public static CrewGroupDetailFragment newInstance(CrewType crewType) {
    CrewGroupDetailFragment fragment = new CrewGroupDetailFragment();
    // The type's id also goes into the arguments, so a fragment recreated by the system finds its
    // type again in onCreate.
    fragment.crewType = crewType;
    if (crewType != null) {
      Bundle arguments = new Bundle();
      arguments.putInt(ARG_CREW_TYPE_ID, crewType.getId());
      fragment.setArguments(arguments);
    }

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only a fragment without a directly set type looks it up; findById may still yield null,
    // which leaves the screen empty.
    if (crewType == null && getArguments() != null) {
      crewType = CrewTypeManager.getInstance().findById(getArguments().getInt(ARG_CREW_TYPE_ID));
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_crew_group_detail_info, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    bindViews(view);
    populateViews();
  }

  private void bindViews(View rootView) {
    rootLayout = rootView.findViewById(R.id.root);
    crewGroupNameText = rootView.findViewById(R.id.crew_group_name);
    currentPriceText = rootView.findViewById(R.id.current_price);
    minPriceText = rootView.findViewById(R.id.min_price);
    crewTypeImage = rootView.findViewById(R.id.crew_type_image);
    tariffCarsText = rootView.findViewById(R.id.tariff_cars);
    tariffDescText = rootView.findViewById(R.id.tariff_desc);
    tariffIncMsgText = rootView.findViewById(R.id.tariff_inc_msg);
    tariffIncCommentText = rootView.findViewById(R.id.tariff_inc_comment);
    incImageView = rootView.findViewById(R.id.inc_image_view);
    tariffIncGroup = rootView.findViewById(R.id.tariff_inc_group);
    infoButton = rootView.findViewById(R.id.info_image_view);
    imageLoadWaitBar = rootView.findViewById(R.id.image_load_wait_bar);
    tariffDescScroll = rootView.findViewById(R.id.tariff_desc_scroll);
  }

  private void openTariffsScreen(View v) {
    TariffsActivity.launch(getContext());
  }

  /**
   * The info button depends on OfficeInfoRepository having non-empty info for the active VTM
   * group.
   */
  private boolean hasGroupDescription() {
    VtmCompany activeGroup = VtmGroupManager.getInstance().getActiveGroup();
    String groupInfo = OfficeInfoRepository.getInstance().getGroupInfo(activeGroup);

    return !TextUtils.isEmpty(groupInfo);
  }

  /**
   * Restores the image-above-cars link that applyCrewTypeLayout clears, so each load starts from
   * the layout with an image.
   */
  private void resetLayoutConstraints() {
    ConstraintSet constraintSet = new ConstraintSet();
    constraintSet.clone(rootLayout);

    constraintSet.connect(
        R.id.crew_type_image, ConstraintSet.BOTTOM, R.id.tariff_cars, ConstraintSet.TOP, 0);

    constraintSet.applyTo(rootLayout);
    rootLayout.requestLayout();
  }

  /**
   * Cars are listed for non-special types, and for any type while special transport is active; in
   * every other case the text is cleared.
   */
  private void updateCrewTypeTariff() {
    if ((crewType != null && !crewType.isSpecial())
        || (crewType != null && SpecialTransportManager.getInstance().isActive())) {
      tariffCarsText.setText(crewType.getCars());
    } else {
      tariffCarsText.setText(null);
    }
  }

  /**
   * Requests the image at half the screen width with a 4:3 ratio; for example, a 1080-pixel-wide
   * screen gives 540 x 405. The spinner stays up until Glide reports success or failure. A failed
   * load gets the same collapsed layout as a missing image path. Both callbacks return false, so
   * Glide still handles the target itself.
   */
  private void loadCrewTypeImage() {
    resetLayoutConstraints();
    imageLoadWaitBar.setVisibility(View.VISIBLE);

    if (!crewType.getImgPath().isEmpty()) {
      Context context = TaxophoneApplication.instance();

      int imageWidth = ScreenUtils.getScreenWidth() / 2;
      int imageHeight = (int) (imageWidth * 0.75);

      RequestBuilder requestBuilder =
          (RequestBuilder) Glide.with(context).load(crewType.getImgPath()).override(imageWidth, imageHeight);
      requestBuilder.listener(
          new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(
                GlideException e,
                Object model,
                Target<Drawable> target,
                boolean isFirstResource) {
              imageLoadWaitBar.setVisibility(View.GONE);
              applyCrewTypeLayout();
              return false;
            }

            @Override
            public boolean onResourceReady(
                Drawable resource,
                Object model,
                Target<Drawable> target,
                DataSource dataSource,
                boolean isFirstResource) {
              imageLoadWaitBar.setVisibility(View.GONE);
              return false;
            }
          });

      requestBuilder.into(crewTypeImage);
    } else {
      crewTypeImage.setVisibility(View.GONE);
      imageLoadWaitBar.setVisibility(View.GONE);
      applyCrewTypeLayout();
    }
  }

  private void updateCrewGroupName() {
    if (crewType != null) {
      crewGroupNameText.setText(crewType.getName());
    }
  }

  /**
   * Because && binds tighter than ||, the price branch runs when special transport and a special
   * type are both absent, or when no estimate is shown. The else branch clears the minimum price
   * instead. Inside the branch, special transport with a shown estimate only hides the minimum
   * price. A current price needs an estimate, a shown estimate and an active destination;
   * otherwise the text is cleared.
   */
  private void updateCurrentPrice() {
    if (!SpecialTransportManager.getInstance().isActive() && !crewType.isSpecial()
        || !isPreliminaryCostShown()) {
      if (SpecialTransportManager.getInstance().isActive() && isPreliminaryCostShown()) {
        minPriceText.setText(null);
        minPriceText.setVisibility(View.GONE);
        return;
      }

      OrderPreliminaryInfo estimate = OrderManager.getInstance().getPreliminaryInfo();

      if (estimate != null && isPreliminaryCostShown() && OrderManager.getInstance().isDestinationActive()) {
        if (crewType instanceof DefaultCrewType) {
          // Only default crew types take their final-estimate flag from OrderManager; other types
          // keep their own value.
          crewType.setEstimateIsFinal(OrderManager.getInstance().isEstimateFinal());
        }

        OrderPreliminaryInfo.Cost cost = estimate.getCostFor(crewType);
        boolean isFinal = crewType.isEstimateFinal();
        String formattedPrice;

        // Marks a non-final positive estimate as approximate; for example, a non-final cost of 350
        // is shown as "~" followed by the formatted 350. A zero cost never gets the mark.
        if (!isFinal && cost.getCost() > 0) {
          formattedPrice = "~";
        } else {
          formattedPrice = "";
        }

        // Fixed-price mode formats the cost with formatFixedPrice, and other modes use
        // formatPrice; both append to the optional "~".
        if (OrderManager.getInstance().isFixedPriceMode()) {
          formattedPrice +=
              PaymentManager.getInstance().formatFixedPrice(cost.getCost());
          currentPriceText.setText(formattedPrice);
        } else {
          formattedPrice +=
              PaymentManager.getInstance().formatPrice(cost.getCost());
          currentPriceText.setText(formattedPrice);
        }

        boolean isIncreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
        boolean isDecreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;

        // Increased and reduced tariffs draw the price in the accent colour, while regular tariffs
        // use the primary text colour.
        if (isIncreased || isDecreased) {
          currentPriceText.setTextColor(
              androidx.core.content.ContextCompat.getColor(TaxophoneApplication.instance(), R.color.accent));
        } else {
          currentPriceText.setTextColor(
              androidx.core.content.ContextCompat.getColor(
                      TaxophoneApplication.instance(), R.color.primary_text_color));
        }
      } else {
        currentPriceText.setText(null);
      }
    } else {
      minPriceText.setText(null);
      minPriceText.setVisibility(View.GONE);
    }
  }

  /**
   * The banner is visible only for INCREASED or REDUCED tariff kinds. The comment text is set for
   * every kind, but with no banner it stays out of sight. For other kinds the method returns
   * before the icon is set, leaving the previous drawable.
   */
  private void updateTariffIncrease() {
    OrderPreliminaryInfo estimate = OrderManager.getInstance().getPreliminaryInfo();
    if (estimate == null) {
      tariffIncGroup.setVisibility(View.GONE);
    } else {
      OrderPreliminaryInfo.Cost cost = estimate.getCostFor(crewType);
      boolean isIncreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
      boolean isDecreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;

      tariffIncGroup.setVisibility((isIncreased || isDecreased) ? View.VISIBLE : View.GONE);

      if (isIncreased) {
        tariffIncMsgText.setText(R.string.tariff_increased_dialog_title);
      } else if (isDecreased) {
        tariffIncMsgText.setText(R.string.tariff_decreased_dialog_title);
      }

      tariffIncCommentText.setText(cost.getTariffComment());

      int imageResId;

      if (isIncreased) {
        imageResId = R.drawable.icon_tariff_increased;
      } else if (isDecreased) {
        imageResId = R.drawable.icon_tariff_decreased;
      } else {
        return;
      }

      Drawable icon = ResourceUtils.getDrawable(imageResId);
      incImageView.setImageDrawable(icon);
    }
  }

  /**
   * Special crew types never show a minimum price. While an order is edited, a calculated positive
   * cost for this type hides it, because the current price is shown instead.
   */
  @SuppressLint("StringFormatInvalid")
  private void updateMinPrice() {
    if (crewType != null && crewType.isSpecial()) {
      minPriceText.setText(null);
      return;
    }

    if (OrderManager.getInstance().getEditedOrder() != null) {
      OrderPreliminaryInfo estimate = OrderManager.getInstance().getPreliminaryInfo();
      if (estimate != null) {
        OrderPreliminaryInfo.Cost cost = estimate.getCostFor(crewType);
        if (cost != null
            && cost.getCost() > 0
            && OrderManager.getInstance().isCostCalculated()) {
          minPriceText.setText(null);
          minPriceText.setVisibility(View.GONE);
          return;
        }
      }
    }

    AddressBeforeCreating dstAddress =
        OrderManager.getInstance().getOrderDraft().getDestinationAddress();
    // Again && binds first: the "from" price applies when special transport is off and there is no
    // destination, or when no estimate is shown.
    if (!SpecialTransportManager.getInstance().isActive() && dstAddress == null
        || !isPreliminaryCostShown()) {
      PaymentManager paymentManager = PaymentManager.getInstance();
      String priceText;

      // In fixed-price mode the "from" text is set whatever the minimum cost, and the view's
      // visibility is left as it is. Elsewhere it is shown only for a positive minimum cost.
      if (OrderManager.getInstance().isFixedPriceMode()) {
        priceText =
            String.format(
                TaxophoneApplication.instance()
                    .getString(R.string.available_crew_minimal_cost_format_from),
                PaymentManager.getInstance().formatFixedPrice(crewType.getMinCost()));
        minPriceText.setText(priceText);
      } else if (crewType.getMinCost() > 0) {
        priceText =
            String.format(
                TaxophoneApplication.instance()
                    .getString(R.string.available_crew_minimal_cost_format_from),
                paymentManager.formatPrice(crewType.getMinCost()));
        minPriceText.setText(priceText);
        minPriceText.setVisibility(View.VISIBLE);
      } else {
        minPriceText.setText(null);
        minPriceText.setVisibility(View.GONE);
      }
    } else {
      minPriceText.setText(null);
      minPriceText.setVisibility(View.GONE);
    }
  }

  /**
   * The description always takes the per-km text. The info button, which opens TariffsActivity,
   * needs that text to be non-empty, group info to exist and special transport to be off.
   * Otherwise its click listener is cleared along with hiding it.
   */
  private void updateTariffDescription() {
    if (crewType != null) {
      tariffDescText.setText(crewType.getMinCostForKmText());
    }

    if (crewType != null
        && !TextUtils.isEmpty(crewType.getMinCostForKmText())
        && hasGroupDescription()
        && !SpecialTransportManager.getInstance().isActive()) {
      infoButton.setVisibility(View.VISIBLE);
      infoButton.setOnClickListener(this::openTariffsScreen);
      setupInfoButtonPosition();
    } else {
      infoButton.setVisibility(View.GONE);
      infoButton.setOnClickListener(null);
    }
  }

  /**
   * Returns null when no crew type could be resolved.
   */
  public CrewType getCrewType() {
    return crewType;
  }
}
