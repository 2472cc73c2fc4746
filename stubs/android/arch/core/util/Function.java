// Stand-in for android.arch.core.util.Function (arch core-common 1.1.x), not served by any registry;
// Transformations.switchMap takes it.
package android.arch.core.util;

public interface Function<I, O> {

    O apply(I input);
}
