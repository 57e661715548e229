/*
 * Hosts the text attribute layout as a custom view. Every constructor runs initView, so the layout
 * is inflated however the view is created.
 */
package ru.zenrenix.taxophone.view.view.special_transport_attrs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class AttributeText extends BaseView {

    public AttributeText(Context context) {
        super(context);
        initView();
    }

    public AttributeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AttributeText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Attaches the inflated layout directly to this view, which then acts as its parent.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_attribute_text, this, true);
    }

    @Override
    public void refresh() {

    }
}
