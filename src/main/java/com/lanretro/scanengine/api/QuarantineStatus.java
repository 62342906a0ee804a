/*
 * Quarantine outcome of a scanned file; NOT_AVAILABLE covers anything unreported.
 */
package com.lanretro.scanengine.api;

public enum QuarantineStatus {
    NOT_AVAILABLE,
    QUARANTINE_SUCCESSFUL,
    QUARANTINE_UNSUCCESSFUL
}
