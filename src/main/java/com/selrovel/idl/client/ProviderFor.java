/*
 * Names the PathProvider class whose path replaces the derived path for every method of the
 * annotated service type.
 */
package com.selrovel.idl.client;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ProviderFor {
    Class<? extends PathProvider> value();
}
