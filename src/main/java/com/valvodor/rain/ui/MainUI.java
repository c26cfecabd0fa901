package com.valvodor.rain.ui;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvodor.rain.CameraController.CameraController;
import com.valvodor.rain.PreviewMainActivity;
import com.valvodor.rain.Preview.Preview;
import com.valvodor.rain.R;
import com.valvodor.rain.ToastBoxer;

import java.util.List;

/**
 * The controls over the preview: the settings popup in R.id.popup_container, the manual bars in
 * R.id.exposure_container, the flash button and the overlay bitmaps over the preview.
 */
public class MainUI {
	private final PreviewMainActivity main;
	private final ToastBoxer toastBoxer = new ToastBoxer();
	private View popup;
	private boolean overlays_added;
	private int current_orientation;

	public MainUI(PreviewMainActivity main) {
		this.main = main;
	}

	/** Moves the bar by delta; its listener applies the new value. */
	public void changeSeekbar(int seekBarId, int delta) {
		SeekBar seekBar = (SeekBar) main.findViewById(seekBarId);
		seekBar.setProgress(Math.max(0, Math.min(seekBar.getMax(), seekBar.getProgress() + delta)));
	}

	/** Shows the exposure now set; the bar has already applied the change. */
	public void setExposureValue(int change) {
		Preview preview = main.getPreview();
		if( preview.getCameraController() != null )
			preview.showToast(toastBoxer, preview.getExposureCompensationString(preview.getCurrentExposure()));
	}

	public void clearSeekBar() {
		main.findViewById(R.id.exposure_container).setVisibility(View.GONE);
	}

	/** Keeps how the device is held, rounded to 0, 90, 180 or 270 degrees; -1 (flat) keeps the last value. */
	public void onOrientationChanged(int orientation) {
		if( orientation != -1 )
			current_orientation = ((orientation + 45) / 90 * 90) % 360;
	}
	public int getCurrentOrientation() {
		return current_orientation;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch( keyCode ) {
		case KeyEvent.KEYCODE_CAMERA:
			if( main.findViewById(R.id.take_photo).getVisibility() == View.VISIBLE )
				main.takePicture(false);
			return true;
		case KeyEvent.KEYCODE_ZOOM_IN:
			main.zoomIn();
			return true;
		case KeyEvent.KEYCODE_ZOOM_OUT:
			main.zoomOut();
			return true;
		}
		return false;
	}
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	/** Puts the mask and the portrait frame the activity built over the preview, once. */
	public void layoutUI() {
		if( overlays_added )
			return;
		overlays_added = true;
		ViewGroup preview = (ViewGroup) main.findViewById(R.id.preview);
		for( Bitmap bitmap : new Bitmap[] { main.getBackgroundBitmap(), main.getPframeBitmap() } ) {
			if( bitmap != null ) {
				ImageView imageView = new ImageView(main);
				imageView.setImageBitmap(bitmap);
				preview.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
	}

	/** Steps the flash through the modes the camera has and keeps the choice in the preferences. */
	public void toggleFlashUI() {
		CameraController camera = main.getPreview().getCameraController();
		List<String> modes = camera == null ? null : camera.getSupportedValues("flash-mode");
		if( modes == null || modes.size() < 2 )
			return;
		String mode = modes.get((modes.indexOf(camera.getValue("flash-mode")) + 1) % modes.size());
		camera.setValue("flash-mode", mode);
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString(Preview.CAMERA_OPTIONS[0][2], "flash_" + mode).apply();
		setPopupIcon();
		main.getPreview().showToast(toastBoxer, "Flash " + mode);
	}

	/** Shows or hides the bars of the manual settings the camera supports. */
	public void toggleExposureUI() {
		View container = main.findViewById(R.id.exposure_container);
		boolean show = container.getVisibility() != View.VISIBLE;
		container.setVisibility(show ? View.VISIBLE : View.GONE);
		Preview preview = main.getPreview();
		boolean exposures = show && preview.supportsExposures();
		setVisible(R.id.exposure_seekbar, exposures);
		setVisible(R.id.exposure_seekbar_zoom, exposures);
		setVisible(R.id.iso_seekbar, show && preview.supportsISORange());
		setVisible(R.id.exposure_time_seekbar, show && preview.supportsISORange() && preview.supportsExposureTime());
		setVisible(R.id.white_balance_seekbar, show && preview.getSupportedWhiteBalances() != null && preview.supportsWhiteBalanceTemperature());
	}
	private void setVisible(int id, boolean visible) {
		main.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public boolean popupIsOpen() {
		return popup != null;
	}
	/** The popup's button for a value, tagged "title_value", e.g. "ISO_auto". */
	public View getUIButton(String key) {
		return popup == null ? null : popup.findViewWithTag(key);
	}
	public void closePopup() {
		destroyPopup();
	}
	public void destroyPopup() {
		if( popup != null ) {
			((ViewGroup) main.findViewById(R.id.popup_container)).removeView(popup);
			popup = null;
		}
	}

	/** One row of buttons per camera setting with more than one value; a choice is stored and the camera set up again. */
	public void togglePopupSettings() {
		final CameraController camera = main.getPreview().getCameraController();
		if( popupIsOpen() || camera == null ) {
			closePopup();
			return;
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		LinearLayout list = new LinearLayout(main);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(Color.BLACK);
		for( final String[] option : Preview.CAMERA_OPTIONS ) {
			List<String> values = camera.getSupportedValues(option[1]);
			if( values == null || values.size() < 2 )
				continue;
			TextView title = new TextView(main);
			title.setText(option[0]);
			title.setTextColor(Color.WHITE);
			list.addView(title);
			LinearLayout row = new LinearLayout(main);
			for( final String value : values ) {
				Button button = new Button(main);
				button.setText(getEntry(value));
				button.setTag(option[0] + "_" + value);
				button.setAlpha(value.equals(camera.getValue(option[1])) ? 1.0f : 0.5f);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						prefs.edit().putString(option[2], option[3] + value).apply();
						main.updateForSettings(option[0] + ": " + getEntry(value));
					}
				});
				row.addView(button);
			}
			HorizontalScrollView scroll = new HorizontalScrollView(main);
			scroll.addView(row);
			list.addView(scroll);
		}
		ScrollView scrollView = new ScrollView(main);
		scrollView.addView(list);
		popup = scrollView;
		((ViewGroup) main.findViewById(R.id.popup_container)).addView(popup);
	}

	public void updateSelectedISOButton() {
		CameraController camera = main.getPreview().getCameraController();
		List<String> values = camera == null ? null : camera.getSupportedValues("iso-speed");
		if( values == null )
			return;
		for( String value : values ) {
			View button = getUIButton("ISO_" + value);
			if( button != null )
				button.setAlpha(value.equals(camera.getValue("iso-speed")) ? 1.0f : 0.5f);
		}
	}

	/** The settings button shows the flash mode now set. */
	public void setPopupIcon() {
		CameraController camera = main.getPreview().getCameraController();
		String flash = camera == null ? null : camera.getValue("flash-mode");
		int icon = "on".equals(flash) ? R.drawable.flash_on : "off".equals(flash) ? R.drawable.flash_off : R.drawable.flash_auto;
		((TextView) main.findViewById(R.id.popup)).setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
	}
	public void setTakePhotoIcon() {
		((TextView) main.findViewById(R.id.take_photo)).setText("Take Photo"); // photos only, no video
	}

	public String getEntryForSceneMode(String scene_mode) {
		return getEntry(scene_mode);
	}
	public String getEntryForWhiteBalance(String white_balance) {
		return getEntry(white_balance);
	}
	public String getEntryForColorEffect(String color_effect) {
		return getEntry(color_effect);
	}
	/** A camera value as shown, e.g. "cloudy-daylight" gives "Cloudy daylight". */
	private static String getEntry(String value) {
		return value.isEmpty() ? value : Character.toUpperCase(value.charAt(0)) + value.substring(1).replace('-', ' ');
	}
}
