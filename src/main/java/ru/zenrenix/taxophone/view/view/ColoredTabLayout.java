/*
 * Material TabLayout that builds its tabs from parallel arrays of titles, hints and icons and
 * recolours tab icons to mark them active or inactive. setupTabs appends one tab per index,
 * storing the hint as the tab's tag and tinting the icon in the disabled colour. setTabHighlighted
 * later switches a single tab's icon between the accent colour and the disabled colour.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;

public class ColoredTabLayout extends TabLayout {
    public ColoredTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColoredTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setupTabs(String[] titles, String[] hints, Drawable[] icons) {
        final int colorDisabled = ContextCompat.getColor(getContext(), R.color.disabled_marker_color);

        // If any array is null, no tabs are added; existing tabs are never removed, so a second
        // call appends another set.
        if (titles != null && hints != null && icons != null) {
            // Returns when any two lengths differ, so the loop never runs past the end of a
            // shorter array.
            if (titles.length != hints.length || hints.length != icons.length || icons.length != titles.length) {
                return;
            }

            for (int i = 0, l = titles.length; i < l; i++) {
                final TabLayout.Tab tab = newTab();
                tab.setText(titles[i]);
                // Callers read the hint back with Tab.getTag().
                tab.setTag(hints[i]);
                tab.setIcon(icons[i]);
                final Drawable tabIcon = tab.getIcon();
                if (tabIcon != null) {
                    // New tabs start tinted in the disabled color; setTabHighlighted turns them to the
                    // accent color later.
                    tabIcon.setColorFilter(colorDisabled, PorterDuff.Mode.SRC_IN);
                }

                addTab(tab);
            }
        }
    }

    public void setTabHighlighted(TabLayout.Tab tab, boolean active) {
        // A null tab, or a tab without an icon, is ignored.
        if (tab == null) return;


        final int color = ContextCompat.getColor(getContext(), active ? R.color.accent : R.color.disabled_marker_color);
        final Drawable tabIcon = tab.getIcon();

        if (tabIcon == null) {
            return;
        }

        tabIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
