// Stand-in for com.google.firebase.database.FirebaseDatabase (firebase-database is not served).
// One in-memory tree per process. References read and write it; a listener registered on a path
// hears of every write that changes what lies under that path, on the main Looper as with the
// SDK. A run or a test writes the paths the app reads through the same references, as the
// server would. Nothing leaves the process, so goOnline and goOffline have no connection to
// open or close.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    // Values are String, Boolean, Long, Double or a SortedMap of child key to value. A stored map
    // is never changed afterwards (writes copy the maps along their path), so snapshots may share
    // them. null is an empty tree.
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, normalizePath(path));
    }

    public void goOnline() {
    }

    public void goOffline() {
    }

    static String normalizePath(String path) {
        StringBuilder b = new StringBuilder();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                b.append(b.length() == 0 ? "" : "/").append(segment);
            }
        }
        return b.toString();
    }

    private static List<String> segments(String path) {
        return path.isEmpty() ? Collections.emptyList() : Arrays.asList(path.split("/"));
    }

    synchronized Object read(String path) {
        return readFrom(root, path);
    }

    // Applies every path -> value pair, then tells each listener whose data changed.
    synchronized void write(Map<String, Object> updates) {
        Object before = root;
        for (Map.Entry<String, Object> update : updates.entrySet()) {
            root = put(root, segments(normalizePath(update.getKey())), 0, normalizeValue(update.getValue()));
        }
        for (Registration registration : registrations) {
            Object old = readFrom(before, registration.path);
            Object now = read(registration.path);
            if (!Objects.equals(old, now)) {
                registration.post(old, now);
            }
        }
    }

    synchronized void listen(String path, Object listener, boolean once) {
        Registration registration = new Registration(path, listener);
        registration.post(null, read(path));
        if (!once) {
            registrations.add(registration);
        }
    }

    synchronized void unlisten(Object listener) {
        registrations.removeIf(registration -> registration.listener == listener);
    }

    private static Object readFrom(Object node, String path) {
        for (String key : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        SortedMap<String, Object> copy = new TreeMap<>();
        if (node instanceof Map) {
            copy.putAll((SortedMap<String, Object>) node);
        }
        String key = path.get(index);
        Object child = put(copy.get(key), path, index + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    // Whole numbers are kept as Long and others as Double, as the database hands them back;
    // lists become maps keyed by index; null and empty maps remove the node.
    static Object normalizeValue(Object value) {
        if (value instanceof Map || value instanceof List) {
            SortedMap<String, Object> map = new TreeMap<>();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    map.put(String.valueOf(entry.getKey()), normalizeValue(entry.getValue()));
                }
            } else {
                List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    map.put(String.valueOf(i), normalizeValue(list.get(i)));
                }
            }
            map.values().removeIf(Objects::isNull);
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 0x1p63 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        throw new IllegalArgumentException("Cannot store " + value.getClass().getName() + " in the database");
    }

    private static final class Registration {
        final String path;
        final Object listener;

        Registration(String path, Object listener) {
            this.path = path;
            this.listener = listener;
        }

        // Queues the events for a change from old to now at this registration's path.
        void post(Object old, Object now) {
            DatabaseReference ref = getInstance().getReference(path);
            Runnable events;
            if (listener instanceof ValueEventListener) {
                events = () -> ((ValueEventListener) listener).onDataChange(new DataSnapshot(ref, now));
            } else {
                ChildEventListener l = (ChildEventListener) listener;
                Map<?, ?> before = old instanceof Map ? (Map<?, ?>) old : Collections.emptyMap();
                Map<?, ?> after = now instanceof Map ? (Map<?, ?>) now : Collections.emptyMap();
                events = () -> {
                    for (Map.Entry<?, ?> child : before.entrySet()) {
                        if (!after.containsKey(child.getKey())) {
                            l.onChildRemoved(new DataSnapshot(ref.child((String) child.getKey()), child.getValue()));
                        }
                    }
                    String previous = null;
                    for (Map.Entry<?, ?> child : after.entrySet()) {
                        String key = (String) child.getKey();
                        DataSnapshot snapshot = new DataSnapshot(ref.child(key), child.getValue());
                        if (!before.containsKey(key)) {
                            l.onChildAdded(snapshot, previous);
                        } else if (!before.get(key).equals(child.getValue())) {
                            l.onChildChanged(snapshot, previous);
                        }
                        previous = key;
                    }
                };
            }
            new Handler(Looper.getMainLooper()).post(events);
        }
    }
}
