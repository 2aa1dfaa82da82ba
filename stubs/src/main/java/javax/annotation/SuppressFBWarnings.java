// Stand-in for the javax.annotation.SuppressFBWarnings that i-net ships: tells SpotBugs to skip the named warnings.
package javax.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Suppresses the named SpotBugs warnings on the annotated element.
 */
@Retention( RetentionPolicy.CLASS )
public @interface SuppressFBWarnings {

    /**
     * @return the SpotBugs bug patterns to suppress
     */
    String[] value() default {};

    /**
     * @return why the warnings do not apply
     */
    String justification() default "";
}
