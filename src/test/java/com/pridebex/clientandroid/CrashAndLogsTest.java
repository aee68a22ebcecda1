package com.pridebex.clientandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.pridebex.phoneandroid.BootCompletedReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashAndLogsTest {

    @Test
    public void crashTraceIsCollectedAtNextStartAndNamedToCore() throws Exception {
        AppHost host = new AppHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread.UncaughtExceptionHandler jvm = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            Robolectric.buildService(PhoneAndroidService.class).create();
            Thread crash = new Thread(() -> new XmlIo().add_attrib(3, "a", "b"));
            crash.start();
            crash.join();
            assertTrue(passedOn.get(0) instanceof IndexOutOfBoundsException);
            PhoneAndroidService service = Robolectric.buildService(PhoneAndroidService.class).create().get();
            String trace = read(new File(service.appExternalDirectory, PhoneAndroidService.EXCEPTIONS_FILE_NAME));
            assertTrue(trace, trace.contains("IndexOutOfBoundsException") && trace.contains("at com.pridebex.clientandroid.XmlIo.add_attrib("));
            String setThis = host.coreEvents().stream().filter(l -> l.startsWith("setThis")).reduce((a, b) -> b).get();
            assertTrue(setThis, setThis.contains("<n>XmlIo.add_attrib(XmlIo.java:"));
        }
        finally {
            Thread.setDefaultUncaughtExceptionHandler(jvm);
        }
    }

    @Test
    public void savedLogsAndStartLogAreEmailedThroughFileProvider() throws Exception {
        AppHost host = new AppHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.launch();
        PhoneAndroidService service = host.serviceController.get();
        File dir = service.appExternalDirectory;
        service.forms_set_forms_property(0, "CPU/SAVE-LOG", "1");
        new BootCompletedReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(new File(dir, "phone_logcat0.txt"), "BootCompletedReceiver::onReceive");
        Thread logcat = ReflectionHelpers.getField(service, "logcatThread");
        service.forms_set_forms_property(0, "CPU/SAVE-LOG", "0");
        assertEquals("Log saved", ShadowToast.getTextOfLatestToast());
        await(new File(dir, PhoneAndroidService.STARTLOG_FILE_NAME), "LifecycleMonitor");
        // The files are compared once their writers end: the logcat thread sees its stop flag after its next read.
        Log.i("CrashAndLogsTest", "log saved");
        logcat.join(10000);
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getSimpleName().equals("StartlogThread"))
                t.join(10000);

        service.forms_set_forms_property(0, "CPU/EMAIL-LOGS", "");
        Intent send = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<String> names = new ArrayList<>();
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            assertEquals("com.pridebex.clientandroid.file_provider", uri.getAuthority());
            File file = new File(dir, uri.getLastPathSegment());
            names.add(file.getName());
            // Not closed: closing needs --add-opens java.base/java.io, which the pom's argLine lacks.
            assertArrayEquals(Files.readAllBytes(file.toPath()), host.app.getContentResolver().openInputStream(uri).readAllBytes());
        }
        List<String> existing = Arrays.asList(dir.list());
        Collections.sort(names);
        Collections.sort(existing);
        assertEquals(existing, names);
    }

    private static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    private static void await(File file, String text) throws Exception {
        String content = "";
        for (int i = 0; i < 100 && !content.contains(text); i++) {
            Thread.sleep(100);
            content = read(file);
        }
        assertTrue(file + ": " + content, content.startsWith("--------- version 1.0\n") && content.contains(text));
    }
}
