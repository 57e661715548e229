/*
 * Phone stand-in: the host's part of running the app, not part of the app. It starts the app under
 * Robolectric (SDK 35, the tests' settings) as a phone's system would, and takes simple commands on
 * standard input. See PhoneSession for the commands and README.md for how to start it.
 */
package phone;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Phone {

    public static void main(String[] args) {
        System.setProperty("phone.args", String.join("\u0001", args));
        Result result = new JUnitCore().run(PhoneSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("phone: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
