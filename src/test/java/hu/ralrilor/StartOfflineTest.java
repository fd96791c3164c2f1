package hu.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.ralrilor.MainActivity;
import hu.ralrilor.ralrilor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartOfflineTest {

    @Test
    public void offlineStartMovesOnAtOnceAndWarns() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RalrilorActivity.class.getName(), next.getComponent().getClassName());

        RalrilorActivity activity = Robolectric.buildActivity(RalrilorActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_button_piacter).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.piacter_warning_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.piacter_content_holder).getVisibility());
    }
}
