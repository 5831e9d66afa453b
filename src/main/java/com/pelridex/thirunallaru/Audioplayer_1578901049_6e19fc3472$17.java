/*
 * Receives the tags from a track-info lookup and shows the track-info dialog: it closes the
 * progress dialog, clears the owner's pending task and item, takes the title and description from
 * the item and artist, album and year from the tags, then opens DIALOG_TRACK_INFO.
 */
package com.pelridex.thirunallaru;

final class Audioplayer_1578901049_6e19fc3472$17 implements InfoListener
{
	final Audioplayer_1578901203_55fa116608 owner;
	final AudioItem item;

	Audioplayer_1578901049_6e19fc3472$17(final Audioplayer_1578901203_55fa116608 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo audioinfo)
	{
		owner.removeDialog(Audioplayer_1578901203_55fa116608.DIALOG_GETTING_TRACK_INFO);
		// Clearing both marks the lookup as finished before the result dialog opens.
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// Without tags, artist, album and year are set to empty strings.
		if(audioinfo != null)
		{
			owner.trackInfoArtist = audioinfo.artist;
			owner.trackInfoAlbum = audioinfo.album;
			owner.trackInfoYear = audioinfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(Audioplayer_1578901203_55fa116608.DIALOG_TRACK_INFO);
	}
}
