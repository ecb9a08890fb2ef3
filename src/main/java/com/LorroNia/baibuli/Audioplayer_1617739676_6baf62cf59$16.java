/*
 * Listener that passes the item and its LoadResult to the owner through access$2900, and keeps a
 * message in lastLoadMessage only when its code is -3 or -1.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617739676_6baf62cf59$16
implements AudioItemLoader.LoadListener
{
    final Audioplayer_1617739676_6baf62cf59 owner;
    final AudioItem item;

    Audioplayer_1617739676_6baf62cf59$16(Audioplayer_1617739676_6baf62cf59 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    
	@Override
	public final void onLoaded(LoadResult result)
    {
        Audioplayer_1617739676_6baf62cf59.access$2900(owner, item, result);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        if(i == -3 || i == -1)
            owner.lastLoadMessage = s;
    }
}
