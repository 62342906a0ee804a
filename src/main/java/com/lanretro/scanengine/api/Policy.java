package com.lanretro.scanengine.api;

/**
 * What the server does with a threat it finds. Header sends a policy other than DEFAULT as
 * "?action=" followed by the constant's name.
 */
public enum Policy {
	/**
	 * DEFAULT is the only constant that adds no action parameter.
	 */
	DEFAULT,
	SCAN,
	SCANREPAIR,
	SCANREPAIRDELETE
}
