package com.valvodor.rain.CameraController;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Asks the camera2 service which cameras it has. A camera whose hardware level is LEGACY is only a
 * wrapper round the old API, so it does not allow Camera2 support.
 */
public class CameraControllerManager2 {
	private final CameraManager manager;

	public CameraControllerManager2(Context context) {
		manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
	}

	public int getNumberOfCameras() {
		try {
			return manager.getCameraIdList().length;
		} catch (CameraAccessException e) {
			return 0;
		}
	}

	public boolean allowCamera2Support(int cameraId) {
		try {
			CameraCharacteristics characteristics = manager.getCameraCharacteristics(manager.getCameraIdList()[cameraId]);
			Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
			return level != null && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
		} catch (CameraAccessException e) {
			return false;
		}
	}
}
