/*
 * Tests the download cache service end to end. It covers downloads with their progress, status and
 * autoplay broadcasts, and errors from no network, an HTML page or a server failure. It also
 * covers cancelling queued and running downloads, deleting, saving and loading the cache file, and
 * merging an old cache file into the selected one. Every local broadcast of interest is recorded
 * in order in got, and the actions and statuses helpers read that record. The embedded HTTP server
 * sends 20000-byte bodies for WAV paths and HTML for all other paths. It answers 500 for paths
 * starting with err, and for paths starting with slow it hands a cancel to the downloader halfway
 * through the body.
 */
package com.solrefen.offline.henzproduction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioCacheService by its intents and public methods against an HTTP server on this
 * machine. Services the code starts are run as the system would: created, handed their intent,
 * and the main looper idled so local broadcasts arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the app's action and extra names, used to build the strings the service
     * sends and accepts.
     */
    private static final String P = "com.solrefen.offline.henzproduction.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * All recorded broadcasts in arrival order; tests clear it to look only at what follows.
     */
    private final List<Intent> got = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * The Accept header of the latest request, kept so a test can check which content type the
     * downloader asks for.
     */
    private String accept;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService acs;
    /**
     * The downloader and cancel intent that the slow path's handler uses; the cancel test sets
     * both before it starts that download.
     */
    private FileDownloader runningDownloader;
    private Intent runningCancel;

    @Before
    public void setUp() throws Exception {
        // Port 0 binds any free port, so base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            final String path = ex.getRequestURI().getPath();
            accept = ex.getRequestHeaders().getFirst("Accept");
            final boolean audio = path.endsWith(".wav");
            ex.getResponseHeaders().add("Content-Type", audio ? "audio/wav" : "text/html; charset=utf-8");
            final byte[] body = audio ? new byte[20000] : "<html></html>".getBytes();
            // Error paths still send their body, so the client receives a complete 500 response.
            ex.sendResponseHeaders(path.startsWith("/err") ? 500 : 200, body.length);
            final OutputStream out = ex.getResponseBody();
            int sent = 0;
            // For slow paths the first 10000 bytes are flushed, then the cancel is handed to the
            // running downloader on the server thread, and only then is the rest sent, so the
            // download is mid-transfer when it is cancelled.
            if (path.startsWith("/slow")) {
                // the cancel arrives while the download runs
                sent = 10000;
                out.write(body, 0, sent);
                out.flush();
                runningDownloader.onStartCommand(runningCancel, 0, 2);
            }
            out.write(body, sent, body.length - sent);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // AsyncTask work runs inline on the calling thread, so background steps finish before the
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The filter takes the downloader's progress action and every cache broadcast, and the
        // default category is added so intents carrying it still match.
        final IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String name : new String[] {"LOADED", "SAVED", "CANCELLED", "ERROR", "DOWNLOADING",
                "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        // Each test gets a newly created service, and select chooses its cache file later.
        startAcs();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void startAcs() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        acs = controller.get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service an intent starts, created and handed the intent on this thread. */
    private void run(Intent intent) throws Exception {
        // getDeclaredMethod finds onHandleIntent only if that exact class declares it, and
        // setAccessible allows the call whatever its access. Idling afterwards delivers the
        // broadcasts the handler sent.
        final Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        final Service service = Robolectric.buildService(cls, intent).create().get();
        final Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        idle();
    }

    /** Runs every service started so far, and those they start in turn. */
    private void drain() throws Exception {
        idle();
        Intent intent;
        // Services started while another one runs join the queue, so the loop ends only when none
        // are left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            run(intent);
        }
    }

    private Intent command(String action, String extra, String value) {
        // Builds an action intent with one string extra and hands it straight to onStartCommand,
        // as startService would; the intent is returned so a test can send it again with more
        // extras.
        final Intent intent = new Intent(P + "AudioCache.action." + action);
        intent.putExtra(extra, value);
        acs.onStartCommand(intent, 0, 1);
        return intent;
    }

    private List<String> actions() {
        final List<String> names = new ArrayList<>();
        for (Intent intent : got) {
            // Keeps the part after the last dot, e.g. an action ending in
            // AudioCache.broadcast.SAVED gives SAVED.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private List<String> statuses(String uri) {
        final List<String> states = new ArrayList<>();
        for (Intent intent : got) {
            // Only status changes for the given file count, so the status lists of different
            // downloads never mix.
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                states.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return states;
    }

    private void select(String fileName) throws Exception {
        // Selecting a file can start services, such as the load of that cache file, and drain runs
        // them before the test goes on.
        acs.selectFile(fileName);
        drain();
    }

    @Test
    public void downloadCachesFileSavesCacheAndLoadsItBack() throws Exception {
        select("dl.dat");
        final String uri = base + "a.wav";
        final Intent download = new Intent(P + "AudioCache.action.DOWNLOAD");
        download.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        download.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
        // The pending intent broadcasts test.PLAY, which is checked below as the first broadcast
        // sent through the application.
        download.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        acs.onStartCommand(download, 0, 1);
        drain();

        // The downloader asks for audio of any subtype.
        assertEquals("audio/*", accept);
        // A download passes through queued, downloading and downloaded, in that order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        // The last progress broadcast reports the whole 20000-byte body as both done and total.
        final Intent progress = got.get(actions().lastIndexOf("PROGRESS"));
        assertEquals(20000, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(20000, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertTrue(actions().indexOf("DOWNLOADING") < actions().indexOf("DOWNLOADED"));
        // The cache is saved only after the download has been reported as done.
        assertTrue(actions().indexOf("DOWNLOADED") < actions().indexOf("SAVED"));
        final String path = acs.getFilePath(uri);
        assertTrue(acs.isCached(uri));
        assertEquals(20000, new File(path).length());
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // a second service loads the saved cache file back
        controller.destroy();
        // Destroying the service and clearing the shared in-memory map for dl.dat forces the next
        // service to read the saved file instead of that map.
        AudioCacheService.putCacheMap("dl.dat", null);
        startAcs();
        select("dl.dat");
        assertTrue(actions().contains("LOADED"));
        final CacheItem item = acs.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertEquals(path, item.localPath);

        // Asking again for a cached file returns true and starts no downloader.
        assertTrue(acs.download(uri));
        idle();
        assertTrue(actions().contains("ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        // nothing to download: the download notification goes again
        assertNull(shadowOf(acs).getLastForegroundNotification());
    }

    @Test
    public void offlineHtmlAndServerErrorEndInErrorAndTheCacheIsSaved() throws Exception {
        select("err.dat");
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, download refuses at once: it returns false and neither starts a
        // service nor posts a foreground notification.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(acs.download(base + "a.wav"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(acs).getLastForegroundNotification());
        shadowOf(cm).setActiveNetworkInfo(network);

        got.clear();
        // An HTML page and a 500 response both end in ERROR, and neither leaves a file behind.
        final String[] uris = {base + "page", base + "err.wav"};
        for (String uri : uris) {
            acs.download(uri);
        }
        drain();
        for (String uri : uris) {
            assertEquals(CacheItem.CacheState.ERROR, acs.getCacheItem(uri).state);
            assertFalse(new File(acs.getFilePath(uri)).exists());
        }
        assertEquals(2, actions().stream().filter("ERROR"::equals).count());
        // the cache is saved once the last pending download has ended
        assertEquals("SAVED", actions().get(actions().size() - 1));
    }

    @Test
    public void cancelStopsQueuedAndRunningDownloads() throws Exception {
        select("cancel.dat");
        final String queued = base + "q.wav";
        final String running = base + "slow.wav";
        acs.download(queued);
        acs.cancelDownload(queued);
        acs.download(running);
        acs.cancelDownload(running);
        // Started services come in order as each download followed by its cancel, so index 1
        // cancels the queued file and index 3, handed to the server handler, cancels the running
        // one.
        final List<Intent> started = shadowOf(app).getAllStartedServices();
        runningCancel = started.get(3);

        runningDownloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The queued file's cancel reaches the downloader before its download is handled, so that
        // download must not run.
        runningDownloader.onStartCommand(started.get(1), 0, 1);
        runningDownloader.onHandleIntent(started.get(0));
        // The second download is cancelled by the server handler halfway through its body.
        runningDownloader.onHandleIntent(started.get(2));
        idle();

        for (String uri : new String[] {queued, running}) {
            assertEquals(CacheItem.CacheState.CANCELLED, acs.getCacheItem(uri).state);
            assertFalse(new File(acs.getFilePath(uri)).exists());
        }
        // The running download was reported as downloading before it turned cancelled.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(running));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        select("del.dat");
        final String uri = base + "d.wav";
        acs.download(uri);
        drain();
        final File file = new File(acs.getFilePath(uri));
        assertTrue(file.exists());
        // asked again: already in the cache, and READY; then saved
        acs.download(uri);
        // The second request does not download again; the item stays cached and READY.
        assertEquals(CacheItem.CacheState.READY, acs.getCacheItem(uri).state);
        // A SAVE_CACHE with an empty name is sent and run so that the state before the delete is
        // on disk.
        command("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "");
        drain();
        // the delete comes a moment after the save
        SystemClock.sleep(10);

        // DELETE is handled through onStartCommand, and idling delivers DELETED as the last
        // broadcast.
        command("DELETE", AudioCacheService.EXTRA_FROM_URI, uri);
        idle();
        assertEquals("DELETED", actions().get(actions().size() - 1));
        assertFalse(file.exists());
        assertFalse(acs.isCached(uri));

        // the delete was saved: a restarted service loads the item as not cached
        controller.destroy();
        // Runs any services the destroy started before the shared map is cleared and the file is
        // read back.
        drain();
        AudioCacheService.putCacheMap("del.dat", null);
        startAcs();
        select("del.dat");
        assertFalse(acs.isCached(uri));
    }

    @Test
    public void saveAndLoadOnRequest() throws Exception {
        // A file holding text that isn't a cache makes selecting it report ERROR and nothing else.
        final File bad = app.getFileStreamPath("bad.dat");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not a cache".getBytes());
        }
        select("bad.dat");
        assertEquals(List.of("ERROR"), actions());

        // Setting a status changes the cache, so the first save writes it and broadcasts SAVED.
        acs.setItemStatus("u1", CacheItem.CacheState.PAUSED);
        final Intent save = command("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "");
        drain();
        assertTrue(actions().contains("SAVED"));
        // unchanged since the save: nothing to write
        save.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        // With only-if-changed set and nothing changed since the save, sending it again starts no
        // service.
        acs.onStartCommand(save, 0, 2);
        assertNull(shadowOf(app).getNextStartedService());

        got.clear();
        // Clearing the shared map makes LOAD_CACHE read bad.dat from disk, which the save has
        // overwritten with a valid cache, so it loads with no error.
        AudioCacheService.putCacheMap("bad.dat", null);
        command("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "bad.dat");
        drain();
        assertEquals(List.of("LOADED"), actions());
    }

    @Test
    public void itemsGatheredBeforeTheFirstSelectionAreKept() throws Exception {
        // An item set before any file is selected must still be there after first.dat is selected.
        acs.setItemStatus("u0", CacheItem.CacheState.QUEUED);
        select("first.dat");
        assertTrue(acs.hasItem("u0"));
    }

    @Test
    public void mergeAndDeleteFoldsOldCacheIn() throws Exception {
        select("old.dat");
        acs.setItemStatus("u1", CacheItem.CacheState.QUEUED);
        // Switching files saves old.dat with u1 in it, and the new file starts without u1.
        select("new.dat");
        assertTrue(actions().contains("SAVED"));
        assertFalse(acs.hasItem("u1"));

        // Merging folds old.dat's items into the current cache, deletes the file and drops its
        // shared map; a second merge with the file gone starts nothing.
        acs.mergeAndDelete("old.dat");
        drain();
        assertTrue(acs.hasItem("u1"));
        assertFalse(app.getFileStreamPath("old.dat").exists());
        assertNull(AudioCacheService.getCacheMap("old.dat"));
        assertTrue(AudioCacheService.getCacheMap("new.dat").contains("u1"));
        acs.mergeAndDelete("old.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileGoesToTheUpdater() throws Exception {
        select("one.dat");
        final String uri = base + "u.wav";
        // The download started under one.dat still finishes after the switch to two.dat:
        // DOWNLOADED goes out, but two.dat does not gain the item.
        acs.download(uri);
        select("two.dat");
        assertFalse(acs.hasItem(uri));
        assertTrue(actions().contains("DOWNLOADED"));

        // Reloading one.dat from disk shows the item downloaded with its file present, so the
        // result was written to the cache file it began under.
        AudioCacheService.putCacheMap("one.dat", null);
        select("one.dat");
        assertTrue(acs.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getCacheItem(uri).state);
        assertTrue(new File(acs.getFilePath(uri)).exists());
    }
}
