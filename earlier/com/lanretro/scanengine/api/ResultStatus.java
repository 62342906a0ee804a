/*
 * Lists the seven states a scan Result can report.
 */
package com.lanretro.scanengine.api;

public enum ResultStatus
{
    CLEAN,
	INFECTED_REPLACED,
	INFECTED_UNREPAIRED,
    INTERNAL_SERVER_ERROR,
    FILE_ACCESS_FAILED,
    FILE_SIZE_TOO_LARGE,
    NO_AV_LICENSE
}
