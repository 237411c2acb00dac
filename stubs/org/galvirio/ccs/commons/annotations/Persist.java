/*
 * Stand-in for the control framework's @Persist (see README, stubs/).
 */
package org.galvirio.ccs.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an agent's field that AgentPersistenceService keeps across restarts.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Persist {
}
