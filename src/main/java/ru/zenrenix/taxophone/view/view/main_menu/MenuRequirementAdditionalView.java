/*
 * Holds one extra panel, either a comment view or a phone-to-dial view, and routes back presses to
 * a listener by the kind placed last. setView records the kind and swaps the view into the root
 * container. handleBackPressed consumes a press only while that container has a child and a
 * listener is set.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MenuRequirementAdditionalView extends BaseView {

    /**
     * Kind of the last placed view. It is null until a MenuCommentView or PhoneToDialView is set,
     * and views of other types leave it unchanged.
     */
    private ViewType currentType;
    private Listener listener;

    public MenuRequirementAdditionalView(Context context) {
        super(context);
        initView();
    }

    public MenuRequirementAdditionalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MenuRequirementAdditionalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_requirement_additional_view, this, true);
    }

    @Override
    protected void onBind() {

    }

    public boolean handleBackPressed() {
        // Returns true whenever it consumes the press, even when the kind is null and no callback
        // fires.
        if (listener != null && hasContent()) {
            if (currentType == ViewType.COMMENT) {
                listener.onCommentBackPressed();
            } else if (currentType == ViewType.PHONE) {
                listener.onPhoneBackPressed();
            }
            return true;
        }

        return false;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A null view is ignored and changes nothing.
     */
    public void setView(View view) {
        if(view != null) {
            if (view instanceof MenuCommentView) {
                currentType = ViewType.COMMENT;
            } else if (view instanceof PhoneToDialView) {
                currentType = ViewType.PHONE;
            }

            replaceView(R.id.root, view);
        }
    }

    public enum ViewType {
        COMMENT, PHONE
    }

    public interface Listener {
        void onPhoneBackPressed();
        void onCommentBackPressed();
    }

    /**
     * True while a comment or phone view is placed in the holder.
     */
    private boolean hasContent() {
        // Looks up the container on each call, so content counts as present whenever R.id.root has
        // any child.
        ViewGroup root = findViewById(R.id.root);
        return root != null && root.getChildCount() > 0;
    }
}
