/*
 * Base for a view that hosts a ViewPager of crew-type pages backed by fragments. initView inflates
 * the layout into this view, builds the adapter from the hosting activity's support fragment
 * manager, then wires the pager so that currentPage follows the user's swipes. The tab indicator,
 * the step listener and the selected crew type are only stored by their setters, for subclasses to
 * use.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.adapters.CrewTypePagerAdapter;
import ru.zenrenix.taxophone.view.view.order.model.OrderEditStep;

public abstract class BaseCrewGroupDetailInfoPagerView extends BaseView {

    /**
     * Callback through which a subclass reports a chosen order-edit step or a request to close the
     * view.
     */
    public interface PagerListener {
        void onStepSelected(OrderEditStep step);

        void onClose();
    }

    protected TabLayout indicator;
    protected ViewPager pager;
    protected CrewTypePagerAdapter adapter;
    protected CrewType selectedCrewType;
    /**
     * Index of the page last selected; it stays at 0 until the pager reports a selection.
     */
    protected int currentPage;
    protected PagerListener listener;

    public BaseCrewGroupDetailInfoPagerView(Context context) {
        super(context);
    }

    public BaseCrewGroupDetailInfoPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseCrewGroupDetailInfoPagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The adapter must be built before initPager, because initPager hands the adapter field to the
     * pager; pager and adapter stay null until this runs.
     */
    protected void initView() {
        pager = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_crew_group_detail_info_pager_view, this, true)
                .findViewById(R.id.pager);

        initAdapter();
        initPager();
    }

    protected void initAdapter() {
        // The adapter needs a FragmentManager, so it is built only when the context is an
        // AppCompatActivity; otherwise adapter stays null and the pager gets no adapter.
        if (getContext() instanceof AppCompatActivity) {
            FragmentActivity activity = (AppCompatActivity) getContext();
            adapter = new CrewTypePagerAdapter(activity.getSupportFragmentManager());
        }
    }

    protected void initPager() {
        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int state) { }

            @Override
            public void onPageSelected(int position) {
                BaseCrewGroupDetailInfoPagerView.this.currentPage = position;
            }
        };

        pager.addOnPageChangeListener(pageListener);
        pager.setAdapter(adapter);
    }

    public void setIndicator(TabLayout indicator) {
        this.indicator = indicator;
    }

    public void setListener(PagerListener listener) {
        this.listener = listener;
    }

    public void setSelectedCrewType(CrewType selectedCrewType) {
        this.selectedCrewType = selectedCrewType;
    }
}
