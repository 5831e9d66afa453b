package com.pelridex.thirunallaru;

final class Audioplayer_1578900449_fa143cd9bf$17 implements InfoListener
{
	Audioplayer_1578900449_fa143cd9bf$17(Audioplayer_1578901203_55fa116608 audioplayer_1578900449_fa143cd9bf, AudioItem audioItem)
    {
        this.this$0 = audioplayer_1578900449_fa143cd9bf;
        item = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and year
     * so values from an earlier track are not shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
    	this$0.removeDialog(3);
    	this$0.trackInfoTask = null;
    	this$0.pendingTrackInfoItem = null;
    	this$0.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
        	this$0.trackInfoArtist = trackInfo.artist;
        	this$0.trackInfoAlbum = trackInfo.album;
        	this$0.trackInfoYear = trackInfo.year;
        } else
        {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, whatever trackInfo contains.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // The flag is set before showDialog so the dialog sees it.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1578901203_55fa116608 this$0;
    final AudioItem item;
}
