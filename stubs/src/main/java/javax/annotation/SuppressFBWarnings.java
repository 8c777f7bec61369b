// Stand-in for the host program (i-net server API): silences a static-analysis warning (no effect at run time).
package javax.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention( RetentionPolicy.CLASS )
public @interface SuppressFBWarnings
{
    String[] value() default {};

    String justification() default "";
}
