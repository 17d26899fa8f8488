package com.elrevio.wrapper;

/**
 * Client callbacks for a TNSpotView. TNSpotView wraps each one in an AGSpotEventListener and
 * passes the SDK events through, casting the view to TNSpotView.
 */
public interface TNSpotEventListener {
	
	/**
	 * Called when an ad is successfully received
	 * @param adView the view which requested the ad
	 */
	void onReceiveAd(TNSpotView adView);
	
	/**
	 * Called when an ad finishes loading for display.
	 * @param spot the view which requested the ad
	 */
	void onFinishLoadingAd(TNSpotView spot);
	
	/**
	 * Called when no ad is available (or if some other error occurs during the ad request)
	 * @param adView the view which requested the ad
	 * @param errorCode error code reported by the ad SDK
	 */
	void onFailedToReceiveAd(TNSpotView adView, int errorCode);	

	/**
	 * This method is called once this spot's view has been removed from its super view.
	 */
	void onAdRemovedFromSuperView();
	
	/**
	 * Called before the ad loads the given url.
	 *
	 * @param adView the view which requested the ad
	 * @param url url to be loaded
	 * @return true to let the ad continue loading the url, false otherwise.
	 */
	boolean shouldStartUrlLoading(TNSpotView adView, String url);
	
	
	/**
	 * metadata received.
	 *
	 * @param jsonStr all the JSON metadata.
	 */
	void onMetadataReceive(String jsonStr);
	
}
