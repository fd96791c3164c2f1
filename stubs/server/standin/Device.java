/*
 * Part of the publisher stand-in's harness: plays the device's main loop in the Robolectric host,
 * running what background threads post until the screen shows what is awaited.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class Device {

    public static void idleUntil(BooleanSupplier shown) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            if (shown.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the screen did not show what was awaited");
            }
            Thread.sleep(1);
        }
    }
}
