/*
 * Relays the result of a track-details lookup for one audio item back to the player. On success
 * the item and its details go to showTrackInfo, and on error the message is kept only for some
 * codes.
 */
package com.pelridex.thirunallaru;

final class Audioplayer_1578900449_fa143cd9bf$16 implements TrackDetailsFetcher.TrackListener
{
	/**
	 * Holds the item so the details can be shown against the item that was asked about.
	 */
	Audioplayer_1578900449_fa143cd9bf$16(Audioplayer_1578901203_55fa116608 player, AudioItem audioItem)
    {
        this.player = player;
        item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails)
    {
    	player.showTrackInfo(item, trackDetails);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 are stored as lastBadHtml. All other codes are dropped.
        switch(code)
        {
        default:
            return;

        case -3: 
        case -1: 
        	player.lastBadHtml = message;
            return;
        }
    }

    final Audioplayer_1578901203_55fa116608 player;
    final AudioItem item;
}
