/*
 * Drives the order status panel: a status line, a progress bar, a completion icon and up to five
 * action buttons (cancel, driver call, acceleration, chat, client coming), switched on and off as
 * the caller reports each order stage through the show methods. Each show method reads the current
 * order from the OrderManager singleton and sets child visibilities, often inside a delayed fade
 * transition on root. Most show methods then call updateGuidelinePercents so the side margins
 * follow the number of visible buttons. Button clicks go to the Listener, but only while flapView
 * is not visible. notifiedOnTheWay and statusViewCollapsed persist across show calls and change
 * what later calls do.
 */
package ru.zenrenix.taxophone.view.view.select_crew

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionManager
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.crew.CrewTypeManager
import ru.zenrenix.taxophone.crews.cache.CrewCache
import ru.zenrenix.taxophone.locale.LocaleManager
import ru.zenrenix.taxophone.officeinfo.OfficeInfoRepository
import ru.zenrenix.taxophone.order.OrderManager
import ru.zenrenix.taxophone.core.requirement.RequirementRepository
import ru.zenrenix.taxophone.services.ServicesCache
import ru.zenrenix.taxophone.tracking.TrackingFacade
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order
import ru.zenrenix.taxophone.dialogs.CancelOrderConfirmDialog
import ru.zenrenix.taxophone.dialogs.ConfirmMessageDialog
import ru.zenrenix.taxophone.utils.DateUtils
import ru.zenrenix.taxophone.utils.ResourceUtils
import ru.zenrenix.taxophone.utils.animation.ViewAnimations
import ru.zenrenix.taxophone.view.activities.base.DialogActivity
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.base.ConstrainedTextView
import ru.zenrenix.taxophone.view.view.order.model.OrderState

/**
 * Every dialog shown from here casts context to DialogActivity, so the view must be inflated with
 * that activity as its context or the cast throws.
 */
class OrderStatusView : BaseView {

    /**
     * Each button container is a ConstraintLayout whose image, text and clickable back view are
     * looked up by id in the init methods.
     */
    @BindView(R.id.acceleration_button)
    @SuppressLint("NonConstantResourceId")
    lateinit var accelerationButton: ConstraintLayout

    @BindView(R.id.bottom_divider)
    @SuppressLint("NonConstantResourceId")
    lateinit var bottomDivider: View

    @BindView(R.id.order_cancel_button)
    @SuppressLint("NonConstantResourceId")
    lateinit var cancelButton: ConstraintLayout

    @BindView(R.id.chat_button)
    @SuppressLint("NonConstantResourceId")
    lateinit var chatButton: ConstraintLayout

    @BindView(R.id.client_coming_button)
    @SuppressLint("NonConstantResourceId")
    lateinit var clientComingButton: ConstraintLayout

    @BindView(R.id.driver_call_button)
    @SuppressLint("NonConstantResourceId")
    lateinit var driverCallButton: ConstraintLayout

    @BindView(R.id.crew_available)
    @SuppressLint("NonConstantResourceId")
    lateinit var crewAvailable: ImageView

    /**
     * While this view is VISIBLE, every button click handler returns without doing anything, so
     * the flap works as a click blocker for the whole button row.
     */
    @BindView(R.id.flap)
    @SuppressLint("NonConstantResourceId")
    lateinit var flapView: View

    /**
     * The bound ids are crossed: guideline_1 is the end guideline and guideline_0 is the start
     * one. Their percents are moved by updateGuidelinePercents.
     */
    @BindView(R.id.guideline_1)
    @SuppressLint("NonConstantResourceId")
    lateinit var guidelineEnd: Guideline

    @BindView(R.id.guideline_0)
    @SuppressLint("NonConstantResourceId")
    lateinit var guidelineStart: Guideline

    @BindView(R.id.tabs_large_sep)
    @SuppressLint("NonConstantResourceId")
    lateinit var largeDivider: View

    @BindView(R.id.msg_count)
    @SuppressLint("NonConstantResourceId")
    lateinit var msgCount: TextView

    @BindView(R.id.progress_bar)
    @SuppressLint("NonConstantResourceId")
    lateinit var progressBar: ProgressBar

    /**
     * Scene root for every beginDelayedTransition call here, and the layout that relayoutRoot
     * rewrites.
     */
    @BindView(R.id.root)
    @SuppressLint("NonConstantResourceId")
    lateinit var root: ConstraintLayout

    @BindView(R.id.order_status)
    @SuppressLint("NonConstantResourceId")
    lateinit var statusView: TextView

    @BindView(R.id.top_divider)
    @SuppressLint("NonConstantResourceId")
    lateinit var topDivider: View

    /**
     * Makes onCrewOnTheWay fire once per trip. Only showCrewUnavailable and
     * hideTopDividerAndAccept clear it.
     */
    private var notifiedOnTheWay = false

    /**
     * Stays 0 until the first global layout of statusView has run. After that it holds the
     * measured height from that pass and is not updated again.
     */
    var orderStatusHeight = 0
        private set

    /**
     * When true, showElapsedTime, showCrewArrived and showOrderInQueue leave a hidden statusView
     * hidden, and showCheckingAvailability leaves the progress bar hidden. showCrewOnTheWay acts
     * only when it is true.
     */
    private var statusViewCollapsed = false

    /**
     * Clicks and events that arrive before setListener are dropped or only partly handled, because
     * every use goes through a null check.
     */
    private var listener: Listener? = null

    /**
     * All three constructors run the same initViews, so inflating from XML or from code gives the
     * same child setup.
     */
    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews()
    }

    override fun onViewReset() {

    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Stores the flag only. It takes effect at the next show call that checks it, and views that
     * are already visible are left as they are.
     */
    fun setStatusViewCollapsed(statusViewCollapsed: Boolean) {
        this.statusViewCollapsed = statusViewCollapsed
    }

    /**
     * Works only when an order exists with a positive id. It passes that id, as a decimal string,
     * to saveDraftAddress. An order with id 0 or less is left alone.
     */
    fun clearOrderInfo() {
        val order: Order? = OrderManager.getInstance().order
        if (order != null) {
            val paymentId: Long = order.id
            if (paymentId > 0) OrderManager.getInstance().saveDraftAddress("$paymentId")
        }
    }

    /**
     * Every button init follows the same steps: set the icon, set the label lowercased with the
     * system locale, then attach the click handler to the inner clickable back view. Each lookup
     * may return null, and a missing child is then skipped without error.
     */
    private fun initAccelerationButton() {
        val accelerationButtonImage: ImageView? = accelerationButton.findViewById(R.id.order_button_image)
        if (accelerationButtonImage != null) {
            accelerationButtonImage.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_acceleration))
        }
        val accelerationButtonText: ConstrainedTextView? = accelerationButton.findViewById(R.id.button_text)
        if (accelerationButtonText != null) {
            accelerationButtonText.setLimitedText(resources.getText(R.string.select_crew_status_view_client_acceleration).toString().lowercase(
                    LocaleManager.getInstance().getSystemLocale()))
        }
        val accelerationButtonClickableBack: View? = accelerationButton.findViewById(R.id.order_button_clickable_back)
        if (accelerationButtonClickableBack != null) accelerationButtonClickableBack.setOnClickListener(View.OnClickListener {
            // The tracking event is sent only when a listener exists, so clicks made before
            // setListener are neither forwarded nor tracked.
            if (listener != null && flapView.visibility != View.VISIBLE) {
                listener?.onAccelerationClicked()
                TrackingFacade.getInstance().trackAccelerateOrderClicked()
            }
        })
    }

    private fun initDriverCallButton() {
        val driverCallButtonImage: ImageView? = driverCallButton.findViewById(R.id.order_button_image)
        if (driverCallButtonImage != null) {
            driverCallButtonImage.setImageDrawable(ResourceUtils.getDrawable(R.drawable.icon_phone))
        }
        val driverCallButtonText: ConstrainedTextView? = driverCallButton.findViewById(R.id.button_text)
        if (driverCallButtonText != null) {
            driverCallButtonText.setLimitedText(resources.getText(R.string.call_and_exit_dialog_call_btn).toString().lowercase(
                    LocaleManager.getInstance().getSystemLocale()))
        }
        val driverCallButtonClickableBack: View? = driverCallButton.findViewById(R.id.order_button_clickable_back)
        if (driverCallButtonClickableBack != null) driverCallButtonClickableBack.setOnClickListener(View.OnClickListener {
            // With no listener, the click does nothing.
            if (flapView.visibility != View.VISIBLE) listener?.onDriverCallClicked()
        })
    }

    private fun initCancelButton() {
        val cancelButtonImage: ImageView? = cancelButton.findViewById(R.id.order_button_image)
        if (cancelButtonImage != null) {
            cancelButtonImage.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_order_cancel))
            // Grows each padding side of the cancel icon by a quarter, so its glyph is drawn
            // smaller than the other button icons inside the same bounds.
            enlargePadding(cancelButtonImage)
        }
        val cancelButtonText: ConstrainedTextView? = cancelButton.findViewById(R.id.button_text)
        if (cancelButtonText != null) {
            cancelButtonText.setLimitedText(resources.getText(R.string.tariff_increased_dialog_cancel_btn).toString().lowercase(
                    LocaleManager.getInstance().getSystemLocale()))
        }
        val cancelButtonClickableBack: View? = cancelButton.findViewById(R.id.order_button_clickable_back)
        if (cancelButtonClickableBack != null) cancelButtonClickableBack.setOnClickListener(View.OnClickListener {
            // Cancelling does not go to the listener directly. The OrderState is worked out from
            // the order and crew at the moment of the click, then sent on through showInnerState.
            if (flapView.visibility != View.VISIBLE) showInnerState(getOrderInnerState())
        })
    }

    private fun initChatButton() {
        val chatButtonText: ConstrainedTextView? = chatButton.findViewById(R.id.button_text)
        if (chatButtonText != null) {
            chatButtonText.setLimitedText(resources.getText(R.string.order_status_chat_button_message).toString().lowercase(
                    LocaleManager.getInstance().getSystemLocale()))
        }
        val chatButtonClickable: View? = chatButton.findViewById(R.id.chat_button_clickable)
        // The chat button uses its own ids, chat_button_clickable and chat_button_image, rather
        // than the shared order_button_* ids the other buttons use.
        if (chatButtonClickable != null) chatButtonClickable.setOnClickListener(View.OnClickListener {
            if (flapView.visibility != View.VISIBLE) listener?.onChatClicked()
        })
    }

    private fun initClientComingButton() {
        val clientComingButtonImage: ImageView? = clientComingButton.findViewById(R.id.order_button_image)
        if (clientComingButtonImage != null) {
            clientComingButtonImage.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_client_is_coming))
        }
        val clientComingButtonText: ConstrainedTextView? = clientComingButton.findViewById(R.id.button_text)
        if (clientComingButtonText != null) {
            clientComingButtonText.setLimitedText(resources.getText(R.string.select_crew_status_view_client_is_coming).toString().lowercase(
                    LocaleManager.getInstance().getSystemLocale()))
        }
        val clientComingButtonClickableBack: View? = clientComingButton.findViewById(R.id.order_button_clickable_back)
        if (clientComingButtonClickableBack != null) clientComingButtonClickableBack.setOnClickListener(View.OnClickListener {
            if (flapView.visibility != View.VISIBLE) {
                // Unlike the acceleration button, the tracking event here is sent even when the
                // listener is null.
                listener?.onClientComingClicked()
                TrackingFacade.getInstance().trackClientIsComingClicked()
            }
        })
    }

    private fun initCrewAvailable() {
        // The completion icon starts GONE. Only showCrewAvailable makes it visible, and
        // showElapsedTime and resetStatusAndProgress hide it again.
        crewAvailable.setImageDrawable(ResourceUtils.getDrawable(R.drawable.completion_icon))
        crewAvailable.visibility = View.GONE
    }

    private fun initStatusView() {
        statusView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself before reading the height, so it captures the first
                // laid-out height only.
                statusView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                orderStatusHeight = statusView.measuredHeight
            }
        })
    }

    /**
     * Falls back to the full unavailable text when there is no order, when isPhoneValid returns
     * false for the order id, or when the text has no line break.
     */
    private val orderCrewUnavailableMsg: String
        private get() {
            val order: Order? = OrderManager.getInstance().order
            val msg: String = context.getString(R.string.available_crews_status_unavailable_status)
            if (order == null) return msg
            // Keeps only the part before the first line break
            if (OrderManager.getInstance().isPhoneValid(order.id.toString()) && msg.indexOf("\n") != -1) {
                return msg.substring(0, msg.indexOf("\n") - 1)
            }
            return msg
        }

    /**
     * The crew comes from OrderManager.crew, not from order.crew. An order with no crew gives
     * AUTO_SEARCH_CANCELED. An order with a crew and state "waiting_confirm" gives
     * CHECKING_CREW_AVAILABILITY_CANCELED. Anything else gives ORDER_CANCELED, and that includes
     * having no order at all.
     */
    private fun getOrderInnerState(): OrderState {
        val order: Order? = OrderManager.getInstance().order
        val crew: Crew? = OrderManager.getInstance().crew
        return if (order != null && crew == null) OrderState.AUTO_SEARCH_CANCELED
        else if (order != null && order.state == "waiting_confirm") OrderState.CHECKING_CREW_AVAILABILITY_CANCELED
        else OrderState.ORDER_CANCELED
    }

    /**
     * Both INVISIBLE and GONE count as hidden. With cancel and driver call VISIBLE the count is 2
     * and this returns true. With one, or with three, it returns false.
     */
    private fun hasTwoButtonsVisible(): Boolean {
        val buttonsVisible = (if (cancelButton.visibility == View.VISIBLE) 1 else 0) +
                (if (driverCallButton.visibility == View.VISIBLE) 1 else 0) +
                (if (accelerationButton.visibility == View.VISIBLE) 1 else 0) +
                (if (chatButton.visibility == View.VISIBLE) 1 else 0) +
                (if (clientComingButton.visibility == View.VISIBLE) 1 else 0)
        return buttonsVisible == 2
    }

    /**
     * True only for an order with a positive id whose id string passes isDraftValid.
     * clearOrderInfo saves under the same id string, and after that save the check below is what
     * suppresses the client-coming button.
     */
    private fun isClientComingMarked(): Boolean {
        val order = OrderManager.getInstance().order
        return if (order != null) {
            val paymentId = order.id
            paymentId > 0 && OrderManager.getInstance().isDraftValid("$paymentId")
        } else {
            false
        }
    }

    /**
     * Any one of the three is enough. An offline crew still gets a call button if the driver phone
     * or the office phone is non-empty.
     */
    private val isDriverCallAvailable: Boolean
        private get() {
            val crewOnline = OrderManager.getInstance().isCrewOnline()
            val driverPhoneAvailable = hasDriverPhone()
            val companyNameAvailable = hasCompanyName()
            return crewOnline || driverPhoneAvailable || companyNameAvailable
        }

    private val isAccelerationAvailable: Boolean
        private get() {
            val orderManager = OrderManager.getInstance()
            val order = orderManager.order
            val draft = orderManager.orderDraft

            // With no order yet, the scheduling flag comes from the order draft, so a scheduled
            // draft also hides acceleration.
            val isScheduled = if (order != null) {
                order.isScheduled
            } else {
                draft.isScheduled
            }

            // An order with crewTypeId 0, or no order at all, falls back to the currently selected
            // crew type. For example, an order with typeId 5 looks up type 5.
            val typeId = order?.crewTypeId ?: 0
            val type = if (order != null && typeId > 0) {
                CrewTypeManager.getInstance().findById(typeId)
            } else {
                CrewTypeManager.getInstance().getSelectedType()
            }

            val repository = RequirementRepository.getInstance()
            val requirements = repository.getRequirementsFor(type)
            // A type with no requirements list, or an empty one, disables acceleration. So does
            // any scheduled order, whatever its requirements.
            return requirements != null && !requirements.isEmpty() && !isScheduled
        }

    /**
     * Switches existing VISIBLE buttons to INVISIBLE, so they keep their space, then opens the
     * cancelled-order warning dialog.
     */
    fun showOrderCreated() {
        clearCreatedOrder()
        setButtonsInvisible()
        showOrderCancelledWarning()
        TrackingFacade.getInstance().trackOrderCreated()
    }

    fun clearStatusText() {
        statusView.text = null
        setButtonsInvisible()
    }

    /**
     * Fills the status text and refreshes the button set for an accepted order, with an optional
     * fade.
     */
    fun showOrderAccepted(shouldAnimate: Boolean) {
        if (shouldAnimate) {
            TransitionManager.beginDelayedTransition(root, Fade())
        }
        val order: Order? = OrderManager.getInstance().order
        if (order != null) {
            if (order.isScheduled) {
                val preOrderTime = order.scheduledTime
                val timeZone = order.paymentInfo
                // For a scheduled order, the text changes only when both scheduledTime and
                // paymentInfo are non-null. Otherwise the previous text stays.
                if (preOrderTime != null && timeZone != null) {
                    val preOrderTimeFormatted = DateUtils.formatOrderTimeWithZone(order, true)
                    val title = String.format(resources.getString(R.string.pre_order_accepted_message, preOrderTimeFormatted))
                    statusView.text = title
                }
            } else {
                statusView.text = resources.getString(R.string.order_accepted_mess)
            }
        }
        if (progressBar.visibility != View.GONE) {
            progressBar.visibility = View.GONE
        }
        if (cancelButton.visibility != View.VISIBLE) {
            cancelButton.visibility = View.VISIBLE
        }
        // Availability is checked only when the button is not already visible. Once shown, the
        // driver call and acceleration buttons stay visible on repeat calls even if the conditions
        // change.
        if (driverCallButton.visibility != View.VISIBLE) {
            if (isDriverCallAvailable) {
                driverCallButton.visibility = View.VISIBLE
            } else {
                driverCallButton.visibility = View.GONE
            }
        }
        if (accelerationButton.visibility != View.VISIBLE) {
            if (isAccelerationAvailable) {
                accelerationButton.visibility = View.VISIBLE
            } else {
                accelerationButton.visibility = View.GONE
            }
        }
        if (chatButton.visibility != View.GONE) {
            chatButton.visibility = View.GONE
        }
        if (topDivider.visibility == View.VISIBLE) {
            // INVISIBLE rather than GONE keeps the divider's space, so the layout does not shift
            // when it comes back.
            topDivider.visibility = View.INVISIBLE
        }
        if (clientComingButton.visibility != View.GONE) {
            clientComingButton.visibility = View.GONE
        }
        updateGuidelinePercents()
    }

    /**
     * Shown while the crew is driving to the client. The text is set only when the order carries a
     * crew.
     */
    fun showElapsedTime(shouldAnimate: Boolean) {
        if (shouldAnimate) {
            TransitionManager.beginDelayedTransition(root, Fade())
        }
        val orderManager = OrderManager.getInstance()
        if (crewAvailable.visibility != View.GONE) {
            crewAvailable.visibility = View.GONE
        }
        val order = orderManager.order
        if (order != null && order.crew != null) {
            val txt = resources.getString(R.string.available_crews_status_elapsed_time)
            if (statusView.visibility != View.VISIBLE && !statusViewCollapsed) {
                statusView.visibility = View.VISIBLE
            }
            // Joins the label and arrivalTimeText with one space. A label "Arrives in" and a time
            // "5 min" give "Arrives in 5 min".
            statusView.text = String.format("%1\$s %2\$s", txt, order.arrivalTimeText)
        }
        if (cancelButton.visibility != View.VISIBLE) {
            cancelButton.visibility = View.VISIBLE
        }
        // Unlike showOrderAccepted, driver call availability is checked again on every call here,
        // so the button can disappear later.
        if (isDriverCallAvailable) {
            driverCallButton.visibility = View.VISIBLE
        } else {
            driverCallButton.visibility = View.GONE
        }
        if (chatButton.visibility != View.VISIBLE) {
            // Chat is offered only when the order manager is locked and the order state is one of
            // the crew-assigned states. It is checked only when the button is not already visible.
            if (orderManager.isLocked() && isChatAllowed()) {
                chatButton.visibility = View.VISIBLE
            } else {
                chatButton.visibility = View.GONE
            }
        }
        if (accelerationButton.visibility == View.VISIBLE) {
            accelerationButton.visibility = View.GONE
        }
        if (topDivider.visibility != View.VISIBLE) {
            topDivider.visibility = View.VISIBLE
        }
        if (bottomDivider.visibility != View.VISIBLE) {
            bottomDivider.visibility = View.VISIBLE
        }
        if (progressBar.visibility == View.VISIBLE) {
            progressBar.visibility = View.GONE
        }
        hideKeyboard()
        updateGuidelinePercents()
    }

    /**
     * Runs the same steps as resetOrderStatus: saves through clearCreatedOrder, then hides the
     * progress bar, the bottom divider, the completion icon and the buttons.
     */
    fun resetOrderView() {
        statusView.text = null
        clearCreatedOrder()
        setButtonsInvisible()
        resetStatusAndProgress()
    }

    /**
     * Keeps the status text and the progress bar. Only the clearCreatedOrder save and the button
     * hiding run.
     */
    fun resetCreatedOrder() {
        clearCreatedOrder()
        setButtonsInvisible()
    }

    fun hideStatusText() {
        statusView.text = null
        setButtonsInvisible()
    }

    /**
     * Crew is at the pickup address. Acceleration is removed, and cancel, driver call and possibly
     * chat and client-coming are shown.
     */
    fun showCrewArrived(shouldAnimate: Boolean) {
        if (shouldAnimate) {
            TransitionManager.beginDelayedTransition(root, Fade())
        }
        // Shown only until the client marks they are coming. If the button is hidden and not
        // marked, it is shown. If it is visible and already marked, it is removed. If it is hidden
        // and already marked, it is left as it is.
        if (clientComingButton.visibility != View.VISIBLE) {
            if (!isClientComingMarked()) {
                clientComingButton.visibility = View.VISIBLE
            }
        } else if (isClientComingMarked()) clientComingButton.visibility = View.GONE
        if (accelerationButton.visibility == View.VISIBLE) {
            accelerationButton.visibility = View.GONE
        }
        statusView.text = resources.getText(R.string.available_crews_status_crew_arrived_to_departure_address)
        if (statusView.visibility != View.VISIBLE && !statusViewCollapsed) {
            statusView.visibility = View.VISIBLE
        }
        if (cancelButton.visibility != View.VISIBLE) {
            cancelButton.visibility = View.VISIBLE
        }
        if (isDriverCallAvailable) {
            driverCallButton.visibility = View.VISIBLE
        } else {
            driverCallButton.visibility = View.GONE
        }
        if (chatButton.visibility != View.VISIBLE) {
            // This stage can only turn chat on. If the chat conditions fail, a button already
            // visible stays visible.
            if (OrderManager.getInstance().isLocked() && isChatAllowed()) {
                chatButton.visibility = View.VISIBLE
            }
        }
        if (topDivider.visibility != View.VISIBLE) {
            topDivider.visibility = View.VISIBLE
        }
        if (progressBar.visibility == View.VISIBLE) {
            progressBar.visibility = View.GONE
        }
        if (bottomDivider.visibility != View.VISIBLE) {
            bottomDivider.visibility = View.VISIBLE
        }
        updateGuidelinePercents()
    }

    /**
     * Plays the height nudge, then always fades. It swaps the buttons and text for the completion
     * icon and drops the bottom divider.
     */
    fun showCrewAvailable() {
        shakeView()
        TransitionManager.beginDelayedTransition(root, Fade())
        if (progressBar.visibility != View.GONE) {
            progressBar.visibility = View.GONE
        }
        setButtonsInvisible()
        statusView.text = null
        if (crewAvailable.visibility != View.VISIBLE) {
            crewAvailable.visibility = View.VISIBLE
        }
        if (bottomDivider.visibility == View.VISIBLE) {
            bottomDivider.visibility = View.GONE
        }
        updateGuidelinePercents()
    }

    /**
     * Clears every button except cancel, so cancelling stays possible while availability is
     * checked. The progress bar is skipped when the status view is collapsed.
     */
    fun showCheckingAvailability(shouldAnimate: Boolean) {
        if (shouldAnimate) {
            TransitionManager.beginDelayedTransition(root, Fade())
        }
        if (progressBar.visibility != View.VISIBLE && !statusViewCollapsed) {
            progressBar.visibility = View.VISIBLE
        }
        statusView.text = resources.getText(R.string.available_crews_status_checking_availability)
        if (chatButton.visibility == View.VISIBLE) {
            chatButton.visibility = View.GONE
        }
        if (clientComingButton.visibility == View.VISIBLE) {
            clientComingButton.visibility = View.GONE
        }
        if (accelerationButton.visibility == View.VISIBLE) {
            accelerationButton.visibility = View.GONE
        }
        if (driverCallButton.visibility == View.VISIBLE) {
            driverCallButton.visibility = View.GONE
        }
        if (cancelButton.visibility != View.VISIBLE) {
            cancelButton.visibility = View.VISIBLE
        }
        updateGuidelinePercents()
    }

    /**
     * Hides every action button, including cancel through hideButtons. It then reattaches the
     * large separator to the status text instead of updating the guidelines.
     */
    fun showCrewOnTheWay(shouldAnimate: Boolean) {
        if (shouldAnimate) {
            val transition: Transition = Fade()
            transition.duration = 500
            TransitionManager.beginDelayedTransition(root, transition)
        }
        // If no listener is set yet, the flag stays false, so the notice fires on a later call
        // once a listener exists.
        if (listener != null && !notifiedOnTheWay) {
            notifiedOnTheWay = true
            listener?.onCrewOnTheWay()
        }
        // The opposite test from the other show methods: statusView and the flap are forced
        // visible only while collapsed. The flap then also blocks button clicks.
        if (statusView.visibility != View.VISIBLE && statusViewCollapsed) {
            statusView.visibility = View.VISIBLE
            flapView.visibility = View.VISIBLE
        }
        statusView.text = resources.getText(R.string.available_crews_status_on_the_way)
        val padding = context.resources.getDimension(R.dimen.order_status_padding).toInt()
        // Vertical padding comes from the dimension, and the horizontal padding is set to zero.
        statusView.setPadding(0, padding, 0, context.resources.getDimension(R.dimen.order_status_padding).toInt())
        if (accelerationButton.visibility == View.VISIBLE) {
            accelerationButton.visibility = View.GONE
        }
        if (clientComingButton.visibility == View.VISIBLE) {
            clientComingButton.visibility = View.GONE
        }
        if (chatButton.visibility == View.VISIBLE) {
            chatButton.visibility = View.GONE
        }
        if (driverCallButton.visibility == View.VISIBLE) {
            driverCallButton.visibility = View.GONE
        }
        if (topDivider.visibility != View.VISIBLE) {
            topDivider.visibility = View.VISIBLE
        }
        if (topDivider.alpha != 1f) {
            topDivider.alpha = 1f
        }
        if (progressBar.visibility == View.VISIBLE) {
            progressBar.visibility = View.GONE
        }
        hideButtons()
        relayoutRoot()
    }

    /**
     * Guidelines are not recalculated here, because hideButtons leaves no button visible.
     */
    fun showCrewUnavailable(shouldAnimate: Boolean) {
        if (shouldAnimate) {
            TransitionManager.beginDelayedTransition(root, Fade())
        }
        statusView.text = orderCrewUnavailableMsg
        hideButtons()
        if (progressBar.visibility != View.GONE) {
            progressBar.visibility = View.GONE
        }
        // The top divider is kept when the crew cache still has crews, and hidden, keeping its
        // space, when it is empty.
        if (!CrewCache.getInstance().hasCrews()) {
            if (topDivider.visibility == View.VISIBLE) {
                topDivider.visibility = View.INVISIBLE
            }
        }
        // Lets the next showCrewOnTheWay notify the listener again.
        notifiedOnTheWay = false
    }

    /**
     * No transition, and the progress bar is left as it is. Only cancel stays among the buttons.
     */
    fun showOrderInQueue() {
        if (statusView.visibility != View.VISIBLE && !statusViewCollapsed) {
            statusView.visibility = View.VISIBLE
        }
        statusView.text = resources.getText(R.string.order_in_queue)
        if (cancelButton.visibility != View.VISIBLE) {
            cancelButton.visibility = View.VISIBLE
        }
        if (accelerationButton.visibility == View.VISIBLE) {
            accelerationButton.visibility = View.GONE
        }
        if (driverCallButton.visibility == View.VISIBLE) {
            driverCallButton.visibility = View.GONE
        }
        if (chatButton.visibility == View.VISIBLE) {
            chatButton.visibility = View.GONE
        }
        if (clientComingButton.visibility == View.VISIBLE) {
            clientComingButton.visibility = View.GONE
        }
        updateGuidelinePercents()
    }

    fun hideTopDividerAndAccept(shouldAnimate: Boolean) {
        // Setting INVISIBLE first means showOrderAccepted finds the divider already hidden. The
        // reset flag lets a later on-the-way stage notify again.
        topDivider.visibility = View.INVISIBLE
        notifiedOnTheWay = false
        showOrderAccepted(shouldAnimate)
    }

    /**
     * Same sequence as resetOrderView: saves through clearCreatedOrder, then clears text,
     * progress, icon, bottom divider and buttons.
     */
    fun resetOrderStatus() {
        statusView.text = null
        clearCreatedOrder()
        setButtonsInvisible()
        resetStatusAndProgress()
    }

    /**
     * Pins the top of tabs_large_sep to the top of order_status, with zero margin, on a copy of
     * the current constraints, then applies it back to root.
     */
    private fun relayoutRoot() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(root)
        constraintSet.connect(R.id.tabs_large_sep, ConstraintSet.TOP, R.id.order_status, ConstraintSet.TOP, 0)
        constraintSet.applyTo(root)
        root.requestLayout()
    }

    /**
     * Two visible buttons get wider side margins, 0.12 and 0.88, than any other count, which gets
     * 0.07 and 0.93. Three buttons therefore use the narrow margins again.
     */
    private val startGuidelinePercent: Float
        private get() = if (hasTwoButtonsVisible()) .12f else .07f

    private val endGuidelinePercent: Float
        private get() = if (hasTwoButtonsVisible()) .88f else .93f

    /**
     * The ChangeBounds transition has to begin before the params change, or the guidelines jump
     * instead of moving over 250 ms. Params are reassigned only when a percent actually differs,
     * so no layout is triggered when nothing changes.
     */
    private fun updateGuidelinePercents() {
        val transition: ChangeBounds = ChangeBounds()
        transition.duration = 250
        TransitionManager.beginDelayedTransition(root, transition)

        val guidelineStartLayoutParams: ConstraintLayout.LayoutParams = guidelineStart.layoutParams as ConstraintLayout.LayoutParams
        val newStartPercent = startGuidelinePercent
        if (guidelineStartLayoutParams.guidePercent != newStartPercent) {
            guidelineStartLayoutParams.guidePercent = newStartPercent
            guidelineStart.layoutParams = guidelineStartLayoutParams
        }

        val guidelineEndLayoutParams: ConstraintLayout.LayoutParams = guidelineEnd.layoutParams as ConstraintLayout.LayoutParams
        val newEndPercent = endGuidelinePercent
        if (guidelineEndLayoutParams.guidePercent != newEndPercent) {
            guidelineEndLayoutParams.guidePercent = newEndPercent
            guidelineEnd.layoutParams = guidelineEndLayoutParams
        }
    }

    private fun hideKeyboard() {
        // Delegates to setWrapContentHeight for this view and nothing else.
        ViewAnimations.setWrapContentHeight(this)
    }

    /**
     * Runs only for an order with a positive id. It passes that id string to saveCrewPhone.
     */
    private fun clearCreatedOrder() {
        val id: String? = OrderManager.getInstance().order?.id?.toString()
        if (id != null && id.toLong() > 0) {
            OrderManager.getInstance().saveCrewPhone("$id")
        }
    }

    /**
     * Read from the order itself, unlike getOrderInnerState, which reads OrderManager.crew.
     */
    private val assignedCrew: Crew?
        private get() = OrderManager.getInstance().order?.crew

    private val driverPhone: String?
        private get() = assignedCrew?.getDriverPhone()

    /**
     * False when there is no order, no crew, or a null or empty phone.
     */
    fun hasDriverPhone(): Boolean = !driverPhone.isNullOrEmpty()

    /**
     * True when the office phone in the office info repository is non-empty.
     */
    fun hasCompanyName(): Boolean {
        val officeInfoRepository = OfficeInfoRepository.getInstance()
        return !officeInfoRepository.officePhone.isNullOrEmpty()
    }

    /**
     * Disables the click view and dims the icon to half opacity. The button stays visible.
     * enableDriverCallButton undoes both.
     */
    fun disableDriverCallButton() {
        val driverCallButtonClickableBack: View? = driverCallButton.findViewById(R.id.order_button_clickable_back)
        if (driverCallButtonClickableBack != null) driverCallButtonClickableBack.isEnabled = false
        val driverCallButtonImage: ImageView? = driverCallButton.findViewById(R.id.order_button_image)
        if (driverCallButtonImage != null) driverCallButtonImage.alpha = 0.5f
    }

    fun enableDriverCallButton() {
        val driverCallButtonClickableBack: View? = driverCallButton.findViewById(R.id.order_button_clickable_back)
        if (driverCallButtonClickableBack != null) driverCallButtonClickableBack.isEnabled = true
        val driverCallButtonImage: ImageView? = driverCallButton.findViewById(R.id.order_button_image)
        if (driverCallButtonImage != null) driverCallButtonImage.alpha = 1f
    }

    /**
     * The message is the order address, falling back to the default warning text when there is no
     * order or the address is null or empty. Dismissing reports false to the listener.
     */
    private fun showOrderCancelledWarning() {
        val dialog = ConfirmMessageDialog()
        dialog.setTitle(context.getString(R.string.finish_order_cancelled_warning_title))
        val order: Order? = OrderManager.getInstance().order
        var msg: String? = order?.address
        if (TextUtils.isEmpty(msg)) msg = context.getString(R.string.finish_order_cancelled_warning_msg)
        dialog.setMessage(msg)
        dialog.setPositiveText(context.getString(R.string.app_ok))
        dialog.setDismissListener(object : ConfirmMessageDialog.DismissListener {
            override fun onClick() {
                if (listener != null) {
                    listener?.onOrderCancelWarningClosed(false)
                }
            }
        })
        val activity = context as DialogActivity
        dialog.showSafely(activity.supportFragmentManager, null, activity)
    }

    /**
     * When services can be shown, the state goes straight to the listener with no confirmation.
     * Otherwise the user must confirm in a dialog first.
     */
    private fun showInnerState(state: OrderState) {
        if (ServicesCache.getInstance().canShowServices()) {
            listener?.onStateChanged(state)
        } else {
            showStateDialog(state)
        }
    }

    /**
     * Confirming with no listener does nothing at all. Otherwise the panel is cleared before the
     * listener learns of the confirmed state.
     */
    private fun showStateDialog(state: OrderState) {
        val dialog = CancelOrderConfirmDialog()
        dialog.setListener(object : CancelOrderConfirmDialog.Listener {
            override fun onConfirmed() {
                if (listener != null) {
                    resetStatusAndProgress()
                    listener?.onStateDialogConfirmed(state)
                }
            }
        })
        val activity = context as DialogActivity
        dialog.showSafely(activity.supportFragmentManager, null, activity)
    }

    /**
     * Puts the panel into its empty state. The status text is cleared here as well, so callers
     * that clear it first simply repeat that step.
     */
    private fun resetStatusAndProgress() {
        progressBar.visibility = View.GONE
        bottomDivider.visibility = View.GONE
        statusView.text = null
        crewAvailable.visibility = View.GONE
        setButtonsInvisible()
    }

    /**
     * Moves VISIBLE buttons to GONE, releasing their space. INVISIBLE buttons are left untouched.
     */
    private fun hideButtons() {
        if (cancelButton.visibility == View.VISIBLE) {
            cancelButton.visibility = View.GONE
        }
        if (driverCallButton.visibility == View.VISIBLE) {
            driverCallButton.visibility = View.GONE
        }
        if (accelerationButton.visibility == View.VISIBLE) {
            accelerationButton.visibility = View.GONE
        }
        if (chatButton.visibility == View.VISIBLE) {
            chatButton.visibility = View.GONE
        }
        if (clientComingButton.visibility == View.VISIBLE) {
            clientComingButton.visibility = View.GONE
        }
    }

    private fun shakeView() {
        // Shrinks this view's measured height by 10 through the animation helper, before the fade
        // starts.
        ViewAnimations.addToMeasuredHeight(this, -10)
    }

    /**
     * Only VISIBLE buttons become INVISIBLE, keeping their space. GONE buttons stay GONE, so the
     * row keeps its width across states.
     */
    private fun setButtonsInvisible() {
        if (cancelButton.visibility == View.VISIBLE) {
            cancelButton.visibility = View.INVISIBLE
        }
        if (driverCallButton.visibility == View.VISIBLE) {
            driverCallButton.visibility = View.INVISIBLE
        }
        if (accelerationButton.visibility == View.VISIBLE) {
            accelerationButton.visibility = View.INVISIBLE
        }
        if (chatButton.visibility == View.VISIBLE) {
            chatButton.visibility = View.INVISIBLE
        }
        if (clientComingButton.visibility == View.VISIBLE) {
            clientComingButton.visibility = View.INVISIBLE
        }
    }

    fun resetClientComingButton() {
        // Ends running transitions on root first, so the GONE change and the guideline update are
        // not merged into a fade that is still in progress.
        TransitionManager.endTransitions(root)
        clientComingButton.setOnClickListener(null)
        clientComingButton.visibility = View.GONE
        updateGuidelinePercents()
    }

    /**
     * Hiding the flap lets button clicks through again and swaps which divider is shown.
     */
    fun hideFlapView() {
        if (flapView.visibility != View.GONE) {
            flapView.visibility = View.GONE
        }
        if (largeDivider.visibility != View.INVISIBLE) {
            largeDivider.visibility = View.INVISIBLE
        }
        if (bottomDivider.visibility != View.VISIBLE) {
            bottomDivider.visibility = View.VISIBLE
        }
    }

    /**
     * Opposite of hideFlapView. While the flap is visible, every button click is ignored.
     */
    fun showFlapView() {
        if (flapView.visibility != View.VISIBLE) {
            flapView.visibility = View.VISIBLE
        }
        if (largeDivider.visibility != View.VISIBLE) {
            largeDivider.visibility = View.VISIBLE
        }
        if (bottomDivider.visibility != View.INVISIBLE) {
            bottomDivider.visibility = View.INVISIBLE
        }
    }

    /**
     * Inflation and ButterKnife binding must come first, because every init call below reads the
     * lateinit fields.
     */
    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_order_status_view, this, true)
        ButterKnife.bind(this)
        initCancelButton()
        initDriverCallButton()
        initAccelerationButton()
        initChatButton()
        initClientComingButton()
        initCrewAvailable()
        initStatusView()
        initMsgCountBackground()
    }

    private fun initMsgCountBackground() {
        // The drawable must be a GradientDrawable, or the cast throws. It is filled with the
        // accent color before being set as the badge background.
        val background: GradientDrawable = ContextCompat.getDrawable(context, R.drawable.requirements_count_background) as GradientDrawable
        background.setColor(ContextCompat.getColor(context, R.color.accent))
        msgCount.background = background
        msgCount.postInvalidate()
    }

    /**
     * Reports whether the crew is online, not whether an order object exists.
     */
    fun hasActiveOrder(): Boolean {
        return OrderManager.getInstance().isCrewOnline()
    }

    /**
     * Ignores statusViewCollapsed, unlike showCheckingAvailability.
     */
    fun setProgressVisible(visible: Boolean) {
        progressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * False with no order. Otherwise true when the order state is in the crew-assigned set.
     */
    private fun isChatAllowed(): Boolean {
        val order: Order? = OrderManager.getInstance().order
        return if (order != null) {
            Order.getCrewAssignedStates().contains(order.state)
        } else false
    }

    /**
     * Uses the same lock and state conditions that show the chat button. When they fail, the
     * current icon stays.
     */
    fun setChatButtonIcon(chatButtonIcon: Drawable?) {
        if (OrderManager.getInstance().isLocked() && isChatAllowed()) {
            val chatButtonIconImage: ImageView? = chatButton.findViewById(R.id.chat_button_image)
            if (chatButtonIconImage != null) chatButtonIconImage.setImageDrawable(chatButtonIcon)
        }
    }

    /**
     * Each side is scaled by 1.25 and truncated: 8 becomes 10, and 10 becomes 12 (12.5 cut down).
     */
    private fun enlargePadding(view: ImageView) {
        view.setPadding((view.paddingLeft * 1.25).toInt(), (view.paddingTop * 1.25).toInt(), (view.paddingRight * 1.25).toInt(), (view.paddingBottom * 1.25).toInt())
        view.requestLayout()
    }

    /**
     * Does nothing when there is no current state. Unlike isAccelerationAvailable, it does not
     * check scheduling, so a scheduled order whose type has requirements still shows the button.
     */
    fun updateAccelerationVisibility() {
        val curOrderState = OrderManager.getInstance().getCurrentState()
        if (curOrderState != null) {
            val requirements = RequirementRepository.getInstance().getRequirementsFor(curOrderState.crewType)
            accelerationButton.visibility = if (!requirements.isEmpty()) View.VISIBLE else View.GONE
            updateGuidelinePercents()
        }
    }

    interface DialogCallback {
        fun onConfirm()
    }

    interface ErrorCallback {
        fun onError(error: Throwable)
    }

    /**
     * Callbacks from the panel: button clicks, confirmed or direct state changes, closing the
     * warning, and the one-time on-the-way notice.
     */
    interface Listener {
        fun onDriverCallClicked()
        fun onClientComingClicked()
        fun onAccelerationClicked()
        fun onStateDialogConfirmed(state: OrderState?)
        fun onOrderCancelWarningClosed(finishOrderSource: Boolean)
        fun onStateChanged(state: OrderState?)
        fun onCrewOnTheWay()
        fun onChatClicked()
    }

    /**
     * Removes every button with GONE and clears the progress bar and text. Dividers, the
     * completion icon and guidelines are left unchanged.
     */
    fun clearOrderStatus() {
        hideButtons()
        if (progressBar.visibility != View.GONE) {
            progressBar.visibility = View.GONE
        }
        statusView.text = null
    }
}
