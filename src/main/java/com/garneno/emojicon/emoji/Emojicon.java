package com.garneno.emojicon.emoji;

/**
 * One emoji of the picker pages, identified by its drawable resource id.
 */
public class Emojicon
{
	private final int m_nIcon;

	/**
	 * Instances come only from fromResource.
	 */
	private Emojicon(int icon) {
		m_nIcon = icon;
	}

	public static Emojicon fromResource(int icon) {
		return new Emojicon(icon);
	}
}
