/*
 * Records a crashed thread's stack trace and then hands the exception to the default handler
 * captured when this object was constructed. For each uncaught exception it builds an RFC 3339
 * timestamp and the stack trace. Both are written to a fixed-name file in the app's internal files
 * directory and, when external storage is mounted, to the app's external files directory. The
 * handler then posts the trace as a form to serverUrl if one is set.
 */
package com.pridebex.clientandroid;

import android.os.Build;
import android.os.Environment;
import android.text.format.Time;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import com.pridebex.phoneandroid.BuildConfig;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    public final static String EXCEPTIONS_FILE_PREFIX = "phone_exception_";
    public final static String EXCEPTIONS_FILE_EXTENSION = ".txt";
    public final static String EXCEPTION_FILE_NAME = "phone_exception" + EXCEPTIONS_FILE_EXTENSION;
    public static final String PACKAGE_NAME = BuildConfig.APPLICATION_ID;

    /**
     * Default handler current at construction; it receives every exception after the reports are
     * written, so the platform's own crash handling still runs.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;
    /**
     * Report endpoint; while it is null, no HTTP post is made.
     */
    private String serverUrl;

    public MyUncaughtExceptionHandler()
    {
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final Time tm = new Time();
        tm.setToNow();
        // format3339(false) gives a full date and time rather than a date only; it forms the first
        // line of each file and part of the posted file name.
        String timestamp = tm.format3339(false);

        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // printStackTrace includes the cause chain, so the report holds the whole trace.
        e.printStackTrace(printWriter);
        final String stacktrace = result.toString();
        printWriter.close();
        String internalOutDir = null;

        internalOutDir = "/data/data/" + PACKAGE_NAME + "/files";

        String externalOutDir = null;
        externalOutDir = Environment.getExternalStorageDirectory() + "/Android/data/" + PACKAGE_NAME + "/files";

        // The timestamped name is used only as the filename field of the server post; the local
        // files below always use EXCEPTION_FILE_NAME.
        final String filename = EXCEPTIONS_FILE_PREFIX +  timestamp + EXCEPTIONS_FILE_EXTENSION;


        if (internalOutDir != null) {
            try {
                File file = new File(internalOutDir + "/" + EXCEPTION_FILE_NAME);
                // append=false truncates the file, so each crash replaces the previous report in
                // this directory.
                BufferedWriter bos = new BufferedWriter(new FileWriter(file.getPath(), false));
                bos.write(timestamp);
                bos.newLine();
                bos.write(stacktrace);
                bos.flush();
                bos.close();
                // Build.VERSION.SDK is the API level as a string; setReadable and setWritable with
                // ownerOnly=false exist from API 9.
                if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
                    // make the file accessible to other apps
                    file.setReadable(true, false);
                    file.setWritable(true, false);
                }
            } catch (Exception ex) {
                // A write failure is only printed, so the external copy, the post and the default
                // handler still run.
                ex.printStackTrace();
            }
        }

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File dir = new File(externalOutDir);
            // mkdirs creates the path if needed; if it cannot, the FileWriter below fails and the
            // catch prints it.
            dir.mkdirs();
            try {
                File file = new File(externalOutDir + "/" + EXCEPTION_FILE_NAME);
                BufferedWriter bos = new BufferedWriter(new FileWriter(file.getPath(), false));
                bos.write(timestamp);
                bos.newLine();
                bos.write(stacktrace);
                bos.flush();
                bos.close();
                if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
                    // make the file accessible to other apps
                    file.setReadable(true, false);
                    file.setWritable(true, false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (serverUrl != null) {
            final DefaultHttpClient httpClient = new DefaultHttpClient();
            final HttpPost httpPost = new HttpPost(serverUrl);
            final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("filename", filename));
            nameValuePairs.add(new BasicNameValuePair("stacktrace", stacktrace));

            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                // A blocking request made on the crashing thread before the default handler runs.
                httpClient.execute(httpPost);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Runs last so the default handler, which may end the process, acts only after the reports
        // exist.
        defaultUEH.uncaughtException(t, e);
    }


}
