package ru.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.view.activities.SelectLangActivity;

/** Adding a comment to the order (MenuCommentView on the main screen's menu). */
@RunWith(RobolectricTestRunner.class)
public class MenuCommentViewTest {

    @Test
    public void commentIsShownTypedTrimmedAndDoneIsReported() {
        JsonObject data = new JsonObject();
        // The comment field is used only when use_order_comment is true.
        data.addProperty("use_order_comment", true);
        data.addProperty("use_flight_number", false);
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, data));
        OrderManager manager = OrderManager.getInstance();
        assertTrue(manager.isCommentAllowed());
        assertFalse(manager.isFlightNumberEnabled());

        // The draft keeps the comment trimmed and the view shows it for a new order.
        manager.setComment("  Gate 3 ");
        // The view needs an activity context to inflate its layout.
        MenuCommentView view = new MenuCommentView(Robolectric.buildActivity(SelectLangActivity.class).setup().get());
        AtomicInteger done = new AtomicInteger();
        view.setListener(done::incrementAndGet);
        view.setWorkMode(MenuCommentView.CommentMode.UNCREATED_ORDER);
        // onShow fills the field from the draft in the uncreated-order mode.
        view.onShow();
        EditText field = view.findViewById(R.id.menu_comment);
        assertEquals("Gate 3", field.getText().toString());

        // Typed text is read back trimmed; whitespace alone gives an empty comment.
        field.setText("  Meet at entrance B  ");
        // Done on the keyboard reports to the listener exactly once.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, done.get());
        assertEquals("Meet at entrance B", view.getOrderComment());
        field.setText("   ");
        assertEquals("", view.getOrderComment());

        // An order already created without a comment clears the field.
        view.setWorkMode(MenuCommentView.CommentMode.CREATED_ORDER);
        // In the created-order mode the field shows the created order's comment, which is empty
        // here.
        view.onShow();
        assertEquals("", field.getText().toString());
        assertEquals(View.VISIBLE, field.getVisibility());

        // Without use_order_comment the field is hidden, whatever the discount setting says.
        data.addProperty("use_order_comment", false);
        data.addProperty("enable_discount", true);
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(2L, data));
        // Settings are read when the view is built, so a new view is needed to see the change.
        MenuCommentView hidden = new MenuCommentView(view.getContext());
        // INVISIBLE, not GONE: the hidden field keeps its place in the layout.
        assertEquals(View.INVISIBLE, hidden.findViewById(R.id.menu_comment).getVisibility());
    }
}
