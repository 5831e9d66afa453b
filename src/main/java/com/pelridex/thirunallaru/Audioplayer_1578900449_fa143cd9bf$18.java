package com.pelridex.thirunallaru;

final class Audioplayer_1578900449_fa143cd9bf$18 implements Runnable
{
	Audioplayer_1578900449_fa143cd9bf$18(Audioplayer_1578901203_55fa116608 audioplayer_1578900449_fa143cd9bf, AudioItem audioItem)
    {
        this.this$0 = audioplayer_1578900449_fa143cd9bf;
        item = audioItem;
    }

    /**
     * Shows the same info dialog as the listener's onTrackInfo, but with only title and
     * description filled. Other fields are blanked so earlier values do not show.
     */
    @Override
    public final void run()
    {
    	this$0.removeDialog(3);
    	this$0.trackInfoTask = null;
    	this$0.pendingTrackInfoItem = null;
    	this$0.trackInfoTitle = item.title;
    	this$0.trackInfoArtist = "";
    	this$0.trackInfoAlbum = "";
    	this$0.trackInfoYear = "";
    	this$0.trackInfoShoutcast = "";
    	this$0.trackInfoDescription = item.description;
    	this$0.showingTrackInfo = true;
    	this$0.showDialog(2);
    }

    final Audioplayer_1578901203_55fa116608 this$0;
    final AudioItem item;
}
