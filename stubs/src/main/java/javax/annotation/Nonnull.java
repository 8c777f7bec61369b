// Stand-in for the host program (i-net server API): marks a value that is never null.
package javax.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Class retention here; JSR-305 keeps Nonnull at runtime.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
@Target( { ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE } )
public @interface Nonnull
{
}
