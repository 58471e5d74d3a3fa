package session;

import android.content.Context;

import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.download.PreferenceStore;
import de.greenrobot.event.EventBus;
import events.ModuleChangeEvent;
import util.JsonUtils;

/**
 * The state of each module's files, by module id: the version and directory of the files on disk
 * (saved across starts) and whether they can run now (found or downloaded by this process).
 */
public class ModuleManager {
    private static final String VERSIONS_KEY = "Module_Versions_Key";
    private static final String PATHS_KEY = "Module_Paths_Key";

    /**
     * Keyed by module id. init replaces both maps, so read the fields each time instead of keeping
     * a reference.
     */
    private static ConcurrentHashMap<Integer, Integer> versions = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Integer, String> paths = new ConcurrentHashMap<>();
    /**
     * Never saved, so every start begins with no runnable module.
     */
    private static final Set<Integer> runnable = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
    private static boolean loaded;

    /**
     * Reads the saved versions and directories; no module is runnable until the downloads have
     * checked its files.
     */
    public static void init(Context context) {
        ConcurrentHashMap<Integer, Integer> savedVersions = PreferenceStore.get(VERSIONS_KEY, new TypeToken<ConcurrentHashMap<Integer, Integer>>() {
        });
        ConcurrentHashMap<Integer, String> savedPaths = PreferenceStore.get(PATHS_KEY, new TypeToken<ConcurrentHashMap<Integer, String>>() {
        });
        // Nothing saved yet means empty maps, so every module reads version -1 and no directory.
        versions = savedVersions != null ? savedVersions : new ConcurrentHashMap<Integer, Integer>();
        paths = savedPaths != null ? savedPaths : new ConcurrentHashMap<Integer, String>();
        runnable.clear();
        loaded = true;
    }

    public static void save() {
        // Only versions and directories are saved, and the setters do not save, so call this after
        // changing them.
        PreferenceStore.putString(VERSIONS_KEY, JsonUtils.toJson(versions));
        PreferenceStore.putString(PATHS_KEY, JsonUtils.toJson(paths));
    }

    /**
     * True once the saved state is read and every module of the payload can run.
     */
    public static boolean isReady() {
        // Before init this is false even if every module is runnable.
        return loaded && allRunnable();
    }

    public static boolean hasModule(int moduleId) {
        return versions.containsKey(moduleId);
    }

    /**
     * -1 for a module that has no files on disk.
     */
    public static int getModuleVersion(int moduleId) {
        Integer version = versions.get(moduleId);
        // A module never stored reads -1, below any non-negative version.
        return version == null ? -1 : version;
    }

    public static void setModuleVersion(int moduleId, int version) {
        versions.put(moduleId, version);
    }

    public static void setModulePath(int moduleId, String path) {
        paths.put(moduleId, path);
    }

    public static String getModuleDirectory(int moduleId) {
        return paths.get(moduleId);
    }

    /**
     * A change posts ModuleChangeEvent, which redraws the tiles and drawer items.
     */
    public static void setRunnable(int moduleId, boolean isRunnable) {
        // add and remove report whether the set changed, so repeating a call posts no event.
        boolean changed = isRunnable ? runnable.add(moduleId) : runnable.remove(moduleId);
        if (changed) {
            EventBus.getDefault().post(new ModuleChangeEvent());
        }
    }

    public static boolean isModuleReady(int moduleId) {
        return runnable.contains(moduleId);
    }

    /**
     * True when a payload is loaded and each of its modules can run.
     */
    public static boolean allRunnable() {
        // Without a payload nothing counts as ready, whatever is runnable.
        if (!AppSession.isPayloadReady()) {
            return false;
        }
        // A payload with no modules counts as all runnable.
        for (PartnerClientModule module : AppSession.getCurrentPayload().getPartnerClient().getModules()) {
            if (!isModuleReady(module.getModuleID())) {
                return false;
            }
        }
        return true;
    }
}
