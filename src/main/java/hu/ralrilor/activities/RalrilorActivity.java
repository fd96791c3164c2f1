/*
 * Main screen that swaps fragments in one content container for the piacter, kiadvanyok and
 * szemelyes tabs and their detail views. Which detail view is open is kept both in activity fields
 * and in the application object, and onCreate reads the application copies to reopen the same view
 * after a restart. A piacter detail opens in two steps: a request through app.database, then a
 * callback that commits the fragment. A saved language is applied before the fragments are built;
 * changing it restarts the activity.
 */
package hu.ralrilor.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import hu.ralrilor.fragments.KiadvanyDetailFragment;
import hu.ralrilor.fragments.KiadvanyokFragment;
import hu.ralrilor.fragments.PiacterDetailFragment;
import hu.ralrilor.fragments.PiacterFragment;
import hu.ralrilor.fragments.SelectDialogFragment;
import hu.ralrilor.fragments.SzemelyesFragment;
import hu.ralrilor.fragments.TabBarFragment;
import hu.ralrilor.model.DataManager;
import hu.ralrilor.model.Kiadvany;
import hu.ralrilor.model.Lapszam;
import hu.ralrilor.ralrilor.RalrilorApplication;
import hu.ralrilor.ralrilor.R;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.Locale;

public class RalrilorActivity extends Activity {

    public boolean isKiadvanyokDetailOpen;
    public KiadvanyokFragment kiadvanyokFragment;
    public KiadvanyDetailFragment kiadvanyokDetailedFragment;
    public boolean isPiacterDetailOpen;
    public PiacterFragment piacterFragment;
    public PiacterDetailFragment piacterDetailedFragment;
    public SzemelyesFragment szemelyesFragment;
    public TabBarFragment tabBarFragment;
    public FragmentManager fragmentManager;
    public View layout;
    public RalrilorApplication app;
    public Kiadvany selectedKiadvay;
    /**
     * Tag of the content now shown; setContent compares against it to avoid replacing a fragment
     * with itself.
     */
    private String activeTab;
    public String language;
    /**
     * Taken from the launching intent's "kiadvanyId" extra; null unless the activity was started
     * from a link.
     */
    public String selectedKiadvanyForPiacterDetailId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait; isTablet treats large and xlarge screen layouts as
        // tablets.
        if (!isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_ralrilor);
        layout = findViewById(R.id.main_view);

        app = (RalrilorApplication) getApplication();
        fragmentManager = getFragmentManager();

        selectedKiadvanyForPiacterDetailId = getIntent().getStringExtra("kiadvanyId");

        // An empty stored language with languages configured shows the picker dialog; language is
        // left unset here in that case.
        if (app.database.loadLanguage().equals("")) {
            String[] langs = getResources().getStringArray(R.array.languages);
            if (langs.length > 0) {
                SelectDialogFragment selectLang = new SelectDialogFragment();
                selectLang.show(fragmentManager, "language");
            } else {
                language = "";
            }
        } else {
            language = app.database.loadLanguage();
        }

        // setupFragments applies the saved locale before the fragments are created.
        setupFragments();

        FragmentTransaction ft = fragmentManager.beginTransaction();

        isPiacterDetailOpen = false;
        isKiadvanyokDetailOpen = false;
        selectedKiadvay = null;

        // Both flags were cleared just above, so at this point the piacter list is the fragment
        // that gets committed.
        if (isPiacterDetailOpen && selectedKiadvay != null) {
            ft.replace(R.id.content_fragment_container, piacterDetailedFragment, "piacterDetailed");
            ft.commit();
            activeTab = "piacterDetailed";
        } else {
            ft.replace(R.id.content_fragment_container, piacterFragment, "piacter");
            ft.commit();
            activeTab = "piacter";
        }

        // If loading the session throws, the error is printed and checkLoginState is skipped.
        try {
            app.database.loadSession();
            tabBarFragment.checkLoginState();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Restores the tab bar highlight from the application flags; piacter wins when both are
        // set.
        if (app.piacterOpen) {
            tabBarFragment.setActiveTab("piacter");
        } else if (app.kiadvanyokOpen) {
            tabBarFragment.setActiveTab("kiadvanyok");
        }

        boolean fromActionBar = getIntent().getBooleanExtra("openFromActionBar", false);

        if (fromActionBar) {
            app.selectedKiadvanyForKiadvanyDetail = (Kiadvany) getIntent().getSerializableExtra("selectedKiadvany");
        }

        // A link id or a remembered piacter detail reopens piacter detail, and the link id is used
        // first. Otherwise a remembered kiadvanyok detail is reopened, using the item stored in
        // the application object.
        if (!app.piacterDetailOpen && selectedKiadvanyForPiacterDetailId == null) {
            if (app.kiadvanyokDetailOpen) {
                openKiadvanyokDetailed(app.selectedKiadvanyForKiadvanyDetail, fromActionBar);
            }
        } else {
            if (selectedKiadvanyForPiacterDetailId != null) {
                beginOpenPiacterDetailed(selectedKiadvanyForPiacterDetailId);
            } else {
                beginOpenPiacterDetailed(app.selectedKiadvanyForPiacterDetail);
            }
        }
    }

    private boolean isTablet() {
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public void setLanguage(String lang) {
        // Does nothing if the language is unchanged. Otherwise it saves the language, sets the
        // default locale, and restarts with the same intent so that resources reload in the new
        // locale.
        if (!lang.equals(app.database.loadLanguage())) {
            app.database.saveLanguage(lang);
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            finish();
            startActivity(getIntent());
        }
    }

    public void userLoggedIn() {
        tabBarFragment.uiHandler.post(tabBarFragment.loginCheck);
    }

    public void setContent(String contentName) {
        setContent(contentName, false);
    }

    public void setContent(String contentName, boolean isExpanded) {
        // Example: setContent("kiadvanyok") while activeTab is already "kiadvanyok" still replaces
        // the fragment if a kiadvanyok detail is open, which returns to the list. The szemelyes
        // branch hands isExpanded to its fragment before committing.
        if (contentName == "szemelyes" && activeTab != "szemelyes") {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            szemelyesFragment.clickDigitalstandLoginContentExpand = isExpanded;
            ft.replace(R.id.content_fragment_container, szemelyesFragment, "szemelyes");
            ft.commit();

            activeTab = "szemelyes";
        } else if (contentName == "piacter" && activeTab != "piacter") {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.content_fragment_container, piacterFragment, "piacter");
            ft.commit();

            activeTab = "piacter";
        } else if (contentName == "kiadvanyok" && (activeTab != "kiadvanyok" || app.kiadvanyokDetailOpen)) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.content_fragment_container, kiadvanyokFragment, "kiadvanyok");
            ft.commit();

            activeTab = "kiadvanyok";
        }
    }

    /**
     * A null item opens nothing. Each call makes a new fragment and puts the transaction on the
     * back stack, so Back returns to the previous view. Because activeTab becomes "piacter", a
     * later setContent("piacter") will not replace this detail.
     */
    private void openPiacterDetailed(Kiadvany kiadvany) {
        selectedKiadvay = kiadvany;

        if (selectedKiadvay != null) {
            piacterDetailedFragment = new PiacterDetailFragment();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.addToBackStack(null);
            ft.replace(R.id.content_fragment_container, piacterDetailedFragment, "piacter");
            ft.commit();
            activeTab = "piacter";
            isPiacterDetailOpen = true;
            app.piacterDetailOpen = true;
            isKiadvanyokDetailOpen = false;
            app.kiadvanyokDetailOpen = false;
            // The open category and item are stored in the application object so that onCreate can
            // reopen this detail.
            app.currentPiacterTab = piacterFragment.openedCategory;
            app.selectedKiadvanyForPiacterDetail = kiadvany;
        }
    }

    /**
     * The first entry of detailData is used only if the activity was launched with a link id and
     * that entry has a nev. Otherwise selectedKiadvay keeps what beginOpenPiacterDetailed set. An
     * empty result for a link launch therefore passes null, and nothing opens.
     */
    private final Runnable onPiacterDetailedRequestFinished = new Runnable() {
        public void run() {
            boolean hasKiadvany = selectedKiadvanyForPiacterDetailId != null;
            boolean opened = hasKiadvany & app.database.detailData.size() >= 1;
            if (opened && ((Kiadvany) app.database.detailData.get(0)).nev != null) {
                selectedKiadvay = (Kiadvany) app.database.detailData.get(0);
            }
            openPiacterDetailed(selectedKiadvay);
        }
    };

    public void beginOpenPiacterDetailed(String kiadvany_id) {
        beginOpenPiacterDetailed(null, kiadvany_id);
    }

    public void beginOpenPiacterDetailed(Kiadvany kiadvany) {
        beginOpenPiacterDetailed(kiadvany, null);
    }

    /**
     * Both branches build the same URL: the detail base, the id, then two fixed segments. The id
     * branch leaves selectedKiadvay unchanged; the object branch stores the object and needs it to
     * be non-null, because it reads kiadvany.ID.
     */
    public void beginOpenPiacterDetailed(Kiadvany kiadvany, String kiadvany_id) {
        String url;
        if (kiadvany_id != null) {
            url = DataManager.getUrlForRequest(DataManager.REQUEST_TYPE_KIADVANY_DETAIL) + kiadvany_id + "/" + "999999999" + "/" + "1.0";
            app.database.startRequest(onPiacterDetailedRequestFinished, url, DataManager.REQUEST_TYPE_KIADVANY_DETAIL);
        } else {
            selectedKiadvay = kiadvany;
            url = DataManager.getUrlForRequest(DataManager.REQUEST_TYPE_KIADVANY_DETAIL) + kiadvany.ID + "/" + "999999999" + "/" + "1.0";
            app.database.startRequest(onPiacterDetailedRequestFinished, url, DataManager.REQUEST_TYPE_KIADVANY_DETAIL);
        }
    }

    public void openKiadvanyokDetailed(Kiadvany kiadvany) {
        openKiadvanyokDetailed(kiadvany, false);
    }

    /**
     * Mirrors openPiacterDetailed: a null item opens nothing. Otherwise it opens a new detail
     * fragment on the back stack and sets the kiadvanyok detail flags, clearing the piacter ones.
     */
    public void openKiadvanyokDetailed(Kiadvany kiadvany, boolean autoDownloadPdf) {
        selectedKiadvay = kiadvany;
        if (selectedKiadvay != null) {
            kiadvanyokDetailedFragment = new KiadvanyDetailFragment();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.addToBackStack(null);
            ft.replace(R.id.content_fragment_container, kiadvanyokDetailedFragment, "kiadvanyok");
            ft.commit();
            activeTab = "kiadvanyok";
            isPiacterDetailOpen = false;
            app.piacterDetailOpen = false;
            isKiadvanyokDetailOpen = true;
            app.kiadvanyokDetailOpen = true;
            app.selectedKiadvanyForKiadvanyDetail = kiadvany;
        }
    }

    public void closeKiadvanyokDetailed() {
        closeKiadvanyokDetailed(null);
    }

    /**
     * Builds a fresh list fragment each time and hands it lapszam for automatic download; null
     * means nothing is downloaded. Setting kiadvanyokOpen makes onCreate highlight the kiadvanyok
     * tab unless piacterOpen is also set.
     */
    public void closeKiadvanyokDetailed(Lapszam lapszam) {
        kiadvanyokFragment = new KiadvanyokFragment();
        kiadvanyokFragment.autoDownloadLapszam = lapszam;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.addToBackStack(null);
        ft.replace(R.id.content_fragment_container, kiadvanyokFragment, "kiadvanyok");
        ft.commit();
        activeTab = "kiadvanyok";
        app.kiadvanyokDetailOpen = false;
        app.kiadvanyokOpen = true;
    }

    public void openPdfReader(Lapszam lapszam, boolean pdfAlreadyDownloadedOnFolder) {
        Intent i = new Intent(this, PDFReaderActivity.class);
        i.putExtra("data", lapszam);
        i.putExtra("isDownloaded", pdfAlreadyDownloadedOnFolder);
        // The lapszam and the flag travel as extras, and finish removes this activity so it does
        // not stay beneath the reader.
        startActivity(i);
        finish();
    }

    public void setupLanguage() {
        // app is fetched here as well, so this method works even before onCreate has assigned it.
        if (app == null) {
            app = (RalrilorApplication) getApplication();
        }
        // An empty stored language leaves the current locale as it is.
        if (!app.database.loadLanguage().equals("")) {
            Locale locale = new Locale(app.database.loadLanguage());
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    private void setupFragments() {
        setupLanguage();
        // The tab bar is looked up by its "tabbar" tag rather than created, while the three
        // content fragments are new instances on every call.
        tabBarFragment = (TabBarFragment) fragmentManager.findFragmentByTag("tabbar");
        piacterFragment = new PiacterFragment();
        szemelyesFragment = new SzemelyesFragment();
        kiadvanyokFragment = new KiadvanyokFragment();
    }

    @Override
    public void onBackPressed() {
        // Clearing the matching flag, both locally and in the application object, keeps onCreate
        // from reopening that detail. The default back handling then pops the detail transaction.
        if (isPiacterDetailOpen) {
            isPiacterDetailOpen = false;
            app.piacterDetailOpen = false;
            super.onBackPressed();
        } else if (isKiadvanyokDetailOpen) {
            isKiadvanyokDetailOpen = false;
            app.kiadvanyokDetailOpen = false;
            super.onBackPressed();
        } else {
            // When no detail is open, the remembered piacter category is reset to a fixed value
            // before the default back handling runs.
            app.currentPiacterTab=199321;
            super.onBackPressed();
        }
    }

}
