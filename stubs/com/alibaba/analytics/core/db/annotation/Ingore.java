// Stand-in for the analytics SDK's ORM annotation that marks a field kept out of the table.
package com.alibaba.analytics.core.db.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Ingore {
}
