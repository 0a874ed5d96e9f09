/* Stand-in for the sibling module's lambda helpers (kd.epm.eb.common.utils.base.LambdaUtils). */
package kd.epm.eb.common.utils.base;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class LambdaUtils {
    private LambdaUtils() {
    }

    /** The supplier's value (lets a block with early returns be written as an expression). */
    public static <T> T get(Supplier<T> supplier) {
        return supplier.get();
    }

    /** The first item that matches, or null. */
    public static <T> T getTarget(List<T> items, Predicate<T> matcher) {
        if (items != null) {
            for (T item : items) {
                if (matcher.test(item))
                    return item;
            }
        }
        return null;
    }
}
