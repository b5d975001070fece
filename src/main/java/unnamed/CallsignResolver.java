/*
 * Abstract base for callsign lookup; its default resolve returns null for every callsign.
 */
package unnamed;

public abstract class CallsignResolver {
	public CallsignInfo resolve(String callSign) { return null; }
}
