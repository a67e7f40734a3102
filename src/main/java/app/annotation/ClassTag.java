/*
 * Declares a string-valued annotation kept at run time, with no restriction on where it is placed.
 */
package app.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ClassTag {

    String value();
}
