package com.hihonor.idaptunnel.userview.bean;

/**
 * Regional information

 **/

public class AreaInfo {
    /**
     * Area name
     */
    private String name;

    /**
     * The language in which this area is located
     */
    private String locale;

    /**
     *  Area code
     */
    private String code;

    /**
     * The mobile country code used by the area
     */
    private String mcc;

    /**
     * Continent where this area is located
     */
    private String continent;

    /**
     * Language code of this area
     */
    private String isoLang;

    /**
     * Area country code
     */
    private String isoCountry;

    /**
     * Configuration server domain
     */
    private String cfgServerDomain;

    /**
     * Obtain area name
     *
     * @return : Area name
     */
    public String getName() {
        // Returns null until setName is called; the same holds for every field here, since nothing
        // sets a default.
        return name;
    }

    /**
     * Area name
     * @name String
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the language information for this field
     *
     * @return : Language
     */
    public String getLocale() {
        return locale;
    }

    /**
     * Set language information
     * @locale String
     */
    public void setLocale(String locale) {
        // Stored as given; no format check is made on the locale string.
        this.locale = locale;
    }

    /**
     * Get area code
     *
     * @return : area code
     */
    public String getCode() {
        return code;
    }

    /**
     * Set region
     * @code String
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Get the mobile country code used in this area.
     * @return MCC
     */
    public String getMcc() {
        return mcc;
    }

    /**
     * Set mobile country code
     * @mcc String
     */
    public void setMcc(String mcc) {
        // Stored as given; the value is not checked against any country code list.
        this.mcc = mcc;
    }

    /**
     * Get the continent of this area
     *
     * @return : Continent
     */
    public String getContinent() {
        return continent;
    }

    /**
     * Set continent
     * @contien String
     */
    public void setContinent(String continent) {
        this.continent = continent;
    }

    /**
     * Get language code information for this field
     * @return LangCode
     */
    public String getIsoLang() {
        return isoLang;
    }

    /**
     * Sets the language code; stored as given without validation.
     */
    public void setIsoLang(String isoLang) {
        this.isoLang = isoLang;
    }

    /**
     * Get the country code information of this section
     * @return CountryCode
     */
    public String getIsoCountry() {
        return isoCountry;
    }

    /**
     * Set Country Code
     * @param isoCountry String
     */
    public void setIsoCountry(String isoCountry) {
        this.isoCountry = isoCountry;
    }

    /**
     * Obtaining Configuration Domain Names
     * @return String
     */
    public String getCfgServerDomain() {
        return cfgServerDomain;
    }

    /**
     * Set the domain name of the configuration
     * @param cfgServerDomain String
     */
    public void setCfgServerDomain(String cfgServerDomain) {
        // Stored as given; no check is made that the value is a valid domain name.
        this.cfgServerDomain = cfgServerDomain;
    }
}
