/*
 * Receives track info for one AudioItem, fills the player's info fields from it and then shows
 * dialog 2. A null TrackInfo still opens the dialog, with only the item's title and subtitle.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617783899_d10fc791f4$17 implements TrackInfoCallback
{
    final Audioplayer_1617783899_d10fc791f4 owner;
    final AudioItem item;

    Audioplayer_1617783899_d10fc791f4$17(Audioplayer_1617783899_d10fc791f4 audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {

        // Dialog 3 is removed before the fields are written, so only dialog 2 is left at the end.
        owner.removeDialog(3);
        Audioplayer_1617783899_d10fc791f4.access$4500(owner);

        owner.infoTitle = item.title;
        if (trackinfo != null)
        {
          owner.infoPrimaryText = trackinfo.primaryText;
          owner.infoSecondaryText = trackinfo.secondaryText;
          owner.infoDetailText = trackinfo.detailText;
        }
        else
        {
          // Empty strings rather than null, so the dialog gets text it can show.
          owner.infoPrimaryText = "";
          owner.infoSecondaryText = "";
          owner.infoDetailText = "";
        }
        // The note is cleared on both paths, so a note from an earlier item never carries over.
        owner.infoNote = "";

        owner.infoSubtitle=item.subtitle;
        Audioplayer_1617783899_d10fc791f4.access$4300(owner);

        owner.infoDialogRequested = true;

        Audioplayer_1617783899_d10fc791f4.access$4700(owner);

        owner.showDialog(2);
    }
}
