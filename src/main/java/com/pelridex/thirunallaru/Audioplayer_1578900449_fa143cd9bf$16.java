package com.pelridex.thirunallaru;

/**
 * Receives track details and messages for one AudioItem and passes them to the player.
 */
final class Audioplayer_1578900449_fa143cd9bf$16 implements TrackDetailsFetcher.TrackListener
{
	Audioplayer_1578900449_fa143cd9bf$16(Audioplayer_1578901203_55fa116608 audioplayer_1578900449_fa143cd9bf, AudioItem audioItem)
    {
        this.this$0 = audioplayer_1578900449_fa143cd9bf;
        item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails)
    {
    	this$0.showTrackInfo(item, trackDetails);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 are stored as lastBadHtml. All other codes are dropped.
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
        	this$0.lastBadHtml = s;
            return;
        }
    }

    final Audioplayer_1578901203_55fa116608 this$0;
    final AudioItem item;
}
