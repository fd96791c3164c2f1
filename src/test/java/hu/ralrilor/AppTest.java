package hu.ralrilor;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.model.DataManager;
import hu.ralrilor.model.UserManager;
import hu.ralrilor.ralrilor.MainActivity;
import hu.ralrilor.ralrilor.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import standin.Device;
import standin.PublisherServer;

/**
 * Runs the app as the device does, against the publisher stand-in. After each test the
 * process-wide singletons are dropped, as a new process would start without them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.AndroidBack.class)
public abstract class AppTest {

    /** Back as Android handles it (the fragment back stack first); Robolectric's shadow only finishes. */
    @Implements(Activity.class)
    public static class AndroidBack extends ShadowActivity {
        @RealObject
        private Activity pressed;

        @Implementation
        protected void onBackPressed() {
            reflector(Back.class, pressed).onBackPressed();
        }

        @ForType(Activity.class)
        interface Back {
            @Direct
            void onBackPressed();
        }
    }

    protected PublisherServer server;

    @Before
    public void startServer() throws Exception {
        server = PublisherServer.running();
    }

    @After
    public void endProcess() throws Exception {
        DataManager.sessionId = null;
        for (Class<?> singleton : new Class<?>[] {DataManager.class, UserManager.class}) {
            Field ref = singleton.getDeclaredField("ref");
            ref.setAccessible(true);
            ref.set(null, null);
        }
    }

    /** A new process: the singletons start empty and the application is created again. */
    protected void restartProcess() throws Exception {
        endProcess();
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Launches the app and plays the hand-over from MainActivity to RalrilorActivity. */
    protected static RalrilorActivity start() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        return open(shadowOf(main).getNextStartedActivity());
    }

    /** Signs in as a person does: Kiadványaim while signed out leads to the Személyes tab's form. */
    protected static void signIn(final RalrilorActivity activity, String user, String password) throws Exception {
        tap(activity.findViewById(R.id.tab_button_kiadvanyok));
        tap(activity.findViewById(R.id.digitalstand_login));
        type(activity, (EditText) activity.findViewById(R.id.digitalstand_login_username), user);
        type(activity, (EditText) activity.findViewById(R.id.digitalstand_login_password), password);
        tap(activity.findViewById(R.id.digitalstand_login_button));
    }

    protected static void signIn(final RalrilorActivity activity) throws Exception {
        signIn(activity, "proba", "titok123");
        idleUntil(() -> activity.findViewById(R.id.kiadvanyok_grid_view) != null);
    }

    protected static RalrilorActivity open(Intent intent) {
        return Robolectric.buildActivity(RalrilorActivity.class, intent).setup().visible().get();
    }

    protected static void idleUntil(BooleanSupplier shown) throws InterruptedException {
        Device.idleUntil(shown);
    }

    protected static void tap(View view) throws InterruptedException {
        view.performClick();
        idleUntil(() -> true);
    }

    /** Typing gives the field the window's focus, which Robolectric keeps on the activity's shadow. */
    protected static void type(Activity activity, EditText field, String text) {
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The Piactér list, once it shows an answer. */
    protected static ListView piacterList(final RalrilorActivity activity) throws InterruptedException {
        idleUntil(() -> {
            ListView list = (ListView) activity.findViewById(R.id.piacter_listview_main);
            return list != null && list.getVisibility() == View.VISIBLE && list.getChildCount() > 0;
        });
        return (ListView) activity.findViewById(R.id.piacter_listview_main);
    }

    /** Taps the button of the publication at that place in the Piactér list (two per row). */
    protected static void openDetails(final RalrilorActivity activity, int place) throws Exception {
        View row = piacterList(activity).getAdapter().getView(place / 2, null, null);
        tap(row.findViewById(place % 2 == 0 ? R.id.row_item_button : R.id.piacter_button_szaklapok));
        idleUntil(() -> activity.findViewById(R.id.piacter_detailed_grid_view) != null
                && ((GridView) activity.findViewById(R.id.piacter_detailed_grid_view)).getChildCount() > 0);
    }

    /** The names in each row of the list, as its adapter binds them. */
    protected static List<List<String>> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<List<String>> rows = new ArrayList<List<String>>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            List<String> names = new ArrayList<String>();
            names.add(text(row, R.id.list_item_double_title_left));
            if (row.findViewById(R.id.list_item_double_right_container).getVisibility() == View.VISIBLE) {
                names.add(text(row, R.id.list_item_double_title_right));
            }
            rows.add(names);
        }
        return rows;
    }
}
