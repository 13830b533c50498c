// Stand-in for coil3's ServiceLoaderComponentRegistry: the members a minified build had. No fetchers or
// decoders are registered through the service loader.
package coil3.util;

import java.util.Collections;
import java.util.List;

public final class ServiceLoaderComponentRegistry {
    public static List<Object> a() { return Collections.emptyList(); }
    public static List<Object> b() { return Collections.emptyList(); }
}
