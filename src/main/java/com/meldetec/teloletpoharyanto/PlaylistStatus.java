package com.meldetec.teloletpoharyanto;

/*
    What a playlist manager did last. The managers store it by name in their preferences and send
    it with their broadcasts, so a constant must never be renamed.
*/

public enum PlaylistStatus {
    /**
     * Stored values go by name, so adding or reordering constants keeps old ones readable.
     */
    UNKNOWN,
    LOADING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    NOT_FOUND,
    STALE,
    FRESH,
    EXPANDING,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING
}
