package com.garneno.buzzpop.customize;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.garneno.buzzpop.R;

/**
 * Sound player Class
 *
 */
public class SoundPlayer {

	/**
	 * key Value 
	 */
	public static final int SOUND_KEY_FOCUS_SUCCEED = 0x1005;
	public static final int SOUND_KEY_FOCUS_FAILED = 0x1006;

	/**
	 * Up to 10 streams can play at once.
	 */
	private SoundPool m_SoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

	private SparseIntArray m_lstSparse = new SparseIntArray();

	/**
	 * constructor
	 * @param context Context of Application or Activity
	 */
	public SoundPlayer(Context context) {
		loadSound(SOUND_KEY_FOCUS_SUCCEED, context, R.raw.cam_autofocus_ok);
		loadSound(SOUND_KEY_FOCUS_FAILED, context, R.raw.cam_autofocus_error);
	}

	/**
	 * Load Sound source
	 * @param key Key value for map the sound source
	 * @param context  Context of Application or Activity
	 * @param resId Sound resource id
	 */
	public void loadSound(int key, Context context, int resId) {
		if (m_SoundPool == null || m_lstSparse == null) {
			return;
		}

		// SoundPool.load works asynchronously, so playing right after loading may be silent until
		// the sample is ready.
		m_lstSparse.put(key, m_SoundPool.load(context, resId, 1));
	}

	/**
	 * Play sound
	 * @param key A key value that has been used in call function loadSound
	 */
	public void playSound(int key) {
		if (m_SoundPool == null || m_lstSparse == null) {
			return;
		}
		// An unknown key maps to 0, which is not a valid sound ID.
		m_SoundPool.play(m_lstSparse.get(key), 1, 1, 1, 0, 1f);
	}

	/**
	 * Play sound
	 * @param key A key value that has been used in call function loadSound
	 * @param rightVolume The volume used for both the left and right channel
	 * @param loop The repeat count indicary. -1 = loop, 0 = play once
	 * @param rate The rate of playing the sound
	 */
	public void playSound(int key, float rightVolume, int loop, float rate) {
		if (m_SoundPool == null || m_lstSparse == null) {
			return;
		}
		// Priority is fixed at 1.
		m_SoundPool.play(m_lstSparse.get(key), rightVolume, rightVolume, 1, loop, rate);
	}

	/**
	 * dispose SoundPlayer Object
	 */
	public void release() {
		if (m_SoundPool != null) {
			m_SoundPool.release();
			m_SoundPool = null;
		}
		if (m_lstSparse != null) {
			m_lstSparse.clear();
			m_lstSparse = null;
		}
	}

}
