// Stand-in for the i-net report server's plug-in framework (com.inet.plugin): describes a plug-in to the server.
package com.inet.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a server plug-in: its id, its packages, what it depends on and how it is shown.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PluginInfo {

    /**
     * @return the unique id of the plug-in
     */
    String id();

    /**
     * @return the Java packages of the plug-in, separated by ';'
     */
    String packages() default "";

    /**
     * @return the ids of the plug-ins this one depends on, separated by ';'
     */
    String dependencies() default "";

    /**
     * @return the jar files the plug-in ships, separated by ';'
     */
    String internal() default "";

    /**
     * @return the group the plug-in belongs to
     */
    String group() default "";

    /**
     * @return flags such as "designer", separated by ';'
     */
    String flags() default "";

    /**
     * @return the version of the plug-in
     */
    String version() default "";

    /**
     * @return the class path resource of the plug-in's icon
     */
    String icon() default "";
}
