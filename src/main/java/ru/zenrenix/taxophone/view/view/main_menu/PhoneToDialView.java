/*
 * Shows a masked phone field for choosing which number a taxi order should dial. The field is
 * prefilled from the order draft or from an existing order, depending on workMode, and otherwise
 * from the prefix of the account phone. The mask watcher installed in initViews normalizes each
 * edit through AuthRepository, stores it in phoneNumber and switches the layout between a helper
 * hint and an error. onBind wires the buttons, focus and keyboard, and getPhoneNumber later
 * reports the entered number, or null when it matches the account phone. The contacts button
 * launches the system picker, first requesting READ_CONTACTS through the host PermissionActivity
 * when needed.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.auth2.PhoneFormatter;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.activities.base.PermissionActivity;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.tinkoff.decoro.FormattedTextChangeListener;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.slots.PredefinedSlots;
import ru.tinkoff.decoro.slots.Slot;
import ru.tinkoff.decoro.watchers.FormatWatcher;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

public class PhoneToDialView extends BaseView {
    private TextView descText;
    private TextInputLayout phoneLayout;
    private TextInputEditText phoneInput;
    private ImageButton clearButton;
    private ImageButton contactsButton;

    /**
     * Holds the last normalized value from the mask callback; it stays null until the watcher
     * first formats text, and getPhoneNumber re-encodes it before returning it.
     */
    private String phoneNumber;
    /**
     * Order edited in CREATED_ORDER mode; it supplies the prefill, and resetPhone clears its
     * phone.
     */
    private Order2 updatedOrder;
    /**
     * Selects where the prefill comes from and what resetPhone clears; it starts as the draft of
     * an order not yet created.
     */
    private MenuCommentView.CommentMode workMode = MenuCommentView.CommentMode.UNCREATED_ORDER;
    private DoneListener listener;

    /**
     * Subscription to the contacts-permission request started by ContactPicker; disposePicker ends
     * it after detach.
     */
    private Disposable pickDisposable;

    public interface DoneListener {
        void onDone();
    }

    public PhoneToDialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public PhoneToDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PhoneToDialView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Re-reads the prefill from the draft or order; setting the text runs the mask callback, so
     * phoneNumber and the hint follow along.
     */
    public void refreshPhone() {
        fillCallBackPhone();
    }

    @Override
    public void onBind() {
        descText.setText(R.string.menu_select_other_phone_desc);
        clearButton.setOnClickListener(this::onClearClicked);
        contactsButton.setOnClickListener(this::onChooseContactsClicked);
        bindContactsIcon(phoneInput, contactsButton);
        phoneInput.requestFocus();
        setAdjustResizeMode();
        fillCallBackPhone();
        if (isShown()) showKeyboard();
    }

    /**
     * Re-encodes the trimmed last value and compares it with the account's formatted phone, with
     * every "(" removed and outer spaces trimmed; a match means the user kept their own number, so
     * null is returned and callers get a number only when it differs.
     */
    public String getPhoneNumber() {
        AuthRepository auth = AuthRepository.getInstance();
        phoneNumber = auth.encode(phoneNumber.trim());
        String tmpDefault = auth.getFormattedPhone();
        tmpDefault = tmpDefault.replaceAll("\\(", "").trim();
        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.equals(tmpDefault)) return null;
        return phoneNumber;
    }

    public Order2 getUpdatedOrder() {
        return updatedOrder;
    }

    public void clearInput() {
        phoneInput.setText(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposal of the permission request is posted one second later on the current thread's
        // handler, so a grant arriving in that window can still open the picker; the window goes
        // back to adjust-pan right away.
        new Handler().postDelayed(this::disposePicker, 1000);
        setAdjustPanMode();
        super.onDetachedFromWindow();
    }

    public void setListener(DoneListener listener) {
        this.listener = listener;
    }

    public void setUpdatedOrder(Order2 order) {
        updatedOrder = order;
    }

    public void setWorkMode(MenuCommentView.CommentMode mode) {
        this.workMode = mode;
    }

    /**
     * A null or empty callback phone falls back to the account phone's prefix.
     */
    private void fillCallBackPhone() {
        String tmpNumber = getCallBackPhone();
        if (!TextUtils.isEmpty(tmpNumber)) {
            phoneInput.setText(tmpNumber);
        } else {
            fillDefaultPhone();
        }
    }

    /**
     * Keeps the account's formatted phone up to and including its first "(". For example, "+7
     * (999) 123-45-67" becomes "+7 (", and the user types the rest. Nothing is set when there is
     * no formatted phone.
     */
    private void fillDefaultPhone() {
        if (phoneInput != null) {
            AuthRepository auth = AuthRepository.getInstance();
            String tmpDefault = auth.getFormattedPhone();
            if (tmpDefault != null) {
                tmpDefault = tmpDefault.replaceAll("\\(.*", "\\(");
                if (phoneInput != null) {
                    phoneInput.setText(tmpDefault);
                    phoneInput.setHintTextColor(ContextCompat.getColor(getContext(), R.color.black));
                }
            }
        }
    }

    /**
     * Sets SOFT_INPUT_ADJUST_NOTHING on the host window while bound, so the keyboard neither
     * resizes nor pans the layout; onDetachedFromWindow later sets adjust-pan, and non-AppCompat
     * contexts are left alone.
     */
    private void setAdjustResizeMode() {
        Context ctx = getContext();
        if (ctx instanceof AppCompatActivity) {
            ((AppCompatActivity) ctx).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    private void setAdjustPanMode() {
        Context ctx = getContext();
        if (ctx instanceof AppCompatActivity) {
            ((AppCompatActivity) ctx).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    private void installPhoneMask() {
        createPhoneWatcher().installOn(phoneInput);
    }

    private void bindEditorAction() {
        phoneInput.setOnEditorActionListener(this::onEditorAction);
    }

    /**
     * Without READ_CONTACTS this only starts the permission request, which calls back here once
     * granted. With the permission, the system phone picker opens, and its result goes to the
     * activity's onActivityResult under request code 422, not to this view.
     */
    private void pickContact() {
        if (!hasContactsPermission()) {
            new ContactPicker().start();
            return;
        }
        Context ctx = getContext();
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK);
        pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        ((AppCompatActivity) ctx).startActivityForResult(pickContactIntent, 422);
    }

    private void showValidHint() {
        Context ctx = getContext();
        if (phoneLayout != null) {
            phoneLayout.setErrorEnabled(false);
            phoneLayout.setError(null);
            phoneLayout.setHelperTextEnabled(true);
            phoneLayout.setHelperText(ctx.getString(R.string.phone_to_dial_number_correct_hint));
            phoneLayout.setHelperTextColor(ctx.getResources().getColorStateList(R.color.secondary_accent_color));
        }
    }

    private void showEmptyHint() {
        Context ctx = getContext();
        if (phoneLayout != null) {
            phoneLayout.setHelperTextEnabled(true);
            phoneLayout.setHelperText(ctx.getString(R.string.phone_to_dial_empty_hint));
            phoneLayout.setHelperTextColor(ctx.getResources().getColorStateList(R.color.secondary_accent_color));
        }
    }

    @SuppressLint("StringFormatInvalid")
    private void showInvalidError(String message) {
        Context ctx = getContext();
        if (phoneLayout != null) {
            phoneLayout.setHelperTextEnabled(false);
            phoneLayout.setHelperText(null);
            phoneLayout.setErrorEnabled(true);
            int diffs = AuthRepository.getInstance().getDigitsDifference(message);
            String errorText = ctx.getString(R.string.phone_to_dial_error_hint, diffs);
            phoneLayout.setError(errorText);
        }
    }

    /**
     * In UNCREATED_ORDER mode this returns the draft's phone, which may be null. In CREATED_ORDER
     * mode it returns the order's phone only when that differs from the account phone. Every other
     * case yields an empty string.
     */
    private String getCallBackPhone() {
        if (workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            OrderDraft draft = OrderManager.getInstance().getOrderDraft();
            if (draft != null) {
                return draft.getPhoneToDial();
            }
        } else if (workMode == MenuCommentView.CommentMode.CREATED_ORDER) {
            if (updatedOrder != null) {
                String phone = AuthRepository.getInstance().getPhone();
                if (updatedOrder.getPhoneToDial() != null && !updatedOrder.getPhoneToDial().equals(phone)) {
                    return updatedOrder.getPhoneToDial();
                }
            }
        }
        return "";
    }

    /**
     * Tints the contacts icon with the accent color while the field has focus and with the
     * disabled text color otherwise, rebuilding the drawable on each focus change.
     */
    private void bindContactsIcon(EditText edit, ImageButton button) {
        if (edit == null || button == null) return;
        button.setImageResource(R.drawable.ic_contacts_phone);
        edit.setOnFocusChangeListener((v, hasFocus) -> {
            int drawableId = R.drawable.ic_contacts_phone;
            int colorId = hasFocus ? R.color.accent : R.color.accent_button_disabled_text_color;
            button.setImageDrawable(ResourceUtils.getTintedDrawable(drawableId, colorId));
        });
    }

    /**
     * Runtime permissions start at API 23, so earlier versions count as granted.
     */
    private boolean hasContactsPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Clears the stored phone of the draft or the updated order according to workMode, then
     * refills the field with the account prefix, which updates phoneNumber through the mask
     * callback.
     */
    private void resetPhone() {
        OrderManager.getInstance().setDraftPhone(null);
        if (workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            OrderManager.getInstance().setDraftPhone(null);
        } else if (workMode == MenuCommentView.CommentMode.CREATED_ORDER) {
            if (updatedOrder != null) updatedOrder.setPhoneToDial(null);
        }
        if (phoneInput != null) fillDefaultPhone();
    }

    private void initViews() {
        // The layout is inflated without attaching and its root is added by hand; the mask and the
        // editor action are installed once here, before any onBind.
        View content = LayoutInflater.from(getContext()).
                inflate(R.layout.layout_phone_to_dial_view, this, false);
        addView(content);
        descText = content.findViewById(R.id.other_number_desc);
        phoneLayout = content.findViewById(R.id.other_number_layout);
        phoneInput = content.findViewById(R.id.other_number);
        clearButton = content.findViewById(R.id.clear_phone);
        contactsButton = content.findViewById(R.id.choose_contacts_phone);
        installPhoneMask();
        bindEditorAction();
    }

    /**
     * Builds the mask from the account's saved phone template: its digit placeholders are turned
     * into slot symbols and parsed, or the library's Russian phone slots are used when nothing is
     * saved. A terminated mask accepts nothing beyond its slots.
     */
    private MaskFormatWatcher createPhoneWatcher() {
        AuthRepository auth = AuthRepository.getInstance();
        String savedDefault = auth.getSavedPhone();
        Slot[] defMask;
        if (savedDefault == null) {
            defMask = PredefinedSlots.RUS_PHONE_NUMBER;
        } else {
            defMask = new ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser()
                    .parseSlots(savedDefault.replace(PhoneFormatter.MASK_DIGIT_SYMBOL, PhoneFormatter.SLOT_SYMBOL));
        }
        MaskFormatWatcher watcher = new MaskFormatWatcher(MaskImpl.createTerminated(defMask));
        watcher.setCallback(new FormattedTextChangeListener() {
            @Override
            public boolean beforeFormatting(String formatString, String phoneEntity) {
                return false;
            }

            @Override
            public void onTextFormatted(FormatWatcher formatter, String phoneEntity) {
                String normalized = auth.encode(phoneEntity.trim());
                String savedDefault = auth.getFormattedPhone();
                String savedPhone = auth.getSavedPhone();
                if (!TextUtils.isEmpty(phoneEntity) && !TextUtils.isEmpty(savedPhone)) {
                    if (phoneEntity.equals(savedDefault)) {
                        showEmptyHint();
                    } else {
                        boolean isCodeValid = auth.isCodeValid(normalized);
                        if (isCodeValid) {
                            showValidHint();
                        } else {
                            showInvalidError(phoneEntity);
                        }
                    }
                }
                phoneNumber = normalized;
            }
        });
        return watcher;
    }

    private void disposePicker() {
        if (pickDisposable != null && !pickDisposable.isDisposed()) {
            pickDisposable.dispose();
        }
    }

    /**
     * Only the IME Done action is consumed and forwarded to the listener; other actions return
     * false so the default handling runs.
     */
    private boolean onEditorAction(TextView v, int id, KeyEvent event) {
        if (id == EditorInfo.IME_ACTION_DONE) {
            if (listener != null) listener.onDone();
            return true;
        }
        return false;
    }

    private void onClearClicked(View v) {
        resetPhone();
    }

    private void onChooseContactsClicked(View v) {
        pickContact();
    }

    /**
     * Requests READ_CONTACTS from the host and retries pickContact on grant; it does nothing if
     * the context is not a PermissionActivity, and errors are only logged.
     */
    private class ContactPicker {

        private void start() {
            PermissionActivity activity = getActivity();
            if (activity == null) return;
            pickDisposable = activity.requestContactsPermission()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onPermissionResult, e -> Logger.getInstance().logException(e));
        }

        /**
         * A denial leaves the view unchanged.
         */
        private void onPermissionResult(Boolean granted) throws Exception {
            if (granted) {
                pickContact();
            }
        }

        private PermissionActivity getActivity() {
            Context ctx = getContext();
            return ctx instanceof PermissionActivity ? (PermissionActivity) ctx : null;
        }
    }

    /**
     * Drops the entered phone: the order gets none and the field shows the default phone again.
     */
    public void resetPhoneNumber() {
        resetPhone();
    }
}
