/*
 * Lets a scan request carry a client IP and a lifecycle status.
 */
package com.lanretro.scanengine.api;

interface Request {
  enum Status {
    AVAILABLE, INUSE, TIMEDOUT, COMPLETE
  }

  ;

  void setClientIP(String s);

  void setStatus(Status st);

  Status getStatus();
}
