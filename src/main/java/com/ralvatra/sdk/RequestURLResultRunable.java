/*
 * Runs on whatever thread it is posted to and passes a finished AGCacheManager request's status
 * code and response text to the manager method whose name that request stores; any other name does
 * nothing.
 */
package com.ralvatra.sdk;

class RequestURLResultRunable implements Runnable
{
    final AGCacheManager.RequestURLRunable requestURLRunable;
    
    RequestURLResultRunable(final AGCacheManager.RequestURLRunable requestURLRunable) {
        this.requestURLRunable = requestURLRunable;
    }
    
    /**
     * Reads the request's fields, so it expects to be posted only after statusCode and
     * responseString are set.
     */
    public void run() {
        // The manager may have gone while the request ran.
        if (this.requestURLRunable.callback.get() == null) {
            return;
        }
        if ("requestEnhancedReachabilityResult".equals(this.requestURLRunable.callBackMethod)) {
            this.requestURLRunable.callback.get().requestEnhancedReachabilityResult(this.requestURLRunable.statusCode, this.requestURLRunable.responseString);
        }
        else if ("requestUrlFromQueueResult".equals(this.requestURLRunable.callBackMethod)) {
            this.requestURLRunable.callback.get().requestUrlFromQueueResult(this.requestURLRunable.statusCode, this.requestURLRunable.responseString);
        }
    }
}
