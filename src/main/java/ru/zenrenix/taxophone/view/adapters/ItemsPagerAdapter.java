/*
 * Supplies the pages of a guide pager, one ImageFragment per guide screen, creating each page's
 * fragment from its position when the pager asks for it.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import ru.zenrenix.taxophone.guide.GuideManager;
import ru.zenrenix.taxophone.fragments.ImageFragment;

public class ItemsPagerAdapter extends FragmentPagerAdapter {
    private int pageCount;

    public ItemsPagerAdapter(FragmentManager fm) {
        super(fm);
        // The count is read once here, so guide screens added later get no page.
        this.pageCount = GuideManager.getInstance().getGuideScreens().size();
    }

    @Override
    public int getCount() {
        return this.pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        return ImageFragment.newGuideInstance(position);
    }
}
