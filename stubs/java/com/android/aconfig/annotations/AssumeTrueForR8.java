// Stand-in for the flag-generation build annotation com.android.aconfig.annotations.AssumeTrueForR8 (a hint for code
// shrinking; it has no effect at run time).
package com.android.aconfig.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface AssumeTrueForR8 {
}
