/*
 * Runnable that opens dialog 2 for one AudioItem without track info: it removes dialog 3, takes
 * the title and subtitle from the item and blanks every other info text.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617783899_d10fc791f4$18 implements Runnable
{
    final Audioplayer_1617783899_d10fc791f4 owner;
    final AudioItem item;

    Audioplayer_1617783899_d10fc791f4$18(Audioplayer_1617783899_d10fc791f4 audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1617783899_d10fc791f4.access$4500(owner);
        // Unlike the TrackInfo callback, access$4700 runs here before the info fields are set.
        Audioplayer_1617783899_d10fc791f4.access$4700(owner);

        owner.infoTitle = item.title;
        // These blanks match the callback's values for a null TrackInfo.
        owner.infoPrimaryText = "";
        owner.infoSecondaryText = "";
        owner.infoDetailText = "";
        owner.infoNote = "";

        owner.infoSubtitle=item.subtitle;
        Audioplayer_1617783899_d10fc791f4.access$4300(owner);

        owner.infoDialogRequested = true;

        owner.showDialog(2);
    }
}
