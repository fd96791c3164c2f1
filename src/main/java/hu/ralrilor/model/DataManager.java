/*
 * Keeps the app's shared catalogue state in one lazily created instance and fills it from JSON on
 * background threads. startRequest checks the session, then a DataLoader thread reads the response
 * from JSONFileCache or fetches it with JSONReciever. It hands the result to parseData, which
 * replaces the matching public lists, and then posts the caller's callback through uiHandler. The
 * static sessionId decides whether a request runs as guest or per user, and it also enters the
 * cache key. The language, the downloaded lapszam list and the session are stored in private app
 * files.
 */
package hu.ralrilor.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import hu.ralrilor.helper.JSONFileCache;
import hu.ralrilor.helper.JSONReciever;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {

	/**
	 * Request type ids passed as typeId to startRequest and parseData. Only MAIN, SEARCH,
	 * KIADVANY_DETAIL and USER_DATA have an endpoint in getUrlForRequest.
	 */
	public static final int REQUEST_TYPE_MAIN = 1;
	public static final int REQUEST_TYPE_KIADVANY_DETAIL = 2;
	public static final int REQUEST_TYPE_SEARCH = 3;
	public static final int REQUEST_TYPE_USER_DATA = 4;
	public static final int REQUEST_TYPE_PDFPAGE = 5;
	public static final int REQUEST_TYPE_KIADVANY_LIST_PAGE = 6;
	public static final int REQUEST_TYPE_LAPSZAM_LIST_PAGE = 7;
	public static final int REQUEST_TYPE_CATEGORY_LIST = 8;
	public static final int REQUEST_TYPE_CURRENT_CATEGORIES = 9;

    /**
     * The single instance, created on the first getSingletonObject call.
     */
    private static DataManager ref;
    /**
     * A Handler built without a Looper argument binds to the Looper of the constructing thread.
     * The first getSingletonObject call must therefore come from a thread with a Looper, normally
     * the main thread, and every loader callback is posted to that thread.
     */
    private Handler uiHandler = new Handler();
    public ArrayList<Kategoria> categories;
    public ArrayList<Data> currentData;
    public ArrayList<Data> detailData = new ArrayList<Data>();
    public ArrayList<Data> userKiadvanyok;
    public ArrayList<Data> notDownloadedLapszamok;
    public ArrayList<Data> downloadedLapszamok;
    /**
     * Set to true when a DataLoader is constructed, and set back to false just before its callback
     * is posted.
     */
    public boolean requestInProgress = false;
    public Context context;
    public boolean network;
    public String language;

    /**
     * Null or empty means no login: guest cache keys are used and user-data requests are not
     * started.
     */
    public static String sessionId;

    /**
     * Every list starts empty and language starts empty, so loadLanguage falls through to the
     * stored file until the field is set.
     */
    private DataManager() {

        if (currentData == null)
            currentData = new ArrayList<Data>();

        if (userKiadvanyok == null)
            userKiadvanyok = new ArrayList<Data>();

        if (notDownloadedLapszamok == null)
            notDownloadedLapszamok = new ArrayList<Data>();

        if (downloadedLapszamok == null)
            downloadedLapszamok = new ArrayList<Data>();

        if (language == null)
            language = new String();
    }

    /**
     * Each call swaps in c as context and samples connectivity again; network is false when there
     * is no active network. DataLoader threads later read this flag when they check the per-user
     * cache.
     */
    public static DataManager getSingletonObject(Context c) {
        if (ref == null) {
            ref = new DataManager();
        }

        ref.context = c;

        ConnectivityManager connMgr = (ConnectivityManager)
                ref.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        ref.network = (networkInfo != null && networkInfo.isConnected());

        return ref;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * A skipped user-data request never runs its callback and leaves requestInProgress as it was.
     * Each accepted call starts its own thread, so requests can run in parallel; parseData
     * serialises their writes.
     */
    public void startRequest(Runnable callback, String requestUrl, final int typeId) {

        //ha a felhasználó adatat kérjük le DE nem vagyunk belépve akkr nem kérem le
        if (typeId != REQUEST_TYPE_USER_DATA || (sessionId != null && !sessionId.equals(""))) {
            Thread postThread = new Thread(new DataManager.DataLoader(callback, requestUrl, typeId));
            postThread.start();
        }
    }

    /**
     * Synchronized on the instance so that two loader threads can't rebuild lists at once. Each
     * list is replaced by a new ArrayList rather than cleared, so code still holding the old
     * reference keeps the old contents. A missing "public" key or array key throws JSONException
     * after the list has already been replaced, leaving it empty or partial.
     */
    public synchronized void parseData(JSONObject data, int typeId) throws JSONException {
        if (typeId == DataManager.REQUEST_TYPE_MAIN) {
            currentData = null;
            currentData = new ArrayList<Data>();

            JSONArray kiadvanyokData = data.getJSONObject("public").getJSONArray("kiadvanyok");
            for (int i = 0; i < kiadvanyokData.length(); i++) {
            	Kiadvany kiadvany = new Kiadvany(kiadvanyokData.getJSONObject(i));
            	// Kiadvanyok with no lapszamok are dropped: entries with 2, 0 and 5 lapszamok give
            	// a two-element currentData.
            	if (kiadvany.lapszamok.size() != 0) {
            		currentData.add(kiadvany);
            	}
            }
        } else if (typeId == DataManager.REQUEST_TYPE_SEARCH) {
            currentData = null;

            currentData = new ArrayList<Data>();
            JSONArray searchResoultArray = data.getJSONObject("public").getJSONArray("kiadvanyok");
            for (int i = 0; i < searchResoultArray.length(); i++) {
            	Kiadvany kiadvany = new Kiadvany(searchResoultArray.getJSONObject(i));
            	if (kiadvany.lapszamok.size() != 0) {
            		currentData.add(kiadvany);
            	}
            }

        } else if (typeId == REQUEST_TYPE_KIADVANY_DETAIL) {
            currentData = null;

            currentData = new ArrayList<Data>();
            JSONArray kiadvanyokArray = data.getJSONObject("public").getJSONArray("kiadvanyok");
            for (int i = 0; i < kiadvanyokArray.length(); i++) {
            	Kiadvany kiadvany = new Kiadvany(kiadvanyokArray.getJSONObject(i));
            	if (kiadvany.lapszamok.size() != 0) {
            		currentData.add(kiadvany);
            	}
            }
            // detailData shares this list and keeps it when a later request replaces currentData
            // with a new one.
            detailData = currentData;
        } else if (typeId == REQUEST_TYPE_KIADVANY_LIST_PAGE) {


        } else if (typeId == REQUEST_TYPE_LAPSZAM_LIST_PAGE) {


        } else if (typeId == REQUEST_TYPE_PDFPAGE) {
        	
        } else if (typeId == REQUEST_TYPE_USER_DATA) {
            // loadUserData first refreshes downloadedLapszamok from the session file. After that,
            // every lapszam of each kept kiadvany that is not among them goes into
            // notDownloadedLapszamok.
            userKiadvanyok = null;

            userKiadvanyok = new ArrayList<Data>();
            notDownloadedLapszamok = new ArrayList<Data>();
            loadUserData();

            JSONArray kiadvanyokArray = data.getJSONObject("public").getJSONArray("kiadvanyok");
            for (int i = 0; i < kiadvanyokArray.length(); i++) {
            	
                Kiadvany newKiadvany = new Kiadvany(kiadvanyokArray.getJSONObject(i));
                if (newKiadvany.lapszamok.size() != 0) {

                	for (int j = 0; j < newKiadvany.lapszamok.size(); j++) {
                		Lapszam lapszam = newKiadvany.lapszamok.get(j);
                		boolean downloaded = false;
                		for (Data d : downloadedLapszamok) {
                			// Every element of downloadedLapszamok must be a Lapszam, or the cast
                			// throws. With downloaded IDs {7} and lapszam IDs 7 and 8, only 8 goes
                			// into notDownloadedLapszamok.
                			downloaded = downloaded || ((Lapszam) d).ID.equals(lapszam.ID);
                		}
                		if (!downloaded)
                			notDownloadedLapszamok.add(lapszam);
                	}
                	// The kiadvany is kept even when all of its lapszamok are already downloaded.
                	userKiadvanyok.add(newKiadvany);
                }
            }
        } else if (typeId == REQUEST_TYPE_CURRENT_CATEGORIES) {
        	categories = null;
        	categories = new ArrayList<Kategoria>();
        	
        	// Categories come from the "kategoriak" array, and none are filtered out.
        	JSONArray kiadvanyokArray = data.getJSONObject("public").getJSONArray("kategoriak");
        	for (int i = 0; i < kiadvanyokArray.length(); i++) {
        		Kategoria newKategoria = new Kategoria(kiadvanyokArray.getJSONObject(i));
        		categories.add(newKategoria);
        	}
        	
        } else if (typeId == REQUEST_TYPE_CATEGORY_LIST) {
        	currentData = null;
            
            
            currentData = new ArrayList<Data>();
            JSONArray kiadvanyokArray = data.getJSONObject("public").getJSONArray("kiadvanyok");
            for (int i = 0; i < kiadvanyokArray.length(); i++) {
            	Kiadvany kiadvany = new Kiadvany(kiadvanyokArray.getJSONObject(i));
            	if (kiadvany.lapszamok.size() != 0) {
            		currentData.add(kiadvany);
            	}
            }
            
        }
    }

    public Kiadvany getKiadvany(int id) {

        // Returns the first currentData entry cast to Kiadvany; an empty list throws
        // IndexOutOfBoundsException.
        return (Kiadvany) currentData.get(0);

    }

    /**
     * Maps a request type to its endpoint, and any other type gets an empty string. DataLoader
     * appends the query string to the returned value.
     */
    public static String getUrlForRequest(int requestType) {

        if (requestType == REQUEST_TYPE_MAIN) {
            return "https://magazine-portal.example/ajaxx/_android/_getAppData/1.0/";
        } else if (requestType == REQUEST_TYPE_SEARCH) {
            return "https://magazine-portal.example/ajaxx/_android/_search/";
        } else if (requestType == REQUEST_TYPE_KIADVANY_DETAIL) {
            return "https://magazine-portal.example/ajaxx/_android/_getKiadvanyData/";
        } else if (requestType == REQUEST_TYPE_USER_DATA) {
            return "https://magazine-portal.example/ajaxx/_android/_getUserData/0/1.0//9999999999";
        }

        return "";
    }

    /**
     * Overwrites the private file "lng" but leaves the language field alone, so a non-empty field
     * still wins in loadLanguage. Write failures are only logged.
     */
    public void saveLanguage(String lang) {

        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("lng", Context.MODE_PRIVATE));
            outputStreamWriter.write(lang);
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

    }

    public String loadLanguage() {

        // A non-empty field takes precedence over the file.
        if (!this.language.equals(""))
            return this.language;

        // Default used when the file is missing or can't be read.
        String ret = "hu";

        try {
            InputStream inputStream = context.openFileInput("lng");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // readLine drops line breaks, so a file holding "en" plus a newline gives "en".
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
                return ret;
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;

    }

    public void saveUserData() {

        // Each session name gets its own file, so each user keeps a separate downloaded list. A
        // null session throws NullPointerException here.
        String file = UserManager.getSingletonObject(this.context).session.sessionName + ".dt";

        try {
            FileOutputStream fos = context.openFileOutput(file, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            // Every element must be Serializable; otherwise writeObject throws an IOException,
            // which is only printed.
            os.writeObject(this.downloadedLapszamok);
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public void loadUserData() {

        String file = UserManager.getSingletonObject(this.context).session.sessionName + ".dt";

        // Without a saved file, the current downloadedLapszamok is kept.
        if (!fileExist(file))
            return;

        try {
            FileInputStream fis = context.openFileInput(file);
            ObjectInputStream is = new ObjectInputStream(fis);
            ArrayList<Data> userData = (ArrayList<Data>) is.readObject();
            is.close();

            // Any failure above leaves the previous list in place.
            this.downloadedLapszamok = userData;
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Carries out one request on a background thread; all its inputs are fixed at construction.
     */
    private class DataLoader implements Runnable {

        private String language = "";
        private Runnable callback;
        private String requestUrl;
        private int typeId;
        /**
         * Sent as the api query parameter and also part of every cache key.
         */
        private String api = "ralrilor";

        /**
         * Runs on the caller's thread, so requestInProgress is already true when startRequest
         * returns. The language is also read here, before the thread starts.
         */
        public DataLoader(Runnable cb, String url, int tId) {
            this.callback = cb;
            this.requestUrl = url;
            this.typeId = tId;
            requestInProgress = true;

            this.language = loadLanguage();

        }

        @Override
        public void run() {

            // User-data requests refresh downloadedLapszamok from file before the response is
            // parsed.
            if (this.typeId == REQUEST_TYPE_USER_DATA)
                loadUserData();

            try {

                JSONObject data;
                try {
                    // nincs session keressük a vendég userhez jíó adatokat
                    if (sessionId == null || sessionId.equals("")) {
                        // The guest cache key is url + api + language, so switching language
                        // misses the cache. User-data responses are never read from or written to
                        // this cache.
                        if (JSONFileCache.isCached(this.requestUrl + api + this.language, context) && this.typeId != REQUEST_TYPE_USER_DATA) {
                            data = JSONFileCache.readFromCache(context, this.requestUrl + api + this.language);
                            parseData(data, this.typeId);
                        } else {
                            data = JSONReciever.fetchObject(this.requestUrl + "?api=" + api + "&language=" + this.language);

                            if (this.typeId != REQUEST_TYPE_USER_DATA)
                                JSONFileCache.saveToCache(data, context, this.requestUrl + api + this.language);

                            parseData(data, this.typeId);
                        }
                    } else {
                        boolean userData = this.typeId == REQUEST_TYPE_USER_DATA;
                        // Per-user entries expire after 10 min (600,000 ms) for user data and
                        // after 4 h (14,400,000 ms) for every other type.
                        int expireTime = (userData) ? 1000 * 60 * 10 : 1000 * 60 * 60 * 4;
                        // The key adds sessionId, which keeps users apart. network is the flag
                        // sampled at the last getSingletonObject call.
                        if (JSONFileCache.isCached(this.requestUrl + DataManager.sessionId + api + this.language, context, expireTime, network)) {
                            Log.v("ID_CACHE", "cached: " + this.requestUrl + "?api=" + api + "&language=" + this.language);
                            data = JSONFileCache.readFromCache(context, this.requestUrl + DataManager.sessionId + api + this.language);
                            parseData(data, this.typeId);
                            
                        } else {

                            Log.v("ID_CACHE", "no cached: " + this.requestUrl + "?api=" + api + "&language=" + this.language);
                            // The session id travels as uniqueHash, and the response is cached
                            // under the per-user key before it is parsed.
                            data = JSONReciever.fetchObject(this.requestUrl + "?api=" + api + "&language=" + this.language + "&uniqueHash=" + DataManager.sessionId);
                            JSONFileCache.saveToCache(data, context, this.requestUrl + DataManager.sessionId + api + this.language);
                            parseData(data, this.typeId);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Also reached after an IOException or JSONException, so the callback runs even
                // when no new data arrived. Any other exception goes to the outer catch and skips
                // both this reset and the callback.
                requestInProgress = false;
                // Posting moves the callback onto the thread that uiHandler is bound to.
                if (this.callback != null)
                    uiHandler.post(this.callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the live list, which parseData later replaces rather than mutates.
     */
    public ArrayList<Data> readCurrentData() {
        return currentData;
    }

    public boolean fileExist(String fname) {
        // Looks only in the app's private files directory, the same one openFileOutput writes to.
        File file = context.getFileStreamPath(fname);
        return file.exists();
    }

    /**
     * Resets currentData, userKiadvanyok and notDownloadedLapszamok; downloadedLapszamok,
     * detailData and categories stay as they are.
     */
    public void clean() {
        currentData = null;

        currentData = new ArrayList<Data>();

        userKiadvanyok = null;

        userKiadvanyok = new ArrayList<Data>();
        notDownloadedLapszamok = null;

        notDownloadedLapszamok = new ArrayList<Data>();

    }

    /**
     * Serializes UserManager's current session to "s.s"; I/O failures propagate to the caller.
     */
    public void saveSession() throws IOException {

        FileOutputStream fos = context.openFileOutput("s.s", Context.MODE_PRIVATE);
        ObjectOutputStream os = new ObjectOutputStream(fos);
        UserManager usrmng = UserManager.getSingletonObject(this.context);
        os.writeObject(usrmng.session);
        os.close();

    }

    /**
     * Restores the session into UserManager and copies its id into the static sessionId. With no
     * file, nothing changes.
     */
    public void loadSession() throws StreamCorruptedException, IOException, ClassNotFoundException {

        if (fileExist("s.s")) {
            FileInputStream fis = context.openFileInput("s.s");
            ObjectInputStream is = new ObjectInputStream(fis);
            Session session = (Session) is.readObject();
            UserManager usrmng = UserManager.getSingletonObject(this.context);
            usrmng.session = session;
            sessionId = session.sessionId;
            is.close();
        }

    }

    /**
     * Deletes the saved session and clears both the UserManager session and sessionId, so later
     * requests run as guest requests.
     */
    public void killSession() {
        if (fileExist("s.s")) {
            File file = context.getFileStreamPath("s.s");
            file.delete();
        }

        UserManager usrmng = UserManager.getSingletonObject(this.context);
        usrmng.session = null;
        sessionId = null;
    }

}
