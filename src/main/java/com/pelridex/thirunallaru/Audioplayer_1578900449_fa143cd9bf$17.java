package com.pelridex.thirunallaru;

final class Audioplayer_1578900449_fa143cd9bf$17 implements InfoListener
{
	Audioplayer_1578900449_fa143cd9bf$17(Audioplayer_1578900449_fa143cd9bf audioplayer_1578900449_fa143cd9bf, AudioItem audioItem)
    {
        this.this$0 = audioplayer_1578900449_fa143cd9bf;
        item = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and year
     * so values from an earlier track are not shown.
     */
    @Override
    public final void onInfo(TrackInfo trackInfo)
    {
    	this$0.removeDialog(3);
    	Audioplayer_1578900449_fa143cd9bf.access$5300(this$0);
    	this$0.infoTitle = item.title;
        if(trackInfo != null)
        {
        	this$0.infoArtist = trackInfo.artist;
        	this$0.infoAlbum = trackInfo.album;
        	this$0.infoYear = trackInfo.year;
        } else
        {
        	this$0.infoArtist = "";
        	this$0.infoAlbum = "";
        	this$0.infoYear = "";
        }
        // The comment field is always cleared, whatever trackInfo contains.
        this$0.infoComment = "";
        this$0.infoPath = item.path;
        Audioplayer_1578900449_fa143cd9bf.access$5100(this$0);
        // The flag is set before showDialog so the dialog sees it.
        this$0.showingTrackInfo = true;
        Audioplayer_1578900449_fa143cd9bf.access$5500(this$0);
        this$0.showDialog(2);
    }

    final Audioplayer_1578900449_fa143cd9bf this$0;
    final AudioItem item;
}
