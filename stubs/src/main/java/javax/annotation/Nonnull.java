// Stand-in for the javax.annotation.Nonnull that i-net ships (jsr305's lacks TYPE_USE, which the code needs).
package javax.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated element or type use is never null.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
@Target( { ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD,
    ElementType.LOCAL_VARIABLE, ElementType.TYPE_PARAMETER } )
public @interface Nonnull {
}
