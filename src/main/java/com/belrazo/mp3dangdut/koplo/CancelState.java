package com.belrazo.mp3dangdut.koplo;

/**
 * State of a PlaylistFile's read or write and of a PlaylistExpander's work. CANCELLED is set from
 * the main thread and stops the work in flight at its next check.
 */
public enum CancelState {
    PENDING,
    READING,
    WRITING,
    RUNNING,
    DONE,
    FAILED,
    CANCELLED
}
