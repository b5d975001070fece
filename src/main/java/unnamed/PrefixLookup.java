/*
 * Resolves a callsign to a record from the provider's prefixes table. lookup removes anything from
 * the first '-' on, uppercases, and tries an exact "=" entry. If that fails, callsignPattern
 * splits the call into prefix, base call and suffixes, and the chosen part goes to lookupByPrefix.
 * lookupByPrefix shortens a string one character at a time until queryPrefix finds a row. All
 * queries share the cursor field.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.syvorio.hamradio.nkccluster.ClusterProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrefixLookup extends CallsignResolver {
	
	/**
	 * For "EA8/DL1ABC/P", group 1 is "EA8/", group 2 "DL1ABC" and group 3 "/P".
	 */
	protected Pattern callsignPattern = Pattern.compile("^(\\d?\\w{1,2}\\d*\\/)?(\\d?\\w{1,2}\\d+\\w+)((\\/\\w+)*)");
	/**
	 * Suffixes that leave the location unchanged: A, P, M, AM, MM, QRP, QRPP, B and BCN.
	 */
	protected Pattern suffixPattern = Pattern.compile("(A)|(P)|(M)|((M|A)M)|(QRP(P)?)|(B(CN)?)");
	protected Matcher callsignMatcher = callsignPattern.matcher("");
	protected Cursor cursor;
	protected Context context;
	
	public PrefixLookup(Context ctx) {
		context = ctx;
	}
	
	public PrefixInfo lookup(String callsign) {
        PrefixInfo tmpInfo = null;
		String tmpCs = null;
		
		if (callsign.contains("-")) {
			tmpCs = callsign.substring(0, callsign.indexOf('-'));
		}
		else {
			tmpCs = callsign;
		}
		
		tmpCs = tmpCs.toUpperCase();
		// An entry stored as '=' plus the full callsign overrides every prefix rule.
		if ((tmpInfo = queryPrefix("=" + tmpCs)) == null) {

            // Callsign has not an exact match, break it down
			callsignMatcher.reset(tmpCs);
			if (callsignMatcher.matches()) {
				if (callsignMatcher.group(1) != null) {
					// Callsign has been prefixed, attempt to lookup the prefix or country code
					String tmpStr = callsignMatcher.group(1).substring(0, callsignMatcher.group(1).lastIndexOf('/'));
					if ((tmpInfo = queryPrefix(tmpStr)) == null) {
						tmpInfo = lookupByPrefix(tmpStr);
					}
				}
				else if (callsignMatcher.group(3) != null && callsignMatcher.group(3).length() > 0) {
					// Callsign has been suffixed
					String[] suffix = callsignMatcher.group(3).split("/");
					Matcher suffixMatcher = suffixPattern.matcher("");
					// Only the first suffix is examined; because group 3 starts with '/', split
					// gives an empty first element and suffix[1] is the first suffix.
					if (1 < suffix.length) {
						suffixMatcher.reset(suffix[1]);
						if (!(suffixMatcher.matches())) {
							// A suffix that parses as a number is taken as a district; any other
							// suffix, such as "VE3", is itself searched as a prefix.
							try {
								// Suffix is a number indicating a different district
								Integer.valueOf(Integer.parseInt(suffix[1]));
								// The district digit replaces the base call's trailing digits and
								// letters: "W1ABC/4" becomes "W4", which is then searched.
								tmpInfo = lookupByPrefix(callsignMatcher.group(2).replaceAll("\\d+\\D+$", suffix[1]));
							} catch (NumberFormatException e) {
								// Suffix is not a number, look it up as a prefix
								tmpInfo = lookupByPrefix(suffix[1]);
							}
						}
						else {
							// The base call is looked up again alone, passing once more through
							// the exact-match step.
							tmpInfo = lookup(callsignMatcher.group(2));
						}
					}
				}
				else {
					// With no prefix or suffix, "DL1ABC" is tried as DL1ABC, DL1AB and so on down
					// to D.
					tmpInfo = lookupByPrefix(callsignMatcher.group(2));
				}				
			}
		}
		
		return tmpInfo;
	}

	/**
	 * Only the prefix record is filled; the locator stays unset.
	 */
	@Override
	public CallsignInfo resolve(String callsign) {
		CallsignInfo info = new CallsignInfo(callsign);
		info.setPrefixInfo(lookup(callsign));
		return info;
	}
	
	public PrefixInfo lookupByPrefix(String callsign) {
        PrefixInfo tmpInfo = null;
		int pos = callsign.length();
		// Stops at the first length with a row, so the longest stored prefix wins. The result is
		// null if no length down to one character matches, and also null for an empty string.
		while (pos > 0 && (tmpInfo = queryPrefix(callsign.substring(0,pos))) == null) {
			pos--;
		}
		return tmpInfo;
	}
	
	public PrefixInfo queryPrefix(String prefix) {
        PrefixInfo tmpInfo = null;
        try {
        	// Matches the prefix column exactly; the cursor is closed on both count branches.
        	cursor = context.getContentResolver().query(Uri.withAppendedPath(ClusterProvider.contentUri, "prefixes"),
                    new String[]{"_id", "prefix", "country_name", "cq_zone", "itu_zone", "continent", "lat", "lon", "tz_offset", "prim_prefix"},
                    "prefix=?",
                    new String[]{ prefix }, null);

            // Only one or two matching prefixes are accepted
            if (cursor.getCount() >= 1 && cursor.getCount() <= 2) {
                // When two rows match, only the first is read.
                cursor.moveToFirst();
                tmpInfo = new PrefixInfo();
                tmpInfo.countryName = cursor.getString(cursor.getColumnIndex("country_name"));
                tmpInfo.continent = cursor.getString(cursor.getColumnIndex("continent"));
                tmpInfo.primPrefix = cursor.getString(cursor.getColumnIndex("prim_prefix"));
                tmpInfo.cqZone = cursor.getShort(cursor.getColumnIndex("cq_zone"));
                tmpInfo.ituZone = cursor.getShort(cursor.getColumnIndex("itu_zone"));
                tmpInfo.latitude = cursor.getFloat(cursor.getColumnIndex("lat"));
                tmpInfo.longitude = cursor.getFloat(cursor.getColumnIndex("lon"));
                tmpInfo.tzOffset = cursor.getFloat(cursor.getColumnIndex("tz_offset"));
                tmpInfo.recordId = cursor.getLong(cursor.getColumnIndex("_id"));
                cursor.close();
            }
            else {
            	cursor.close();
            	tmpInfo = null;
            }
        }
        catch (SQLException e) {
            // A query failure is treated the same as no match.
            tmpInfo = null;
        }
        return tmpInfo;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}
