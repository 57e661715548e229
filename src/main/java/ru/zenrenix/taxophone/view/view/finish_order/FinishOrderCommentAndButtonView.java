/*
 * Puts a single footer button in a container view and lets callers set the button's text and click
 * listener. Each content refresh reapplies the accent colour and background to the button. Calling
 * setEnabled switches the button's progress state.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class FinishOrderCommentAndButtonView extends BaseView {

	private FooterButtonView button;

	public FinishOrderCommentAndButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public FinishOrderCommentAndButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_activity_comment_and_button_view, this, true);
		button = (FooterButtonView) findViewById(R.id.finish_order_button);
	}

	/**
	 * The style comes from resources and is applied on each refreshContent call rather than once
	 * at construction.
	 */
	private void applyButtonStyle() {
		button.setTextColor(R.color.accent_button_text_color);
		button.setBackgroundRes(R.drawable.selector_accent_button);
	}

	@Override
	protected void refreshContent() {
		applyButtonStyle();
	}

	public void setButtonClickListener(View.OnClickListener listener) {
		button.setClickListener(listener);
	}

	public void setButtonText(int text) {
		button.setText(text);
	}

	/**
	 * Only the button's progress state changes: false shows progress and true clears it. The
	 * container's own enabled flag is not passed to super.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		button.setInProgress(!enabled);
	}
}
