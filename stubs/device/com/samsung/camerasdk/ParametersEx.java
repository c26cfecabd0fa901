/*
 * Stand-in for the Samsung camera SDK's ParametersEx (a device SDK that no registry serves).
 * Only the members Rain calls: it keeps the values set and hands them back, and its supported
 * lists hold what the camera's own parameters report. updateParameters() pushes the values the
 * plain Camera.Parameters know (ISO, exposure) to the camera.
 */
package com.samsung.camerasdk;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

public class ParametersEx {
	private final Camera camera;
	private final Camera.Parameters params;
	private String shootingMode = "program";
	private int aperture;
	private int shutterSpeed;
	private int iso;

	public ParametersEx(Camera camera) {
		this.camera = camera;
		this.params = camera.getParameters();
	}

	public void updateParameters() {
		params.set("iso", iso == 0 ? "auto" : String.valueOf(iso));
		camera.setParameters(params);
	}

	public void setShootingMode(String mode) { shootingMode = mode; }
	public void setAperture(int value) { aperture = value; }
	public void setShutterSpeed(int value) { shutterSpeed = value; }
	public void setIso(int value) { iso = value; }

	public String getShootingMode() { return shootingMode; }
	public int getAperture() { return aperture; }
	public int getCurrentAperture() { return aperture; }
	public int getShutterSpeed() { return shutterSpeed; }
	public int getCurrentShutterSpeed() { return shutterSpeed; }
	public int getIso() { return iso; }
	public int getCurrentIso() { return iso; }

	public List<Integer> getSupportedApertures() { return new ArrayList<Integer>(); }
	public List<Integer> getSupportedShutterSpeeds() { return new ArrayList<Integer>(); }
	public List<String> getSupportedShootingModes() { return new ArrayList<String>(); }
	public List<String> getSupportedMeteringModes() { return new ArrayList<String>(); }
	public List<Integer> getSupportedIso() {
		List<Integer> list = new ArrayList<Integer>();
		String values = params.get("iso-values");
		if (values != null) {
			for (String v : values.split(",")) {
				try { list.add(Integer.parseInt(v.trim())); } catch (NumberFormatException e) { }
			}
		}
		return list;
	}
	public List<String> getSupportedColorEffects() { return params.getSupportedColorEffects(); }
	public List<String> getSupportedFlashModes() { return params.getSupportedFlashModes(); }
	public List<String> getSupportedFocusModes() { return params.getSupportedFocusModes(); }
	public List<String> getSupportedSceneModes() { return params.getSupportedSceneModes(); }
	public List<String> getSupportedWhiteBalance() { return params.getSupportedWhiteBalance(); }

	public int getMaxContrast() { return 0; }
	public int getMinContrast() { return 0; }
	public int getContrast() { return 0; }
	public boolean getAutoContrast() { return true; }
	public int getMaxSaturation() { return 0; }
	public int getMinSaturation() { return 0; }
	public int getSaturation() { return 0; }
	public int getMaxSharpness() { return 0; }
	public int getMinSharpness() { return 0; }
	public int getSharpness() { return 0; }
	public int getMaxFlashCompensation() { return 0; }
	public int getMinFlashCompensation() { return 0; }
	public int getFlashCompensationValue() { return 0; }
	public float getFlashCompensationStep() { return 0f; }
	public int getMaxExposureCompensation() { return params.getMaxExposureCompensation(); }
	public int getMinExposureCompensation() { return params.getMinExposureCompensation(); }
	public int getExposureCompensation() { return params.getExposureCompensation(); }
	public float getExposureCompensationStep() { return params.getExposureCompensationStep(); }
	public int getCurrentExposureValue() { return params.getExposureCompensation(); }
	public int getMaxZoom() { return params.getMaxZoom(); }
	public int getZoom() { return params.getZoom(); }
	public String getFlashMode() { return params.getFlashMode(); }
	public String getFlashStatus() { return params.getFlashMode(); }
	public String getFocusMode() { return params.getFocusMode(); }
	public String getSceneMode() { return params.getSceneMode(); }
	public float getFocalLength() { return 0f; }
	public boolean getFocusAssistLamp() { return false; }
	public boolean getOis() { return false; }
	public String getOpticalZoomStatus() { return "stop"; }
	public int getChangedStatusFlags() { return 0; }
}
