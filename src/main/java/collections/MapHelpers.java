/*
 * Static helpers: map sizing is forwarded to MapBuilders, and empty maps and copies come from the
 * Kotlin standard library's MapsKt functions.
 */
package collections;

import java.util.Map;

import kotlin.collections.MapsKt;

public abstract class MapHelpers extends MapBuilders {

    public static int nextCapacity(int expectedSize) {
        return MapBuilders.nextCapacity(expectedSize);
    }

    public static Map emptyMap() {
        return MapsKt.emptyMap();
    }

    public static Map toMapFromPairs(Iterable iterable) {
        return MapsKt.toMap(iterable);
    }

    public static Map copyToMap(Map map) {
        return MapsKt.toMap(map);
    }
}
