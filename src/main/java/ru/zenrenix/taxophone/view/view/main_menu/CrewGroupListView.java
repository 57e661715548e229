/*
 * Lists the crew types that CrewTypeManager returns for one super group and selects a type when
 * its row is tapped. The super group either comes from setSuperGroup or, while still null, is
 * taken as the neighbor of the currently selected type. The adapter gets its items only in
 * refresh, so the list stays empty until refresh runs. A tap selects the type in CrewTypeManager,
 * redraws the rows and notifies the listener, and back presses go to the listener while the view
 * is active.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.adapters.CrewTypeAdapter2;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/** Список групп экипажей в окружении */
public class CrewGroupListView extends BaseView {

  /** Список */
  private RecyclerView recycler;
  /** Адаптер списка */
  private CrewTypeAdapter2 adapter;
  /** Слушатель действий с элементом */
  private CrewGroupListListener listener;
  /** Надгруппа окружений */
  private CrewType superGroup;

  public CrewGroupListView(Context context) {
    super(context);
    initViews();
  }

  public CrewGroupListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public CrewGroupListView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  /** Инициализирует блоки интерфейса */
  private void initViews() {
    View rootView =
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_type_list_view, this, true);

    // The recycler is bound first because initDivider and initLayoutManager use it, and the
    // adapter is built before initLayoutManager attaches it.
    bindRecycler(rootView);
    loadSuperGroup();
    initDivider();
    initAdapter();
    initLayoutManager();
  }

  /** Инициализирует адаптер списка */
  private void initAdapter() {
    adapter = new CrewTypeAdapter2(getContext());
    adapter.setOnItemClickListener(this::onGroupClick);
  }

  /** Инициализирует разделитель */
  private void initDivider() {
    DividerItemDecoration dividerItemDecoration =
        new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
    Drawable horizontalDivider = ContextCompat.getDrawable(getContext(), R.drawable.attrs_divider);
    // When the divider drawable cannot be loaded, no divider decoration is added at all.
    if (horizontalDivider != null) {
      dividerItemDecoration.setDrawable(horizontalDivider);
      recycler.addItemDecoration(dividerItemDecoration);
    }
  }

  /** Настраивает менеджер списка */
  private void initLayoutManager() {
    recycler.setAdapter(adapter);
    recycler.setLayoutManager(new LinearLayoutManager(getContext()));
  }

  /** Формируем список групп */
  private List<CrewType> getUsualGroups() {
    if (superGroup != null) {
      return CrewTypeManager.getInstance().getTypesFor(superGroup);
    }

    // Returns an empty list when no super group is known, so refresh clears the rows and
    // onGroupClick ignores every tap.
    return new ArrayList<>();
  }

  /** Загружает надгруппу к которой относится текущая группа */
  private void loadSuperGroup() {
    // A super group that is already set, including one passed to setSuperGroup, is never replaced
    // here.
    if (superGroup == null) {
      CrewType crewType = CrewTypeManager.getInstance().getSelectedType();
      if (crewType != null) {
        superGroup = CrewTypeManager.getInstance().getNeighbor(crewType);
      }
    }
  }

  /** Находит список на разметке */
  private void bindRecycler(View rootView) {
    recycler = rootView.findViewById(R.id.recycler);
  }

  /** Обрабатывает нажатие на элемент - тип окружения */
  private void onGroupClick(int position) {
    List<CrewType> groups = getUsualGroups();
    // The list is fetched again on each tap; with three groups, position 3 passes 3 > 2 and is
    // ignored.
    if (position > groups.size() - 1) {
      return;
    }

    CrewType type = groups.get(position);
    if (type != null) {
      CrewTypeManager.getInstance().selectCrewType(type);
      adapter.notifyDataSetChanged();

      // сообщаем внешнему виджету об изменении текущего окружения
      if (listener != null) {
        listener.onGroupSelected();
      }
    }
  }

  /** Загружает список доступных групп */
  @Override
  public void refresh() {
    loadSuperGroup();
    adapter.setCrewTypes(getUsualGroups());
    // Each reload starts at the top of the list.
    recycler.scrollToPosition(0);
  }

  public boolean handleBack() {
    if (listener != null && isViewActive()) {
      listener.onBack();
      return true;
    }

    return false;
  }

  public void setListener(CrewGroupListListener listener) {
    this.listener = listener;
  }

  public void setSuperGroup(CrewType superGroup) {
    // Takes effect on the next refresh, which keeps this value because loadSuperGroup only fills
    // in a null one.
    this.superGroup = superGroup;
  }

  /** Обработчик действий с элементом */
  public interface CrewGroupListListener {
    void onBack();

    void onGroupSelected();
  }
}
