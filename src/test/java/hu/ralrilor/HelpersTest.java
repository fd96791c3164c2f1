/*
 * Checks helpers directly inside a started activity: how AgileListViewAdapter groups items into
 * rows, which buttons ListRowDouble shows when its view is reused, and how PDFPage fetches a
 * single page from the server. The test items come from issue(), a minimal Lapszam JSON that uses
 * the given id as both its id and its name.
 */
package hu.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.artifex.mupdfdemo.PDFPage;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.adapters.AgileListViewAdapter;
import hu.ralrilor.model.Data;
import hu.ralrilor.model.Kiadvany;
import hu.ralrilor.model.Lapszam;
import hu.ralrilor.ralrilor.R;
import hu.ralrilor.ralrilor.RalrilorApplication;
import hu.ralrilor.views.ListRowDouble;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HelpersTest extends AppTest {

    @Test
    public void agileRowsTakeTheNextItemsInOrder() throws Exception {
        RalrilorActivity activity = start();
        ArrayList<Data> items = new ArrayList<Data>();
        for (int i = 1; i <= 7; i++) {
            items.add(issue("90" + i));
        }
        // With three items per row, seven items give rows of 3, 3 and 1.
        AgileListViewAdapter adapter = new AgileListViewAdapter(activity, items, 3, "Olvasás");

        List<List<String>> rows = new ArrayList<List<String>>();
        for (int row = 0; row < adapter.getCount(); row++) {
            ViewGroup holder = (ViewGroup) adapter.getView(row, null, null).findViewById(R.id.list_item_agile_holder);
            List<String> opened = new ArrayList<String>();
            for (int i = 0; i < holder.getChildCount(); i++) {
                // Each button starts an activity whose serializable "data" extra is that item, so
                // the opened ids show which items the row holds and in what order.
                holder.getChildAt(i).findViewById(R.id.row_item_button).performClick();
                opened.add(((Lapszam) shadowOf(activity).getNextStartedActivity().getSerializableExtra("data")).ID);
            }
            rows.add(opened);
            // getItem must return a non-null object for every row position.
            assertNotEquals(null, adapter.getItem(row));
        }
        assertEquals("[[901, 902, 903], [904, 905, 906], [907]]", rows.toString());
    }

    @Test
    public void aRecycledDoubleRowShowsTheDeleteButtonsOfItsIssues() throws Exception {
        RalrilorActivity activity = start();
        Kiadvany publication = new Kiadvany(new JSONObject().put("id", "103").put("nev", "Mérnök Szemle").put("leiras", "")
                .put("kategoria", "Szaklapok").put("lapszamok", new JSONArray()).put("elofizetesek", new JSONArray()));
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The row is first bound to publications, and its view is then passed back as convertView
        // for a row of issues. The delete buttons must still show on both sides after the reuse.
        View row = new ListRowDouble(inflater, publication, publication, activity, activity, "Olvasás", "Törlés").getView(null);
        row = new ListRowDouble(inflater, issue("901"), issue("902"), activity, activity, "Olvasás", "Törlés").getView(row);
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_item_delete_button).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_item_delete_button_right).getVisibility());
    }

    @Test
    public void aPdfPageFetchesOnePageAndOpensIt() throws Exception {
        final boolean[] fetched = {false};
        PDFPage page = new PDFPage(issue("1031"), "2", (RalrilorApplication) RuntimeEnvironment.getApplication());
        // The callback runs when the fetch ends; the one-element array lets the lambda set a flag
        // that idleUntil can read.
        page.waitingForDownload(() -> fetched[0] = true);
        idleUntil(() -> fetched[0]);
        // After the fetch, setup opens the page as a document with exactly one page.
        assertEquals(1, page.setup().countPages());

        // A page the server refuses still answers the waiting caller, with no page.
        final boolean[] answered = {false};
        PDFPage refused = new PDFPage(issue("1031"), "3", (RalrilorApplication) RuntimeEnvironment.getApplication());
        refused.waitingForDownload(() -> answered[0] = true);
        idleUntil(() -> answered[0]);
        // When nothing was fetched, setup returns null.
        assertEquals(null, refused.setup());
    }

    private static Lapszam issue(String id) throws Exception {
        return new Lapszam(new JSONObject().put("id", id).put("ar", "490").put("leiras", "").put("megvan", 0)
                .put("nev", id).put("pagemap", new JSONArray()).put("meret", new JSONObject().put("teljes", 1)), "103");
    }
}
