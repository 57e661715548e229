/*
 * Shows a requirement's name and its allowed values as a tappable list; tapping a value reports
 * the requirement and the value's index to a listener and closes the dialog. populateList chooses
 * numeric or string rows by the value type, and each row is inflated and appended to a
 * LinearLayout. A per-row layout listener sums the row heights so that the list's parent is capped
 * at the height of five rows. loadedCount and listHeight are shared by those listeners and reset
 * on each onCreateView.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;
import ru.zenrenix.taxophone.utils.FractionFormatter;
import ru.zenrenix.taxophone.utils.NumberFormatUtils;
import ru.zenrenix.taxophone.utils.NumericUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;

public class RequirementListDialog extends BaseDialogFragment {

	public interface OnItemSelectedListener {

		void onItemSelected(Requirement requirement, int index);
	}

	/**
	 * Whole numbers are shown with integerFormat; numbers with a fraction go through decimalFormat
	 * inside a FractionFormatter.
	 */
	private final DecimalFormat         integerFormat   = NumberFormatUtils.createIntegerFormat();
	private final DecimalFormat			decimalFormat	= NumberFormatUtils.createGroupingFormat();

	private	RequirementListDialog.OnItemSelectedListener	listener;

	private	Requirement	requirement;

	/**
	 * loadedCount is the number of rows that have finished their first layout; listHeight is the
	 * summed height of the first five.
	 */
	private	int	loadedCount;
	private	int listHeight;

	/**
	 * Rows are added only when listView is a LinearLayout; any other container gets no rows and no
	 * click handlers.
	 */
	private void addItemView(View listView, View itemView, int index) {
		if (listView instanceof LinearLayout) {
			((LinearLayout) listView).addView(itemView);

			itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// Removing the listener first makes each row count once, even though global
					// layout fires repeatedly.
					itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					++loadedCount;
					// Example: with 48 px rows, rows one to four add 192; the fifth adds 48 more
					// plus the medium margin, and that total becomes the parent's height. Rows
					// after the fifth change nothing, and with fewer than five rows the parent
					// height is never set.
					if (loadedCount < 5) {
						listHeight += itemView.getHeight();
					} else if (loadedCount == 5) {
						listHeight += itemView.getHeight();
						listHeight += getResources().getDimension(R.dimen.medium_margin);
						final View parent = (View) listView.getParent();
						final ViewGroup.LayoutParams p = parent.getLayoutParams();
						if (p != null) {
							p.height = listHeight;
							parent.setLayoutParams(p);
						}
					}
				}
			});

			itemView.setOnClickListener((view) -> onItemClick(index, view));
		}
	}

	private void dismissDialog() {
		final Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	private void addNumberItems(List<Double> values, View listView) {
		if (values == null || values.isEmpty()) {
			return;
		}
		final int size = values.size();
		// index follows the position in values, so skipping a null entry leaves a gap instead of
		// shifting the indices of later entries.
		for (int index = 0; index < size; ++index) {
			final Double item = values.get(index);
			if (item == null) {
				continue;
			}
			final double value = item;
			// Casting to int truncates toward zero: 3.0 gives a fraction of 0 and takes the
			// integer path, while 2.5 gives 0.5 and -2.5 gives -0.5, so both take the fractional
			// path.
			final double fraction = value - (int) value;
			if (fraction == 0d) {
				final View v = createItemView();
				if (v instanceof TextView) {
					final TextView itemView = (TextView) v;
					if (getContext() != null) {
						itemView.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.attrs_default_text_color));
					}
					itemView.setText(integerFormat.format((int) value));
					itemView.setClickable(true);
					itemView.setFocusable(true);
					addItemView(listView, itemView, index);
				}
			} else {
				final View v = createItemView();
				if (v instanceof TextView) {
					final TextView itemView = (TextView) v;
					if (getContext() != null) {
						itemView.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.attrs_default_text_color));
					}
					final String str = String.valueOf(value);
					// The digit count is taken from the fraction alone, and the formatter receives
					// both the raw String.valueOf text and the double.
					final int digits = NumericUtils.countDecimals((float) fraction);
					final FractionFormatter f = new FractionFormatter(decimalFormat, digits);
					itemView.setText(f.formatKeepingPrecision(str, value));
					itemView.setClickable(true);
					itemView.setFocusable(true);
					addItemView(listView, itemView, index);
				}
			}
		}
	}

	private void addStringItems(List<String> values, View listView) {
		if (values == null || values.isEmpty()) {
			return;
		}
		for (int index = 0, size = values.size(); index < size; ++index) {
			String item = values.get(index);
			// Null or empty entries are shown as "-", so the row stays tappable and its index
			// still matches.
			if (TextUtils.isEmpty(item)) {
				item = "-";
			}
			final View v = createItemView();
			if (v instanceof TextView) {
				final TextView itemView = (TextView) v;
				if (getContext() != null) {
					itemView.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.attrs_default_text_color));
				}
				itemView.setMaxLines(2);
				itemView.setText(item);
				itemView.setClickable(true);
				itemView.setFocusable(true);
				addItemView(listView, itemView, index);
			}
		}
	}

	/**
	 * Inflates through the application context with no parent, so the layout_ attributes on the
	 * row layout's root are not applied. It returns null if no inflater service is available, and
	 * callers then skip the row through their instanceof check.
	 */
	private View createItemView() {
		final LayoutInflater inflater = (LayoutInflater) TaxophoneApplication.instance()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			return inflater.inflate(R.layout.layout_list_attr_item_bordered, null);
		}
		return null;
	}

	/**
	 * Without a requirement or a context, neither the header text nor the cancel button is set up,
	 * and the cancel button gets no click handler.
	 */
	private void setupHeader(View rootView) {
		final Context context = getContext();
		if (requirement == null || context == null) {
			return;
		}
		final TextView header = rootView.findViewById(R.id.header);
		header.setText(requirement.getName());
		header.setClickable(false);
		header.setFocusable(false);
		header.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.primary_text_color));
		header.setTypeface(null, Typeface.BOLD);
		header.setMaxLines(2);

		final TextView cancelButton = rootView.findViewById(R.id.cancel_button);
		cancelButton.setText(R.string.app_cancel);
		cancelButton.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.primary_text_color));
		cancelButton.setTypeface(null, Typeface.BOLD);
		cancelButton.setOnClickListener((view) -> onCancelClick(view));
	}

	/**
	 * Only NUM_LIST and ENUM values produce rows; any other type, or a missing value or list,
	 * leaves the list empty.
	 */
	private void populateList(View listView) {
		if (requirement == null) {
			return;
		}
		final Requirement.Value value = requirement.getValue();
		if (value == null) {
			return;
		}
		final Requirement.ValueType type = value.getValueType();
		if (type == Requirement.ValueType.NUM_LIST) {
			final List<Double> values = value.getTypeNumListValues();
			if (values == null || values.isEmpty()) {
				return;
			}
			addNumberItems(values, listView);
		} else if (type == Requirement.ValueType.ENUM) {
			final List<String> values = value.getTypeStrListValues();
			if (values == null || values.isEmpty()) {
				return;
			}
			addStringItems(values, listView);
		}
	}

	/**
	 * With no listener, tapping a row does nothing and the dialog stays open; only cancel closes
	 * it then.
	 */
	private void onItemClick(int index, View view) {
		if (listener != null) {
			listener.onItemSelected(requirement, index);
			dismissDialog();
		}
	}

	private void onCancelClick(View view) {
		dismissDialog();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		// Reset so that a recreated view measures its rows from zero instead of adding to the
		// previous totals.
		listHeight = 0;
		loadedCount = 0;
		final Dialog dialog = getDialog();
		if (dialog == null) {
			return null;
		}
		final Window window = dialog.getWindow();
		if (window == null) {
			return null;
		}
		// Must be called before the content is inflated into the window; the transparent
		// background lets the layout's own background show.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		final View rootView = inflater.inflate(R.layout.layout_attr_list_dialog, container, false);
		// The view is at least three quarters of the screen width, for example 810 px on a screen
		// 1080 px wide.
		rootView.setMinimumWidth((int) (ScreenUtils.getScreenWidth() * 0.75d));
		setupHeader(rootView);
		populateList(rootView.findViewById(R.id.list));
		return rootView;
	}

	public void setListener(RequirementListDialog.OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public void setRequirement(Requirement requirement) {
		this.requirement = requirement;
	}
}
