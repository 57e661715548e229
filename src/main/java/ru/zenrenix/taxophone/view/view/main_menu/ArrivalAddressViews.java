package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.tracking.TrackingFacade;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.dialogs.ArrivalAddressDeleteDialog;
import ru.zenrenix.taxophone.utils.animation.ViewAnimations;
import ru.zenrenix.taxophone.view.view.order.model.AddressCategory;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/** Контейнер для адресов подачи */
public class ArrivalAddressViews extends BaseView implements ArrivalAddressDeleteDialog.OnDeleteConfirmListener {

  /** Контейнер для адресов */
  private LinearLayout addressesLayout;
  /** Слушатель действий над элементом */
  private ArrivalAddressListener listener;

  /** Добавляется ли адрес в заказ */
  private boolean addingAddress;

  public ArrivalAddressViews(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public ArrivalAddressViews(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  /** Обновляет список адресов выезда */
  private void refreshAddresses() {
    addressesLayout.removeAllViews();
    showViews();

    // Only the last intermediate address gets a row: with 3 intermediate addresses the single view
    // is bound to index 2, and with 0 it is bound to -1.
    int addressCount = OrderManager.getInstance().getOrderDraft().getIntermediateCount();

    // While special transport is active the list is hidden even though showViews just forced it
    // visible, so this check must come after showViews.
    if (!SpecialTransportManager.getInstance().isActive()) {
      addressesLayout.setVisibility(VISIBLE);
      int arrivalIndex = addressCount - 1;
      addAddressView(arrivalIndex);
    } else {
      addressesLayout.setVisibility(GONE);
    }
  }

  /**
   * Добавляет в список адрес с указанным индексом
   *
   * @param arrivalIndex индекс адреса
   */
  private void addAddressView(int arrivalIndex) {
    AddressView addressView = new AddressView(getContext());
    addressView.setDisplayingType(AddressCategory.ARRIVAL);
    addressView.setArrivalIndex(arrivalIndex);

    // hasStops is read once when the row is built; the click handlers keep that value until the
    // next refresh rebuilds the row.
    boolean hasStops = OrderManager.getInstance().getOrderDraft().hasStops();
    addressView.setOnAddressClickListener(v -> onAddressClick(arrivalIndex, hasStops, v));
    addressView.setOnEntranceClickListener(v -> onEntranceClick(hasStops, v));
    addressView.setDeleteAddressClickListener(v -> onDeleteClick(hasStops, arrivalIndex, v));
    addressView.setOnAddAddressClickListener(v -> onAddAddressClick(hasStops, v));

    addressesLayout.addView(addressView);

    // The flag set in onAddAddressClick is consumed by the first view added afterwards, so
    // onAddressAdded fires once per add; listener must be set by then or this throws.
    if (addingAddress) {
      addingAddress = false;
      listener.onAddressAdded();
    }
  }

  /** Инициализирует элементы */
  private void initViews() {
    addressesLayout =
        LayoutInflater.from(getContext())
            .inflate(R.layout.layout_arrival_address_views, this, true)
            .findViewById(R.id.arrival_addresses_layout);
  }

  /**
   * Действия при нажатии на адрес
   *
   * @param arrivalIndex индекс адреса
   * @param hasStops есть ли остановки в заказе
   * @param view вью, на котором произошло действие
   */
  private void onAddressClick(int arrivalIndex, boolean hasStops, View view) {
    // The state code is stored before the null-listener check, so the selection changes even when
    // nobody is notified.
    OrderManager.getInstance().setStateCode(arrivalIndex);
    if (listener == null) {
      return;
    }

    if (hasStops) {
      listener.onEntranceRequested();
    } else {
      // The row becomes the selected address, then the destination search opens for it.
      listener.onAddressSelected();
      listener.onArrivalRequested();
    }
  }

  /**
   * Действия при нажатии на кнопку подъезда
   *
   * @param hasStops есть ли остановки в заказе
   * @param view вью, на котором произошло действие
   */
  private void onEntranceClick(boolean hasStops, View view) {
    if (listener == null) {
      return;
    }

    if (hasStops) {
      listener.onEntranceRequested();
    }
  }

  /**
   * Действия при нажатии на кнопку удаления адреса
   *
   * @param hasStops есть ли остановки в заказе
   * @param arrivalIndex индекс адреса
   * @param view вью, на котором произошло действие
   */
  private void onDeleteClick(boolean hasStops, int arrivalIndex, View view) {
    // Unlike the other handlers, this one and onAddAddressClick do not check the listener for
    // null.
    if (hasStops) {
      listener.onEntranceRequested();
    } else {
      ArrivalAddressDeleteDialog dialog = new ArrivalAddressDeleteDialog();
      dialog.setListener(this);
      Bundle bundle = new Bundle();
      // The dialog gets the index through its arguments and reports back through deleteAt on this
      // view.
      bundle.putInt("ARRIVAL_ADDRESS_DELETE_INDEX", arrivalIndex);
      dialog.setArguments(bundle);
      // The context must be a FragmentActivity or this cast throws.
      dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_DELETE_DIALOG_TAG");
    }
  }

  /**
   * Действия при нажатии на кнопку добавления адреса
   *
   * @param hasStops есть ли остановки в заказе
   * @param view вью, на котором произошло действие
   */
  private void onAddAddressClick(boolean hasStops, View view) {
    if (hasStops) {
      listener.onEntranceRequested();
    } else {
      // запускаем процесс добавления адреса
      addingAddress = true;
      view.setVisibility(GONE);

      // A null address is appended first; the intermediate count read next already includes it, so
      // the new entry sits at count - 1.
      OrderManager.getInstance().getOrderDraft().addAddress(null);
      final int arrivalIndex = OrderManager.getInstance().getOrderDraft().getIntermediateCount();

      OrderManager.getInstance().setStateCode(arrivalIndex - 1);

      // This row is added and then refresh() clears and rebuilds the list; the addingAddress flag
      // is cleared here, so the rebuild does not notify again.
      addAddressView(arrivalIndex - 1);
      refresh();

      TrackingFacade.getInstance().trackAddressAdded();
    }
  }

  private void showViews() {
    // Height and alpha are reset because an earlier animation may have collapsed or faded this
    // view and its list.
    ViewAnimations.setWrapContentHeight(this);
    ViewAnimations.setWrapContentHeight(addressesLayout);

    if (getVisibility() != VISIBLE) {
      this.setVisibility(VISIBLE);
    }

    if (this.getAlpha() != 1.0f) {
      this.setAlpha(1.0f);
    }

    if (addressesLayout.getVisibility() != VISIBLE) {
      addressesLayout.setVisibility(VISIBLE);
    }

    if (addressesLayout.getAlpha() != 1.0f) {
      addressesLayout.setAlpha(1.0f);
    }
  }

  @Override
  public void deleteAt(int arrivalIndex) {
    // удаляем адрес
    OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
    orderDraft.removeAddressAt(arrivalIndex);

    // корректируем индекс выбранного адреса
    int lastIndex = orderDraft.getAddresses().size() - 1;
    // Deleting at or past the last index selects the entry before the last one; otherwise the
    // selection stays at the same index, which now holds the next address.
    if (arrivalIndex >= lastIndex) {
      OrderManager.getInstance().setStateCode(lastIndex - 1);
    } else {
      OrderManager.getInstance().setStateCode(arrivalIndex);
    }

    if (listener != null) {
      listener.onOrderChanged();
    }

    refresh();

    // логирование
    TrackingFacade.getInstance().trackAddressRemoved();
  }

  @Override
  public void refresh() {
    // Refreshing is skipped while the view is inactive.
    if (!isViewActive()) {
      return;
    }

    refreshAddresses();
  }

  /** Очищает выбор адреса */
  public void clearSelection() {
    // -1 means no selection; existing rows redraw from this code without being rebuilt.
    OrderManager.getInstance().setStateCode(-1);
    int addressViews = addressesLayout.getChildCount();
    for (int i = 0; i < addressViews; i++) {
      ((AddressView) addressesLayout.getChildAt(i)).refreshViews();
    }
  }

  /** Выбирает первый адрес, если он ещё не выбран */
  public void selectFirstIfNone() {
    // A negative code means nothing is selected; an existing selection is left untouched.
    if (OrderManager.getInstance().getStateCode() < 0) {
      OrderManager.getInstance().setStateCode(0);
      addressesLayout.getChildAt(0);
      refresh();
    }
  }

  public void setListener(ArrivalAddressListener listener) {
    this.listener = listener;
  }

  public void setLoadingIndicator(boolean visible) {
    int currentStateCode = OrderManager.getInstance().getStateCode();
    if (currentStateCode < 0) {
      return;
    }

    // The state code is used directly as the child position; null covers a code beyond the number
    // of rows.
    AddressView view = (AddressView) addressesLayout.getChildAt(currentStateCode);
    if (view == null) {
      return;
    }

    view.setLoadingIndicator(visible);
  }

  public interface ArrivalAddressListener {
    void onArrivalRequested();

    void onAddressSelected();

    void onOrderChanged();

    void onAddressAdded();

    void onEntranceRequested();
  }
}
