/*
 * Gives a view pager one selected-crew info fragment per special transport order, built from the
 * order's id. Every getItem call creates a new fragment and appends it to a list that callers can
 * read and clear.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.fragments.SelectedCrewInfoFragment;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;

public class SpecialTransportPagerAdapter extends FragmentPagerAdapter {
    private List<SpecialTransportOrder> models;
    private List<SelectedCrewInfoFragment> fragments = new ArrayList<>();

    public SpecialTransportPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // setModels must be called before the pager asks for a count, since models is used without
        // a null check.
        return models.size();
    }

    @Override
    public Fragment getItem(int position) {
        SelectedCrewInfoFragment fragment = SelectedCrewInfoFragment.newInstance(
                models.get(position).getOrderId()
        );
        fragments.add(fragment);

        return fragment;
    }

    public void clearFragments() {
        fragments.clear();
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<SelectedCrewInfoFragment> getFragments() {
        return fragments;
    }

    public void setModels(List<SpecialTransportOrder> models) {
        this.models = models;
    }
}
