/*
 * Connects the fields of an OrderDetailView to the child views found by id under a given root
 * view. Every lookup uses Butter Knife's findRequiredView, which throws IllegalStateException if
 * the id is missing. The message then includes the field description passed as the third argument.
 * The AsType variant also casts to the given class and throws if the found view is of another
 * type. Because the constructor writes the fields directly, they must not be private in
 * OrderDetailView.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;

/**
 * Класс, сгенерированный автоматически плагином Butter Knife
 * для связывания полей класса с идентификаторами View-компонент
 */
public final class OrderDetailView_ViewBinding implements Unbinder {
    /**
     * The lookups run in the constructor, so the target's fields are filled as soon as this object
     * is created. source is the view searched for every id; it is usually the inflated root of the
     * target.
     */
    public OrderDetailView_ViewBinding(OrderDetailView target, View source) {
        target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", ConstraintLayout.class);
        target.trackTitleTextView = Utils.findRequiredViewAsType(source, R.id.track_title, "field 'trackTitleTextView'", TextView.class);
        target.trackEditImageView = Utils.findRequiredViewAsType(source, R.id.track_edit_icon, "field 'trackEditImageView'", ImageView.class);
        // Fields bound with findRequiredView stay plain Views, so any view type with that id fits.
        // These are the tap areas and dividers.
        target.trackClickable = Utils.findRequiredView(source, R.id.track_clickable, "field 'trackClickable'");
        target.ordersAddressView = Utils.findRequiredViewAsType(source, R.id.address_view, "field 'ordersAddressView'", OrdersHistoryAddressView.class);
        target.tariffTitleTextView = Utils.findRequiredViewAsType(source, R.id.tariff_title, "field 'tariffTitleTextView'", TextView.class);
        target.tariffEditImageView = Utils.findRequiredViewAsType(source, R.id.tariff_edit_icon, "field 'tariffEditImageView'", ImageView.class);
        target.tariffClickable = Utils.findRequiredView(source, R.id.tariff_clickable, "field 'tariffClickable'");
        target.tariffNameTextView = Utils.findRequiredViewAsType(source, R.id.tariff_name, "field 'tariffNameTextView'", TextView.class);
        target.orderCostTextView = Utils.findRequiredViewAsType(source, R.id.order_cost, "field 'orderCostTextView'", TextView.class);
        target.paymentTitleTextView = Utils.findRequiredViewAsType(source, R.id.payment_title, "field 'paymentTitleTextView'", TextView.class);
        target.paymentFirstLineTextView = Utils.findRequiredViewAsType(source, R.id.payment_0_line_title, "field 'paymentFirstLineTextView'", TextView.class);
        target.paymentSecondLineTextView = Utils.findRequiredViewAsType(source, R.id.payment_1_line_title, "field 'paymentSecondLineTextView'", TextView.class);
        target.paymentThirdLineTextView = Utils.findRequiredViewAsType(source, R.id.payment_2_line_title, "field 'paymentThirdLineTextView'", TextView.class);
        target.paymentFirstValueTextView = Utils.findRequiredViewAsType(source, R.id.payment_0_line_value, "field 'paymentFirstValueTextView'", TextView.class);
        target.paymentSecondValueTextView = Utils.findRequiredViewAsType(source, R.id.payment_1_line_value, "field 'paymentSecondValueTextView'", TextView.class);
        target.paymentThirdValueTextView = Utils.findRequiredViewAsType(source, R.id.payment_2_line_value, "field 'paymentThirdValueTextView'", TextView.class);
        target.paymentIcon = Utils.findRequiredViewAsType(source, R.id.payment_edit_icon, "field 'paymentIcon'", ImageView.class);
        target.paymentDivider = Utils.findRequiredView(source, R.id.payment_divider, "field 'paymentDivider'");
        target.requirementsTitleTextView = Utils.findRequiredViewAsType(source, R.id.requirements_title, "field 'requirementsTitleTextView'", TextView.class);
        target.requirementsEditImageView = Utils.findRequiredViewAsType(source, R.id.requirements_icon, "field 'requirementsEditImageView'", ImageView.class);
        // A LinearLayout, so the target can add a row for each requirement.
        target.requirementsLayout = Utils.findRequiredViewAsType(source, R.id.order_requirements, "field 'requirementsLayout'", LinearLayout.class);
        target.requirementsDivider = Utils.findRequiredView(source, R.id.requirements_divider, "field 'requirementsDivider'");
        target.requirementsClickable = Utils.findRequiredView(source, R.id.requirements_clickable, "field 'requirementsClickable'");
        // The pre-order section has a title, an edit icon and a date-time text, but no separate
        // clickable area or divider.
        target.preOrderTitleTextView = Utils.findRequiredViewAsType(source, R.id.pre_order_title, "field 'preOrderTitleTextView'", TextView.class);
        target.preOrderTimeEditImageView = Utils.findRequiredViewAsType(source, R.id.pre_order_edit_icon, "field 'preOrderTimeEditImageView'", ImageView.class);
        target.preOrderDateTimeTextView = Utils.findRequiredViewAsType(source, R.id.pre_order_date_time, "field 'preOrderDateTimeTextView'", TextView.class);
        target.commentTitleTextView = Utils.findRequiredViewAsType(source, R.id.comment_title, "field 'commentTitleTextView'", TextView.class);
        target.commentEditImageView = Utils.findRequiredViewAsType(source, R.id.comment_edit_icon, "field 'commentEditImageView'", ImageView.class);
        target.commentContentTextView = Utils.findRequiredViewAsType(source, R.id.comment_content, "field 'commentContentTextView'", TextView.class);
        target.commentClickable = Utils.findRequiredView(source, R.id.comment_clickable, "field 'commentClickable'");
        target.commentDivider = Utils.findRequiredView(source, R.id.comment_divider, "field 'commentDivider'");
        target.phoneTitleTextView = Utils.findRequiredViewAsType(source, R.id.phone_title, "field 'phoneTitleTextView'", TextView.class);
        target.phoneEditImageView = Utils.findRequiredViewAsType(source, R.id.phone_edit_icon, "field 'phoneEditImageView'", ImageView.class);
        target.phoneContentTextView = Utils.findRequiredViewAsType(source, R.id.phone_content, "field 'phoneContentTextView'", TextView.class);
        target.phoneClickable = Utils.findRequiredView(source, R.id.phone_clickable, "field 'phoneClickable'");
        target.phoneDivider = Utils.findRequiredView(source, R.id.phone_divider, "field 'phoneDivider'");
    }

    /**
     * The body is empty, so the target keeps its view references after unbind is called.
     */
    @Override
    public void unbind() {

    }
}
