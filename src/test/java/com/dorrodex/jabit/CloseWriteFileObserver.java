/*
 * Replaces FileObserver's behaviour in Robolectric tests with a JDK WatchService. The constructor
 * only records the path and mask. startWatching resolves the real path, registers for create,
 * modify and delete, and starts one daemon thread running watch. stopWatching closes that service,
 * which makes the thread's blocking call throw and the loop end. Created or changed names wait in
 * a pending set until no open descriptor points at them, and report sends an event to the real
 * FileObserver only when the mask includes it.
 */
package com.dorrodex.jabit;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

/**
 * What a device's FileObserver does and Robolectric's does not: Robolectric reports no CLOSE_WRITE, so the
 * workout store never hears of a written file. This watches a directory for DELETE and CLOSE_WRITE; a created or
 * changed file is reported once no descriptor of this process has it open any more (read from /proc/self/fd).
 */
@Implements(FileObserver.class)
public class CloseWriteFileObserver {

    /**
     * The real FileObserver whose onEvent receives every reported event.
     */
    @RealObject
    private FileObserver observer;
    private Path dir;
    private int mask;
    private WatchService service;

    @Implementation
    protected void __constructor__(String path, int mask) {
        this.dir = Paths.get(path);
        this.mask = mask;
    }

    @Implementation
    protected synchronized void startWatching() throws IOException {
        // A second start while already watching does nothing. Start and stop are synchronized, so
        // the service field is never seen half set.
        if (service == null) {
            // Links under /proc/self/fd resolve to real paths, so dir must be real too, or
            // dir.resolve(name) never matches an open file reached through a symbolic link.
            dir = dir.toRealPath();
            service = FileSystems.getDefault().newWatchService();
            dir.register(service, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE);
            // Each thread keeps its own service, so after a stop and restart the old thread still
            // ends on the service that was closed.
            WatchService watching = service;
            Thread thread = new Thread(() -> watch(watching));
            thread.setDaemon(true);
            thread.start();
        }
    }

    @Implementation
    protected synchronized void stopWatching() throws IOException {
        if (service != null) {
            service.close();
            service = null;
        }
    }

    /**
     * With a mask of DELETE only, a finished write is dropped here and never reaches onEvent.
     */
    private void report(int event, String name) {
        if ((mask & event) != 0) {
            observer.onEvent(event, name);
        }
    }

    /** The files this process has open, read from /proc/self/fd. */
    public static Set<Path> openFiles() throws IOException {
        Set<Path> open = new LinkedHashSet<>();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    open.add(Files.readSymbolicLink(fd));
                } catch (IOException e) {
                    // closed meanwhile
                }
            }
        }
        return open;
    }

    private void watch(WatchService watching) {
        Set<String> written = new LinkedHashSet<>();
        try {
            while (true) {
                // With nothing pending, the thread blocks on take. With names pending, it polls
                // every 10 ms so it can check again whether they are closed, and key is null when
                // no new event came.
                WatchKey key = written.isEmpty() ? watching.take() : watching.poll(10, TimeUnit.MILLISECONDS);
                for (WatchEvent<?> event : key == null ? List.<WatchEvent<?>>of() : key.pollEvents()) {
                    String name = String.valueOf(event.context());
                    // A deleted name leaves the pending set first, so a file removed while still
                    // open is reported as DELETE and never as CLOSE_WRITE.
                    if (event.kind() == ENTRY_DELETE) {
                        written.remove(name);
                        report(FileObserver.DELETE, name);
                    } else {
                        written.add(name);
                    }
                }
                if (key != null) {
                    // Without reset, the key delivers no further events for this directory.
                    key.reset();
                }
                Set<Path> open = openFiles();
                for (String name : new LinkedHashSet<>(written)) {
                    // The loop walks a copy because it removes from written. A file that is
                    // created and then modified before the next check is one pending name and gets
                    // one CLOSE_WRITE. A later modify event adds the name again.
                    if (!open.contains(dir.resolve(name)) && written.remove(name)) {
                        report(FileObserver.CLOSE_WRITE, name);
                    }
                }
            }
        } catch (InterruptedException | IOException | java.nio.file.ClosedWatchServiceException e) {
            // stopped
        }
    }
}
