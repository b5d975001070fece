/*
 * Holds one row of the prefixes table as filled by PrefixLookup.queryPrefix; zones default to 0.
 */
package unnamed;

public class PrefixInfo {
	
	public Long recordId = null;
	public String countryName = null;
	public short cqZone;
	public short ituZone;
	public String continent = null;
	public String primPrefix = null;
	public Float latitude = null;
	public Float longitude = null;
	public Float tzOffset = null;

}
