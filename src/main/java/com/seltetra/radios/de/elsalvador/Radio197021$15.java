package com.seltetra.radios.de.elsalvador;

/**
 * Forwards stream info to the owner and keeps only some error messages.
 */
final class Radio197021$15 implements StreamInfoTask.Listener
{
    final Radio197021 owner;
    final AudioItem item;

    Radio197021$15(Radio197021 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(TrackInfo2 ti)
    {
        Radio197021.access$3100(owner, item, ti);
    }

    @Override
    public final void onError(String expected, int errCode)
    {
        // Only codes -3 and -1 store the message in streamError. Other codes are ignored.
        switch (errCode)
        {
        case(-3):
        case(-1):
            owner.streamError = expected;
            break;
        }
    }
}
