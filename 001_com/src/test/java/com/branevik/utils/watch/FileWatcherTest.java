package com.branevik.utils.watch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The watcher chosen for this OS reports a new file and its deletion. */
class FileWatcherTest {

    @TempDir
    Path dir;

    @Test
    void reportsAddAndDelete() throws Exception {
        BlockingQueue<FileEvent> events = new ArrayBlockingQueue<>(16);
        FileWatcher w = FileWatcher.create(dir.toFile());
        w.setLatencyMillis(50);
        w.setPollIntervalMillis(200);
        w.addListener(new FileEventsListener() {
            public void fileAdded(FileEvent.Added e) { events.add(e); }
            public void fileDeleted(FileEvent.Deleted e) { events.add(e); }
            public void fileChanged(FileEvent.Changed e) { }
            public void fileRenamed(FileEvent.Renamed e) { events.add(e); }
        });
        w.start();
        try {
            Path f = Files.writeString(dir.resolve("upload.txt"), "data");
            FileEvent added = events.poll(10, TimeUnit.SECONDS);
            assertNotNull(added, "no event for the new file");
            assertEquals(FileEvent.Added.class, added.getClass());
            assertEquals(new File(f.toRealPath().toString()).getName(), added.getFile().getName());
            Files.delete(f);
            FileEvent deleted = events.poll(10, TimeUnit.SECONDS);
            assertNotNull(deleted, "no event for the deletion");
            assertEquals(FileEvent.Deleted.class, deleted.getClass());
        } finally {
            w.stop();
        }
    }
}
