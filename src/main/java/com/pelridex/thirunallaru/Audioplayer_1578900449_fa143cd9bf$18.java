package com.pelridex.thirunallaru;

final class Audioplayer_1578900449_fa143cd9bf$18 implements Runnable
{
	Audioplayer_1578900449_fa143cd9bf$18(Audioplayer_1578901203_55fa116608 player, AudioItem audioItem)
    {
        this.player = player;
        item = audioItem;
    }

    /**
     * Shows the same info dialog as the listener's onTrackInfo, but with only title and
     * description filled. Other fields are blanked so earlier values do not show.
     */
    @Override
    public final void run()
    {
    	player.removeDialog(Audioplayer_1578901203_55fa116608.DIALOG_GETTING_TRACK_INFO);
    	player.trackInfoTask = null;
    	player.pendingTrackInfoItem = null;
    	player.trackInfoTitle = item.title;
    	player.trackInfoArtist = "";
    	player.trackInfoAlbum = "";
    	player.trackInfoYear = "";
    	player.trackInfoShoutcast = "";
    	player.trackInfoDescription = item.description;
    	player.showingTrackInfo = true;
    	player.showDialog(Audioplayer_1578901203_55fa116608.DIALOG_TRACK_INFO);
    }

    final Audioplayer_1578901203_55fa116608 player;
    final AudioItem item;
}
