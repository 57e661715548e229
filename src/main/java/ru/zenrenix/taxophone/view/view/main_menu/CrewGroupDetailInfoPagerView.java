/*
 * Fills a pager with crew types and applies the type on the current page when confirmSelection is
 * called. In USUAL mode the list comes from CrewTypeManager, filtered by whether the order was
 * auto-created, and confirming updates the selected type, the special-transport flag and the
 * order's visibility flags. In ORDER_EDIT mode the list is derived from the crew type of the order
 * given to setUpdatedOrder, and confirming writes the new group to that order. Because
 * getCrewTypesList reads the mode and the order on every call, both should be set before refresh.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.view.view.base.BaseCrewGroupDetailInfoPagerView;

/** Контейнер с блоками выбора групп экипажей (окружение) */
public class CrewGroupDetailInfoPagerView extends BaseCrewGroupDetailInfoPagerView {

  /** Режим работы */
  private WorkMode workMode = WorkMode.USUAL;
  /** Обновляемый заказ (если режим работы - редактирование заказа) */
  private Order2 updatedOrder;

  public CrewGroupDetailInfoPagerView(Context context) {
    super(context);
    initView();
  }

  public CrewGroupDetailInfoPagerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public CrewGroupDetailInfoPagerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView();
  }

  /** Сохраняет изменения заказа */
  private void saveOrderUpdate() {
    // Clears the order's requirements; applyOrderCrewType calls finishOrderUpdate right after to
    // apply them, so the two run as a pair.
    if (updatedOrder != null) {
      updatedOrder.clearRequirements();
    }
  }

  /** Готовит список окружений */
  private List<CrewType> getCrewTypesList() {
    if (workMode == WorkMode.USUAL) {
      boolean isAuto = OrderManager.getInstance().isAutoCreated();
      return CrewTypeManager.getInstance().getFilteredTypes(isAuto, false);
    } else if (workMode == WorkMode.ORDER_EDIT && updatedOrder != null) {
      CrewType updatedOrderCrewType = updatedOrder.getCrewType();
      if (updatedOrderCrewType != null) {

        // доставка
        if (updatedOrderCrewType.isDelivery()) {
          // Asks for delivery types, then keeps only non-null entries whose isDelivery is true; a
          // null or empty source gives null.
          List<CrewType> deliveryCrewTypes =
              CrewTypeManager.getInstance().getFilteredTypes(false, true);

          if (deliveryCrewTypes == null || deliveryCrewTypes.isEmpty()) {
            return null;
          }

          List<CrewType> result = new ArrayList<>();
          for (CrewType crewType : deliveryCrewTypes) {
            if (crewType != null && crewType.isDelivery()) {
              result.add(crewType);
            }
          }

          return result;
        }

        // обычные окружения или супергруппа
        if (updatedOrderCrewType.isNormal() || updatedOrderCrewType.isSuperGroup()) {
          // Offers normal types and super groups together, so an order in either kind can move to
          // the other; null entries are skipped.
          List<CrewType> crewTypes = CrewTypeManager.getInstance().getAllTypes();
          if (crewTypes == null || crewTypes.isEmpty()) {
            return null;
          }

          List<CrewType> result = new ArrayList<>();
          for (CrewType crewType : crewTypes) {
            if (crewType == null) {
              continue;
            }

            if (crewType.isNormal() || crewType.isSuperGroup()) {
              result.add(crewType);
            }
          }

          return result;
        }
      }
    }

    // Reached in ORDER_EDIT without an order or crew type, or when that type is neither delivery,
    // normal nor super group.
    return null;
  }

  /** Применяет изменения заказа */
  private void finishOrderUpdate() {
    if (updatedOrder != null) {
      updatedOrder.applyRequirements();
    }
  }

  /** Отключаем выбор старого ИС */
  private void releaseOldCrewType(CrewType selectedType) {
    CrewType currentType = CrewTypeManager.getInstance().getSelectedType();
    // Requirements are reset only when the user switches to a different type; choosing the current
    // type again keeps them.
    if (currentType != null && !currentType.equals(selectedType)) {
      RequirementRepository.getInstance().clear();
      RequirementRepository.getInstance().setSelectedCrewType(null);
    }
  }

  /** Применяем режим выбора ИС (VIP) */
  private void applyVipMode(CrewType crewType) {
    if (crewType != null) {
      // A special type switches special transport on and any other type switches it off; a null
      // type leaves it unchanged.
      boolean autoCreated = crewType.isSpecial();
      SpecialTransportManager.getInstance().setActive(autoCreated);
    }
  }

  /** Заполняет группы экипажей */
  private void populateTabs() {
    List<CrewType> crewTypesList = getCrewTypesList();
    // A null list leaves the adapter and the indicator as they were.
    if (crewTypesList == null) {
      return;
    }

    adapter.setCrewTypes(crewTypesList);
    adapter.notifyDataSetChanged();

    if (indicator != null) {
      indicator.setupWithViewPager(pager, true);
    }

    adapter.notifyDataSetChanged();
  }

  private void applyUsualCrewType(CrewType crewType) {
    // включаем режим VIP (если требуется)
    applyVipMode(crewType);

    // отключаем выбор старого ИС
    releaseOldCrewType(crewType);

    // сравниваем текущий ИС с выбранным
    CrewType currentType = CrewTypeManager.getInstance().getSelectedType();
    // Compares against the type that is still selected, before selectCrewType below: going from a
    // special type to a partner or delivery type sets the order visible and driver found, while a
    // non-special current type switching between normal and non-normal only sets visible.
    if (currentType != null) {
      if (currentType.isSpecial() && !crewType.isSpecial()) {
        OrderManager.getInstance().setVisible(true);
        if ((currentType.isSpecial() && crewType.isPartnerOrDelivery())
            || (currentType.isPartnerOrDelivery() && crewType.isSpecial())) {
          OrderManager.getInstance().setDriverFound(true);
        }
      } else if ((currentType.isNormal() && !crewType.isNormal())
          || (!currentType.isNormal() && crewType.isNormal())) {
        OrderManager.getInstance().setVisible(true);
      }
    }

    // устанавливаем выбранный ИС
    CrewTypeManager.getInstance().selectCrewType(crewType);
  }

  private void applyOrderCrewType(CrewType crewType) {
    // Special types are never applied to an edited order, and nothing happens without an order.
    if (updatedOrder != null && !crewType.isSpecial()) {
      // устанавливаем новый ИС
      updatedOrder.setCrewGroup(crewType.getId());
      RequirementRepository.getInstance().addCrewType(crewType);

      saveOrderUpdate();
      finishOrderUpdate();
    }
  }

  @Override
  public void refresh() {
    populateTabs();

    // Without a selected type the pager keeps its current page.
    if (selectedCrewType == null) {
      return;
    }

    List<CrewType> crewTypesList = getCrewTypesList();
    if (crewTypesList != null) {
      int size = crewTypesList.size();
      for (int i = 0; i < size; i++) {
        CrewType type = crewTypesList.get(i);
        // Matches by id, so the same type in a freshly built list still finds its page;
        // currentPage moves with the pager, so confirmSelection later reads the same index.
        if (type != null && type.getId().equals(selectedCrewType.getId())) {
          currentPage = i;
          pager.setCurrentItem(currentPage);
          return;
        }
      }
    }
  }

  public Order2 getUpdatedOrder() {
    return updatedOrder;
  }

  public boolean handleBack() {
    // Returns true only when the view is active and a listener took the back press by closing.
    if (listener != null && isViewActive()) {
      listener.onClose();
      return true;
    }

    return false;
  }

  /** Перезагружает все вью = заново пересоздает адаптер для списков */
  public void reloadViews() {
    initAdapter();
    initPager();
  }

  public void confirmSelection() {
    List<CrewType> crewTypesList = getCrewTypesList();
    // The list is built again here, so it must match the pages shown; an out-of-range page or a
    // null entry makes the call do nothing.
    if (crewTypesList != null
        && currentPage >= 0
        && currentPage < crewTypesList.size()) {

      CrewType type = crewTypesList.get(currentPage);
      if (type != null) {
        if (workMode == WorkMode.USUAL) {
          applyUsualCrewType(type);
        } else if (workMode == WorkMode.ORDER_EDIT) {
          applyOrderCrewType(type);
        }
      }
    }
  }

  public void setUpdatedOrder(Order2 updatedOrder) {
    this.updatedOrder = updatedOrder;
  }

  public void setWorkMode(WorkMode workMode) {
    this.workMode = workMode;
  }

  /** Режим работы */
  public enum WorkMode {
    /** Обычный выбор окружения */
    USUAL,
    /** Окружение при редактировании заказа */
    ORDER_EDIT
  }

  /** Loads the crew groups into the pager again (the same as refresh). */
  public void reloadGroups() {
    refresh();
  }

  /** Builds the pages anew (the same as reloadViews). */
  public void resetPages() {
    reloadViews();
  }

  /** Goes back to the first page. */
  public void resetPosition() {
    currentPage = 0;
    if (pager != null) {
      // Jumps without smooth scrolling; currentPage is reset even when the pager does not exist
      // yet.
      pager.setCurrentItem(0, false);
    }
  }
}
