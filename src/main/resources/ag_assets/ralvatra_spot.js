/* The ad's metadata JSON is put in place of the marker below by AGSpotView. */
RalvatraMobileApp.showSpot(%@);
