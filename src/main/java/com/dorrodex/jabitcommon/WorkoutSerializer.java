/*
 * Converts workouts, intervals, groups and workout lists between model objects and Gson JSON, and
 * rebuilds a workout from a binary history file. All JSON goes through builders from
 * newGsonBuilder, which wrap values declared as IntervalObject with InterfaceAdapter so the
 * concrete class survives a round trip. Most methods share one lazily created Gson, while the two
 * "For" methods build a Gson that fills an existing object. The static methods catch any
 * exception, print it and return null, while loadWorkout and saveWorkout throw
 * SerializationException instead.
 */
package com.dorrodex.jabitcommon;

import com.dorrodex.jabitcommon.models.Intensity;
import com.dorrodex.jabitcommon.models.Interval;
import com.dorrodex.jabitcommon.models.IntervalGroup;
import com.dorrodex.jabitcommon.models.IntervalObject;
import com.dorrodex.jabitcommon.models.TickObject;
import com.dorrodex.jabitcommon.models.Workout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class WorkoutSerializer {

    /**
     * Created on the first getGson call and reused after that.
     */
    private static Gson gson;

    /**
     * The InstanceCreator makes Gson fill currentInterval instead of a new object. Fields present
     * in the JSON overwrite it and absent fields keep their current values, so on success the
     * returned object is currentInterval itself.
     */
    public static Interval parseIntervalFor(String jsonString, final Interval currentInterval) {
        try {
            InstanceCreator<Interval> creator = new InstanceCreator<Interval>() {
                @Override
                public Interval createInstance(Type type) {
                    return currentInterval;
                }
            };
            Gson gson = newGsonBuilder()
                    .registerTypeAdapter(Interval.class, creator)
                    .create();
            return gson.fromJson(jsonString, Interval.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Workout readWorkoutHistory(
            File historyFile, boolean createTicks) {
        try (DataInputStream data = new DataInputStream(new FileInputStream(historyFile))) {
            ArrayList<com.dorrodex.jabitcommon.models.TickObject> ticks =
                    new ArrayList<com.dorrodex.jabitcommon.models.TickObject>();

            // The header is read in a fixed order: int, int, four UTF strings (date, extra data,
            // name, description), then an int intensity ordinal. The writer must use the same
            // order.
            int version = data.readInt();
            int keyInterval = data.readInt();
            String dateString = data.readUTF();
            String extraData = data.readUTF();
            String workoutName = data.readUTF();
            String workoutDescription = data.readUTF();
            int targetIntensity = data.readInt();

            // The workout id is the file name up to ".hist". A name without it makes substring
            // throw, which the outer catch turns into null.
            Workout workout = new Workout(
                    historyFile.getName().substring(0, historyFile.getName().lastIndexOf(".hist")));
            workout.setFilename(historyFile.getAbsolutePath());
            // The date string must parse with the reading device's default date-time format, or
            // the parse fails and null is returned.
            workout.setDate(
                    DateFormat.getDateTimeInstance().parse(dateString));
            workout.setName(workoutName);
            workout.setDescription(workoutDescription);
            // An out-of-range ordinal throws, and the method then returns null.
            workout.setIntensity(Intensity.values()[targetIntensity]);

            // Any IOException, including the EOFException at end of file, ends the record loop.
            // The ticks read so far are kept.
            for (;;) {
                try {
                    // 1: tick record, 2: heart rate update for an earlier tick
                    int recordType = data.readInt();
                    // Any other record type reads nothing more, and the next int is taken as a new
                    // record type.
                    if (recordType == 1) {
                        // Eight ints follow, and the second is an Intensity ordinal. Their order
                        // must match the TickObject constructor's parameters.
                        TickObject tick = new TickObject(
                                data.readInt(),
                                Intensity.values()[data.readInt()],
                                data.readInt(),
                                data.readInt(),
                                data.readInt(),
                                data.readInt(),
                                data.readInt(),
                                data.readInt()
                        );
                        ticks.add(tick);
                    } else if (recordType == 2) {
                        int timeAtHr = data.readInt();
                        int hr = data.readInt();
                        // Searches backward from the newest tick, which assumes ticks are in
                        // ascending time order. It stops at an exact time match, or once it
                        // reaches an older tick, so an update for a time no tick has is dropped.
                        for (int j = ticks.size() - 1; j >= 0; j--) {
                            TickObject tick = ticks.get(j);
                            if (tick.getTime() == timeAtHr) {
                                tick.setCurrentHeartrate(hr);
                                break;
                            } else if (tick.getTime() < timeAtHr)
                                break;
                        }
                    }
                } catch (IOException e) {
                    // Done.
                    break;
                }
            }
            // The raw ticks are attached only on request, but the intervals below are rebuilt
            // either way.
            if (createTicks)
                workout.setTicks(ticks);

            // Consecutive ticks with the same intensity and targets are merged into one Interval.
            // emittedMs tracks the total whole-second length emitted so far, in milliseconds.
            int emittedMs = 0;
            int currentIntensity = -1;
            int currentHeartrate = 0;
            int currentPower = 0;
            int currentCadence = 0;
            for (TickObject tick : ticks) {

                boolean same;
                // The last tick always ends the current run so that run gets emitted. The run it
                // starts is never emitted, so the last tick serves only as an end time. Example:
                // Easy ticks at 0 and 30000 ms, Hard at 60400 and a last tick at 90000 give Easy
                // 60 s then Hard 30 s.
                if (tick == ticks.get(ticks.size() - 1)) {
                    same = false;
                } else {
                    same =
                            (tick.getIntensity().ordinal() == currentIntensity)
                                    && (tick.getTargetHeartrate() == currentHeartrate)
                                    && (tick.getTargetPower() == currentPower)
                                    && (tick.getTargetCadence() == currentCadence);
                }

                if (!same) {
                    // The run's length is rounded to the nearest second. Measuring from emittedMs
                    // rather than from the previous tick keeps rounding errors from building up.
                    // Example: a change at 12600 ms with emittedMs 0 gives 12 s plus a remainder of
                    // 600, so 13 s and emittedMs becomes 13000.
                    int tickTimeMs = tick.getTime() - emittedMs;
                    int tickSeconds = tickTimeMs / 1000;
                    if ((tickTimeMs % 1000) >= 500) {
                        ++tickSeconds;
                    }
                    emittedMs += tickSeconds * 1000;

                    // On the first tick, currentIntensity is still -1, so nothing is emitted; the
                    // tick only opens the first run.
                    if (currentIntensity != -1) {
                        Interval interval = new Interval();
                        interval.setLengthInSeconds(tickSeconds);
                        interval.setIntensity(Intensity.values()[currentIntensity]);
                        interval.setTargetHeartrate(currentHeartrate);
                        interval.setTargetPower(currentPower);
                        interval.setTargetCadence(currentCadence);
                        workout.addInterval(interval);
                    }
                    currentIntensity = tick.getIntensity().ordinal();
                    currentHeartrate = tick.getTargetHeartrate();
                    currentPower = tick.getTargetPower();
                    currentCadence = tick.getTargetCadence();
                }
            }
            return workout;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shared Gson; malformed JSON is printed and yields null.
     */
    public static Workout parseWorkout(String jsonString) {
        try {
            Gson gson = getGson();
            return gson.fromJson(jsonString, Workout.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Works like parseIntervalFor, but fills currentWorkout.
     */
    public static Workout parseWorkoutFor(String jsonString, final Workout currentWorkout) {
        try {
            InstanceCreator<Workout> creator = new InstanceCreator<Workout>() {
                @Override
                public Workout createInstance(Type type) {
                    return currentWorkout;
                }
            };
            Gson gson = newGsonBuilder()
                    .registerTypeAdapter(Workout.class, creator)
                    .create();
            return gson.fromJson(jsonString, Workout.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static GsonBuilder newGsonBuilder() {
        GsonBuilder b = new GsonBuilder();
        // Registered for the IntervalObject type itself, so only values declared as
        // IntervalObject, such as list elements, get the type/data wrapper. Fields declared with a
        // concrete class are written plainly.
        b.registerTypeAdapter(IntervalObject.class, new InterfaceAdapter());
        // Transient and static fields are left out of both reading and writing.
        b.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC);
        // Pretty printing adds only whitespace, which the parse methods accept.
        b.setPrettyPrinting();
        return b;
    }

    public static String intervalToJson(Interval block) {
        try {
            Gson gson = getGson();
            // The argument is declared as Interval, so the top level carries no type/data wrapper,
            // and deserializeInterval reads it back the same way.
            return gson.toJson(block);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String groupToJson(IntervalGroup group) {
        try {
            Gson gson = getGson();

            // Only the three song fields come from group. Every other field in the output holds
            // whatever a new IntervalGroup holds.
            IntervalGroup copy = new IntervalGroup();
            copy.setSongService(group.getSongService());
            copy.setSongId(group.getSongId());
            copy.setSongDisplayName(group.getSongDisplayName());

            return gson.toJson(copy);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String workoutToJson(Workout workout) {
        try {
            Gson gson = getGson();
            return gson.toJson(workout);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readStream(InputStream inputStream) throws IOException {
        // Uses the platform default charset. Unlike the DisplayUtils readers, it appends "\n"
        // after every line, including the last. Closing the reader also closes the stream, and
        // IOExceptions reach the caller.
        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder total = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) {
            total.append(line).append("\n");
        }
        r.close();
        return total.toString();
    }

    public static String workoutListToJson(List<Workout> workouts) {
        try {
            Gson gson = getGson();
            return gson.toJson(workouts);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Gson getGson() {
        if (gson == null) {
            gson = newGsonBuilder().create();
        }
        return gson;
    }

    public static List<Workout> parseWorkoutList(String jsonString) {
        try {
            Gson gson = getGson();
            // The anonymous TypeToken subclass keeps the generic List<Workout> type, so Gson
            // builds Workout elements rather than maps.
            Type listType = new TypeToken<List<Workout>>() {
            }.getType();
            return gson.fromJson(jsonString, listType);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Interval deserializeInterval(String jsonString) {
        try {
            Gson gson = getGson();
            // Expects unwrapped Interval JSON, as intervalToJson writes.
            return gson.fromJson(jsonString, Interval.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static IntervalGroup parseIntervalGroup(String jsonString) {
        try {
            Gson gson = getGson();
            // Expects unwrapped IntervalGroup JSON, as groupToJson writes.
            return gson.fromJson(jsonString, IntervalGroup.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Workout loadWorkout(File file) throws SerializationException {
        // FileReader uses the platform default charset. An empty file makes fromJson return null,
        // so setFilename throws, and that surfaces as SerializationException.
        try (Reader reader = new FileReader(file)) {
            Gson gson = getGson();
            Workout workout = gson.fromJson(reader, Workout.class);
            // The filename is not read from JSON; it always comes from where the file was loaded.
            workout.setFilename(file.getAbsolutePath());
            return workout;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SerializationException(e.toString());
        }
    }

    public void saveWorkout(File file, Workout workout) throws SerializationException {
        // FileWriter replaces any existing content, and try-with-resources flushes and closes the
        // writer even when serialization fails.
        try (Writer writer = new FileWriter(file)) {
            Gson gson = getGson();
            gson.toJson(workout, writer);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SerializationException(e.toString());
        }
    }

    // Wraps interface-typed values as a {"type", "data"} object so the concrete class can be restored.
    static final class InterfaceAdapter<T> implements JsonDeserializer<T>, JsonSerializer<T> {
        /**
         * A wrapper missing "type" or "data" fails with JsonParseException instead of a null
         * dereference later.
         */
        private JsonElement getMember(JsonObject jsonObject, String memberName) {
            final JsonElement m = jsonObject.get(memberName);
            if (m == null) {
                throw new JsonParseException("no '" + memberName + "' member found in what was expected to be an interface wrapper");
            }
            return m;
        }

        private Type resolveType(JsonElement typeElem) {
            try {
                String typeName = typeElem.getAsString();
                // Type names with the older "com.dorrodex.jabit.models." prefix have those 26
                // characters stripped. Bare simple names, which serialize writes, get the
                // jabitcommon models package prepended.
                if (typeName.startsWith("com.dorrodex.jabit.models.")) {
                    typeName = typeName.substring(26);
                }
                // A name that still matches no class throws ClassNotFoundException, which is
                // rethrown as JsonParseException.
                return Class.forName(
                        typeName.startsWith("com.dorrodex.jabitcommon.models.")
                                ? typeName
                                : "com.dorrodex.jabitcommon.models." + typeName
                );
            } catch (ClassNotFoundException e) {
                throw new JsonParseException(e);
            }
        }

        @Override
        public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
            final JsonObject wrapper = new JsonObject();
            // Only the simple class name is written, so every concrete IntervalObject must live in
            // com.dorrodex.jabitcommon.models for resolveType to find it.
            wrapper.addProperty("type", src.getClass().getSimpleName());
            // context.serialize(src) uses src's runtime class, which has no adapter of its own, so
            // Gson writes it by reflection instead of calling back into this adapter.
            wrapper.add("data", context.serialize(src));
            return wrapper;
        }

        @Override
        public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // The value must be a JSON object; any other element type makes this cast throw
            // ClassCastException.
            final JsonObject wrapper = (JsonObject) json;
            final JsonElement typeName = getMember(wrapper, "type");
            final JsonElement data = getMember(wrapper, "data");
            final Type actualType = resolveType(typeName);
            // The data is read as the concrete class named in "type", so the result is cast
            // unchecked to whatever type was requested.
            return (T) context.deserialize(data, actualType);
        }
    }

    /**
     * A non-static inner class, so creating one needs a WorkoutSerializer instance, which
     * loadWorkout and saveWorkout have. It carries only the cause's toString text as its message.
     */
    public class SerializationException extends Exception {
        public SerializationException(String s) {
            super(s);
        }
    }
}
