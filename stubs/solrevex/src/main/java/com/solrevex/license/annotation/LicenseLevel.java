// Stand-in for the SolreVex host core (not in this repository, served by no registry): marks the licence level an operator belongs to.
package com.solrevex.license.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface LicenseLevel {

	String productId();

	int precedence();

	String i18nKey() default "";
}
