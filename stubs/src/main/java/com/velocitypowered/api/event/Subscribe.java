// Stand-in for the Velocity API type Subscribe.
package com.velocitypowered.api.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a one-parameter method the proxy calls for events of that parameter's type. */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
public @interface Subscribe { }
