package com.syrario.wds;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class UE3JavaPreferences extends PreferenceActivity
{
	private ListPreference performancePreference;
	private ListPreference resolutionPreference;
	private PreferenceScreen preferenceScreen;
	private SharedPreferences Preferences;
	private boolean bIsResolutionSelectable;
	private String oldPerformanceValue;	

	/* Cancels changes 
	 * Called when you click on the cancel button on the dialog
	 * or you press the "BACK" button on the device*/
	public void onDialogNegativeClick()
	{
		// The resolution options are left alone here because on the raising path they only change
		// after confirming. They still match the restored value.
		performancePreference.setValue(oldPerformanceValue);
	}

	/**
	 * Shows the resolution preference only at performance 2 or higher. bIsResolutionSelectable
	 * records whether it is on screen, so it is never removed or added twice. Going below 2 also
	 * resets the scale to "1.0".
	 */
	public void UpdateResolutionOptions(int CurrentPerformanceValue)
	{
		// If the resolution scaler is still selectable and we have chosen to go down below "high"
		if (bIsResolutionSelectable && CurrentPerformanceValue < 2)
		{
			// Force resolution to 100% and remove the preference from the screen
			resolutionPreference.setValue("1.0");
			preferenceScreen.removePreference(resolutionPreference);
			bIsResolutionSelectable = false;
		}
		// We are not currently displaying the resolution scaler and we just set it to High or higher
		else if (bIsResolutionSelectable == false && CurrentPerformanceValue >= 2)
		{
			preferenceScreen.addPreference(resolutionPreference);
			bIsResolutionSelectable = true;
		}	
		// Other cases require no work
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// add the preference menu
		addPreferencesFromResource(RUtil.getInstance().getXml("preferences"));
		// we set our view here to have more control over how we display things
		setContentView(RUtil.getInstance().getLayout("preferencelayout"));
		
		performancePreference = (ListPreference) findPreference(getString(RUtil.getInstance().getString("PerformancePref_Key")));
		resolutionPreference = (ListPreference) findPreference(getString(RUtil.getInstance().getString("ResolutionPref_Key")));
		preferenceScreen = (PreferenceScreen) findPreference("screen_key");

		// Custom performance level options
		if(MainGameActivity.MaxPerformanceLevel==3){
			performancePreference.setEntries(RUtil.getInstance().getArray("performance_entries_3"));
			performancePreference.setEntryValues(RUtil.getInstance().getArray("performance_values_3"));
		}
		
		Preferences = getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE); 
		
		// Update the menu selections based on the current saved values
		ReinitializeMenuSettingsValues();

		// The dialog needs the activity as its context. Inside the listener, "this" is the
		// listener itself.
		final UE3JavaPreferences preferences = this;

		// Run alert before updating incase user changes their mind about the change
		performancePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			// Returning true stores newValue at once, before the warning dialog is answered.
			// Cancelling then writes oldPerformanceValue back.
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// Convert the new value to an int
				final int newValueAsInt = Integer.parseInt(newValue.toString());
				// Get the old value as an int
				final int oldValueAsInt = Integer.parseInt(performancePreference.getValue());			
				// If we are increasing the value of the preference (Increasing quality/detail)
				if(newValueAsInt > oldValueAsInt)
				{
					// Save the old value in case the user cancels
					oldPerformanceValue = performancePreference.getValue();
					new AlertDialog.Builder(preferences)
							.setMessage("Increasing quality setting may impact application performance.")
							.setTitle("WARNING")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											preferences.UpdateResolutionOptions(newValueAsInt);
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											onDialogNegativeClick();
										}
									}).setOnCancelListener(new DialogInterface.OnCancelListener(){
										public void onCancel(DialogInterface dialog) 
										{
											onDialogNegativeClick();
										}	
									}).show();
				}
				else			
				{
					// We know we are lowering it so just call to update the resolution options
					preferences.UpdateResolutionOptions(newValueAsInt);
				}
			    return true;
			}
		});				
	}

	// We want to save the values whenever the back button is pressed
	public void onBackPressed()
	{
		// LOAD SELECTED VALUES
		SharedPreferences.Editor editor = Preferences.edit();
		// Both values are parsed from list strings. When the resolution preference is hidden, its
		// value is the forced "1.0".
		final int TempPerformanceValue = Integer.parseInt(performancePreference.getValue());
		final float TempResScaleValue = Float.parseFloat(resolutionPreference.getValue());
		editor.putInt(MainGameActivity.currentPerformanceKey, TempPerformanceValue);
		editor.putFloat(MainGameActivity.currentResScaleKey, TempResScaleValue);

		// Applies the changes
		editor.commit();
		// The native side is updated only after the values are committed. Leaving by another route
		// saves nothing.
		MainGameActivity.NativeCallback_UpdatePerformanceSettings(TempPerformanceValue, TempResScaleValue);

		// Continue going back
		super.onBackPressed();
	}

	/* Loads the selected values for the menu options from the local saved settings */
	private void ReinitializeMenuSettingsValues()
	{
		// Defaults for a first run are performance 0 and scale 1.0. Performance 0 then removes the
		// resolution preference below.
		final int CurrentPerformanceValue = Preferences.getInt(MainGameActivity.currentPerformanceKey, 0);
		final float CurrentResScaleValue = Preferences.getFloat(MainGameActivity.currentResScaleKey, 1.0f);

		// Actually update the menu so the user can see what the current settings are
		performancePreference.setValue(Integer.toString(CurrentPerformanceValue));
		// Set first so the menu shows the stored scale. Below 2 it is overwritten with "1.0".
		resolutionPreference.setValue(Float.toString(CurrentResScaleValue));

		// If the scalers are not supposed to appear (or they appear but we want to disable them)
		if(CurrentPerformanceValue < 2)
		{
			// Take the value to 100% and remove them from the screen
			resolutionPreference.setValue("1.0");
			preferenceScreen.removePreference(resolutionPreference);
			bIsResolutionSelectable = false;
		}
		else
		{
			// Set this flag to true as we are currently inside of this conditional
			bIsResolutionSelectable = true;
		}

	}
}
