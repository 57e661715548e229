package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import io.reactivex.subjects.PublishSubject;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.view.adapters.FastMenuPagerAdapter;
import ru.zenrenix.taxophone.view.adapters.FullMenuPagerAdapter;
import ru.zenrenix.taxophone.view.adapters.MenuPagerAdapter;
import ru.zenrenix.taxophone.view.view.SmoothScrollableViewPager;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Вью, содержащее ViewPager и обрабатывающее его основные события
 */
public class MainMenuPagerView extends BaseView {

    /**
     * Режим работы Pager View
     */
    public enum WorkMode {
        /**
         * Быстрый режим
         */
        FAST,

        /**
         * Полный режим
         */
        FULL
    }

    /**
     * Имплементировав данный интерфейс, можно получать информацию о событиях ViewPager
     */
    public interface PagerListener {

        /**
         * Вызывается после выбора страницы, когда события страниц не поступали 100 мс
         *
         * @param page текущая страница
         */
        void onPageSelected(int page);

        void onMainBack();
    }

    private SmoothScrollableViewPager pager;
    private MenuPagerAdapter pagerAdapter;
    private PublishSubject<Integer> pageSubject;
    private MenuSelectPaymentOptionsView.PaymentOptionsListener paymentOptionsListener;
    private MenuSelectPreOrderView.PreOrderChangeListener preOrderListener;
    private MenuSelectRequirementsListView.RequirementsListener requirementsListener;
    private MenuRequirementsAndPreOrderTimeView.RequirementsTabListener requirementsListListener;
    private PagerListener pagerListener;
    private WorkMode workMode;
    private io.reactivex.disposables.Disposable disposable;
    private boolean adapterStale;

    public MainMenuPagerView(Context context) {
        super(context);
        pageSubject = PublishSubject.create();
        initView();
    }

    public MainMenuPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pageSubject = PublishSubject.create();
        initView();
    }

    public MainMenuPagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pageSubject = PublishSubject.create();
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_pager, this, true);
        pager = view.findViewById(R.id.menu_pager);

        subscribeToPageEvents();
    }

    /**
     * Инициализирует пейджер адаптер, если он еще не был инициализирован или помечен как устаревший
     */
    private void updatePagerAdapter() {
        // workMode must be set before this runs, which is why onShow checks it for null. Any mode
        // other than FULL gets the fast adapter.
        switch (workMode) {
            case FULL:
                // The adapter is rebuilt only when its type does not match the mode or it was
                // marked stale. Repeated showings reuse the same pages. A rebuilt adapter picks up
                // any listeners set since the last build.
                if (!(pagerAdapter instanceof FullMenuPagerAdapter) || adapterStale) {
                    pagerAdapter = new FullMenuPagerAdapter(getContext(),
                            paymentOptionsListener,
                            requirementsListener,
                            preOrderListener);
                    pager.setAdapter(pagerAdapter);
                    // The stale flag is cleared only after the new adapter is attached, so a mark
                    // set earlier triggers exactly one rebuild.
                    adapterStale = false;
                }
                break;
            default:
                if (!(pagerAdapter instanceof FastMenuPagerAdapter) || adapterStale) {
                    pagerAdapter = new FastMenuPagerAdapter(getContext(),
                            paymentOptionsListener,
                            requirementsListListener);
                    pager.setAdapter(pagerAdapter);
                    adapterStale = false;
                }
                break;
        }

        // Pages are refreshed on every call, including when the existing adapter is kept.
        pagerAdapter.updatePages();
        pager.addOnPageChangeListener(getFastPageChangeListener());
    }

    /**
     * Листенер быстрого перелистывания страниц
     *
     * @return листенер быстрого перелистывания
     */
    private ViewPager.OnPageChangeListener getFastPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageSelected(int position) {
                // Передаём номер страницы в сабжект
                pageSubject.onNext(position);
            }
        };
    }

    /**
     * Событие выбора страницы
     *
     * @param page страница
     * @throws Exception исключение
     */
    private void dispatchPageSelected(Integer page) throws Exception {
        if (pagerListener != null) {
            pagerListener.onPageSelected(page);
        }
    }

    /**
     * Подписываемся на событие прокрутки страниц
     */
    private void subscribeToPageEvents() {
        // The subscription is made once per view, from initView, and is disposed in destroy. The
        // 100 ms value matches the delay described for PagerListener.onPageSelected.
        disposable = pageSubject
                .debounce(100L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::dispatchPageSelected)
                .subscribe();
    }

    //region Public

    @Override
    public void onShow() {
        // Until setWorkMode is called, no adapter is created. refreshPages, destroy, onStart,
        // onResume, releasePages and setSelectedPage all use the adapter, so they require an
        // earlier onShow with a mode set.
        if (workMode != null) {
            updatePagerAdapter();
        }
    }

    public void refreshPages() {
        pagerAdapter.pauseCurrentPage();
    }

    /**
     * Возвращает адаптер вью пейджера
     *
     * @return адаптер
     */
    public MenuPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    /**
     * Обрабатывает нажатие кнопки назад в текущем view
     *
     * @return если true, то событие нажатия на кнопку назад полностью обрабатывается дочерним view
     */
    public boolean handleBackPressed() {
        // Back is consumed only when a listener is set and the view is active. Otherwise false
        // lets the caller handle it.
        if (pagerListener != null && isActive()) {
            pagerListener.onMainBack();
            return true;
        }

        return false;
    }

    public void destroy() {
        pagerAdapter.destroyViews();

        // Отписываемся от событий вьюпейджера
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Помечает текущий адаптер как устаревший, чтобы при следующем показе пересоздавался адаптер
     */
    public void markAdapterStale() {
        // This only sets a flag. The rebuild happens on the next onShow with a mode set.
        adapterStale = true;
    }

    public void onStart() {
        pagerAdapter.onShow();
    }

    public void onResume() {
        pagerAdapter.resumeCurrentPage();
    }

    /**
     * Возобновляет пейджеры
     */
    public void releasePages() {
        pagerAdapter.resumeCurrentPage();
    }

    /**
     * Устанавливает листенер PagerView
     *
     * @param listener листенер
     */
    public void setListener(PagerListener listener) {
        pagerListener = listener;
    }

    /**
     * Устанавливает листенер контрола выбора способа оплаты
     *
     * @param listener листенер
     */
    public void setPaymentOptionsListener(MenuSelectPaymentOptionsView.PaymentOptionsListener listener) {
        paymentOptionsListener = listener;
    }

    /**
     * Устанавливает листенер контрола выбора предварительного заказа
     *
     * @param listener листенер
     */
    public void setPreOrderListener(MenuSelectPreOrderView.PreOrderChangeListener listener) {
        preOrderListener = listener;
    }

    /**
     * Устаналивает листенер табов предварительного заказа и требований к заказу
     *
     * @param listener листенер
     */
    public void setRequirementsListListener(MenuRequirementsAndPreOrderTimeView.RequirementsTabListener listener) {
        requirementsListListener = listener;
    }

    /**
     * Устанавливает листенер контрола требований к заказу
     *
     * @param listener листенер
     */
    public void setRequirementsListener(MenuSelectRequirementsListView.RequirementsListener listener) {
        requirementsListener = listener;
    }

    /**
     * Устанавливает листенер табов предварительного заказа и требований к заказу
     *
     * @param listener листенер
     */
    public void setRequirementsPreOrderListener(MenuRequirementsAndPreOrderTimeView.RequirementsTabListener listener) {
        // This writes the same field as setRequirementsListListener. Only the fast adapter
        // receives it.
        requirementsListListener = listener;
    }

    /**
     * Устанавливает скроолируемость Pager View.
     *
     * @param scrollable true, если Pager должен быть скроллируемым
     */
    public void setScrollable(boolean scrollable) {
        // The pager is changed only when the value actually differs.
        if (pager.isScrollable() != scrollable) {
            pager.setScrollable(scrollable);
        }
    }

    /**
     * Устанавливает видимую страницу Pager View
     */
    public void setSelectedPage(int index) {
        // For auto-created orders, the allowed index range is currentPosition to paymentPosition
        // inclusive. Otherwise sound must be on, and the range is paymentPosition to pageCount
        // inclusive. For example, with paymentPosition 2 and pageCount 4, indexes 2 to 4 pass.
        // Out-of-range requests are silently ignored.
        if (OrderManager.getInstance().isAutoCreated()) {
            if (index < pagerAdapter.currentPosition || index > pagerAdapter.paymentPosition) {
                return;
            }
        } else {
            if (!OrderManager.getInstance().isSoundOn()) {
                return;
            }
            if (index < pagerAdapter.paymentPosition || index > pagerAdapter.pageCount) {
                return;
            }
        }
        pager.setCurrentItem(index);
    }

    /**
     * Устанавливает режим работы
     *
     * @param workMode режим
     */
    public void setWorkMode(WorkMode workMode) {
        // This does not rebuild the adapter. The new mode applies on the next onShow.
        this.workMode = workMode;
    }

    //endregion

    /**
     * Builds the pages again: the adapter is marked stale and recreated for the current mode.
     */
    public void reloadPages() {
        markAdapterStale();
        onShow();
    }

    public void refreshState() {
        refreshPages();
    }

    public void showRequirementsPage() {
        setSelectedPage(pagerAdapter.requirementPosition);
    }

    public void showPreOrderPage() {
        setSelectedPage(pagerAdapter.preOrderPosition);
    }
}
