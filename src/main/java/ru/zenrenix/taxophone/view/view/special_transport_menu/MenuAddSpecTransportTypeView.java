/*
 * Pages through crew types and, when asked, registers the special type on the current page with
 * SpecialTransportManager. It relies on state from its base class: pager, adapter, indicator,
 * listener, currentPage and selectedCrewType. refresh records the pager position and reloads the
 * tabs. resetSelection then uses that position to add the crew and mark the manager busy, and
 * finally clears the position. Because of this order, resetSelection does nothing until refresh
 * has run again.
 */
package ru.zenrenix.taxophone.view.view.special_transport_menu;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.base.BaseCrewGroupDetailInfoPagerView;
import ru.zenrenix.taxophone.view.view.order.model.OrderEditStep;

public class MenuAddSpecTransportTypeView extends BaseCrewGroupDetailInfoPagerView {

    public MenuAddSpecTransportTypeView(Context context) {
        super(context);
        initView();
    }

    public MenuAddSpecTransportTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MenuAddSpecTransportTypeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void selectCrewType() {
        // Reads the same getTypes(false) list that refreshTabs hands to the adapter, so
        // currentPage indexes the type shown on that page.
        List<CrewType> types = CrewTypeManager.getInstance().getTypes(false);
        // A null list or a page past the end clears the selection, as does a type that is not
        // special.
        if (types != null && currentPage < types.size()) {
            CrewType crewType = types.get(currentPage);
            if (crewType != null && crewType.isSpecial()) {
                selectedCrewType = crewType;
                return;
            }
        }
        selectedCrewType = null;
    }

    private void refreshTabs() {
        List<CrewType> crewTypeList = CrewTypeManager.getInstance().getTypes(false);
        // With no list the adapter keeps its old types and the indicator is not rebound.
        if (crewTypeList == null) {
            return;
        }
        adapter.setCrewTypes(crewTypeList);
        if (indicator != null) {
            indicator.setupWithViewPager(pager, true);
        }
        adapter.notifyDataSetChanged();
    }

    public void resetSelection() {
        // A negative page, such as the -1 written below, skips registering any crew.
        if (currentPage >= 0) {
            selectCrewType();
            if (selectedCrewType != null) {
                SpecialTransportManager.getInstance().addCrew(selectedCrewType.getId());
                SpecialTransportManager.getInstance().setBusy(true);
            }
        }
        // The selection and page are cleared even after a successful add, so a repeated call
        // cannot add the same crew twice.
        selectedCrewType = null;
        currentPage = -1;
    }

    @Override
    public void refresh() {
        // The page is captured here so that a later resetSelection knows which type was showing.
        currentPage = pager.getCurrentItem();
        selectedCrewType = null;
        refreshTabs();
    }

    /**
     * Returns true only when the back press was consumed by sending the listener back to the
     * available special transport step.
     */
    public boolean handleBack() {
        if (listener != null && isOpened()) {
            listener.onStepSelected(OrderEditStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            return true;
        }
        return false;
    }

}
