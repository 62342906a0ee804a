package com.lanretro.scanengine.api;

/**
 * Base class of the per-file details that a Result lists: ThreatInfo and InternalSrvErrInfo.
 */
public abstract class ResultInfo {
}
