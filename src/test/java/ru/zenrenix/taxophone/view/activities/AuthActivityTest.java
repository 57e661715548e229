/*
 * Drives AuthActivity in Robolectric through its settings-driven phone form, its SMS-code step,
 * quick login with a kept token, and its back button. Each test saves a SettingsSnapshot, opens
 * the screen, and idles the main looper after clicks so that posted steps and dialogs appear
 * before they are checked. Server answers are queued by serverAnswers, which hooks RxJava so that
 * each assembled Single.fromCallable is swapped, in order, for the next queued Single, while io
 * work runs on the calling thread. Private parsing and error handlers are reached by reflection.
 * The @After method clears the shared settings, the Rx hooks and the group info between tests.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import io.reactivex.Single;
import io.reactivex.internal.operators.single.SingleFromCallable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Response;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.storage.AuthPrefs;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import ru.zenrenix.taxophone.auth2.AuthRequester;
import ru.zenrenix.taxophone.auth2.ResendTimer;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

/**
 * AuthActivity: input checks and error codes; the code step and login; fast login; leaving by back.
 * The caller API stops at the hidden names (README), so server answers stand in at each request's
 * Single (the Single.fromCallable in AuthRepository), with io work run in place.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    @After
    public void clearSettings() {
        SettingsManager.getInstance().clear(); // the settings singleton outlives this test
        // Removes the io and assembly hooks set by serverAnswers, so the next test's Singles run
        // unchanged.
        RxJavaPlugins.reset();
        // Drops the group info saved by the code-step test.
        VtmGroupManager.getInstance().saveGroupInfo(null);
    }

    @Test
    public void inputIsValidatedAndErrorCodesAreMapped() throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("email_for_sending_check", 1); // e-mail required
        data.addProperty("phone_mask", "+7(###)###-##-##");
        data.addProperty("phone_regexp", "\\+7\\(\\d{3}\\)\\d{3}-\\d{2}-\\d{2}");
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, data));

        // setup() takes the activity through create, start and resume, and idling runs anything
        // posted during start-up before the fields are read.
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The clickable footer is the first child of the auth_button container, while the enabled
        // state is read from the container itself.
        View footer = ((ViewGroup) activity.findViewById(R.id.auth_button)).getChildAt(0);
        EditText name = activity.findViewById(R.id.auth_start_edit_name);
        EditText phone = activity.findViewById(R.id.auth_start_edit_phone);
        EditText email = activity.findViewById(R.id.auth_start_edit_email);
        assertEquals("+7(", phone.getText().toString()); // the mask's prefix
        // With the privacy box unchecked the button is disabled; checking it below enables it.
        assertFalse(activity.findViewById(R.id.auth_button).isEnabled());

        ((CheckBox) activity.findViewById(R.id.privacy_message_accept)).setChecked(true);
        assertTrue(activity.findViewById(R.id.auth_button).isEnabled());

        footer.performClick(); // empty name
        assertEquals(activity.getString(R.string.activity_auth_empty_name_error), ShadowToast.getTextOfLatestToast());

        // The padded name gets past the name check: the next toast is the phone error, not the
        // empty-name one.
        name.setText("  Ivan ");
        // phone_regexp needs ten digits after +7, and only five are typed here, so the phone is
        // rejected.
        phone.setText("+7(999)12");
        footer.performClick(); // incomplete phone
        assertEquals(activity.getString(R.string.activity_auth_invalid_phone_error), ShadowToast.getTextOfLatestToast());

        phone.setText("+7(999)123-45-67");
        email.setText("ivan@mail");
        footer.performClick(); // bad e-mail
        assertEquals(activity.getString(R.string.activity_auth_invalid_name_error), ShadowToast.getTextOfLatestToast());

        // The SMS request's answer: 117/121/109 become exceptions, other codes are returned.
        Method parse = AuthRequester.class.getDeclaredMethod("parseResultCode", Response.class);
        // parseResultCode is private; an exception it throws comes back wrapped in
        // InvocationTargetException, which thrown() unwraps.
        parse.setAccessible(true);
        AuthRequester requester = new AuthRequester();
        // Code 0 is returned as a value, not thrown.
        assertEquals(0, parse.invoke(requester, answer(0)));
        assertEquals(ResendTimer.SessionExpiredException.class, thrown(parse, requester, 117).getClass());
        assertEquals(ResendTimer.TooManyAttemptsException.class, thrown(parse, requester, 121).getClass());
        // The exception for 109 is kept to feed onAuthError below.
        Throwable blocked = thrown(parse, requester, 109);
        assertEquals(ResendTimer.BlockedAccountException.class, blocked.getClass());

        // The screen shows the black-list dialog for a blocked account and the error dialog otherwise.
        Method onAuthError = AuthActivity.class.getDeclaredMethod("onAuthError", Throwable.class);
        onAuthError.setAccessible(true);
        // Dialog fragments are added asynchronously, so both are looked up only after the main
        // looper is idled.
        onAuthError.invoke(activity, blocked);
        onAuthError.invoke(activity, new RuntimeException("network"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("BLACK_LIST_DIALOG_TAG"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SMS_SEND_ERROR_DIALOG_DIALOG_TAG"));
    }

    @Test
    public void typedCodeIsSentAndTheAnswerLogsIn() throws Exception {
        // A chosen taxi service: its settings are read back from file after the logout clears them.
        VtmGroupInfo info = new Gson().fromJson(
                "{\"title\":\"Taxi\",\"tm_keys\":[{\"title\":\"Springfield\",\"tm_key\":\"spr\"}]}", VtmGroupInfo.class);
        VtmGroupManager.getInstance().saveGroupInfo(info);
        info.getCompanies().get(0).setActive(true);
        // open() also sets privacy_policy_version to 5, which is checked after login at the end.
        AuthActivity activity = open();
        fillIn(activity);
        serverAnswers(Single.just(0)); // startAuth: SMS sent
        footer(activity).performClick();
        // Idling delivers the SMS answer, so the next click is made in the code step.
        shadowOf(Looper.getMainLooper()).idle();
        footer(activity).performClick(); // code step, nothing typed
        assertEquals(activity.getString(R.string.activity_auth_empty_code_error), ShadowToast.getTextOfLatestToast());

        // A complete code is sent at once; the request gets as far as finishAuth's hidden name.
        RxJavaPlugins.setOnSingleAssembly(null);
        EditText code = activity.findViewById(R.id.auth_end_edit_code);
        try {
            // Typing a complete code sends it without a click.
            code.setText("123");
            fail("the request should stop at the hidden endpoint name");
        } catch (LinkageError stop) {
            // The stack trace shows that the call went through AuthRequester.login.
            assertTrue(Arrays.toString(stop.getStackTrace()).contains("AuthRequester.login"));
        }

        // finishAuth's answer stores the token, the phone and the name.
        Method handle = AuthRequester.class.getDeclaredMethod("handleAuthResponse",
                Response.class, String.class, String.class, boolean.class);
        handle.setAccessible(true);
        Response<JsonObject> ok = Response.success(JsonParser.parseString(
                "{\"code\":0,\"data\":{\"auth_token\":\"tok-1\"}}").getAsJsonObject());
        // The last argument is false; the call stores the values and returns the answer's code, 0.
        assertEquals(0, handle.invoke(new AuthRequester(), ok, "+79991234567", "Ivan", false));
        assertEquals("tok-1", AuthPrefs.getAuthToken());
        assertEquals("+79991234567", AuthPrefs.getPhoneNumber());
        assertEquals("Ivan", AuthPrefs.getUserName());

        // Code 0 (Done key): the policy version is kept and the app restarts from the splash.
        serverAnswers(Single.just(0));
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        // 5 is the privacy_policy_version put into the settings by settings().
        assertEquals(5, AuthPrefs.getPrivacyPolicyVersion());
        // getNextStartedActivity gives the most recent start, here the splash screen.
        assertEquals(InitialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void knownPhoneWithTokenLogsInWithoutSmsAndFallsBackToSms() {
        // A kept token, phone and name make the screen offer quick login, so the footer shows the
        // change-profile text.
        AuthPrefs.setAuthToken("tok-1");
        AuthPrefs.setPhoneNumber("+79991234567");
        AuthPrefs.setUserName("Ivan");
        AuthActivity activity = open();
        assertEquals(activity.getString(R.string.activity_auth_change_profile_button_text),
                ((TextView) activity.findViewById(R.id.footer_button_text_1)).getText().toString());

        // The policy changed since the token was issued: nothing is sent until it is accepted.
        serverAnswers();
        footer(activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // open() leaves the privacy box unchecked, so the code step does not open.
        assertNull(activity.findViewById(R.id.auth_end_edit_code));
        ((CheckBox) activity.findViewById(R.id.privacy_message_accept)).setChecked(true);

        // fastAuth fails, then the SMS request succeeds: the code step opens. Asking for the SMS
        // first would have met the failure (error dialog, no code step).
        serverAnswers(Single.error(new IOException("no answer")), Single.just(0));
        footer(activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.auth_end_edit_code));
        // The fastAuth failure shows no error dialog; it only leads on to the SMS request.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SMS_SEND_ERROR_DIALOG_DIALOG_TAG"));
    }

    @Test
    public void backShowsTheRightStepOrDialogBeforeLeaving() {
        // With mandatory_registration set, back on the untouched form shows the
        // unauthorized-access dialog and the screen stays open.
        AuthActivity activity = open("mandatory_registration");
        View back = activity.findViewById(R.id.top_bar_back_button_image_view);
        back.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("UNAUTHORIZED_ACCESS_DIALOG_TAG"));
        assertFalse(activity.isFinishing());

        // The settings are saved again with only forced_registration among the flags;
        // mandatory_registration is not in this snapshot.
        settings("forced_registration");
        fillIn(activity);
        serverAnswers(Single.just(0)); // SMS sent: code step
        footer(activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        back.performClick(); // back to the phone step
        // The code field is gone and the name field is back, so the phone step's views have
        // replaced the code step's.
        assertNull(activity.findViewById(R.id.auth_end_edit_code));
        assertNotNull(activity.findViewById(R.id.auth_start_edit_name));

        back.performClick(); // typed data: asks first
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment loss = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DATA_LOSS_DIALOG_TAG");
        ((AlertDialog) loss.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** No e-mail step; the phone passes with or without the mask's signs (it is stored as digits). */
    private static void settings(String... flags) {
        JsonObject data = new JsonObject();
        data.addProperty("email_for_sending_check", 0);
        data.addProperty("phone_mask", "+7(###)###-##-##");
        data.addProperty("phone_regexp", "\\+7\\D*\\d{3}\\D*\\d{3}\\D*\\d{2}\\D*\\d{2}");
        // This version is what the code-step test expects to be stored after login.
        data.addProperty("privacy_policy_version", 5);
        // Each flag becomes a top-level boolean key set to true, next to the phone settings.
        for (String flag : flags) {
            data.addProperty(flag, true);
        }
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, data));
    }

    /**
     * Saves the settings with the given flags, builds the activity and idles so that start-up work
     * is done.
     */
    private static AuthActivity open(String... flags) {
        settings(flags);
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * A name, a complete masked phone and the accepted policy are enough for a footer click to ask
     * for an SMS under settings() without the e-mail step.
     */
    private static void fillIn(AuthActivity activity) {
        ((EditText) activity.findViewById(R.id.auth_start_edit_name)).setText("Ivan");
        ((EditText) activity.findViewById(R.id.auth_start_edit_phone)).setText("+7(999)123-45-67");
        ((CheckBox) activity.findViewById(R.id.privacy_message_accept)).setChecked(true);
    }

    /**
     * The same first child of auth_button that the first test clicks.
     */
    private static View footer(AuthActivity activity) {
        return ((ViewGroup) activity.findViewById(R.id.auth_button)).getChildAt(0);
    }

    /** Each request's Single.fromCallable in turn is replaced by the next answer. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void serverAnswers(Single<?>... answers) {
        // Answers are taken from the front in the order the Singles are assembled, and remove()
        // throws once they run out.
        Deque<Single<?>> queue = new ArrayDeque<>(Arrays.asList(answers));
        // Io work runs in place on the calling thread, so answers are handled before the next
        // looper idle.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Only SingleFromCallable instances are swapped; every other Single passes through
        // unchanged.
        RxJavaPlugins.setOnSingleAssembly(s -> s instanceof SingleFromCallable ? (Single) queue.remove() : s);
    }

    private static Response<JsonObject> answer(int code) {
        // For example, answer(117) gives a successful Response whose body is
        // {"code":117,"data":{}}.
        return Response.success(JsonParser.parseString("{\"code\":" + code + ",\"data\":{}}").getAsJsonObject());
    }

    /**
     * Calls parseResultCode with answer(code) and returns what it threw, unwrapped; a normal
     * return ends in an AssertionError naming the code.
     */
    private static Throwable thrown(Method parse, AuthRequester requester, int code) throws Exception {
        try {
            parse.invoke(requester, answer(code));
        } catch (InvocationTargetException e) {
            return e.getCause();
        }
        throw new AssertionError("no exception for code " + code);
    }
}
