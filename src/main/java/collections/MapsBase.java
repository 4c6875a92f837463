/*
 * Empty abstract base at the root of the map helper classes.
 */
package collections;

abstract class MapsBase {
}
