package app.country;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CountryInfo {

    @Expose
    @SerializedName("countryName")
  	private String countryName;
    @Expose
    @SerializedName("countryCode")
	private String countryCode;
    @Expose
    @SerializedName("isNewMarketPlace")
	private Boolean isNewMarketPlace;
    @Expose
    @SerializedName("enabledStatus")
	private Boolean enabledStatus;
    private Boolean enforcedSMSM;
	private String message;
	


	/**
	 * @return the countryCode
	 */
	public String getCountryCode() {
		return countryCode;
	}
	/**
	 * @return the countryName
	 */
	public String getCountryName() {
		return countryName;
	}
	/**
	 * @return the enabledStatus
	 */
	public Boolean getEnabledStatus() {
		return enabledStatus;
	}
	
	/**
	 * @return the enforcedSMSM
	 */
	public Boolean getEnforcedSMSM() {
		return enforcedSMSM;
	}
	/**
	 * @return the isNewMarketPlace
	 */
	public Boolean getIsNewMarketPlace() {
		return isNewMarketPlace;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}
	/**
	 * @param countryCode the countryCode to set
	 */
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	/**
	 * @param countryName the countryName to set
	 */
	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}
	/**
	 * @param boolean1 the enabledStatus to set
	 */
	public void setEnabledStatus(Boolean boolean1) {
		this.enabledStatus = boolean1;
	}
	
	/**
	 * @param boolean1 the enforcedSMSM to set
	 */
	public void setEnforcedSMSM(Boolean boolean1) {
		this.enforcedSMSM = boolean1;
	}

	/**
	 * @param isNewMarketPlace the isNewMarketPlace to set
	 */
	public void setNewMarketPlace(Boolean isNewMarketPlace) {
		this.isNewMarketPlace = isNewMarketPlace;
	}
	/**
	 * @param string the message to set
	 */
	public void setMessage(String string) {
		this.message = string;
	}
	

}
