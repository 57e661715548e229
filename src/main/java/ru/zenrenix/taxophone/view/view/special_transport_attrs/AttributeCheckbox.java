/*
 * Hosts the checkbox attribute layout as a custom view. Every constructor runs initView, so the
 * layout is inflated whether the view is built in code or from XML.
 */
package ru.zenrenix.taxophone.view.view.special_transport_attrs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class AttributeCheckbox extends BaseView {

    public AttributeCheckbox(Context context) {
        super(context);
        initView();
    }

    public AttributeCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AttributeCheckbox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflates with attachToRoot true, so the layout's views become children of this view and
        // no extra addView call is needed.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_attribute_checkbox, this, true);
    }

    @Override
    public void refresh() {

    }
}
