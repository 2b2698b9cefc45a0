/*
 * Defines, as a constant, the name of the app's provider access permission.
 */
package com.torvevo.diarylite;

public final class Manifest {
    public static final class permission {
        public static final String ACCESS = "com.torvevo.diarylite.provider.ACCESS";
    }
}
