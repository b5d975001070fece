package unnamed;

import com.syvorio.hamradio.nkccluster.resolver.MaidenheadLocator;

/**
 * Result of resolve: the callsign with its prefix data and locator. Each is null until set, or if
 * nothing matched.
 */
public class CallsignInfo {
	
	private PrefixInfo prefixInfo;
	private MaidenheadLocator locator;
	private String callsign;
	public CallsignInfo() {}
	public CallsignInfo(String callsign) {
		this.callsign = callsign;
	}
	/**
	 * @return the prefixInfo
	 */
	public PrefixInfo getPrefixInfo() {
		return prefixInfo;
	}
	/**
	 * @param locator the locator to set
	 */
	public void setLocator(MaidenheadLocator locator) {
		this.locator = locator;
	}
	/**
	 * @param prefixInfo the prefixInfo to set
	 */
	public void setPrefixInfo(PrefixInfo prefixInfo) {
		this.prefixInfo = prefixInfo;
	}
	/**
	 * @return the locator
	 */
	public MaidenheadLocator getLocator() {
		return locator;
	}
	/**
	 * @return the callsign
	 */
	public String getCallsign() {
		return callsign;
	}
}
