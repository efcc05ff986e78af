/*
 * Relays a stream info lookup for one AudioItem to the owning Radio197021: loaded info goes to
 * showTrackInfo with the item, and an error records the html only for some codes.
 */
package com.seltetra.radios.de.elsalvador;

final class Radio197021AudioLoadListener implements StreamInfoTask.AudioLoadListener
{
    final Radio197021 owner;
    final AudioItem item;

    Radio197021AudioLoadListener(Radio197021 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 ti)
    {
        owner.showTrackInfo(item, ti);
    }

    @Override
    public final void onError(String html, int errCode)
    {
        // Only codes -3 and -1 store the message in lastBadHtml. Other codes are ignored.
        switch (errCode)
        {
        case(-3):
        case(-1):
            owner.lastBadHtml = html;
            break;
        }
    }
}
