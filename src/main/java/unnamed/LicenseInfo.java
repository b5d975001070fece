/*
 * License check result: type, plus added and last-update times in epoch seconds.
 */
package unnamed;

public class LicenseInfo {

	public String licenseType = null;
	public Integer added = 0;
	public Integer lastUpdated = 0;

	public LicenseInfo() {super();}
	public LicenseInfo(String lType) {super(); licenseType = lType;}
}
