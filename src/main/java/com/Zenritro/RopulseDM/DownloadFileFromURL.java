/*
 * Downloads the constructor's URL in the background and leaves the body in the destination file,
 * returning true only when that succeeds. The response code is checked first. A 200 response is
 * streamed in 4096-byte chunks into the temp file, which moveFile then copies to the destination
 * before deleting it. Any other status, or any exception, yields false after closing whichever
 * streams were opened.
 */
package com.Zenritro.RopulseDM;

import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;

public class DownloadFileFromURL extends AsyncTask<String, Integer, Boolean> {

    private final URL url;
    private final File dest;
    private final File tempFile;

    public DownloadFileFromURL(URL url, File dest, File tempFile)  {
        this.url = url;
        this.dest = dest;
        this.tempFile = tempFile;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    protected Boolean doInBackground(String... URLs) {
        InputStream is = null;
        OutputStream outputStream = null;
        try{
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            http.connect();

            // Only HTTP 200 counts as success; any other code returns false before either file is
            // opened.
            if(http.getResponseCode()==HttpURLConnection.HTTP_OK)
            {
                is = new BufferedInputStream(url.openStream(), 8192);

                // download into the temp file first, then move it to the destination
                outputStream = new FileOutputStream(tempFile);

                byte[] buffer = new byte[4096];
                int length;
                while( (length=is.read(buffer))!=-1 ) {
                    outputStream.write(buffer,0,length);
                }
                outputStream.flush();
                outputStream.close();
                is.close();

                // Runs only after both streams are closed, so the temp file holds the complete
                // body when it is copied.
                moveFile(tempFile, dest);
            } else {
                return false;
            }

        } catch (Exception e) {
            try {
                if (outputStream != null) outputStream.close();
                if (is != null) is.close();
            } catch (IOException e2) {
            }
            return false;
        }

        return true;
    }

    /**
     * Copies the input into the output file, which is created or truncated, with a single
     * transferTo over the input's full size, then deletes the input. The input channel is closed
     * before the delete so the file is no longer open. The finally block closes both channels
     * again, which has no effect on an already closed channel. Errors propagate to the caller's
     * catch.
     */
    private void moveFile(File inputFile, File outputFile) throws IOException {

        FileChannel outputChannel = null;
        FileChannel inputChannel = null;
        try {
            outputChannel = new FileOutputStream(outputFile).getChannel();
            inputChannel = new FileInputStream(inputFile).getChannel();
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            inputChannel.close();
            inputFile.delete();
        } finally {
            if (inputChannel != null) inputChannel.close();
            if (outputChannel != null) outputChannel.close();
        }

    }
}
