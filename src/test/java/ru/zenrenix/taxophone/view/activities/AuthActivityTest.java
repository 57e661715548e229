package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import retrofit2.Response;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth2.AuthRequester;
import ru.zenrenix.taxophone.auth2.ResendTimer;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;

/** AuthActivity: name, masked phone and e-mail checks before the SMS request, and the server's error codes. */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    @After
    public void clearSettings() {
        SettingsManager.getInstance().clear(); // the settings singleton outlives this test
    }

    @Test
    public void inputIsValidatedAndErrorCodesAreMapped() throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("email_for_sending_check", 1); // e-mail required
        data.addProperty("phone_mask", "+7(###)###-##-##");
        data.addProperty("phone_regexp", "\\+7\\(\\d{3}\\)\\d{3}-\\d{2}-\\d{2}");
        SettingsManager.getInstance().saveSettings(new SettingsSnapshot(1L, data));

        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View footer = ((ViewGroup) activity.findViewById(R.id.auth_button)).getChildAt(0);
        EditText name = activity.findViewById(R.id.auth_start_edit_name);
        EditText phone = activity.findViewById(R.id.auth_start_edit_phone);
        EditText email = activity.findViewById(R.id.auth_start_edit_email);
        assertEquals("+7(", phone.getText().toString()); // the mask's prefix
        assertFalse(activity.findViewById(R.id.auth_button).isEnabled());

        ((CheckBox) activity.findViewById(R.id.privacy_message_accept)).setChecked(true);
        assertTrue(activity.findViewById(R.id.auth_button).isEnabled());

        footer.performClick(); // empty name
        assertEquals(activity.getString(R.string.activity_auth_empty_name_error), ShadowToast.getTextOfLatestToast());

        name.setText("  Ivan ");
        phone.setText("+7(999)12");
        footer.performClick(); // incomplete phone
        assertEquals(activity.getString(R.string.activity_auth_invalid_phone_error), ShadowToast.getTextOfLatestToast());

        phone.setText("+7(999)123-45-67");
        email.setText("ivan@mail");
        footer.performClick(); // bad e-mail
        assertEquals(activity.getString(R.string.activity_auth_invalid_name_error), ShadowToast.getTextOfLatestToast());

        // The SMS request's answer: 117/121/109 become exceptions, other codes are returned.
        Method parse = AuthRequester.class.getDeclaredMethod("parseResultCode", Response.class);
        parse.setAccessible(true);
        AuthRequester requester = new AuthRequester();
        assertEquals(0, parse.invoke(requester, answer(0)));
        assertEquals(ResendTimer.SessionExpiredException.class, thrown(parse, requester, 117).getClass());
        assertEquals(ResendTimer.TooManyAttemptsException.class, thrown(parse, requester, 121).getClass());
        Throwable blocked = thrown(parse, requester, 109);
        assertEquals(ResendTimer.BlockedAccountException.class, blocked.getClass());

        // The screen shows the black-list dialog for a blocked account and the error dialog otherwise.
        Method onAuthError = AuthActivity.class.getDeclaredMethod("onAuthError", Throwable.class);
        onAuthError.setAccessible(true);
        onAuthError.invoke(activity, blocked);
        onAuthError.invoke(activity, new RuntimeException("network"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("BLACK_LIST_DIALOG_TAG"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SMS_SEND_ERROR_DIALOG_DIALOG_TAG"));
    }

    private static Response<JsonObject> answer(int code) {
        return Response.success(JsonParser.parseString("{\"code\":" + code + ",\"data\":{}}").getAsJsonObject());
    }

    private static Throwable thrown(Method parse, AuthRequester requester, int code) throws Exception {
        try {
            parse.invoke(requester, answer(code));
        } catch (InvocationTargetException e) {
            return e.getCause();
        }
        throw new AssertionError("no exception for code " + code);
    }
}
