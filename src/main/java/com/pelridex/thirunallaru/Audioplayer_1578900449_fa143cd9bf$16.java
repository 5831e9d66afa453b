package com.pelridex.thirunallaru;

/**
 * Receives track details and messages for one AudioItem and passes them to the player.
 */
final class Audioplayer_1578900449_fa143cd9bf$16 implements TrackListeners.TrackListener
{
	Audioplayer_1578900449_fa143cd9bf$16(Audioplayer_1578900449_fa143cd9bf audioplayer_1578900449_fa143cd9bf, AudioItem audioItem)
    {
        this.this$0 = audioplayer_1578900449_fa143cd9bf;
        item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails)
    {
    	Audioplayer_1578900449_fa143cd9bf.access$3300(this$0, item, trackDetails);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // Only codes -3 and -1 are stored as trackMessage. All other codes are dropped.
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
        	this$0.trackMessage = s;
            return;
        }
    }

    final Audioplayer_1578900449_fa143cd9bf this$0;
    final AudioItem item;
}
