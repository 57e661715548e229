package ru.zenrenix.taxophone.view.view.main_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import static android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;

/**
 * Вью для ввода комментария к заказу
 */
@SuppressLint("AppCompatCustomView")
public class MenuCommentView extends BaseView {

    /**
     * Перечисление режимов работы комментария
     */
    public enum CommentMode {
        /**
         * Заказ, используемый в контексте еще не созданного заказа
         */
        UNCREATED_ORDER,

        /**
         * Заказ, который уже был создан
         */
        CREATED_ORDER
    }

    /**
     * Листенер, который ожидает информацию об окончании ввода комментария
     */
    public interface CommentListener {
        void onCommentDone();
    }

    private EditText commentField;
    private Order2 updatedOrder;
    private CommentListener listener;
    private CommentMode workMode = CommentMode.UNCREATED_ORDER;

    public MenuCommentView(Context context) {
        super(context);
        initView();
    }

    public MenuCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MenuCommentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    //region View LifeCycle

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.menu_comment_view, this, true);
        commentField = view.findViewById(R.id.menu_comment);

        // Кнопка «Готово» на клавиатуре и обычный текстовый ввод
        commentField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // TYPE_CLASS_TEXT is set without a multiline flag, so the keyboard offers the Done action
        // set above instead of a new line.
        commentField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        updateVisibility();
        setupEditorAction();
    }

    //endregion

    //region Комментарий

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes Done. Any other action returns false and falls through to the
        // default editor handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {

            // Отмечаем ввод только при нажатии на кнопку готово
            if (listener != null) {
                listener.onCommentDone();
            }

            return true;
        }

        return false;
    }

    /**
     * Отображает комментарий
     */
    private void bindComment() {
        if (workMode == CommentMode.UNCREATED_ORDER) {
            commentField.setText(OrderManager.getInstance().getComment());
            // The cursor is moved to the end of the text. This expects getComment to return a
            // non-null string.
            commentField.setSelection(OrderManager.getInstance().getComment().length());
        } else if (workMode == CommentMode.CREATED_ORDER) {
            if (updatedOrder != null) {
                String comment = updatedOrder.getComment();
                if (comment != null) {
                    commentField.setText(comment);
                    commentField.setSelection(comment.length());
                    return;
                }
            }
            // If there is no order, or it has no comment, the field is cleared rather than keeping
            // text from a previous order.
            commentField.setText(null);
        }
    }

    //endregion

    //region Private

    /**
     * Обновляет видимость элемента
     */
    private void updateVisibility() {
        // INVISIBLE hides the field but keeps its layout space, so surrounding views do not shift.
        int visibility = OrderManager.getInstance().isPromoValid() ? View.VISIBLE : View.INVISIBLE;
        commentField.setVisibility(visibility);
        commentField.setHint(R.string.finish_order_comment_hint);
    }

    /**
     * Отключает подстройку окна под клавиатуру
     */
    private void setAdjustResize() {
        Context context = getContext();
        // The soft input mode is changed only when the context is an androidx.appcompat.app.AppCompatActivity. Any
        // other context leaves the window mode as it was.
        if (context instanceof androidx.appcompat.app.AppCompatActivity) {
            ((androidx.appcompat.app.AppCompatActivity) context).getWindow().setSoftInputMode(SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    /**
     * Включает сдвиг окна при показе клавиатуры
     */
    private void setAdjustPan() {
        Context context = getContext();
        if (context instanceof androidx.appcompat.app.AppCompatActivity) {
            ((androidx.appcompat.app.AppCompatActivity) context).getWindow().setSoftInputMode(SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Устанавливаем событие на нажатие кнопки «Готово» на клавиатуре
     */
    private void setupEditorAction() {
        commentField.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
    }

    //endregion

    //region Public

    @Override
    public void onShow() {
        // The text is bound before focus is requested, so the field gains focus with the cursor
        // already at the end.
        bindComment();
        setAdjustResize();

        // The keyboard is shown only when the view is actually on screen. Focus is requested
        // either way.
        if (isShown()) {
            showKeyboard();
        }
        commentField.requestFocus();
    }

    /**
     * Очищает комментарий в заказе
     */
    public void clearComment() {
        commentField.setText(null);
    }

    /**
     * Возвращает комментарий в введенном заказе
     *
     * @return комментарий
     */
    public String getOrderComment() {
        // The text is trimmed, so input made only of whitespace yields an empty string.
        return commentField.getText().toString().trim();
    }

    public Order2 getUpdatedOrder() {
        return updatedOrder;
    }

    /**
     * Обрабатывает нажатие кнопки назад в текущем view
     *
     * @return если true, то событие нажатия на кнопку назад полностью обрабатывается дочерним view
     */
    public boolean handleBackPressed() {
        // Back is treated the same as Done and ends comment input.
        if (listener != null && isActive()) {
            listener.onCommentDone();
            return true;
        }

        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // This restores pan mode before detaching, undoing the ADJUST_NOTHING set in onShow.
        setAdjustPan();
        super.onDetachedFromWindow();
    }

    /**
     * Устанавливает листенер комментария
     *
     * @param listener листенер
     */
    public void setListener(CommentListener listener) {
        this.listener = listener;
    }

    public void setUpdatedOrder(Order2 order) {
        updatedOrder = order;
    }

    /**
     * Устанавливает режим работы комментария
     *
     * @param workMode режим работы
     */
    public void setWorkMode(CommentMode workMode) {
        this.workMode = workMode;
    }

    //endregion
}
