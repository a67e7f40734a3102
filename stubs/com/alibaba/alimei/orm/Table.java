// Stand-in for the alimei ORM's table mapping: the database and table a TableEntry class is stored in.
package com.alibaba.alimei.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String database();

    String name();
}
