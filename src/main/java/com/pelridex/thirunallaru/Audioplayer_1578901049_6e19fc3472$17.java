package com.pelridex.thirunallaru;

final class Audioplayer_1578901049_6e19fc3472$17 implements TrackTagsCallback
{
	final Audioplayer_1578901049_6e19fc3472 owner;
	final AudioItem item;

	Audioplayer_1578901049_6e19fc3472$17(final Audioplayer_1578901049_6e19fc3472 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackTags(TrackTags audioinfo)
	{
		owner.removeDialog(3);
		owner.cleanActiveTask();
		owner.trackTitle = item.title;
		// Without tags, artist, album and genre are set to empty strings.
		if(audioinfo != null)
		{
			owner.trackArtist = audioinfo.artist;
			owner.trackAlbum = audioinfo.album;
			owner.trackGenre = audioinfo.genre;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackExtra = "";
		owner.trackDuration = item.duration;
		owner.storeTrackInfo();
		// Marked ready only after storeTrackInfo, just before the notification is refreshed.
		owner.trackInfoReady = true;
		owner.updateNotification();
		owner.showDialog(2);
	}
}
