// Stand-in for the Paper API (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
    /** When set, the handler is skipped for events already cancelled. */
    boolean ignoreCancelled() default false;
}
