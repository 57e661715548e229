/*
 * A map screen with a title bar, a finish button, a pin and a current-location button, all built
 * from layout_map_chat_view when the view is constructed. Taps on the title bar, the finish button
 * and the location button are passed on to a MapChatListener and do nothing while none is set. The
 * work mode only affects what is shown when updateContent runs next, so callers set the mode first
 * and then call updateContent. The location button becomes tappable after a usable location fix
 * arrives or when setLocationEnabled(true) is called.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.view.OrderAccelerationListView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;

public class MapChatView extends BaseView {

    /**
     * CHAT shows the finish button and the pin; DRIVER_LOCATION hides both.
     */
    public enum WorkMode {
        CHAT,
        DRIVER_LOCATION
    }

    /**
     * The clickable area of the location button. Only onLocationChanged and setLocationEnabled
     * change whether it can be tapped or focused.
     */
    private View currentLocationButton;
    private Button finishButton;
    private PinView pin;

    TopBarView topBar;

    private WorkMode workMode;
    /**
     * Kept only for callers to read back; nothing in this class looks at it.
     */
    private OrderAccelerationListView.DisplayState displayState;

    private MapChatListener listener;

    public MapChatView(Context context) {
        super(context);
        initView();
    }

    public MapChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MapChatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Only stores the mode; the finish button and pin change on the next updateContent call.
     */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    @Override
    public void updateContent() {
        // Without a work mode the view behaves as in chat mode
        if (workMode == null) {
            finishButton.setVisibility(VISIBLE);
            pin.setVisibility(VISIBLE);
            return;
        }
        switch (workMode) {
            case CHAT:
                finishButton.setVisibility(VISIBLE);
                pin.setVisibility(VISIBLE);
                break;
            case DRIVER_LOCATION:
                // GONE rather than INVISIBLE, so the hidden button and pin also take up no layout
                // space.
                finishButton.setVisibility(GONE);
                pin.setVisibility(GONE);
                break;
        }
    }

    public WorkMode getWorkMode() {
        return workMode;
    }

    public void setDisplayState(OrderAccelerationListView.DisplayState displayState) {
        this.displayState = displayState;
    }

    public OrderAccelerationListView.DisplayState getDisplayState() {
        return displayState;
    }

    public void setListener(MapChatListener listener) {
        this.listener = listener;
    }

    /**
     * The layout is inflated into this view first, because bindViews looks up its children by id.
     * bindViews must run before the setup methods, since they all use the bound fields.
     */
    private void initView() {
        LayoutInflater
                .from(getContext())
                .inflate(R.layout.layout_map_chat_view, this, true);

        bindViews();
        setupTopBar();
        setupFinishButton();
        setupLocationButton();
        setupPin();
    }

    private void setupTopBar() {
        topBar.setShouldShowTitle(true);
        topBar.setTitle(getResources().getString(R.string.chat_msg_map_header));
        topBar.setBackButtonState(true, false);
        topBar.setBackgroundType(ThemeColor.SECONDARY_ACCENT);
        topBar.setCloseByTouching(false);
        // Any tap on the top bar is reported to the listener as a back click.
        topBar.setClickListener(this::onTopBarClick);
        topBar.refreshView();
    }

    private void setupFinishButton() {
        finishButton.setText(R.string.fragment_referral_code_checked_button);
        finishButton.setOnClickListener(this::onFinishClick);
    }

    private void setupLocationButton() {
        currentLocationButton.setOnClickListener(this::onLocationClick);

        // The pointer icon is tinted with the map button color. It is then set on a separate image
        // view that is looked up here and not stored in a field.
        Drawable drawable = ResourceUtils.getTintedDrawable(R.drawable.icon_pointer_active, R.color.map_buttons_color);
        ((ImageView) findViewById(R.id.current_location_button_image)).setImageDrawable(drawable);
    }

    private void setupPin() {
        pin.setPoint(0);
        pin.hideAddress(false);
    }

    private void bindViews() {
        topBar = findViewById(R.id.top_bar_view);
        finishButton = findViewById(R.id.geocoding_finish);
        currentLocationButton = findViewById(R.id.current_location_button_clickable);
        pin = findViewById(R.id.pre_screen_position_pin);
    }

    /**
     * The handlers below drop the click when no listener has been set.
     */
    private void onTopBarClick(View view) {
        if (listener != null) {
            listener.onBackClicked();
        }
    }

    private void onFinishClick(View view) {
        if (listener != null) {
            listener.onFinishClicked();
        }
    }

    private void onLocationClick(View view) {
        if (listener != null) {
            listener.onLocationButtonClicked();
        }
    }

    /**
     * Only ever turns the button on. A fix with latitude or longitude exactly 0 (for example lat
     * 55.75, lon 0.0) is ignored, and so is a null location. Only setLocationEnabled(false) turns
     * the button off again.
     */
    public void onLocationChanged(Location location) {
        if (location != null && location.getLongitude() != 0 && location.getLatitude() != 0) {
            currentLocationButton.setClickable(true);
            currentLocationButton.setFocusable(true);
        }
    }

    public void setLocationEnabled(boolean locationEnabled) {
        currentLocationButton.setClickable(locationEnabled);
        currentLocationButton.setFocusable(locationEnabled);
    }

    /**
     * Takes a string resource id, not text. refreshView follows, the same as in setupTopBar.
     */
    public void setTopBarTitle(int title) {
        topBar.setTitle(getResources().getString(title));
        topBar.refreshView();
    }

    public void setFinishButtonEnabled(boolean finishButtonEnabled) {
        finishButton.setEnabled(finishButtonEnabled);
    }

    /**
     * Implemented by the owner of this view and registered through setListener.
     */
    public interface MapChatListener {
        void onBackClicked();

        void onFinishClicked();

        void onLocationButtonClicked();
    }
}
