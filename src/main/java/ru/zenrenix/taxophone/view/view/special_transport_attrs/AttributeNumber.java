/*
 * Hosts the numeric attribute layout as a custom view and styles its minus and plus controls after
 * inflation. Every constructor runs initView, so the controls are styled however the view is
 * created.
 */
package ru.zenrenix.taxophone.view.view.special_transport_attrs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class AttributeNumber extends BaseView {

    public AttributeNumber(Context context) {
        super(context);
        initView();
    }

    public AttributeNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AttributeNumber(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.layout_attribute_number, this, true);

        // Both lookups need the inflated layout, so they must follow the inflate call.
        View counterMinus = rootView.findViewById(R.id.value_minus);
        // The background is a state list built from the icon and the two accent colours; the plus
        // control below gets the same treatment with its own icon.
        counterMinus.setBackground(ResourceUtils.getStateListDrawable(R.drawable.ic_sub_value, R.color.accent, R.color.accent_darken));

        View counterPlus = rootView.findViewById(R.id.value_plus);
        counterPlus.setBackground(ResourceUtils.getStateListDrawable(R.drawable.ic_add_value, R.color.accent, R.color.accent_darken));
    }

    @Override
    public void refresh() {

    }
}
