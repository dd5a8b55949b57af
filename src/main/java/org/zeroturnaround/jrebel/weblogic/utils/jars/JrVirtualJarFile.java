/*
 * Declares the methods that JarFileDelegateCBP adds to jar file delegates, letting callers set,
 * read and clear an entry filter and an untyped class info finder.
 */
package org.zeroturnaround.jrebel.weblogic.utils.jars;

import java.util.zip.ZipEntry;

import org.zeroturnaround.javarebel.watcher.PathFilter;

/**
 * Jar file delegate with an optional entry filter.
 */
public interface JrVirtualJarFile {

    public void jrSetFilter(PathFilter filter);

    public PathFilter jrGetFilter();

    public void jrSetClassInfoFinder(Object value);

    public Object jrGetClassInfoFinder();

    public void jrRemoveExtras();

    public boolean jrAllow(ZipEntry ze);
}
