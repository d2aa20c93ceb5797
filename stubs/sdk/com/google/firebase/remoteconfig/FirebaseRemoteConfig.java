// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (firebase-config is not
// served). The values a server would hold are set with the stand-in's own static publish(Map);
// fetchAndActivate makes the published values active, and the getters answer the active value,
// else the default, else the static default (false for getBoolean), as the SDK does.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final List<String> TRUE_VALUES = Arrays.asList("1", "true", "t", "yes", "y", "on");
    private static final List<String> FALSE_VALUES = Arrays.asList("0", "false", "f", "no", "n", "off", "");

    private static FirebaseRemoteConfig instance;
    private static Map<String, String> published = new HashMap<>();

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Stand-in only: replaces the values the server holds, as publishing a template would. */
    public static synchronized void publish(Map<String, ?> values) {
        published = asStrings(values);
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        synchronized (FirebaseRemoteConfig.class) {
            this.defaults.clear();
            this.defaults.putAll(asStrings(defaults));
        }
        return Tasks.forResult(null);
    }

    // True when the fetched values were activated, false when they were already active.
    public Task<Boolean> fetchAndActivate() {
        synchronized (FirebaseRemoteConfig.class) {
            if (published.equals(active)) {
                return Tasks.forResult(false);
            }
            active = published;
            return Tasks.forResult(true);
        }
    }

    public boolean getBoolean(String key) {
        synchronized (FirebaseRemoteConfig.class) {
            for (Map<String, String> source : Arrays.asList(active, defaults)) {
                String value = source.get(key);
                if (value != null && TRUE_VALUES.contains(value.toLowerCase())) {
                    return true;
                }
                if (value != null && FALSE_VALUES.contains(value.toLowerCase())) {
                    return false;
                }
            }
            return false;
        }
    }

    private static Map<String, String> asStrings(Map<String, ?> values) {
        Map<String, String> strings = new HashMap<>();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            strings.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return strings;
    }
}
