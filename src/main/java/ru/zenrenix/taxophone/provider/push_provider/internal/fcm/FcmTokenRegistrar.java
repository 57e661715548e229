package ru.zenrenix.taxophone.provider.push_provider.internal.fcm;

/**
 * Thin entry point that hands token registration to PushTokenSender.
 */
public class FcmTokenRegistrar {

    private PushTokenSender tokenSender;    //Класс используемый для непосредственной отсылки токена

    public FcmTokenRegistrar() {
        tokenSender = new PushTokenSender();

    }

    /**
     * Does nothing beyond a debug log when either token is still missing, so it is safe to call
     * repeatedly.
     */
    public void registerToken() {
        //Отправит токен если это возможно
        tokenSender.sendPushToken();
    }
}
