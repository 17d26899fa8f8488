package com.ralvatra.mraid.view;

/**
 * Reports the store-picture outcome to the MraidView callback; the success flag is read when this
 * runs, not when this is created.
 */
class MraidView$MraidStorePictureRunable$1 implements Runnable
{
    final MraidView.MraidStorePictureRunable storePictureRunable;
    
    MraidView$MraidStorePictureRunable$1(final MraidView.MraidStorePictureRunable storePictureRunable) {
        this.storePictureRunable = storePictureRunable;
    }
    
    public void run() {
        ((MraidView)this.storePictureRunable.callBack.get()).mraidStorePictureDownloadComplete(this.storePictureRunable.success);
    }
}
