package com.lanretro.scanengine.api;

/**
 * Error codes carried by ScanException. Only IP_UNRESOLVED and ERROR_SERVER_TOO_BUSY are raised in
 * ScanEngine; the rest are reported by the request classes, so reordering or renaming changes what
 * callers see.
 */
public enum ErrorCode {
    /**
     * Specified IP could not be resolved.
     */
    IP_UNRESOLVED,

    /**
     * Maximum number of tries reached.
     */
    MAX_TRIES_REACHED,

    /**
     * Error in communication with Symantec Scan Engine over socket.
     */
    ERROR_SOCKET_COMMUNICATION,

    /**
     * Cannot create socket to connect to Symantec Scan Engine.
     */
    SOCKET_CREATED,
    ERROR_READ_WRITE_TIMEOUT,
    ERROR_FILE_OPEN,
    ERROR_FILE_CREATION,
    ERROR_FILE_INPUT_STREAM_OPEN,
    ERROR_FILE_READ,
    ERROR_FILE_INPUT_STREAM_CLOSE,
    ERROR_FILE_WRITE_PERMISSION,
    ERROR_OUTPUT_STREAM_OPEN,
    ERROR_ON_SERVER_WRITE,
    ERROR_INPUT_STREAM_OPEN,
    ERROR_FILE_WRITER_OPEN,
    ERROR_ON_SERVER_READ,
    ERROR_SOCKET_CLOSED,

    /**
     * Server too busy to accept scan request.
     */
    ERROR_SERVER_TOO_BUSY,

    /**
     * Invalid input.
     */
    ERROR_INVALID_INPUT,
    ERROR_SECURE_SOCKET_CREATION
}
