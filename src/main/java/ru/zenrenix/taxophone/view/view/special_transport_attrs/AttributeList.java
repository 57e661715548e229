/*
 * Hosts the list attribute layout as a custom view and gives its arrow image a drawable after
 * inflation. Every constructor runs initView, so the setup happens however the view is created.
 */
package ru.zenrenix.taxophone.view.view.special_transport_attrs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class AttributeList extends BaseView {

    public AttributeList(Context context) {
        super(context);
        initView();
    }

    public AttributeList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AttributeList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.layout_attribute_list, this, true);

        // The lookup only works after the inflate above has attached the layout, because the arrow
        // lives inside it.
        ImageView arrowImageView = rootView.findViewById(R.id.layout_attr_arrow);
        // The drawable is loaded through ResourceUtils rather than read from the layout.
        arrowImageView.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_attrs_more));
    }

    @Override
    public void refresh() {

    }
}
