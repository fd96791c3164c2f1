package hu.ralrilor.pdf;

import android.os.Environment;
import android.os.Handler;

import com.artifex.mupdfdemo.MuPDFCore;

import hu.ralrilor.model.DataManager;
import hu.ralrilor.model.Lapszam;
import hu.ralrilor.ralrilor.RalrilorApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One page of an issue, stored as pageName.ifda in the folder under external storage and
 * opened with MuPDFCore.
 */
public class PDFPage {
    private MuPDFCore pageCore;
    private String pageName;
    private String lapszamId;
    private String pageUrl;
    /**
     * Bound to the looper of the constructing thread, so a PDFPage must be created on a thread
     * that has a Looper.
     */
    private Handler handler = new Handler();
    public boolean isPageDownloaded;
    private byte[] page;

    private final Runnable onPageDownloadFinished = new Runnable() {
        public void run(){

        }
    };

    public PDFPage (Lapszam lapszam, String pageId, RalrilorApplication dsapp) {
        pageName = pageId;
        isPageDownloaded = false;
        lapszamId = lapszam.ID;
        // sessionId is read only once, here; later changes to DataManager.sessionId do not alter
        // this page's URL.
        pageUrl = "https://publisher.example/lapszampdf/" + lapszamId + "/" + pageName + "?debug=1&uniqueHash=" + DataManager.sessionId;
    }

    /**
     * Downloads in the background unless the marker file exists; the completion callback does
     * nothing.
     */
    public void downloadPage() {
        String path = Environment.getExternalStorageDirectory() + "/download/Op3ndott_Magazines/"+ lapszamId +"/";
        File file = new File(path);
        // The lapszamId.d marker is per issue, not per page: when it exists, every page of the
        // issue counts as downloaded. The folder alone is not enough.
        if(file.exists()) {
            File checkfile = new File(file, lapszamId + ".d");
            if (checkfile.exists()) {
                isPageDownloaded = true;
            } else {
                new Thread(new PageLoader(onPageDownloadFinished)).start();
            }
        } else {
            new Thread(new PageLoader(onPageDownloadFinished)).start();
        }
    }

    public void pageDownloaded () {
        decryptPage();
    }

    /**
     * Same check as downloadPage, but cb runs on the handler's thread, at once when the marker
     * exists, otherwise after the download.
     */
    public void waitingForDownload (Runnable cb) {
        String path = Environment.getExternalStorageDirectory() + "/download/Op3ndott_Magazines/"+ lapszamId +"/";
        File file = new File(path);
        if(file.exists()) {
            File checkfile = new File(file, lapszamId + ".d");
            if(checkfile.exists() ) {
                isPageDownloaded = true;
                handler.post(cb);
            } else {
                new Thread(new PageLoader(cb)).start();
            }
        } else {
            new Thread(new PageLoader(cb)).start();
        }
    }

    /**
     * Loads the stored file into page; if reading fails, page keeps its previous value, which is
     * null after tearDown.
     */
    private void decryptPage() {
        String path = Environment.getExternalStorageDirectory() + "/download/Op3ndott_Magazines/"+ lapszamId +"/";
        String file = pageName + ".ifda";
        File pdfFile = new File(path + file);

        try {
            // The stored page bytes are used as they are
            byte[] cryptedPage = read(pdfFile);
            page = cryptedPage;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file into memory in 4 KB chunks; both streams are closed even on failure,
     * and close errors are ignored.
     */
    public byte[] read(File file) throws IOException {
        ByteArrayOutputStream ous = null;
        InputStream ios = null;
        try {
            byte[] buffer = new byte[4096];
            ous = new ByteArrayOutputStream();
            ios = new FileInputStream(file);
            int read = 0;
            while ((read = ios.read(buffer)) != -1) {
                ous.write(buffer, 0, read);
            }
        } finally {
            try {
                if (ous != null)
                    ous.close();
            } catch (IOException e) {
                // ignored
            }
            try {
                if (ios != null)
                    ios.close();
            } catch (IOException e) {
                // ignored
            }
        }
        return ous.toByteArray();
    }

    /**
     * Rereads the file from disk on every call.
     */
    public byte[] getDecryptedPage () {
        decryptPage();
        return page;
    }

    /**
     * Returns null when the file is missing or MuPDFCore rejects the bytes; a successful core is
     * also kept in pageCore until tearDown.
     */
    public MuPDFCore setup() {
        MuPDFCore core;
        try {
            pageCore = new MuPDFCore(getDecryptedPage());
            core = pageCore;
        }
        catch (Exception e) {
            e.printStackTrace();
            core = null;
        }
        return core;
    }

    /**
     * Drops the in-memory references only; the file on disk stays.
     */
    public void tearDown() {
        pageCore = null;
        page = null;
    }

    private class PageLoader implements Runnable {
        private Runnable callback;

        public PageLoader(Runnable cb){
            callback = cb;
        }

        /**
         * Writes the response over any existing page file. The callback is posted after a full
         * write, before isPageDownloaded is set, and also on IOException, with
         * isPageDownloaded left false.
         */
        public void run() {
            try {
                URL url = new URL(pageUrl);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();
                String path = Environment.getExternalStorageDirectory() + "/download/Op3ndott_Magazines/"+ lapszamId +"/";
                File file = new File(path);
                // Creates the issue folder, with its parents, on first download.
                if(!file.exists()) {
                    file.mkdirs();
                }
                File outputFile = new File(file,pageName + ".ifda");
                FileOutputStream fos = new FileOutputStream(outputFile);
                InputStream is = c.getInputStream();
                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                while ((bufferLength = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, bufferLength);
                }

                fos.flush();
                fos.close();
                is.close();
                handler.post(callback);
                isPageDownloaded = true;
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(callback);
            }
        }
    }


}
