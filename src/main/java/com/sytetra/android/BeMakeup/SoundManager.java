/*
 * Wraps a SoundPool for short effects and a single MediaPlayer for background music, with all
 * state held in static fields so callers use the class methods directly. initSounds must run
 * first, because it creates the pool, the sample map and the AudioManager that addSound, playSound
 * and the volume math rely on. Effect and music volumes follow the device music-stream level.
 * pauseSFX and resumeSFX suspend and restore both channels together.
 */
package com.sytetra.android.BeMakeup;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager 
{
	//singleton object
	private static SoundManager instance;
	
	private static SoundPool soundPool;
	/**
	 * Maps an index the caller chooses to the sample id that SoundPool.load returns, and playSound
	 * looks up the same index.
	 */
	private static HashMap soundIds;
	
	private static MediaPlayer musicPlayer;
	private static AudioManager audioManager;

	private static Context context;
	
	public static boolean sfxEnabled = true;
	public static boolean musicEnabled = true;
	
	/**
	 * Holds the last stream id started for each index, so changeRate and stopSound can target it.
	 * Indexes must be below 30.
	 */
	private static int[] streamIds = new int[30];
	
	private SoundManager()
	{
		instance = this;
	}
	
	public static void addSound(int index, int soundID)
	{
		// SoundPool loads samples asynchronously, so a sample played straight after adding may not
		// be ready yet.
		soundIds.put(index, soundPool.load(context, soundID, 1));
	}
	
	public static void changeRate(int index, float newPlayRate)
	{
		soundPool.setRate(streamIds[index], newPlayRate);
	}
	
	public static void cleanUp()
	{
		// One try block covers every step, so an early failure, such as a null pool, skips the
		// rest of the cleanup.
		try
		{
			soundPool.release();
			soundPool = null;
			soundIds.clear();
			audioManager.unloadSoundEffects();
			instance = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static synchronized SoundManager getInstance()
	{
		if (instance == null)
			instance = new SoundManager();
		
		return instance;
	}
	
	public static void initSounds(Context pContext, boolean enableSFX, boolean enableMusic)
	{
		context = pContext;
		
		sfxEnabled = enableSFX;
		musicEnabled = enableMusic;
		
		soundPool = new SoundPool(30, AudioManager.STREAM_MUSIC, 0);

		soundIds = new HashMap();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	public static void pauseSFX()
	{
		try 
		{
			if (soundPool != null)
				soundPool.autoPause();
			
			//pause music playback
			if (musicPlayer != null) 
			{
				if (musicPlayer.isPlaying()) 
				{
					musicPlayer.pause();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void playMusic(boolean loop)
	{
		if (musicPlayer == null || musicEnabled == false)
			return;
		
		// Music volume is the current music-stream level as a fraction of its maximum: level 6 of
		// 15 gives 0.4.
		float curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		musicPlayer.setLooping(loop);
		musicPlayer.setVolume(curVolume, curVolume);
		musicPlayer.start(); 
	}
	
	public static void playSound(int index, float speed)
	{
		if (sfxEnabled == false)
			return;
		
		try
		{
			// Effects play at half the music-stream fraction: level 6 of 15 gives 0.4 * 0.5 = 0.2
			// per channel.
			float maxAudioVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float curAudioVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			//local audio volume calculation
			float volume = (float)((curAudioVolume/maxAudioVolume)*0.5);
			
			streamIds[index] = soundPool.play((Integer)soundIds.get(index), volume, volume, 1, 0, speed); 
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void playSoundLoop(int index, float speed)
	{
		if (sfxEnabled == false)
			return;
		
		try
		{
			float maxAudioVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float curAudioVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			//local audio volume calculation
			float volume = (float)((curAudioVolume/maxAudioVolume)*0.5);
			
			// A loop count of -1 repeats the sound until stopSound is called with this index.
			streamIds[index] = soundPool.play((Integer)soundIds.get(index), volume, volume, 1, -1, speed);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void resumeSFX()
	{
		try
		{
			if (soundPool != null)
				soundPool.autoResume();

			// Music resumes only if it is still enabled, while pauseSFX pauses it whatever the
			// flag says.
			if (musicPlayer != null && musicEnabled == true)
			{
				musicPlayer.start();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void setMusic(int resId)
	{
		stopMusic();
		// The previous player is stopped and released first, so only one MediaPlayer is held at a
		// time.
		musicPlayer = MediaPlayer.create(context, resId);
	}
	
	public static void stopMusic()
	{
		if (musicPlayer == null)
			return;
		
		try
		{
			musicPlayer.stop();
		}
		catch (Exception e)
		{
			
		}
		
		musicPlayer.release();
		musicPlayer = null;
	}
	
	public static void stopSound(int index)
	{
		soundPool.stop(streamIds[index]);
		
	}	

}
