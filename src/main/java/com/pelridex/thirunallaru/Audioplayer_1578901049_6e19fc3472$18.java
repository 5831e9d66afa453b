package com.pelridex.thirunallaru;

final class Audioplayer_1578901049_6e19fc3472$18 implements Runnable
{
	final Audioplayer_1578901049_6e19fc3472 owner;
	final AudioItem item;

	Audioplayer_1578901049_6e19fc3472$18(final Audioplayer_1578901049_6e19fc3472 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fills the same fallback values as the tag callback when no tags are found.
		owner.removeDialog(3);
		owner.cleanActiveTask();
		// Unlike the tag callback, the notification is refreshed before the track fields below are
		// set.
		owner.updateNotification();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackExtra = "";
		owner.trackDuration = item.duration;
		owner.storeTrackInfo();
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
