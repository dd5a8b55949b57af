package weblogic.application.utils.annotation;

/**
 * Part of the server stand-in: the result of a module's annotation scan.
 */
public interface ClassInfoFinder {
}
