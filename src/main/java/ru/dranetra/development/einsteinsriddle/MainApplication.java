/*
 * Initialises the Play Games SDK when the application process starts, before any activity uses
 * Play Games clients.
 */
package ru.dranetra.development.einsteinsriddle;

import android.app.Application;

import com.google.android.gms.games.PlayGamesSdk;

public class MainApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();

		PlayGamesSdk.initialize(this);
	}
}
