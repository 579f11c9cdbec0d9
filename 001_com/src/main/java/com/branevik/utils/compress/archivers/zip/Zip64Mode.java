/*
 * Declares four enum constants naming modes, with no fields or methods of their own.
 */
package com.branevik.utils.compress.archivers.zip;

public enum Zip64Mode {
    Always, Never, AsNeeded, AlwaysWithCompatibility
}
