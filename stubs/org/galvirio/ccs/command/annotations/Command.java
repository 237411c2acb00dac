/*
 * Stand-in for the control framework's @Command (see README, stubs/).
 */
package org.galvirio.ccs.command.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an agent's method as a command of its dictionary.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {

    enum CommandType {
        ACTION, QUERY, CONFIGURATION
    }

    enum CommandCategory {
        USER, CORE
    }

    String description() default "";

    CommandType type() default CommandType.ACTION;

    CommandCategory category() default CommandCategory.USER;

    int level() default 0;
}
