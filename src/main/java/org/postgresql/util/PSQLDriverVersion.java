package org.postgresql.util;

import java.net.URL;

import org.postgresql.Driver;

/**
 * Prints the jdbc driver version and the location the driver class was loaded from.
 */
public class PSQLDriverVersion {
    public static final int buildNumber = 506;

    public static void main(String[] args) {
        URL url = Driver.class.getResource("/org/postgresql/Driver.class");
        System.out.println(Driver.getVersion());
        System.out.println("Found in: " + url);
    }
}
