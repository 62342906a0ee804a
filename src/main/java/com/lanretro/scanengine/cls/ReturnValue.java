package com.lanretro.scanengine.cls;

/**
 * The scanner's exit codes, as its help text lists them.
 */
enum ReturnValue {
	/**
	 * SUCCESS and CLEAN share code 0, so code() alone cannot tell them apart.
	 */
	SUCCESS(0),
	CLEAN(0),
	INFECTED(1),
	REPAIRED(2),
	INTERNAL_SERVER_ERROR(11),
	SSE_FAILED_TO_ACCESS_FILE(12),
	NO_AV_LICENSE(13),
	GENERIC_ERROR(21),
	INVALID_ARGUMENTS(22),
	SCANFILE_NOT_FOUND(23),
	CAN_NOT_CREATE_OUTPUT(24),
	SERVER_CONNECT_FAILED(25);

	private final int code;

	ReturnValue(int code) {
		this.code = code;
	}

	int code() {
		return code;
	}
}
