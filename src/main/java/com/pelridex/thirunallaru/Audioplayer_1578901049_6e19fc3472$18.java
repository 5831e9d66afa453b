/*
 * Shows the track-info dialog with only the item's title and description, leaving artist, album,
 * year and shoutcast empty; like the tag listener, it first closes the progress dialog and clears
 * the owner's pending lookup task and item.
 */
package com.pelridex.thirunallaru;

final class Audioplayer_1578901049_6e19fc3472$18 implements Runnable
{
	final Audioplayer_1578901203_55fa116608 owner;
	final AudioItem item;

	Audioplayer_1578901049_6e19fc3472$18(final Audioplayer_1578901203_55fa116608 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audioplayer_1578901203_55fa116608.DIALOG_GETTING_TRACK_INFO);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(Audioplayer_1578901203_55fa116608.DIALOG_TRACK_INFO);
	}
}
