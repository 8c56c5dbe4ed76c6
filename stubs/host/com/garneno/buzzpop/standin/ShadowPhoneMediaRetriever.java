// Stand-in for the phone's media metadata reader, on top of Robolectric's ShadowMediaMetadataRetriever:
// a media file on storage tells its duration, as Device gives it to the media player.
package com.garneno.buzzpop.standin;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class ShadowPhoneMediaRetriever extends ShadowMediaMetadataRetriever {
	@Implementation
	@Override
	protected void setDataSource(String path) {
		addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(Device.mediaDuration(path)));
		super.setDataSource(path);
	}
}
