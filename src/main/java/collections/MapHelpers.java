package collections;

import java.util.Map;

/**
 * Public facade that forwards to the package-private MapBuilders and MapConversions, adding no
 * behavior of its own.
 */
public abstract class MapHelpers extends MapOperations {

    public static int nextCapacity(int expectedSize) {
        return MapBuilders.nextCapacity(expectedSize);
    }

    public static Map emptyMap() {
        return MapConversions.emptyMap();
    }

    public static Map toMapFromPairs(Iterable iterable) {
        return MapConversions.toMapFromPairs(iterable);
    }

    public static Map copyToMap(Map map) {
        return MapConversions.copyToMap(map);
    }
}
