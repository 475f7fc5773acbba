/*
 * Replacement, written for this project, of the Icepick library's runtime: the annotation that
 * marks a field kept in the instance state. The $$Icepick classes that act on it are already
 * in the source, so the annotation is only kept for reading.
 */
package icepick;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Unlike Icepick's State, this annotation takes no Bundler class as its value.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface State {
}
