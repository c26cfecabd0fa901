package com.valvodor.rain.CameraController;

import android.hardware.Camera;

import java.util.Arrays;
import java.util.List;

/**
 * One opened camera of the android.hardware.Camera API. Values are the camera's raw parameter
 * strings, e.g. getValue("scene-mode"), and getSupportedValues("scene-mode") reads "scene-mode-values".
 * The old API has no manual focus distance, exposure time or white-balance temperature: those read 0.
 */
public class CameraController {
	public static class Size {
		public final int width;
		public final int height;

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	private final Camera camera;

	/** Throws RuntimeException when the camera cannot be opened. */
	public CameraController(int cameraId) {
		camera = Camera.open(cameraId);
	}

	public Camera getCamera() {
		return camera;
	}
	public Camera.Parameters getParameters() {
		return camera.getParameters();
	}
	public void setParameters(Camera.Parameters parameters) {
		camera.setParameters(parameters);
	}
	public String getValue(String key) {
		return getParameters().get(key);
	}
	public void setValue(String key, String value) {
		Camera.Parameters parameters = getParameters();
		parameters.set(key, value);
		setParameters(parameters);
	}
	/** null when the camera lists no values for key. */
	public List<String> getSupportedValues(String key) {
		String values = getValue(key + "-values");
		return values == null ? null : Arrays.asList(values.split(","));
	}
	public void release() {
		camera.release();
	}

	public String getSceneMode() {
		return getValue("scene-mode");
	}
	public String getDefaultSceneMode() {
		return Camera.Parameters.SCENE_MODE_AUTO;
	}
	public boolean getUseCamera2FakeFlash() {
		return false;
	}
	public String getDefaultISO() {
		return "auto";
	}
	public int getISO() {
		try {
			return Integer.parseInt(getValue("iso-speed"));
		} catch (NumberFormatException e) {
			return 0; // "auto" or no ISO parameter
		}
	}
	public int getZoom() {
		return getParameters().getZoom();
	}
	public float getFocusDistance() {
		return 0.0f;
	}
	public long getExposureTime() {
		return 0;
	}
	public long getDefaultExposureTime() {
		return 1000000000L / 30;
	}
	public int getWhiteBalanceTemperature() {
		return 0;
	}
	public String getWhiteBalance() {
		return getValue("whitebalance");
	}
	public String getDefaultWhiteBalance() {
		return Camera.Parameters.WHITE_BALANCE_AUTO;
	}
	public int getExposureCompensation() {
		return getParameters().getExposureCompensation();
	}
	public String getColorEffect() {
		return getValue("effect");
	}
	public String getDefaultColorEffect() {
		return Camera.Parameters.EFFECT_NONE;
	}
}
