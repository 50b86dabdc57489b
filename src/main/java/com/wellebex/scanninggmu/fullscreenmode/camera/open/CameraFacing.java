/*
 * Enumerates two camera facings, BACK and FRONT, with no other state.
 */
package com.wellebex.scanninggmu.fullscreenmode.camera.open;

public enum CameraFacing {

  BACK,
  FRONT
  
}
