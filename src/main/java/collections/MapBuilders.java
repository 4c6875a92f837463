package collections;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collections;
import java.util.Map;

abstract class MapBuilders extends MapsBase {

    /**
     * Returns a hash map capacity for [expectedSize] elements; negative sizes are returned unchanged.
     */
    public static int nextCapacity(int expectedSize) {
        if (expectedSize < 0)
            return expectedSize;
        // Below 3, adds one. Otherwise uses size / 0.75 + 1, so 12 gives 17, which keeps the map
        // under the 0.75 load factor. From 2^30 upward, it saturates at Integer.MAX_VALUE.
        return expectedSize < 3 ? expectedSize + 1 :
                expectedSize < 1 << 30 ? (int) (expectedSize / 0.75F + 1.0F) :
                        Integer.MAX_VALUE;
    }

    /**
     * Converts the pair to a singleton map.
     */
    public static Map mapOfPair(Pair pair) {
        Intrinsics.checkNotNullParameter(pair, "pair");
        return Collections.singletonMap(pair.getFirst(), pair.getSecond());
    }

    /**
     * The map must be non-empty, or next() throws NoSuchElementException. Which entry counts as
     * first depends on the map's iteration order.
     */
    public static Map firstEntryAsMap(Map map) {
        Intrinsics.checkNotNullParameter(map, "<this>");
        Map.Entry entry = (Map.Entry) map.entrySet().iterator().next();
        return Collections.singletonMap(entry.getKey(), entry.getValue());
    }
}
