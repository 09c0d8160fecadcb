/*
 * Runs the same playlist tests against four manager classes, one per parameter, each an
 * IntentService whose actions and broadcasts are named by its own prefix. Each test sets the
 * manager's static current playlist by reflection, sends LOAD, SAVE, EXPAND or CANCEL intents
 * through Robolectric service controllers, and waits for the matching broadcast through
 * Broadcasts. The static methods are reached through call(), which searches the class loaded in
 * setUp, so setUp must run before any helper. LOAD reads a file by name from the application's
 * private files, where the test also writes an empty file itself.
 */
package com.belrazo.mp3dangdut.koplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Each job of the four playlist managers, started from its intent.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Unlike prefix, this key prefix has no part that names the manager, so the extras are named
     * the same for all four managers.
     */
    private static final String EXTRA = "com.belrazo.mp3dangdut.koplo.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each name gives one run of every test, and name = "{0}" labels the runs by that name.
        return Arrays.asList(new Object[][] {{"Audio112689"}, {"Audio113462"}, {"Audio99622"}, {"Audio99623"}});
    }

    private final String name;
    private final String prefix;
    private Class<? extends IntentService> manager;
    private Broadcasts broadcasts;
    private Application application;

    public PlaylistManagerTest(final String name) {
        this.name = name;
        // For "Audio99622" this gives com.belrazo.mp3dangdut.koplo.Audio99622.PlaylistManager,
        // which then takes .action. or .broadcast. and a name.
        this.prefix = "com.belrazo.mp3dangdut.koplo." + name + ".PlaylistManager";
    }

    @Before
    public void setUp() throws Exception {
        // The class name joins with an underscore, as in
        // com.belrazo.mp3dangdut.koplo.Audio99622_PlaylistManager, while prefix uses a dot.
        manager = Class.forName("com.belrazo.mp3dangdut.koplo." + name + "_PlaylistManager")
                .asSubclass(IntentService.class);
        application = RuntimeEnvironment.getApplication();
        broadcasts = new Broadcasts(prefix + ".broadcast.PLAYLIST_LOADED", prefix + ".broadcast.PLAYLIST_NOT_LOADED",
                prefix + ".broadcast.PLAYLIST_EXPANDED", prefix + ".broadcast.PLAYLIST_SAVED", prefix + ".broadcast.ERROR");
        // Each test starts with no current playlist in the manager's static state.
        setCurrentPlaylist(null);
    }

    @Test
    public void loadReadsWhatSaveWrote() {
        setCurrentPlaylist(playlist(2));
        run("SAVE", "list.dat");
        broadcasts.await(prefix + ".broadcast.PLAYLIST_SAVED");
        // Clearing the playlist means that the one seen after the LOAD can only have come from
        // list.dat.
        setCurrentPlaylist(null);

        run("LOAD", "list.dat");

        assertEquals("list.dat", broadcasts.await(prefix + ".broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(LoadStatus.FRESH, call("readStatus", application));
        final Playlist loaded = currentPlaylist();
        assertEquals("p1", loaded.getId());
        assertEquals("Mix", loaded.getName());
        // Image null, creation date 123 and the two tags are the values playlist() passes, so they
        // must survive the round trip.
        assertNull(loaded.getImage());
        assertEquals(Arrays.asList("koplo", "dangdut"), loaded.getTags());
        assertEquals(123L, loaded.getCreationDate());
        assertEquals(2, loaded.getEntries().size());
        // Entries are named "title " plus their index, so index 1 holding "title 1" shows that
        // order is kept.
        assertEquals("title 1", loaded.getEntries().get(1).title);
    }

    @Test
    public void loadTellsWhyNothingWasLoaded() throws Exception {
        run("LOAD", "missing.dat");
        assertEquals("NOT_FOUND", broadcasts.await(prefix + ".broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        setCurrentPlaylist(playlist(1));
        run("SAVE", "old.dat");
        broadcasts.await(prefix + ".broadcast.PLAYLIST_SAVED");
        Thread.sleep(20);
        // await returns the latest broadcast of an action, so without this clear the earlier
        // NOT_FOUND broadcast would satisfy it at once.
        broadcasts.clear();
        // The file was saved at least 20 ms earlier, so a limit of 5 ms makes it too old and the
        // load reports STALE.
        start(intent("LOAD", "old.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals("STALE", broadcasts.await(prefix + ".broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty file holds no playlist: the status stays LOADING.
        new FileOutputStream(application.getFileStreamPath("empty.dat")).close();
        broadcasts.clear();
        run("LOAD", "empty.dat");
        assertEquals("LOADING", broadcasts.await(prefix + ".broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(true, call("isLoadingOrExpanding", application));

        // A null filename gives an ERROR broadcast, and no clear is needed because no ERROR came
        // earlier in this test.
        run("LOAD", null);
        assertEquals("ERROR_LOADING", broadcasts.await(prefix + ".broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(false, call("isLoadingOrExpanding", application));
    }

    @Test
    public void expandAddsTheTracksAndSaves() {
        setCurrentPlaylist(playlist(1));
        // With SAVE_AFTER_EXPANDING and a filename, the expansion ends by saving to expanded.dat.
        start(expand("expanded.dat").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("expanded.dat", broadcasts.await(prefix + ".broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("p1", broadcasts.latest(prefix + ".broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        final List<Playlist.Entry> entries = currentPlaylist().getEntries();
        final Playlist.Entry last = entries.get(entries.size() - 1);
        assertEquals("dangdut_koplo_03.mp3", last.file);
        assertEquals("Koplo 3", last.title);
        assertEquals("Third track", last.description);
        assertEquals("audio/mpeg", last.type);
        // Koplo 1 sits three places before the last entry, which is Koplo 3, so the resource
        // tracks come at the end after the playlist's own entry.
        assertEquals("Koplo 1", entries.get(entries.size() - 3).title);
        assertEquals(LoadStatus.SAVED, call("readStatus", application));

        setCurrentPlaylist(null);
        run("LOAD", "expanded.dat");
        broadcasts.await(prefix + ".broadcast.PLAYLIST_LOADED");
        // entries was taken from the expanded playlist before it was cleared, so the reload must
        // give the same count.
        assertEquals(entries.size(), currentPlaylist().getEntries().size());
    }

    @Test
    public void expandAndSaveFailWithoutAPlaylist() {
        // run() sends no resource-id extras and there is no current playlist, so there is nothing
        // to expand.
        run("EXPAND", null);
        assertEquals("ERROR_EXPANDING", broadcasts.await(prefix + ".broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

        broadcasts.clear();
        run("SAVE", "nothing.dat");
        final Intent error = broadcasts.await(prefix + ".broadcast.ERROR");
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("nothing.dat", error.getStringExtra(EXTRA + "FILENAME"));
        assertFalse(application.getFileStreamPath("nothing.dat").exists());
    }

    @Test
    public void cancelStopsALoadInFlight() {
        // 200000 entries make big.dat large enough that the load is still running when the cancel
        // comes.
        setCurrentPlaylist(playlist(200000));
        run("SAVE", "big.dat");
        broadcasts.await(prefix + ".broadcast.PLAYLIST_SAVED");

        final ServiceController<? extends IntentService> loading = start(intent("LOAD", "big.dat"));
        // The CANCEL goes to the same service instance that is loading, with startId 2.
        loading.withIntent(new Intent(prefix + ".action.CANCEL")).startCommand(0, 2);

        assertEquals("CANCELLED_LOADING", broadcasts.await(prefix + ".broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(broadcasts.latest(prefix + ".broadcast.PLAYLIST_LOADED"));
    }

    @Test
    public void cancelStopsAnExpansionInFlight() {
        setCurrentPlaylist(playlist(1));
        final ServiceController<? extends IntentService> expanding = start(expand(null));
        expanding.withIntent(new Intent(prefix + ".action.CANCEL")).startCommand(0, 2);

        final Intent error = broadcasts.await(prefix + ".broadcast.ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("p1", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertNull(broadcasts.latest(prefix + ".broadcast.PLAYLIST_EXPANDED"));
        assertEquals(false, call("isExpanding", application));
    }

    @Test
    public void anExpansionAfterACancelIsReportedCancelledOnce() {
        setCurrentPlaylist(playlist(1));
        final ServiceController<? extends IntentService> service = start(expand(null));
        // The first expansion is awaited until it finishes, so the cancel that follows finds no
        // expansion in flight.
        broadcasts.await(prefix + ".broadcast.PLAYLIST_EXPANDED");
        service.withIntent(new Intent(prefix + ".action.CANCEL")).startCommand(0, 2);

        service.withIntent(expand(null)).startCommand(0, 3);
        service.withIntent(intent("SAVE", "after.dat")).startCommand(0, 4);

        broadcasts.await(prefix + ".broadcast.PLAYLIST_SAVED");
        // Across the cancel, the second expansion (startId 3) and the save (startId 4), exactly
        // one ERROR is sent, it is CANCELLED_EXPANDING, and the save still goes through.
        assertEquals(1, broadcasts.count(prefix + ".broadcast.ERROR"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.latest(prefix + ".broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    private static Playlist playlist(final int tracks) {
        final List<Playlist.Entry> entries = new ArrayList<>();
        for (int i = 0; i < tracks; i++) {
            // The Entry arguments are file, title, description and type, each numbered by the
            // entry's index.
            entries.add(new Playlist.Entry("file" + i + ".mp3", "title " + i, "description " + i, "audio/mpeg"));
        }
        // These fixed values are the ones loadReadsWhatSaveWrote checks after a save and a load.
        return new Playlist("p1", "Mix", "Koplo mix", null, 123L, Arrays.asList("koplo", "dangdut"), 456L, entries);
    }

    private Intent intent(final String action, final String filename) {
        return new Intent(prefix + ".action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(final String filename) {
        // The four array resource ids tell EXPAND where to read each track's file, title,
        // description and type.
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private void run(final String action, final String filename) {
        start(intent(action, filename));
    }

    private ServiceController<? extends IntentService> start(final Intent intent) {
        // Each call builds a new service instance with startId 1, and later intents for that same
        // instance go through withIntent on the returned controller.
        return Robolectric.buildService(manager, intent).create().startCommand(0, 1);
    }

    private void setCurrentPlaylist(final Playlist playlist) {
        call("setCurrentPlaylist", playlist);
    }

    private Playlist currentPlaylist() {
        return (Playlist) call("getCurrentPlaylist", null);
    }

    /**
     * The manager's static methods: the managers share no type that declares them.
     */
    private Object call(final String method, final Object argument) {
        try {
            // Methods are matched by name only, so the first declared method with that name is the
            // one used.
            for (Method candidate : manager.getDeclaredMethods()) {
                if (candidate.getName().equals(method)) {
                    candidate.setAccessible(true);
                    // The methods are static, so the receiver is null, and a method with no
                    // parameters ignores argument, which is why getCurrentPlaylist can be given
                    // null.
                    return candidate.getParameterCount() == 0 ? candidate.invoke(null) : candidate.invoke(null, argument);
                }
            }
            // The catch turns the missing method into an AssertionError, so the test fails with
            // the method's name.
            throw new NoSuchMethodException(method);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
