/*
 * Connects the fields of an OrderStatusView to views found by id under a root view: the status
 * text, progress bar, dividers and action buttons. Every lookup throws if the id is missing, and
 * the typed lookups also throw if the view has the wrong class. The buttons are bound as
 * ConstraintLayout containers rather than Button widgets. The fields are assigned directly, so
 * they cannot be private in OrderStatusView.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Класс, сгенерированный автоматически плагином Butter Knife
 * для связывания полей класса с идентификаторами View-компонент
 */
public final class OrderStatusView_ViewBinding implements Unbinder {
    /**
     * source is the view that holds every id below; all fields are set once, here.
     */
    public OrderStatusView_ViewBinding(OrderStatusView target, View source) {
        target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", ConstraintLayout.class);
        target.topDivider = Utils.findRequiredView(source, R.id.top_divider, "field 'topDivider'");
        target.bottomDivider = Utils.findRequiredView(source, R.id.bottom_divider, "field 'bottomDivider'");
        target.statusView = Utils.findRequiredViewAsType(source, R.id.order_status, "field 'statusView'", TextView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
        target.crewAvailable = Utils.findRequiredViewAsType(source, R.id.crew_available, "field 'crewAvailable'", ImageView.class);
        target.cancelButton = Utils.findRequiredViewAsType(source, R.id.order_cancel_button, "field 'cancelButton'", ConstraintLayout.class);
        target.driverCallButton = Utils.findRequiredViewAsType(source, R.id.driver_call_button, "field 'driverCallButton'", ConstraintLayout.class);
        target.accelerationButton = Utils.findRequiredViewAsType(source, R.id.acceleration_button, "field 'accelerationButton'", ConstraintLayout.class);
        target.chatButton = Utils.findRequiredViewAsType(source, R.id.chat_button, "field 'chatButton'", ConstraintLayout.class);
        // A TextView bound under the id msg_count.
        target.msgCount = Utils.findRequiredViewAsType(source, R.id.msg_count, "field 'msgCount'", TextView.class);
        target.clientComingButton = Utils.findRequiredViewAsType(source, R.id.client_coming_button, "field 'clientComingButton'", ConstraintLayout.class);
        // The ids guideline_0 and guideline_1 fill the guidelineStart and guidelineEnd fields.
        target.guidelineStart = Utils.findRequiredViewAsType(source, R.id.guideline_0, "field 'guidelineStart'", Guideline.class);
        target.guidelineEnd = Utils.findRequiredViewAsType(source, R.id.guideline_1, "field 'guidelineEnd'", Guideline.class);
        // The id tabs_large_sep fills largeDivider, and flap fills flapView.
        target.largeDivider = Utils.findRequiredView(source, R.id.tabs_large_sep, "field 'largeDivider'");
        target.flapView = Utils.findRequiredView(source, R.id.flap, "field 'flapView'");
    }

    /**
     * Empty body; the bound fields are not cleared when unbinding.
     */
    @Override
    public void unbind() {

    }
}
