// Stand-in for the platform build annotation android.compat.annotation.UnsupportedAppUsage (marks members
// apps reach without a public API; it has no effect at run time).
package android.compat.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface UnsupportedAppUsage {
}
