// Stand-in for the host platform: the configured concurrency scenes by code.
package kd.bos.limiter.scene;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentSceneManager {
    private static final Map<String, ConcurrentScene> SCENES = new ConcurrentHashMap<>();

    public static void register(String sceneCode, ConcurrentScene scene) {
        if (scene == null) {
            SCENES.remove(sceneCode);
        } else {
            SCENES.put(sceneCode, scene);
        }
    }

    public static ConcurrentScene getScene(String sceneCode) {
        return SCENES.get(sceneCode);
    }
}
