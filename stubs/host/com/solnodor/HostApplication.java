package com.solnodor;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import backend.BackendServer;

/**
 * Part of the Robolectric host (not the app): DiaryApplication as Android starts it, after the
 * backend stand-in in stubs/server is started on 127.0.0.1 and Preferences.API_ENDPOINT points at
 * it, before anything loads MBClient. robolectric.properties names this class.
 */
public class HostApplication extends DiaryApplication {
    /**
     * The device's external storage, one directory for the whole run. As on Android, the public
     * directories (DCIM, Pictures) lie inside it, where a FileProvider's external-path finds them
     * (Robolectric otherwise keeps them apart, in new directories for every test).
     */
    private static final Path EXTERNAL_STORAGE = externalStorage();

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageDirectory(EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStoragePublicDirectory(EXTERNAL_STORAGE);
        Preferences.API_ENDPOINT = BackendServer.ensureStarted();
        super.onCreate();
    }

    private static Path externalStorage() {
        try {
            return Files.createTempDirectory("external-storage");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
