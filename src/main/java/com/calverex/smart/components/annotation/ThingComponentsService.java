/*
 * Marks a type with the plugin interface it implements. CLASS retention keeps the annotation in
 * class files but not at runtime through reflection, and only types may carry it.
 */
package com.calverex.smart.components.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the plugin interface under which the SDK's start registers the class with PluginManager. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface ThingComponentsService {
    Class<?> value();
}
