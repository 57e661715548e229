/*
 * Supplies one detail fragment per crew type to a view pager, reusing a fragment already created
 * for a type with the same id instead of building another. Created fragments are kept in a list
 * that only grows.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.fragments.CrewGroupDetailFragment;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

public class CrewTypePagerAdapter extends FragmentPagerAdapter {

    private List<CrewType> crewTypes;
    private List<CrewGroupDetailFragment> fragments = new ArrayList<>();


    /**
     * Linear search by crew type id. Returns null when nothing matches or when the type is null.
     */
    private CrewGroupDetailFragment findFragment(CrewType crewType) {
        CrewGroupDetailFragment f = null;

        if (fragments != null && crewType != null) {
            for (CrewGroupDetailFragment fragment : fragments) {
                if (fragment != null && fragment.getCrewType() != null && fragment.getCrewType().getId().equals(crewType.getId())) {
                    f = fragment;
                    break;
                }
            }
        }

        return f;
    }

    public CrewTypePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int getCount() {
        if (crewTypes != null) {
            return crewTypes.size();
        }

        return 0;
    }

    @Override
    public Fragment getItem(int position) {
        CrewType crewType = crewTypes.get(position);
        CrewGroupDetailFragment f = findFragment(crewType);

        if (f != null) {
            return f;
        }

        f = CrewGroupDetailFragment.newInstance(crewType);
        fragments.add(f);

        return f;
    }

    /**
     * Only replaces the list; nothing here notifies the pager. getItem relies on this list holding
     * the position it is asked for.
     */
    public void setCrewTypes(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes;
    }

}
