/*
 * Drives the app's update path under Robolectric: a check started from the settings screen asks
 * mServer for the newest version, accepting its dialog starts UpdateService, and the service
 * downloads the APK to Remix.apk under DraftStorage's root. The tests expect the installer to open
 * only when the downloaded archive's certificates match the installed app's. A test first sets the
 * installed package with installed(). For downloads, it registers what the phone's archive parser
 * would report with parseLikeThePhone(), then runDownload() lets the service work on its own
 * threads. The last tests call FileDownloader directly and capture its callbacks in Recorder to
 * check progress, retries, no network and no storage card.
 */
package qsbk.app.remix.net.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.StrictMode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.remix.R;
import qsbk.app.remix.net.download.DownloadListener;
import qsbk.app.remix.net.download.FileDownloader;
import qsbk.app.remix.ui.SettingActivity;
import qsbk.app.remix.ui.SettingsTestCase;
import qsbk.app.remix.util.DraftStorage;

/**
 * The app update from settings: the version check, the download by UpdateService and
 * FileDownloader, and the signature check before the installer opens.
 */
public class UpdateTest extends SettingsTestCase {
    /**
     * The APK the tests expect mServer to serve at /files/apk/Remix-1.1.0.apk, read from the
     * working directory. A finished download must equal it byte for byte, and its size ends
     * runDownload's wait.
     */
    private static final String SERVER_APK = "stubs/api-server/files/apk/Remix-1.1.0.apk";

    private Application mApp;
    /**
     * Where UpdateService is expected to write the download. runDownload polls its length, and the
     * refusal tests check that it no longer exists.
     */
    private File mApk;

    /**
     * External storage is reported as mounted before mApk is resolved, because the downloader
     * fails without a card, as withoutACardTheDownloadFailsOnce shows.
     */
    @Before
    public void phone() {
        mApp = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mApk = new File(DraftStorage.getRoot(), "Remix.apk");
    }

    /** The installed app: its version code and the certificates it is signed with. */
    private void installed(int versionCode, Signature... signatures) throws Exception {
        // Starts from the package Robolectric already holds for the app and overwrites its version
        // code and signatures. installPackage then makes the app's own getPackageInfo calls see
        // these values. Passing no signatures leaves an empty array.
        PackageInfo info = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0);
        info.versionCode = versionCode;
        info.signatures = signatures;
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    /** The certificates that signed this APK, as the JVM verifies its jar signature. */
    private static Signature[] signers(String path) throws Exception {
        List<Signature> list = new ArrayList<>();
        // With verify set to true, JarFile checks an entry's signature as it is read. An entry's
        // certificates are only available after it has been read to the end, which is why the loop
        // drains the stream first.
        try (JarFile jar = new JarFile(path, true)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(manifest)) {
                while (in.read(new byte[4096]) != -1) {
                    // reading to the end verifies the entry
                }
            }
            // getCertificates gives null for an unsigned entry. That case yields an empty array,
            // and parseLikeThePhone treats an empty array as nothing to register.
            Certificate[] certs = manifest.getCertificates();
            for (Certificate cert : certs == null ? new Certificate[0] : certs) {
                // Each certificate's DER encoding becomes one Signature, the form
                // PackageInfo.signatures holds, so they compare by bytes with what installed()
                // sets.
                list.add(new Signature(cert.getEncoded()));
            }
        }
        return list.toArray(new Signature[0]);
    }

    /**
     * Plays the phone's archive parser for the download's path: package and version from the
     * binary manifest (aapt, as the build does), certificates from the jar signature. The
     * download may be checked as soon as it lands, so the server's copy is parsed beforehand.
     */
    private void parseLikeThePhone() throws Exception {
        // Runs the SDK's aapt, which must be on the PATH, and reads only its first line. For
        // example, "package: name='x' versionCode='3' ..." yields group 1 = x and group 2 = 3.
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", SERVER_APK).start();
        String first = new BufferedReader(new InputStreamReader(aapt.getInputStream())).readLine();
        // The exit status is not checked. A missing first line becomes the empty string, which
        // fails the match below.
        aapt.waitFor();
        Matcher m = Pattern.compile("package: name='([^']+)' versionCode='(\\d+)'").matcher(first == null ? "" : first);
        Signature[] signers = signers(SERVER_APK);
        // Without a package line or any certificate, nothing is registered for mApk's path.
        if (!m.find() || signers.length == 0) {
            return;
        }
        PackageInfo info = new PackageInfo();
        info.packageName = m.group(1);
        info.versionCode = Integer.parseInt(m.group(2));
        info.signatures = signers;
        // Keyed by the absolute path, so this info answers only a query for exactly mApk's path.
        shadowOf(mApp.getPackageManager()).setPackageArchiveInfo(mApk.getAbsolutePath(), info);
    }

    /** Runs the service the app started until the download is on the card or the service is done with it. */
    private UpdateService runDownload() throws Exception {
        // getNextStartedService removes the recorded intent. If the flow never started the
        // service, the test fails here rather than in a later, less clear assertion.
        Intent start = shadowOf(mApp).getNextStartedService();
        assertNotNull("no update service started", start);
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        // The service is built from the recorded intent, so it sees the same extras the app put
        // in. startCommand(0, 1) passes flags 0 and start id 1.
        UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
        long size = new File(SERVER_APK).length();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 20 ms until one of three things happens: mApk has the served size, the
        // service stopped itself, or 10 s pass. On a time-out the loop just ends and the following
        // assertions report what went wrong.
        while (!(mApk.length() == size) && !shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // A short grace period after the last byte lets the service's worker finish before the
        // test inspects the file, the installer intent and the stop state.
        Thread.sleep(100);
        return service;
    }

    private SettingActivity checkFromSettings() {
        // The toast is checked right after the tap on the check-update row, before the test waits
        // for the server's answer.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(settings, R.id.tv_check_update);
        assertEquals("正在检查更新…", ShadowToast.getTextOfLatestToast());
        return settings;
    }

    @Test
    public void anAcceptedUpdateIsDownloadedAndInstalled() throws Exception {
        // The installed app gets exactly the certificates that sign the served APK and version
        // code 1. The check therefore offers the update, and the signature comparison finds a
        // match.
        Signature[] release = signers(SERVER_APK);
        installed(1, release);
        checkFromSettings();
        waitFor(() -> dialogWith("立即更新") != null);
        // The dialog text joins the version name and the release notes from the server's answer
        // with a line break.
        assertNotNull(dialogWith("发现新版本 1.1.0\n新增音乐卡点模板，修复若干问题"));
        clickInLatestDialog("立即更新");
        assertEquals("正在后台下载新版本", ShadowToast.getTextOfLatestToast());
        assertTrue(SharedPrefs.instance().getBoolean("update", false));

        parseLikeThePhone();
        // the phone's rules for the app's target SDK, such as that on file:// URIs
        StrictMode.initVmDefaults(mApp.getApplicationInfo());
        UpdateService service = runDownload();
        // The whole file must match the served APK byte for byte, not only in the size runDownload
        // waited for.
        assertArrayEquals(Files.readAllBytes(Paths.get(SERVER_APK)), Files.readAllBytes(mApk.toPath()));
        // Advances the main looper so anything the service posted there, such as starting the
        // installer, has run before the started-activity check.
        idle(100);
        Intent installer = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer intent must name mApk's own path, with the APK MIME type and the VIEW
        // action.
        assertEquals(mApk.getAbsolutePath(), installer.getData().getPath());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void anApkSignedByAnotherKeyIsRefused() throws Exception {
        // The only installed certificate is four bytes that match none of the APK's certificates,
        // so the download must be refused once it has arrived.
        installed(1, new Signature(new byte[]{1, 2, 3, 4}));
        checkFromSettings();
        waitFor(() -> dialogWith("立即更新") != null);
        clickInLatestDialog("立即更新");
        parseLikeThePhone();
        UpdateService service = runDownload();
        idle(100);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        // A refused APK is deleted and no installer activity is started.
        assertFalse(mApk.exists());
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // the guard is down again: a new update may start
        UpdateService.startService(mApp, mServer.getUrl() + "/files/apk/Remix-1.1.0.apk");
        // runDownload's own assertions are the point here: a second UpdateService was started
        // after the failed one.
        runDownload();
        idle(100);
    }

    @Test
    public void anUnsignedApkIsRefused() throws Exception {
        installed(1, signers(SERVER_APK));
        // what arrives lost its signature on the way: the phone's parse reads no certificate, so it gives none
        UpdateService.startService(mApp, mServer.getUrl() + "/files/apk/Remix-1.1.0.apk");
        runDownload();
        idle(100);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertFalse(mApk.exists());
    }

    @Test
    public void theNewestVersionHasNothingToOffer() throws Exception {
        // Version code 2 means the server offers nothing newer. The check must end with the
        // latest-version toast, with no dialog and no started service. A freshly opened settings
        // screen must also keep its new-update marker hidden.
        installed(2, signers(SERVER_APK));
        checkFromSettings();
        waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(dialogWith("立即更新"));
        assertFalse(SharedPrefs.instance().getBoolean("update", true));
        assertNull(shadowOf(mApp).getNextStartedService());
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(android.view.View.GONE, again.findViewById(R.id.iv_new_update).getVisibility());
    }

    @Test
    public void aFailedCheckIsToldOnlyWhenAsked() throws Exception {
        // With no signatures given, only the version is set. mServer is stopped next, so every
        // check fails.
        installed(1);
        mServer.stop();
        // Called with true as the last argument, the failed check must show neither a dialog nor
        // the network-failure toast. The same failure started by the settings tap does show that
        // toast.
        qsbk.app.remix.util.AppUtils.checkVersionUpdate(Robolectric.buildActivity(SettingActivity.class).setup().get(), true);
        idle(2000);
        waitFor(() -> true);
        assertNull(dialogWith("立即更新"));
        assertNotEquals("网络连接失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
        checkFromSettings();
        waitFor(() -> "网络连接失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
        // Port 0 lets the OS choose a free port, so the field again holds a running server after
        // the test.
        mServer = apiserver.ApiServer.start(0);
    }

    /** Records what a downloader reports. */
    private static class Recorder implements DownloadListener {
        /**
         * Callbacks may arrive on the downloader's threads, so the list is synchronized.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onProgress(String url, int current, int total) {
            events.add("progress " + current + "/" + total);
        }

        @Override
        public void onSuccess(String url) {
            events.add("success");
        }

        @Override
        public void onFailed(String url, String errMsg) {
            events.add("failed " + errMsg);
        }

        /**
         * True once a success or any failure has been recorded; used as the waitFor condition.
         */
        boolean ended() {
            // Iterating a synchronizedList needs its lock held, or a callback adding at the same
            // moment could break the loop.
            synchronized (events) {
                for (String e : events) {
                    if (e.equals("success") || e.startsWith("failed")) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    @Test
    public void theDownloaderWritesTheFileWithProgress() throws Exception {
        Recorder recorder = new Recorder();
        FileDownloader downloader = new FileDownloader(mServer.getUrl() + "/files/apk/Remix-1.1.0.apk");
        downloader.addDownloadListener(recorder);
        // A test subdirectory of the draft root; the download must end up in it as copy.apk.
        String dir = DraftStorage.getRoot() + "/test";
        downloader.downLoad(dir, "copy.apk");
        waitFor(recorder::ended);
        int size = (int) new File(SERVER_APK).length();
        // The downloader must report exactly one progress event with current equal to total, for
        // example "progress N/N" for an N-byte file, and then success. Any intermediate progress
        // event would break this list comparison.
        assertEquals(Arrays.asList("progress " + size + "/" + size, "success"), recorder.events);
        assertArrayEquals(Files.readAllBytes(Paths.get(SERVER_APK)), Files.readAllBytes(Paths.get(dir, "copy.apk")));
    }

    @Test
    public void aMissingFileFailsAfterTheRetries() throws Exception {
        Recorder recorder = new Recorder();
        // A path mServer does not have. After its retries the downloader must report exactly one
        // failure, with the download-failed message, and no progress.
        FileDownloader downloader = new FileDownloader(mServer.getUrl() + "/files/apk/none.apk");
        downloader.addDownloadListener(recorder);
        downloader.downLoad(DraftStorage.getRoot(), "none.apk");
        waitFor(recorder::ended);
        assertEquals(Collections.singletonList("failed 下载失败"), recorder.events);
    }

    @Test
    public void offlineTheDownloaderFailsAtOnce() {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Recorder recorder = new Recorder();
        FileDownloader downloader = new FileDownloader(mServer.getUrl() + "/files/apk/Remix-1.1.0.apk");
        downloader.addDownloadListener(recorder);
        downloader.downLoad(DraftStorage.getRoot(), "x.apk");
        // With no active network the failure is reported synchronously inside downLoad, so the
        // events are asserted without any waiting.
        assertEquals(Collections.singletonList("failed 网络不可用，请检查网络设置"), recorder.events);
    }

    @Test
    public void withoutACardTheDownloadFailsOnce() throws Exception {
        // Storage is reported as removed after setup has already built mApk.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Recorder recorder = new Recorder();
        FileDownloader downloader = new FileDownloader(mServer.getUrl() + "/files/apk/Remix-1.1.0.apk");
        downloader.addDownloadListener(recorder);
        downloader.downLoad(DraftStorage.getRoot(), "x.apk");
        waitFor(recorder::ended);
        // The extra 200 ms after the first end gives a second report time to arrive, so the
        // singleton comparison would catch a duplicate.
        Thread.sleep(200);
        assertEquals(Collections.singletonList("failed 没有找到存储卡"), recorder.events);
    }
}
