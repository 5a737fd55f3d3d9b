package com.syrario.wds;

import android.content.Intent;

public class UE3JavaInAppMessaging
{
	public static UE3JavaInAppMessaging		InAppMessaging	= null;
	private MainGameActivity				mGameActivity;	// The reference to the main Activity.
	public void Init(MainGameActivity InActivity)
	{
		mGameActivity = InActivity;
	}
	
	public void ShowSmsUi(String InitialMessage)
	{
		//Hooks up a send intent, passing the content.
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);  
		sendIntent.putExtra("sms_body", InitialMessage);  
		sendIntent.setType("vnd.android-dir/mms-sms");  
		mGameActivity.startActivity(sendIntent);
	}
	
	public void ShowEmailUi(String InitialSubject, String InitialMessage)
	{
		//Show empty email with text and subject filled out.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		String[] recipients = {""}; //User must choose receiver.
		emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, InitialSubject); //The email subject
		emailIntent.putExtra(Intent.EXTRA_TEXT, InitialMessage); //The email body
		emailIntent.setType("text/plain");
		mGameActivity.startActivity(Intent.createChooser(emailIntent, "Send mail client :"));
	}
}
