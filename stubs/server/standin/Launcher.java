/*
 * The start: runs the app as its users would, in its host. It starts the publisher stand-in, plays
 * the device's part (launch, hand-over, main loop) and no more, then prints the texts on screen
 * and saves a screenshot to target/start.png. Run it with the README's start command; the test
 * run does not pick it up.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.ralrilor.MainActivity;
import hu.ralrilor.ralrilor.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        PublisherServer.running();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();

        RalrilorActivity activity = Robolectric.buildActivity(RalrilorActivity.class, next).setup().visible().get();
        final ListView list = (ListView) activity.findViewById(R.id.piacter_listview_main);
        Device.idleUntil(() -> list.getChildCount() > 0);
        Thread.sleep(1000);
        Device.idleUntil(() -> true);

        View screen = activity.getWindow().getDecorView();
        System.out.println("On screen:");
        printTexts(screen);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
