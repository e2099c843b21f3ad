/*
 * Keeps an in-memory sorted list of the workouts stored as .workout files in the app's private
 * "workouts" folder. A FileObserver and an initial folder scan place file events on a bounded
 * queue. A single background thread takes events from that queue, loads or removes the matching
 * workout, updates the SortedList, and sends a local "workouts_update" broadcast. Queued events
 * for the same workout id and scope are collapsed, so only the latest one is handled. The sort
 * order (intensity, length or name) is changed through setSortOrder, which re-inserts every item.
 */
package com.dorrodex.jabit;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.util.SortedList;

import com.dorrodex.jabit.controllers.WorkoutPlayer;
import com.dorrodex.jabitcommon.WorkoutSerializer;
import com.dorrodex.jabitcommon.models.Workout;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class WorkoutRepository extends SortedList.Callback {

    private final Context context;
    private final BlockingQueue<Object> eventQueue;
    private final SortedList<Workout> workouts;
    private final File workoutsDir;
    private final Thread workerThread;
    private final WorkoutSerializer serializer;

    /**
     * Set by the worker once it reaches the ReloadSignal that the folder scan queues after its
     * file events.
     */
    public boolean loaded;
    private FileObserver fileObserver;
    private SortOrder sortOrder;

    public WorkoutRepository(Context context) {
        this.loaded = false;
        this.sortOrder = SortOrder.IntensityAsc;

        this.context = context;

        // Loops for the life of the process. An interrupt or a file that cannot be parsed skips
        // that one event and moves on to the next.
        this.workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Object event = eventQueue.take();
                        if (event instanceof FileEvent) {
                            FileEvent e = (FileEvent) event;
                            // A delete removes the workout by id. Any other event, such as a
                            // scan's CREATE or the observer's CLOSE_WRITE, reloads the file from
                            // disk.
                            if (e.event == FileObserver.DELETE) {
                                applyChange(e.workoutId, null, e.scope);
                            } else {
                                Workout w = serializer.loadWorkout(new File(e.path));
                                applyChange(e.workoutId, w, e.scope);
                            }
                        } else if (event instanceof ReloadSignal) {
                            loaded = true;
                            broadcastUpdate(UpdateScope.Workouts);
                        }
                    } catch (InterruptedException e) {
                    } catch(WorkoutSerializer.SerializationException e) {
                    }
                }
            }
        });
        // Holds at most 500 events; once it is full, enqueue blocks until the worker takes one.
        this.eventQueue = new ArrayBlockingQueue<>(500);
        this.workouts = new SortedList<>(Workout.class, this);
        this.workoutsDir = new File(context.getFilesDir(), "workouts");
        this.serializer = new WorkoutSerializer();

        // The worker starts only after the queue, list, folder and serializer fields are set,
        // since its loop reads them.
        workerThread.start();
        watchDirectory();
    }

    /**
     * Sends the same action with no extras for every scope, including null, so receivers have to
     * reread the list.
     */
    private void broadcastUpdate(UpdateScope scope) {
        Intent intent = new Intent("workouts_update");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Queues a CREATE event for each .workout file and then a ReloadSignal. Because the queue is
     * first-in first-out, the signal comes after those events unless an event is replaced by a
     * newer one.
     */
    private void scanFolder(File dir, UpdateScope scope) {
        if (!dir.exists()) return;

        File[] workouts = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".workout");
            }
        });
        for (File f : workouts) {
            enqueue(new FileEvent(f.getAbsolutePath(), FileObserver.CREATE, scope));
        }
        enqueue(new ReloadSignal());
    }

    private void enqueue(Object event) {
        // deduplicate queue (only latest change of a given workout is processed)
        synchronized (this.eventQueue) {
            if (event instanceof FileEvent) {
                FileEvent newEvent = (FileEvent)event;
                Iterator<Object> i = this.eventQueue.iterator();
                while (i.hasNext()) {
                    Object existingEvent = i.next();
                    if (existingEvent instanceof FileEvent) {
                        FileEvent existingFileEvent = (FileEvent)existingEvent;
                        // For example, two saves of workout "abc" queued before the worker reaches
                        // them leave only the second event, placed at the tail.
                        if (existingFileEvent.workoutId.equals(newEvent.workoutId) && existingFileEvent.scope == newEvent.scope) {
                            i.remove();
                        }
                    }
                }
            }

            // insert new (or same) event
            try {
                eventQueue.put(event);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * A null workout means delete. A delete for an id not in the list changes nothing but still
     * broadcasts. The broadcast is sent outside the lock.
     */
    private void applyChange(String workoutId, Workout workout, UpdateScope scope) {
        synchronized (this) {
            // replace or delete _new_ workout
            boolean found = false;
            for (int i = 0; i < workouts.size(); i++) {
                Workout existing = workouts.get(i);
                if (existing.getId().equalsIgnoreCase(workoutId)) {
                    if (workout == null) { // remove
                        workouts.removeItemAt(i);
                    } else {
                        // The existing instance is updated in place by a JSON round-trip, so
                        // objects already holding that Workout see the new values. It is taken out
                        // while it changes and added again at the place its new values sort to.
                        String updatedJson = WorkoutSerializer.workoutToJson(workout);
                        workouts.removeItemAt(i);
                        WorkoutSerializer.parseWorkoutFor(updatedJson, existing);
                        // Adding the item again lets SortedList place it by its new values.
                        workouts.add(existing);
                    }
                    found = true;
                    break;
                }
            }
            if (!found && workout != null) { // add
                workouts.add(workout);
            }
        }
        broadcastUpdate(scope);
    }

    /**
     * Creates the folder if needed, and sets up at most one observer plus one initial scan. The
     * observer is kept in a field because a FileObserver that is no longer referenced stops
     * delivering events once it is garbage collected.
     */
    private void watchDirectory() {
        if (this.fileObserver == null && (this.workoutsDir.exists() || this.workoutsDir.mkdir())) {
            this.fileObserver = new FileObserver(this.workoutsDir.getAbsolutePath(), FileObserver.CLOSE_WRITE | FileObserver.DELETE) {
                @Override
                public void onEvent(int event, String filename) {
                    // Events for other files in the folder are ignored.
                    if (!filename.endsWith(".workout")) return;
                    WorkoutRepository.this.enqueue(new FileEvent(
                            (new File(WorkoutRepository.this.workoutsDir, filename)).getAbsolutePath(),
                            event,
                            UpdateScope.Workouts
                    ));
                }
            };
            this.fileObserver.startWatching();
            scanFolder(this.workoutsDir, UpdateScope.Workouts);
        }
    }

    /**
     * When the folder is missing and no observer exists yet, watchDirectory creates the folder and
     * starts watching; otherwise the folder is returned as is.
     */
    private File getWorkoutsDir() {
        if (!this.workoutsDir.exists()) {
            watchDirectory();
        }
        return this.workoutsDir;
    }

    /**
     * Null names sort first. Other names compare with case-sensitive String.compareTo, so "Zeta"
     * sorts before "alpha".
     */
    private int compareByName(Workout a, Workout b) {
        if (a.getName() == null && b.getName() == null) {
            return 0;
        } else if (a.getName() == null) {
            return -1;
        } else if (b.getName() == null) {
            return 1;
        } else {
            return a.getName().compareTo(b.getName());
        }
    }

    /**
     * Ties on intensity or length fall back to ascending name order in every mode, including the
     * descending ones. Example for LengthDesc: lengths 600 and 900 give lengthA < lengthB, so the
     * method returns 1 and the 600-second workout sorts after.
     */
    public int compareWorkouts(Workout a, Workout b) {
        if (this.sortOrder == SortOrder.IntensityAsc) {
            int intensityDiff = a.getIntensity().ordinal() - b.getIntensity().ordinal();
            if (intensityDiff == 0) {
                return this.compareByName(a, b);
            } else if (intensityDiff > 0) {
                return 1;
            } else {
                return -1;
            }
        } else if (this.sortOrder == SortOrder.IntensityDesc) {
            int intensityDiff = a.getIntensity().ordinal() - b.getIntensity().ordinal();
            if (intensityDiff == 0) {
                return this.compareByName(a, b);
            } else if (intensityDiff < 0) {
                return 1;
            } else {
                return -1;
            }
        } else if (this.sortOrder == SortOrder.LengthAsc) {
            int lengthA = WorkoutPlayer.workoutDuration(a);
            int lengthB = WorkoutPlayer.workoutDuration(b);
            if (lengthA == lengthB) {
                return this.compareByName(a, b);
            } else if (lengthA > lengthB) {
                return 1;
            } else {
                return -1;
            }
        } else if (this.sortOrder == SortOrder.LengthDesc) {
            int lengthA = WorkoutPlayer.workoutDuration(a);
            int lengthB = WorkoutPlayer.workoutDuration(b);
            if (lengthA == lengthB) {
                return this.compareByName(a, b);
            } else if (lengthA < lengthB) {
                return 1;
            } else {
                return -1;
            }
        } else { // defaults to alphabetical
            return this.compareByName(a, b);
        }
    }

    /**
     * Returns the live list, which the worker thread changes while holding this object's lock.
     */
    public SortedList<Workout> getWorkouts() {
        return workouts;
    }

    /**
     * Linear search that ignores case, matching the id rule used by sameId and applyChange.
     */
    public Workout findById(String id) {
        synchronized (this) {
            for (int i = 0; i < workouts.size(); i++) {
                Workout w = workouts.get(i);
                if (w.getId().equalsIgnoreCase(id)) return w;
            }
            return null;
        }
    }

    /**
     * The SortedList position callbacks are left empty; listeners learn of changes from the
     * broadcast instead.
     */
    @Override
    public void onInserted(int position, int count) {

    }

    @Override
    public boolean areItemsTheSame(Object item1, Object item2) {
        return sameId((Workout) item1, (Workout) item2);
    }

    @Override
    public void onRemoved(int position, int count) {

    }

    @Override
    public boolean areContentsTheSame(Object oldItem, Object newItem) {
        return contentsMatch((Workout)oldItem, (Workout)newItem);
    }

    @Override
    public void onChanged(int position, int count) {

    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareWorkouts((Workout) o1, (Workout) o2);
    }

    /**
     * SortedList keeps items placed by the comparator in use when they were added, so changing the
     * order means emptying the list and adding every item back.
     */
    public void setSortOrder(SortOrder order) {
        synchronized (this) {
            this.workouts.beginBatchedUpdates(); // batch the changes made while re-sorting

            this.sortOrder = order;
            List<Workout> currentList = new ArrayList<>();
            for (int i = 0; i < this.workouts.size(); i++) {
                currentList.add(this.workouts.get(i));
            }
            this.workouts.clear(); // empty list
            this.workouts.addAll(currentList); // insert into list (resorts with this sort order)

            this.workouts.endBatchedUpdates(); // end the batch
            this.broadcastUpdate(null); // invoke UI update manually
        }
    }

    public boolean saveWorkout(Workout workout) {
        synchronized (this) {
            // Removes the old entry by id before adding: the editor may already have changed the
            // stored instance in place, so it can no longer be found by its sorted slot.
            for (int i = 0; i < this.workouts.size(); i++) {
                if (sameId(this.workouts.get(i), workout)) {
                    this.workouts.removeItemAt(i);
                    break;
                }
            }

            this.workouts.add(workout);

            // The in-memory list is updated even when the file write fails; only the write's
            // result is returned.
            return this.saveToFile(workout);
        }
    }

    public boolean saveToFile(Workout workout) {
        synchronized (this) {
            // Names the file id + ".workout", the same form that FileEvent strips to recover the
            // id.
            File f = new File(getWorkoutsDir(), workout.getId() + ".workout");

            try {
                this.serializer.saveWorkout(f, workout);
                return true;
            } catch (WorkoutSerializer.SerializationException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public boolean contentsMatch(Workout a, Workout b) {
        return false;
    }

    public boolean sameId(Workout a, Workout b) {
        return a.getId().equalsIgnoreCase(b.getId());
    }

    /**
     * Returns true when no file exists or the delete succeeded. The in-memory list is not touched
     * here; the entry is removed when the observer's delete event reaches the worker.
     */
    public boolean deleteFromDisk(Workout workout) {
        File file = new File(this.getWorkoutsDir(), workout.getId() + ".workout");
        try {
            return !file.exists() || file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Has a single value; it takes part in event de-duplication but is not sent with the
     * broadcast.
     */
    public enum UpdateScope {
        Workouts(0);

        private final int value;

        private UpdateScope(int value) {
            this.value = value;
        }
    }

    public enum SortOrder {
        Name,
        IntensityAsc,
        IntensityDesc,
        LengthAsc,
        LengthDesc
    }

    /**
     * The id is the file name up to the last ".workout", so "abc.workout" gives "abc" and
     * "a.workout.workout" gives "a.workout".
     */
    private class FileEvent {
        public final String path;
        public final String workoutId;
        public final int event;
        public final UpdateScope scope;

        public FileEvent(String path, int event, UpdateScope scope) {
            this.path = path;
            File file = new File(path);
            this.workoutId = file.getName().substring(0, file.getName().lastIndexOf(".workout"));
            this.event = event;
            this.scope = scope;
        }
    }

    /**
     * Marker that the worker turns into loaded = true and a broadcast.
     */
    private class ReloadSignal {
    }

}
