// Stand-in for the host program (i-net server API): the annotation that describes a plug-in to the loader.
package com.inet.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a plug-in: id, version, dependencies and the packages it owns.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PluginInfo
{
    String id();

    String version();

    String group() default "";

    String description() default "";

    String description_de() default "";

    String icon() default "";

    String[] dependencies() default {};

    String[] optionalDependencies() default {};

    String[] packages() default {};
}
