package com.velvoro.TMAESTRO.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.velvoro.TMAESTRO.util.Common;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Sends every queued file (the five *ToFtp folders under the data dir) to the organisation's FTP
 * server under files/<kind>/ and moves each stored file to the matching *Ftped folder. A file that
 * fails to store stays queued for the next start.
 */
public class UploadService extends Service {

    private static final String TAG = "UploadService";

    /** Queue folder, FTP folder and done folder of each kind, in that order. */
    private static final String[][] KINDS = {
            {Common.VIDEO_TOFTP_LOCATION, Common.FTP_VIDEO_LOCATION, Common.VIDEO_FTPED_LOCATION},
            {Common.AUDIO_TOFTP_LOCATION, Common.FTP_AUDIO_LOCATION, Common.AUDIO_FTPED_LOCATION},
            {Common.IMAGE_TOFTP_LOCATION, Common.FTP_IMAGE_LOCATION, Common.IMAGE_FTPED_LOCATION},
            {Common.LOCEVENT_TOFTP_LOCATION, Common.FTP_LOCEVENT_LOCATION, Common.LOCEVENT_FTPED_LOCATION},
            {Common.LOCLOG_TOFTP_LOCATION, Common.FTP_LOCLOG_LOCATION, Common.LOCLOG_FTPED_LOCATION},
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no connection nothing runs and every queued file stays where it is.
        if (Common.isInternetConnected(getApplicationContext())) {
            final String dataDir = getApplicationInfo().dataDir;
            // onStartCommand runs on the main thread, where Android refuses network calls
            // (NetworkOnMainThreadException), so the transfer runs on its own thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    uploadAll(dataDir);
                }
            }).start();
        }
        // If the system kills the service, it does not restart it, so the queue waits for the next
        // explicit start.
        return START_NOT_STICKY;
    }

    /** One upload at a time, so two starts never send or move the same file twice. */
    private static synchronized void uploadAll(String dataDir) {
        FTPClient ftp = new FTPClient();
        try {
            ftp.connect(Common.get_FTP_SRVR_ADDR());
            if (!ftp.login(Common.get_FTP_USERNAME(), Common.get_FTP_PASSWORD())) {
                Common.writeLogToFile(Log.WARN, TAG, "FTP login refused: " + ftp.getReplyString());
                return;
            }
            // Passive mode has the client open the data connection, which works behind the NAT of
            // a mobile network.
            ftp.enterLocalPassiveMode();
            // Binary mode, so the bytes of video, audio and image files are not altered by ASCII
            // line-end conversion.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            for (String[] kind : KINDS) {
                // listFiles gives null when the folder does not exist yet; that kind is then
                // skipped.
                File[] files = new File(dataDir + kind[0]).listFiles();
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    boolean stored;
                    InputStream in = new FileInputStream(file);
                    try {
                        stored = ftp.storeFile(Common.get_FTP_ROOT() + "/" + kind[1] + file.getName(), in);
                    } finally {
                        in.close();
                    }
                    if (stored) {
                        // A file is moved only after the server confirms the store; a refused one
                        // stays queued for the next run.
                        Common.mvFile(file, dataDir + kind[2]);
                    } else {
                        Common.writeLogToFile(Log.WARN, TAG, "FTP store failed: " + file + " " + ftp.getReplyString());
                    }
                }
            }
            ftp.logout();
        } catch (Exception e) {
            Common.writeLogToFile(Log.WARN, TAG, "FTP upload: " + e.getMessage());
        } finally {
            // A failure to disconnect is only logged, so it never escapes the finally block.
            try {
                if (ftp.isConnected()) {
                    ftp.disconnect();
                }
            } catch (Exception e) {
                Common.writeLogToFile(Log.WARN, TAG, "FTP disconnect: " + e.getMessage());
            }
        }
    }
}
