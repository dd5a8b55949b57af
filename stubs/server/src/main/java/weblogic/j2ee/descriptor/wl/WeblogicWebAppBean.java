package weblogic.j2ee.descriptor.wl;

/**
 * Part of the server stand-in: a web module's weblogic.xml descriptor, which the stand-in does not
 * read; only its type is named.
 */
public interface WeblogicWebAppBean {
}
