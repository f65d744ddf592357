// Replacement for the base-data module's bean-to-entity field mapping: names the entity field of a bean field.
package kd.imc.bdm.common.dto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The entity field (or entry) a bean field maps to, where it is not the bean field name in lower
 * case.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DynamicField {
    String value();
}
