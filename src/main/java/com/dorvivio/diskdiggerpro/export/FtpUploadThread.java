/*
 * Uploads recovered files in the background with Apache Commons Net. connect() logs in using
 * FtpUploadDialog's static settings and enters the remote directory, then run() streams each
 * chosen file to the server. The data comes from the file at the recovered path when the type has
 * flag 0x100, and from the disk reader through DiskInputStream otherwise. When a file fails, it
 * posts UploadErrorPrompt to the UI thread, polls promptPending until the dialog closes, acts on
 * errorChoice and reconnects.
 */
package com.dorvivio.diskdiggerpro.export;

import android.text.TextUtils;
import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import com.dorvivio.diskdiggerpro.AppCore;
import com.dorvivio.diskdiggerpro.RecoveredFile;
import com.dorvivio.diskdiggerpro.disk.DiskInputStream;
import com.dorvivio.diskdiggerpro.disk.DiskUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

class FtpUploadThread extends Thread {
    final FtpDialogClickListener listener;

    FtpUploadThread(FtpDialogClickListener clickListener) {
        this.listener = clickListener;
    }


    FTPClient ftpClient = null;

    private void connect() throws IOException {
        // A reconnect after a failed file first drops the old session; errors are ignored because
        // the link may already be broken.
        if (ftpClient != null) {
            try {
                ftpClient.logout();
                ftpClient.disconnect();
            } catch (Exception ex) {
            }
        }

        ftpClient = new FTPClient();
        ftpClient.setDefaultTimeout(10 * 1000);
        ftpClient.setConnectTimeout(10 * 1000);

        int customPort = 0;
        String hostName = FtpUploadDialog.ftpServer.replace("ftp://", "");

        // A "host:port" value is split, so "myhost:2121" gives host "myhost" and port 2121. A bad
        // port shows a message and leaves customPort at 0, so the client's default port is kept.
        if (hostName.contains(":")) {
            try {
                String[] data = hostName.split(":");
                hostName = data[0];
                customPort = Integer.parseInt(data[1]);
            } catch (Exception ex) {
                FtpUploadDialog.getState().showMessage("Error(s) in server name or port number", false);
            }
        }

        if (customPort > 0)
            ftpClient.setDefaultPort(customPort);

        // An unresolvable host throws UnknownHostException here, which run() reports with its own
        // message.
        ftpClient.connect(InetAddress.getByName(hostName));
        ftpClient.enterLocalPassiveMode();

        // A rejected login or directory change closes the connection and throws with the server's
        // reply text, which becomes the message shown to the user.
        if (!ftpClient.login(FtpUploadDialog.ftpUser, FtpUploadDialog.ftpPass)) {
            String message = ftpClient.getReplyString();
            ftpClient.disconnect();
            throw new RuntimeException(message);
        }

        if (FtpUploadDialog.remoteDir.length() > 0) {
            if (!ftpClient.changeWorkingDirectory(FtpUploadDialog.remoteDir)) {
                String message = ftpClient.getReplyString();
                ftpClient.disconnect();
                throw new RuntimeException(message);
            }
        }
    }

    @Override
    public void run() {
        try {
            connect();

            FtpUploadDialog.getState().showMessage("Uploading file(s)...", false);

            int numSucceeded = 0;

            // The index is a plain counter so that Retry can step it back with i--.
            for (int i = 0; i < FtpUploadDialog.getState().getFilteredFiles().size(); i++) {
                String uploadingTarget = "";
                RecoveredFile f = FtpUploadDialog.getState().getFilteredFiles().get(i);
                // When item is null every selected file is uploaded; otherwise only that item,
                // matched by reference.
                if (listener.item == null) {
                    if (!f.isSelected())
                        continue;
                } else {
                    if (f != listener.item)
                        continue;
                }

                InputStream is = null;
                try {
                    // flag 0x100: the data is read from a regular file instead of the raw disk
                    if ((f.getFileType().getFlags() & 0x100) > 0) {
                        // The remote name is the last path segment with its dots removed, then the
                        // offset and the lowercased type name; path ".../img.dat", offset 512 and
                        // type JPG give "imgdat.512.jpg".
                        String baseName = new File(f.getPath()).getName().replace(".", "");
                        if (!TextUtils.isEmpty(baseName)) {
                            baseName += ".";
                        }
                        baseName += f.getOffset();
                        baseName += "." + f.getFileType().getName().toLowerCase(Locale.ENGLISH);
                        uploadingTarget = baseName;

                        is = new BufferedInputStream(new FileInputStream(new File(f.getPath())));

                        // flag 0x200: the data starts at the offset within that file
                        if ((f.getFileType().getFlags() & 0x200) > 0) {
                            is.skip(f.getOffset());
                        }
                    } else {
                        String partial = DiskUtils.sanitizeFileName(f.getPath());
                        // A sanitized path of 1 to 99 characters is kept before the offset; an
                        // empty or longer one is replaced by the offset alone, so offset 4096 and
                        // type PNG give "4096.png".
                        if (partial.length() > 0 && partial.length() < 100) {
                            partial += "." + Long.toString(f.getOffset());
                        } else {
                            partial = Long.toString(f.getOffset());
                        }

                        partial += "." + f.getFileType().getName().toLowerCase(Locale.ENGLISH);
                        uploadingTarget = partial;
                        is = new DiskInputStream(FtpUploadDialog.getState().getDiskReader(), f.getOffset(), f.getSize());
                    }

                    Log.d("FtpUpload", "Uploading " + uploadingTarget + "...");
                    FtpUploadDialog.getState().setStatus(AppCore.MSG_STATUS, "Uploading " + uploadingTarget + "...");
                    // Binary mode sends the bytes unchanged, without line-ending conversion.
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                    // A false result also disconnects and throws, so it reaches the same error
                    // prompt as an I/O failure.
                    if (!ftpClient.storeFile(uploadingTarget, is)) {
                        String message = ftpClient.getReplyString();
                        ftpClient.disconnect();
                        throw new RuntimeException(message);
                    }
                    numSucceeded++;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // This is set before posting so the wait loop below cannot read a stale false.
                    FtpUploadDialog.promptPending = true;

                    FtpUploadDialog.getState().postToUi(new UploadErrorPrompt(this, uploadingTarget, ex.getMessage()));
                    // wait until the user has answered the error prompt
                    while (FtpUploadDialog.promptPending) {
                        Thread.sleep(100);
                    }

                    // Abort (1) leaves the loop and goes straight to logout and the summary.
                    if (FtpUploadDialog.errorChoice == 1) {
                        break;
                    }

                    // Retry (0) steps i back so the loop's i++ returns to the same file; Ignore
                    // (2) goes on to the next one.
                    if (FtpUploadDialog.errorChoice == 0) {
                        i--;
                    }

                    // A failed reconnect is ignored, and the loop goes on with whatever client
                    // connect() left.
                    FtpUploadDialog.getState().setStatus(AppCore.MSG_STATUS, "Reconnecting...");
                    try {
                        connect();
                    } catch (Exception ce) {
                    }
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception ex) {
                        }
                    }
                }
            }

            // After an abort or a failed reconnect the client is no longer connected, and only
            // a connected one can log out.
            if (ftpClient.isConnected())
                ftpClient.logout();
            ftpClient.disconnect();

            // Only files whose storeFile returned true are counted, so ignored files are left out.
            FtpUploadDialog.getState().showMessage(Integer.toString(numSucceeded) + " file(s) uploaded successfully.", false);
            FtpUploadDialog.getState().setStatus(AppCore.MSG_STATUS, "Done.");

        } catch (UnknownHostException uhe) {
            FtpUploadDialog.getState().showMessage("Could not resolve host: " + uhe.getMessage(), false);
            FtpUploadDialog.getState().setStatus(AppCore.MSG_STATUS, "Upload failed.");
            uhe.printStackTrace();
        } catch (Exception ex) {
            FtpUploadDialog.getState().showMessage("Could not upload file(s): " + ex.getMessage(), false);
            FtpUploadDialog.getState().setStatus(AppCore.MSG_STATUS, "Upload failed.");
            ex.printStackTrace();
        }
    }
}
