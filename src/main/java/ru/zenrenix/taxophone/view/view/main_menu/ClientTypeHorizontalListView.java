/*
 * Shows ClientManager's clients in a horizontal RecyclerView and lets the user pick one once
 * selectable is on. Construction inflates the layout, builds the adapter, attaches a layout
 * manager and subscribes to the manager's client subject. Each emission, handled on the main
 * thread, calls refresh, which reloads the items and scrolls to the current client. A click
 * selects that client, resets crew type sorting and tells the listener, and touch down and up on
 * the list are forwarded to it as well. Only unsubscribeClients disposes the subscription.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.view.adapters.ClientTypeAdapter;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class ClientTypeHorizontalListView extends BaseView {

  /** Список */
  private RecyclerView recycler;
  /** Адаптер списка */
  private ClientTypeAdapter adapter;
  /** Слушатель нажатий на элемент списка */
  private ClientTypeListener listener;
  /** Обслуживающие организации можно выбрать */
  private boolean selectable;
  /** Подписка на клиенты */
  private io.reactivex.disposables.Disposable subscription;

  public ClientTypeHorizontalListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public ClientTypeHorizontalListView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView();
  }

  @SuppressLint("ClickableViewAccessibility")
  private void initView() {
    LayoutInflater.from(getContext()).inflate(R.layout.layout_client_type_horizontal_list_view, this, true);

    recycler = this.findViewById(R.id.recycler);
    recycler.addOnItemTouchListener(getOnItemTouchListener());

    // The adapter must exist before initLayoutManager hands the adapter field to the recycler;
    // swapping these two calls would attach null.
    initAdapter();
    initLayoutManager();
    subscribeToClients();
  }

  /**
   * Инициализирует менеджер списка
   */
  private void initLayoutManager() {
    CustomLayoutManager layoutManager = new CustomLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
    recycler.setLayoutManager(layoutManager);
    recycler.setAdapter(adapter);
  }

  /**
   * Инициализирует адаптер списка и обрабатывает действия пользователя
   */
  private void initAdapter() {
    adapter = new ClientTypeAdapter();

    // кладем в адаптер список клиентов
    ClientManager manager = ClientManager.getInstance();
    adapter.setItems(manager.getClients());
    adapter.setOnItemClickListener(position -> onClientClick(manager, position));
  }

  /** Листенер для перехвата событий на листе */
  private RecyclerView.SimpleOnItemTouchListener getOnItemTouchListener() {
    return new RecyclerView.SimpleOnItemTouchListener() {
      @Override
      public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getAction()) {
          case MotionEvent.ACTION_DOWN:
            if (listener != null) {
              listener.onTouchDown();
            }
            break;
          case MotionEvent.ACTION_UP:
            if (listener != null) {
              listener.onTouchUp();
            }
            break;
        }
        // Returning the base result, which is false for SimpleOnItemTouchListener, means the
        // gesture is only observed and the list still scrolls; actions other than down and up are
        // ignored.
        return super.onInterceptTouchEvent(rv, e);
      }
    };
  }

  /** Возвращает позицию выбранного клиента */
  private int getPositionOfSelectedClientInfo() {
    // Falls back to position 0 when there are no clients, no current client or no match; null
    // entries are skipped and equals decides the match, so with clients [A, null, B] and B current
    // it returns 2.
    List<ClientInfo> clients = ClientManager.getInstance().getClients();
    if (clients == null) {
      return 0;
    }

    ClientInfo selectedClient = ClientManager.getInstance().getCurrentClient();
    if (selectedClient == null) {
      return 0;
    }

    int numClients = clients.size();
    for (int i = 0; i < numClients; i++) {
      ClientInfo info = clients.get(i);
      if (info == null) {
        continue;
      }

      if (info.equals(selectedClient)) {
        return i;
      }
    }

    return 0;
  }

  /**
   * Действия при выборе обслуживающей организации
   *
   * @param clientManager менеджер клиентов
   * @param pos позиция выбранного клиента в списке
   */
  private void onClientClick(ClientManager clientManager, int pos) {
    // Taps do nothing until setSelectable(true), as the field starts false.
    if (!selectable) {
      return;
    }

    // Any accepted tap marks the user as logged in, even when the entry at that position turns out
    // to be null.
    AuthRepository.getInstance().setLoggedIn(true);

    ClientInfo client = clientManager.getClients().get(pos);

    if (client != null) {
      clientManager.selectClient(client);

      CrewTypeManager.getInstance().setUserSelected(true);
      CrewTypeManager.getInstance().clearSorted();

      // Redraws every row, then scrolls to the index recomputed from the manager's current client
      // rather than reusing pos.
      adapter.notifyDataSetChanged();

      int pos2 = getPositionOfSelectedClientInfo();
      recycler.smoothScrollToPosition(pos2);
      if (listener != null) {
        listener.onItemSelected();
      }
    }
  }

  /** Обработки обновленных данных клиента */
  private void onClientsLoaded(ClientInfo clientInfo) throws Exception {
    // The emitted value is not used; any emission triggers a full reload from ClientManager.
    refresh();
  }

  private void subscribeToClients() {
    subscription =
        ClientManager.getInstance()
            .getClientSubject()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ClientTypeHorizontalListView.this::onClientsLoaded, throwable -> Logger.getInstance().logException(throwable));
  }

  /** Обновляет список доступных организаций */
  @Override
  public void refresh() {
    adapter.setItems(ClientManager.getInstance().getClients());
    adapter.notifyDataSetChanged();

    int pos = getPositionOfSelectedClientInfo();
    recycler.smoothScrollToPosition(pos);
  }

  /** Отписывается от обновлений клиентов */
  public void unsubscribeClients() {
    // Repeated calls do nothing once the subscription has been disposed and nulled.
    if (subscription != null && !subscription.isDisposed()) {
      subscription.dispose();
      subscription = null;
    }
  }

  public void setListener(ClientTypeListener listener) {
    this.listener = listener;
  }

  public void setSelectable(boolean selectable) {
    this.selectable = selectable;
  }

  public interface ClientTypeListener {
    void onTouchDown();

    void onTouchUp();

    void onItemSelected();
  }
}
