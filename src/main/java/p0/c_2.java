/*
 * Creates a b_2 from the configuration's fields a, b, c and d.
 */
package p0;

public final class c_2 implements o0.c_2.c_3 {

    @Override
    public o0.c_2 create(o0.c_2.b_2 configuration) {
        return new b_2(configuration.a, configuration.b, configuration.c, configuration.d);
    }

}
