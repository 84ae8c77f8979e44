package org.postgresql.util;

import java.net.URL;

import org.postgresql.Driver;

/**
 * Prints the jdbc driver version and the location the driver class was loaded from.
 */
public class PSQLDriverVersion {
    public static final int buildNumber = 506;

    public static void main(String[] args) {
        // The class is loaded once and cached in driverClass for later calls.
        URL url = (driverClass == null ? (driverClass = loadClass("org.postgresql.Driver")) : driverClass).getResource("/org/postgresql/Driver.class");
        System.out.println(Driver.getVersion());
        System.out.println("Found in: " + url);
        return;
    }

    // cached driver class, loaded on first use
    static Class driverClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            // A missing driver class surfaces as an Error with the original exception as its
            // cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
        }
    }
}
