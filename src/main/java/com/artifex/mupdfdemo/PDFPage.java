/*
 * Fetches one page of an issue over HTTPS into a per-issue folder on external storage, then reads
 * it back as bytes for a MuPDFCore. Downloads run on a new thread through PageLoader, which posts
 * the caller's Runnable to handler when the transfer ends or fails. A marker file in the issue
 * folder lets downloadPage and waitingForDownload skip the network. After that, getDecryptedPage
 * or setup read the saved file, and tearDown drops the bytes and the core.
 */
package com.artifex.mupdfdemo;

import android.os.Environment;
import android.os.Handler;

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

public class PDFPage {
    private String pageUrl;
    private String lapszamId;
    /**
     * Bytes of the page as last read from disk; null before the first read and after tearDown.
     */
    private byte[] page;
    private MuPDFCore pageCore;
    private String pageName;
    /**
     * Set true by the marker checks, or by PageLoader after a full transfer; a failed transfer
     * leaves it false.
     */
    public boolean isPageDownloaded;
    /**
     * new Handler() binds to the Looper of the constructing thread, so every posted callback runs
     * on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Posting this callback has no effect; downloadPage passes it so that PageLoader has a
     * Runnable to post.
     */
    private final Runnable onPageDownloadFinished = new Runnable() {
        public void run() {
        }
    };

    public PDFPage (Lapszam lapszam, final String pageId, RalrilorApplication dsapp) {
        pageName = pageId;
        isPageDownloaded = false;
        lapszamId = lapszam.ID;
        // The session id is read once here, so the URL keeps that value for this object's
        // lifetime.
        pageUrl = "https://publisher.example/lapszampdf/"+lapszamId+"/"+pageName + "?debug=1&uniqueHash=" + DataManager.sessionId;
    }

    public void downloadPage() {
        String path = Environment.getExternalStorageDirectory() + "/download/Op3ndott_Magazines/"+ lapszamId + "/";
        File file = new File(path);
        // The marker is per issue, not per page: issue "42" checks .../42/42.d, so one marker
        // stands for every page of that issue.
        if (file.exists()) {
            File checkfile =new File(file, lapszamId + ".d");
            if (checkfile.exists()) {
                isPageDownloaded = true;
                return;
            }
        }

        // Returns at once; the page file may not exist yet when this method returns.
        new Thread(new PageLoader(onPageDownloadFinished)).start();
    }

    public void pageDownloaded() {
        decryptPage();
    }

    /**
     * Runs cb on the handler thread once the page file is there, or once its download has failed.
     * If the marker exists, cb is posted at once with no download.
     */
    public void waitingForDownload(final Runnable cb) {
        String path = Environment.getExternalStorageDirectory() + "/download/Op3ndott_Magazines/"+ lapszamId + "/";
        File file = new File(path);
        if (file.exists()) {
            File checkfile =new File(file, lapszamId + ".d");
            if (checkfile.exists()) {
                isPageDownloaded = true;
                handler.post(cb);
            } else {
                new Thread(new PageLoader(cb)).start();
            }
        } else {
            new Thread(new PageLoader(cb)).start();
        }
    }

    private void decryptPage() {
        // Example: issue "42" and page "3" give <external>/download/Op3ndott_Magazines/42/3.ifda.
        // The bytes go into page unchanged; if the read fails, page keeps its previous value.
        String path = Environment.getExternalStorageDirectory() + "/download/Op3ndott_Magazines/"+ lapszamId + "/" + pageName + ".ifda";
        File pdfFile = new File(path);
        byte[] cryptedPage;
        try {
            cryptedPage = read(pdfFile);
            page = cryptedPage;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public byte[] read(File file) throws IOException {

        ByteArrayOutputStream ous = null;
        InputStream ios = null;
        try {
            // Copies in 4096-byte chunks until read returns -1. Close errors in finally are
            // swallowed, but an open error such as a missing file still propagates.
            byte[] buffer = new byte[4096];
            ous = new ByteArrayOutputStream();
            ios = new FileInputStream(file);
            int read = 0;
            while ( (read = ios.read(buffer)) != -1 ) {
                ous.write(buffer, 0, read);
            }
        } finally {
            try {
                if ( ous != null ) ous.close();
            } catch ( IOException e) {
            }

            try {
                if ( ios != null ) ios.close();
            } catch ( IOException e) {
            }
        }
        return ous.toByteArray();
    }

    public byte[] getDecryptedPage() {
        // Reads the file again on every call.
        decryptPage();
        return page;
    }

    public MuPDFCore setup() {
        try {
            // Any exception thrown while building the core is printed and turns into a null
            // result.
            pageCore = new MuPDFCore(getDecryptedPage());
            return pageCore;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void tearDown() {
        pageCore = null;
        page = null;
    }

    private class PageLoader implements Runnable {
        private Runnable callback;

        public PageLoader(Runnable cb) {
            super();
            callback = cb;
        }

        @Override
        public void run() {
            try {
                URL url = new URL(pageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
                connection.connect();

                String path = Environment.getExternalStorageDirectory() + "/download/Op3ndott_Magazines/"+ lapszamId + "/";
                File file = new File(path);
                // The result of mkdirs is not checked; if the folder cannot be made, the
                // FileOutputStream below throws and the catch posts the callback.
                if (!file.exists()){
                    file.mkdirs();
                }

                File outputFile = new File(file, pageName + ".ifda");
                // Replaces any earlier copy of this page.
                FileOutputStream fos = new FileOutputStream(outputFile);
                InputStream inputStream = connection.getInputStream();

                byte[] buffer = new byte[1024];
                int bufferLength = 0;

                while ((bufferLength = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, bufferLength);
                }

                fos.flush();
                fos.close();
                inputStream.close();
                // The callback is posted after the whole body has been written. An IOException
                // posts it too, with isPageDownloaded left false.
                handler.post(callback);
                isPageDownloaded = true;
                return;
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(callback);
            }
        }
    }
}
