// Stand-in for Firebase Remote Config: no console. fetchAndActivate() reads the values afresh from
// a JSON file of key/value strings, named by the system property "remoteconfig.file" (default
// stubs/remote-config.json, relative to the working directory).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private Map<String, String> activated = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /**
     * The settings are not used: every fetch reads the file.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Fails, keeping the values activated before, when the file is missing or is not a JSON object
     * of strings.
     */
    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        String path = System.getProperty("remoteconfig.file", "stubs/remote-config.json");
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            Map<String, String> values = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() {
            });
            if (values == null) {
                throw new IOException("Empty config file: " + path);
            }
            activated = values;
            source.setResult(true);
        } catch (IOException | JsonParseException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public String getString(String key) {
        String value = activated.get(key);
        return value != null ? value : "";
    }
}
