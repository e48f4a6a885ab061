// Stand-in for the SolreVex host core (not in this repository, served by no registry): marks an operator that a licence must allow.
package com.solrevex.license.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface LicenseConstraint {

	String productId();

	String constraintId();

	String value();

	String i18nKey() default "";
}
