/* Stand-in for the sibling module's Shrek configuration (kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper): names
 * the storage configurations a cube or dimension is created with; the in-memory store needs none of their settings. */
package kd.epm.eb.common.shrek.service;

public final class ShrekConfigServiceHelper {

    private ShrekConfigServiceHelper() {
    }

    /** The configuration of budget cubes. */
    public static String getBgMDConfig() {
        return "BgMD";
    }

    /** The configuration of stored (not calculated) dimensions. */
    public static String getStoredConfig() {
        return "Stored";
    }
}
