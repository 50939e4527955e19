/*
 * Holds a global activity-running flag that starts at -1.
 */
package com.cyrerio.malo;

public class LonoData {
  public static int ActivityIsRunning = -1;
}
