// Stand-in for the vendor's GRS SDK GrsBaseInfo (com.hihonor.framework.network.grs.GrsBaseInfo), so the app runs
// off-device: the values the app hands to GrsApi.grsSdkInit.
package com.hihonor.framework.network.grs;

/**
 * Who asks for routes, and for which country.
 */
public class GrsBaseInfo {
    private String appName;

    private String serCountry;

    private String countrySource;

    /**
     * set app name
     *
     * @param appName app name
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * set service country
     *
     * @param serCountry ISO country code to route for
     */
    public void setSerCountry(String serCountry) {
        this.serCountry = serCountry;
    }

    /**
     * set country source
     *
     * @param countrySource where the country code came from
     */
    public void setCountrySource(String countrySource) {
        this.countrySource = countrySource;
    }

    @Override
    public String toString() {
        return "GrsBaseInfo{appName=" + appName + ", serCountry=" + serCountry + ", countrySource="
                + countrySource + "}";
    }
}
