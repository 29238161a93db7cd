package com.calverex.smart.components.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks a component as the implementation of the service interface given. */
@Target(ElementType.TYPE)
public @interface ThingComponentsService {
    Class<?> value();
}
