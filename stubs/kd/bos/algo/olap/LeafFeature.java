/* Replacement for the platform's in-memory MDX engine (kd.bos.algo.olap), the members the module calls; see
 * Connection. This file: which cells a member expression applies to. */
package kd.bos.algo.olap;

public enum LeafFeature {
    ALL, LEAF, NOTLEAF;

    /** The feature of this name (any case), or null. */
    public static LeafFeature of(String name) {
        for (LeafFeature feature : values()) {
            if (feature.name().equalsIgnoreCase(name)) {
                return feature;
            }
        }
        return null;
    }
}
