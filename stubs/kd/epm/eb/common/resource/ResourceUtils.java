/* Stand-in for the sibling module's resource texts (kd.epm.eb.common.resource.ResourceUtils): hands on to the platform's ResManager. */
package kd.epm.eb.common.resource;

import kd.bos.dataentity.resource.ResManager;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    public static String loadString(String text, String key, String project, Object... args) {
        return ResManager.loadResFormat(text, key, project, args);
    }
}
