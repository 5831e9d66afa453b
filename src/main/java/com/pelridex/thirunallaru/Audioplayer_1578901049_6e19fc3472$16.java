package com.pelridex.thirunallaru;

/**
 * Sends the track info loaded for the item captured at construction back to the owner.
 */
final class Audioplayer_1578901049_6e19fc3472$16 implements TrackDetailsFetcher.TrackListener
{
	final Audioplayer_1578901203_55fa116608 owner;
	final AudioItem item;

	Audioplayer_1578901049_6e19fc3472$16(final Audioplayer_1578901203_55fa116608 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails info)
	{
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String id, int error)
	{
		// Only error codes -3 and -1 record the id in lastBadHtml; any other code is ignored.
		if(error == -3 || error == -1)
		{
			owner.lastBadHtml = id;
		}
	}
}
