package edu.ixderel.grader.rubric;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Grading information for one test method: what it checks, the points it is worth, its goal and
 * the material it is derived from.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Rubric {
    String value();

    double points();

    String goal();

    String[] reference();
}
