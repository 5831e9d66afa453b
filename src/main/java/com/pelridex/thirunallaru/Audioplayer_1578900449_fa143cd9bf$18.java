package com.pelridex.thirunallaru;

final class Audioplayer_1578900449_fa143cd9bf$18 implements Runnable
{
	Audioplayer_1578900449_fa143cd9bf$18(Audioplayer_1578900449_fa143cd9bf audioplayer_1578900449_fa143cd9bf, AudioItem audioItem)
    {
        this.this$0 = audioplayer_1578900449_fa143cd9bf;
        item = audioItem;
    }

    /**
     * Shows the same info dialog as the listener's onInfo, but with only title and path filled.
     * Other fields are blanked so earlier values do not show.
     */
    @Override
    public final void run()
    {
    	this$0.removeDialog(3);
    	Audioplayer_1578900449_fa143cd9bf.access$5300(this$0);
    	Audioplayer_1578900449_fa143cd9bf.access$5500(this$0);
    	this$0.infoTitle = item.title;
    	this$0.infoArtist = "";
    	this$0.infoAlbum = "";
    	this$0.infoYear = "";
    	this$0.infoComment = "";
    	this$0.infoPath = item.path;
    	Audioplayer_1578900449_fa143cd9bf.access$5100(this$0);
    	this$0.showingTrackInfo = true;
    	this$0.showDialog(2);
    }

    final Audioplayer_1578900449_fa143cd9bf this$0;
    final AudioItem item;
}
