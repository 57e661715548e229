/*
 * Tracks through AuthPrefs when an SMS code was last requested. From that it works out whether the
 * 180-second resend wait is still running and how much of it is left. It also declares the
 * unchecked exceptions that AuthRequester throws for specific server codes.
 */
package ru.zenrenix.taxophone.auth2;

import io.reactivex.Single;

import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.auth.storage.AuthPrefs;

public class ResendTimer {

  /**
   * In seconds, matching the whole seconds returned by secondsSinceLastSms.
   */
  private static final long RESEND_INTERVAL = 180;

  public static class SessionExpiredException extends RuntimeException {
    static final long serialVersionUID = 1L;
  }

  public static class TooManyAttemptsException extends RuntimeException {
    static final long serialVersionUID = 1L;
  }

  public static class BlockedAccountException extends RuntimeException {
    static final long serialVersionUID = 1L;
  }

  public static class ServerMaintenanceException extends RuntimeException {
    static final long serialVersionUID = 1L;
  }

  public ResendTimer() {}

  public Long secondsSinceLastSms() {
    Date lastRequestTime = AuthPrefs.getLastSmsRequestTime();
    if (lastRequestTime == null) {
      return null;
    }
    Date currentTime = new Date();
    // Truncated to whole seconds; null when no request is recorded.
    return (currentTime.getTime() - lastRequestTime.getTime()) / 1000;
  }

  public String formatRemainingTime() {
    Long elapsed = secondsSinceLastSms();
    if (elapsed == null) {
      return "";
    }

    // With 45 seconds elapsed, 135 remain, shown as "02:15".
    long minutes = (RESEND_INTERVAL - elapsed) / 60;
    long seconds = (RESEND_INTERVAL - elapsed) % 60;
    return String.format(Locale.US, "%1$02d:%2$02d", minutes, seconds);
  }

  public void markSmsRequested() {
    AuthPrefs.setLastSmsRequestTime(new Date());
  }

  public Single<Boolean> isWaitingForResend() {
    Long elapsed = secondsSinceLastSms();
    // False when no request is recorded or the elapsed time is negative, as after the clock moved
    // back. True from 0 through 179 seconds.
    return Single.just(
      elapsed != null && elapsed >= 0
        ? secondsSinceLastSms() < RESEND_INTERVAL
        : false
    );
  }

}
