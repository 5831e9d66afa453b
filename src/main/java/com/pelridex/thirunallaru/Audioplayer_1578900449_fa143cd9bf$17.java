package com.pelridex.thirunallaru;

final class Audioplayer_1578900449_fa143cd9bf$17 implements InfoListener
{
	Audioplayer_1578900449_fa143cd9bf$17(Audioplayer_1578901203_55fa116608 player, AudioItem audioItem)
    {
        this.player = player;
        item = audioItem;
    }

    /**
     * The progress dialog is removed before the track info dialog is shown. A null trackInfo blanks
     * artist, album and year so values from an earlier track are not shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
    	player.removeDialog(Audioplayer_1578901203_55fa116608.DIALOG_GETTING_TRACK_INFO);
    	player.trackInfoTask = null;
    	player.pendingTrackInfoItem = null;
    	player.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
        	player.trackInfoArtist = trackInfo.artist;
        	player.trackInfoAlbum = trackInfo.album;
        	player.trackInfoYear = trackInfo.year;
        } else
        {
        	player.trackInfoArtist = "";
        	player.trackInfoAlbum = "";
        	player.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, whatever trackInfo contains.
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        // The flag is set before showDialog so the dialog sees it.
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer_1578901203_55fa116608.DIALOG_TRACK_INFO);
    }

    final Audioplayer_1578901203_55fa116608 player;
    final AudioItem item;
}
