/*
 * Shows a list of publications loaded through app.database. It can show the full listing, one of
 * six server-defined categories, or the results of a text search. A list request is started from
 * onCreateView, one of the buttons, the search icon or the Enter key. When it finishes, a Runnable
 * callback rebuilds the list adapter from app.database.currentData. Each start and each finish
 * calls toggleSpinner once, so the progress bar and the list swap visibility in pairs. Category
 * buttons get their labels and ids from a separate categories request, and a row of indicator
 * views marks which button is active.
 */
package hu.ralrilor.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.adapters.ListViewDoubleDetailedAdapter;
import hu.ralrilor.model.Data;
import hu.ralrilor.model.DataManager;
import hu.ralrilor.model.Kategoria;
import hu.ralrilor.ralrilor.RalrilorApplication;
import hu.ralrilor.ralrilor.R;

import java.util.ArrayList;
import java.util.Calendar;

public class PiacterFragment extends ContentFragment implements View.OnClickListener {

	/**
	 * Both adapter and data are replaced with new instances every time a list request finishes,
	 * rather than updated in place.
	 */
	private ListViewDoubleDetailedAdapter adapter;
	private ArrayList<Data> data;

	private ListView piacterListView;

	private ProgressBar mainSpinner;

	private EditText searchField;

	private ImageView searchButton;

	private Button osszesen;
	private Button napilapok;
	private Button magazinok;
	private Button eletmod;
	private Button szaklapok;
	private Button kozelet;
	private Button ingyenes;

	private View osszesenIndicator;
	private View napilapokIndicator;
	private View magazinokIndicator;
	private View eletmodIndicator;
	private View szaklapokIndicator;
	private View kozeletIndicator;
	private View ingyenesIndicator;

	/**
	 * Holds the seven indicator views in button order, starting with osszesen. setActiveCategory
	 * hides them all through this list before showing one.
	 */
	private ArrayList<View> indicatorArray;
	
	/**
	 * Set to 0 through 6 for the seven buttons, in the order onClick checks them, and to 9 for the
	 * search icon. The Enter-key search leaves it unchanged.
	 */
	public int openedCategory;

	private RelativeLayout warningView;

	private LinearLayout contentHolder;
	
	/**
	 * Passed to startRequest for the full listing, both from refreshData and from the osszesen
	 * button.
	 */
	public final Runnable onRequestFinished = new Runnable() {
		@Override
		public void run() {
			requestFinished();
		}
	};
	
	/**
	 * Used for text search and also for every category button, so those results go through
	 * searchRequestFinished.
	 */
	private final Runnable onSearchRequestFinished = new Runnable() {
		@Override
		public void run() {
			searchRequestFinished();
		}
	};

	/**
	 * Runs after the categories request and copies the returned categories onto the six category
	 * buttons.
	 */
	private final Runnable onCategoryRequestFinished = new Runnable() {
		@Override
		public void run() {
			setCategoryButtons();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_piacter, container, false);

		// activity and app must be set before any request starts, because the requests go through
		// app.database and the callbacks build adapters with activity.
		activity = (RalrilorActivity) getActivity();
		app = (RalrilorApplication) activity.getApplication();

		warningView = (RelativeLayout) v.findViewById(R.id.piacter_warning_layout);
		contentHolder = (LinearLayout) v
				.findViewById(R.id.piacter_content_holder);
		// Looked up with the same id as warningView, so both fields point to the same layout.
		RelativeLayout warning = (RelativeLayout) v
				.findViewById(R.id.piacter_warning_layout);

		// get connection state
		ConnectivityManager connMgr = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// Views are wired and requests started only when a network is connected. Otherwise only
		// the warning is shown, and the list, spinner, button and indicator fields stay
		// unassigned.
		if (networkInfo != null && networkInfo.isConnected()) {
			contentHolder.setVisibility(View.VISIBLE);
			warningView.setVisibility(View.GONE);

			app.database
					.startRequest(
							onCategoryRequestFinished,
							"https://kiosk.example/ajaxx/_android/_getCategories/",
							DataManager.REQUEST_TYPE_CURRENT_CATEGORIES);
			
			indicatorArray = new ArrayList<View>();

			searchField = (EditText) v.findViewById(R.id.search_edit_text);
			searchField.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only key-down is handled, so one Enter press starts a single search.
					if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
						case KeyEvent.KEYCODE_DPAD_CENTER:
							String textToSearch = searchField.getText()
									.toString();
							// Blank text starts no request, so the spinner is not toggled. The
							// keyboard is still hidden and the key is still consumed.
							if (textToSearch != null && !textToSearch.isEmpty()) {
								search(textToSearch);
								setActiveCategory("");
							}
							
							InputMethodManager inputManager = (InputMethodManager) activity
									.getSystemService(Context.INPUT_METHOD_SERVICE); 
							inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 
							                            InputMethodManager.HIDE_NOT_ALWAYS);
							// Returning true consumes Enter and D-pad center. Every other key, and
							// every key-up, returns false so the EditText handles it normally.
							return true;
						}
					}
					return false;
				}
			});

			warning.setVisibility(View.GONE);

			searchButton = (ImageView) v
					.findViewById(R.id.piacter_search_button);
			searchButton.setOnClickListener(this);
			
			piacterListView = (ListView) v
					.findViewById(R.id.piacter_listview_main);
			mainSpinner = (ProgressBar) v.findViewById(R.id.piacter_main_spinner);

			// Must come after mainSpinner and piacterListView are assigned, because refreshData
			// calls toggleSpinner, which reads both.
			refreshData();
			
			osszesen = (Button) v.findViewById(R.id.piacter_button_all);
			napilapok = (Button) v.findViewById(R.id.piacter_button_napilapok);
			magazinok = (Button) v.findViewById(R.id.piacter_button_magazinok);
			eletmod = (Button) v.findViewById(R.id.piacter_button_eletmod);
			szaklapok = (Button) v.findViewById(R.id.piacter_button_szaklapok);
			kozelet = (Button) v.findViewById(R.id.piacter_button_kozelet);
			ingyenes = (Button) v.findViewById(R.id.piacter_button_free);

			osszesen.setOnClickListener(this);
			napilapok.setOnClickListener(this);
			magazinok.setOnClickListener(this);
			eletmod.setOnClickListener(this);
			szaklapok.setOnClickListener(this);
			kozelet.setOnClickListener(this);
			ingyenes.setOnClickListener(this);

			osszesenIndicator = v.findViewById(R.id.top_line);
			napilapokIndicator = v.findViewById(R.id.piacter_detail_line3);
			magazinokIndicator = v.findViewById(R.id.piacter_detail_line2);
			eletmodIndicator = v.findViewById(R.id.piacter_detail_line1);
			szaklapokIndicator = v
					.findViewById(R.id.piacter_indicator_szaklapok);
			kozeletIndicator = v.findViewById(R.id.piacter_indicator_kozelet);
			ingyenesIndicator = v.findViewById(R.id.piacter_indicator_free);

			// The insertion order matches the button order that setActiveCategory and onClick use.
			indicatorArray.add(osszesenIndicator);
			indicatorArray.add(napilapokIndicator);
			indicatorArray.add(magazinokIndicator);
			indicatorArray.add(eletmodIndicator);
			indicatorArray.add(szaklapokIndicator);
			indicatorArray.add(kozeletIndicator);
			indicatorArray.add(ingyenesIndicator);

		} else {
			warning.setVisibility(View.VISIBLE);
		}

		return v;
	}
	
	/**
	 * Labels the six category buttons, excluding osszesen, with the categories in the order
	 * app.database returns them. Each button's tag holds the category ID.
	 */
	private void setCategoryButtons() {
		ArrayList<Button> buttons = new ArrayList<Button>();
		buttons.add(napilapok);
		buttons.add(magazinok);
		buttons.add(eletmod);
		buttons.add(szaklapok);
		buttons.add(kozelet);
		buttons.add(ingyenes);
		
		// Stops at whichever list is shorter. For example, with four categories only napilapok
		// through szaklapok are changed, and kozelet and ingyenes keep their layout text and
		// existing tag. Categories past the sixth are ignored.
		for (int i = 0; i < app.database.categories.size() && i <= buttons.size() -1; i++) {
			Kategoria kategoria = app.database.categories.get(i);
			Button button = buttons.get(i);
			button.setText(kategoria.name);
			// onClick appends this tag to the category data URL, so a button clicked before the
			// categories arrive uses whatever tag it had before.
			button.setTag(kategoria.ID);
		}
	}

	/**
	 * The isAdded check skips the update if the fragment was detached while the request ran. In
	 * that case toggleSpinner is also skipped.
	 */
	public void requestFinished() {
		if (this.isAdded()) {
			data = app.database.currentData;
			adapter = new ListViewDoubleDetailedAdapter(activity, data,
					activity, getString(R.string.ds_piacter_buy_button));
			piacterListView.setAdapter(adapter);
			toggleSpinner();
		}
	}

	/**
	 * Same steps as requestFinished, but used for search and category results.
	 */
	private void searchRequestFinished() {
		if (this.isAdded()) {
			data = app.database.currentData;
			adapter = new ListViewDoubleDetailedAdapter(activity, data,
					activity, getString(R.string.ds_piacter_buy_button));
			piacterListView.setAdapter(adapter);
			toggleSpinner();
		}
	}

	/**
	 * Builds the URL from the search base plus the query escaped with Uri.encode. For example,
	 * "kék lap" is appended as "k%C3%A9k%20lap", so spaces and accented letters can be part of the
	 * URL.
	 */
	private void search(String query) {
		// The same request type, search, is used for both the URL lookup and startRequest.
		app.database
				.startRequest(
						onSearchRequestFinished,
						DataManager.getUrlForRequest(DataManager.REQUEST_TYPE_SEARCH)
								+ Uri.encode(query), DataManager.REQUEST_TYPE_SEARCH);
		// Shows the spinner. searchRequestFinished toggles it back when the result arrives.
		toggleSpinner();
	}

	/**
	 * Every branch hides all indicators and then shows at most one. A name that matches no branch,
	 * as passed after a search, leaves all of them hidden.
	 */
	private void setActiveCategory(String name) {
		if (name == "összesen") {
			for (int i = 0; i < indicatorArray.size(); i++) {
				View indicator = indicatorArray.get(i);
				indicator.setVisibility(View.INVISIBLE);
			}
			osszesenIndicator.setVisibility(View.VISIBLE);
		} else if (name == "napilapok") {
			for (int i = 0; i < indicatorArray.size(); i++) {
				View indicator = indicatorArray.get(i);
				indicator.setVisibility(View.INVISIBLE);
			}
			napilapokIndicator.setVisibility(View.VISIBLE);
		} else if (name == "magazinok") {
			for (int i = 0; i < indicatorArray.size(); i++) {
				View indicator = indicatorArray.get(i);
				indicator.setVisibility(View.INVISIBLE);
			}
			magazinokIndicator.setVisibility(View.VISIBLE);
		} else if (name == "eletmod") {
			for (int i = 0; i < indicatorArray.size(); i++) {
				View indicator = indicatorArray.get(i);
				indicator.setVisibility(View.INVISIBLE);
			}
			eletmodIndicator.setVisibility(View.VISIBLE);
		} else if (name == "szaklapok") {
			for (int i = 0; i < indicatorArray.size(); i++) {
				View indicator = indicatorArray.get(i);
				indicator.setVisibility(View.INVISIBLE);
			}
			szaklapokIndicator.setVisibility(View.VISIBLE);
		} else if (name == "közelet") {
			for (int i = 0; i < indicatorArray.size(); i++) {
				View indicator = indicatorArray.get(i);
				indicator.setVisibility(View.INVISIBLE);
			}
			kozeletIndicator.setVisibility(View.VISIBLE);
		} else if (name == "ingyenes") {
			for (int i = 0; i < indicatorArray.size(); i++) {
				View indicator = indicatorArray.get(i);
				indicator.setVisibility(View.INVISIBLE);
			}
			ingyenesIndicator.setVisibility(View.VISIBLE);
		} else {
			for (int i = 0; i < indicatorArray.size(); i++) {
				View indicator = indicatorArray.get(i);
				indicator.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Each list-loading branch sets openedCategory, starts one request, marks the indicator and
	 * shows the spinner. The search branch marks no indicator, and toggles the spinner only
	 * through search when the text is not blank.
	 */
	@Override
	public void onClick(View v) {
		if (v == searchButton) {
			openedCategory = 9;
			String textToSearch = searchField.getText().toString();
			if (textToSearch != null && !textToSearch.isEmpty()) {
				search(textToSearch);
				setActiveCategory("");
			}
		} else if (v == osszesen) {
			openedCategory = 0;
			// Rebuilds the same URL as refreshData: base + "1/999999999999/<current year>//1".
			String url = DataManager.getUrlForRequest(DataManager.REQUEST_TYPE_MAIN)
					+ "1" + "/" + "999999999999" + "/" + Calendar.getInstance().get(Calendar.YEAR) + "/" + "/"
					+ "1";
			app.database.startRequest(onRequestFinished, url, DataManager.REQUEST_TYPE_MAIN);
			setActiveCategory("összesen");
			toggleSpinner();
		} else if (v == napilapok) {
			openedCategory = 1;
			// Category requests add this button's tag, set by setCategoryButtons, to the fixed
			// category data path.
			app.database
					.startRequest(
							onSearchRequestFinished,
							"https://kiosk.example/ajaxx/_android/_getCategoryData/"
									+ napilapok.getTag(),
							DataManager.REQUEST_TYPE_CATEGORY_LIST);
			setActiveCategory("napilapok");
			toggleSpinner();
		} else if (v == magazinok) {
			openedCategory = 2;
			app.database
					.startRequest(
							onSearchRequestFinished,
							"https://kiosk.example/ajaxx/_android/_getCategoryData/"
									+ magazinok.getTag(),
							DataManager.REQUEST_TYPE_CATEGORY_LIST);
			setActiveCategory("magazinok");
			toggleSpinner();
		} else if (v == eletmod) {
			openedCategory = 3;
			app.database
					.startRequest(
							onSearchRequestFinished,
							"https://kiosk.example/ajaxx/_android/_getCategoryData/"
									+ eletmod.getTag(),
							DataManager.REQUEST_TYPE_CATEGORY_LIST);
			setActiveCategory("eletmod");
			toggleSpinner();
		} else if (v == szaklapok) {
			openedCategory = 4;
			app.database
					.startRequest(
							onSearchRequestFinished,
							"https://kiosk.example/ajaxx/_android/_getCategoryData/"
									+ szaklapok.getTag(),
							DataManager.REQUEST_TYPE_CATEGORY_LIST);
			setActiveCategory("szaklapok");
			toggleSpinner();
		} else if (v == kozelet) {
			openedCategory = 5;
			app.database
					.startRequest(
							onSearchRequestFinished,
							"https://kiosk.example/ajaxx/_android/_getCategoryData/"
									+ kozelet.getTag(),
							DataManager.REQUEST_TYPE_CATEGORY_LIST);
			setActiveCategory("közelet");
			toggleSpinner();
		} else if (v == ingyenes) {
			openedCategory = 6;
			app.database
					.startRequest(
							onSearchRequestFinished,
							"https://kiosk.example/ajaxx/_android/_getCategoryData/"
									+ ingyenes.getTag(),
							DataManager.REQUEST_TYPE_CATEGORY_LIST);
			setActiveCategory("ingyenes");
			toggleSpinner();
		}
	}

	/**
	 * Flips between spinner and list instead of setting a fixed state. This relies on every
	 * started request calling it once and its finished callback calling it once more.
	 */
	public void toggleSpinner() {
		if (mainSpinner.getVisibility() == View.VISIBLE) {
			mainSpinner.setVisibility(View.GONE);
			piacterListView.setVisibility(View.VISIBLE);
		} else {
			mainSpinner.setVisibility(View.VISIBLE);
			piacterListView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Loads the full listing for the current year and shows the spinner until onRequestFinished
	 * runs.
	 */
	private void refreshData()
    {
		Calendar c = Calendar.getInstance();
    	String year = Integer.toString(c.get(Calendar.YEAR));
    	// The empty segment between the year and the final "1" comes from the two consecutive "/"
    	// pieces.
    	String url = DataManager.getUrlForRequest(DataManager.REQUEST_TYPE_MAIN)+"1"+"/"+"999999999999"+"/"+year+"/"+"/"+"1";
		app.database.startRequest(onRequestFinished, url, DataManager.REQUEST_TYPE_MAIN);
		toggleSpinner();
    }
}
