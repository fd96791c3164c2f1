/*
 * Acts as a launch trampoline: it reads the intent's data URI, picks a detail launch or a plain
 * launch, and hands over to RalrilorActivity, which reads the "kiadvanyId" extra in its onCreate.
 */
package hu.ralrilor.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

/**
 * Handles incoming links. A path "kiadvany/<id>/..." opens RalrilorActivity with that id as
 * "kiadvanyId"; anything else opens it plain. This activity always finishes itself.
 */
public class BrowserActivity extends Activity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String page = "Main";

        Uri u = getIntent().getData();


        if (u != null) {
            List<String> params = u.getPathSegments();

            // At least two segments are needed: "kiadvany/77" yields id "77", while a bare
            // "kiadvany" falls through to the plain launch.
            if (params.size() > 1) {
                if (params.get(0).equals("kiadvany")) {
                    String kiadvanyId = params.get(1);
                    // Changing page skips the plain launch below, so only one activity is started.
                    page = "PiacterDetailed";
                    finish();
                    Intent piacterDetailed = new Intent(this, RalrilorActivity.class);
                    piacterDetailed.putExtra("kiadvanyId", kiadvanyId);
                    startActivity(piacterDetailed);
                }
            }

        }

        if (page.equals("Main")) {
            finish();
            Intent homepage = new Intent(this, RalrilorActivity.class);
            startActivity(homepage);
        }
    }
}
