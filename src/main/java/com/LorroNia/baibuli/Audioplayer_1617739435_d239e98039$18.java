/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and file name, with every
 * other info field left empty.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617739435_d239e98039$18 implements Runnable {
    final Audioplayer_1617739435_d239e98039 this$0;
    final AudioItem item;

    Audioplayer_1617739435_d239e98039$18(Audioplayer_1617739435_d239e98039 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    final public void run() {
        this$0.removeDialog(3);
        Audioplayer_1617739435_d239e98039.access$4500(this$0);
        Audioplayer_1617739435_d239e98039.access$4700(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoFileName = item.fileName;
        Audioplayer_1617739435_d239e98039.access$4300(this$0);
        // trackInfoReady is set before showDialog(2), so the flag is already true when the dialog
        // is requested.
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

}
