/*
 * Runs a callbook lookup over HTTP on a background thread and reports the parsed result on the UI
 * thread. onPreExecute reads the credentials and the endpoint URL. doInBackground either fetches a
 * new session id (argument "session_id") or queries one callsign with the fragment's stored
 * session. onPostExecute hands a CallsignInfo to the fragment's listener. Replies are XML, read by
 * tag name into a map; an error element is kept in the error field, and an expired session starts
 * a fresh task that obtains a new id.
 */
package unnamed;

import android.os.AsyncTask;

import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.resolver.HamQTHWorkerFragment;
import com.syvorio.hamradio.nkccluster.resolver.MaidenheadLocator;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HamQthLookupTask extends AsyncTask<String, Integer, HashMap<String, String>> {
    final HamQTHWorkerFragment fragment;
    /**
     * Filled by onPreExecute before doInBackground runs. error is set by parseXml from the reply's
     * error element and checked in handleResult.
     */
    String url, username, password, error;

    public HamQthLookupTask(HamQTHWorkerFragment fragment) {
        super();
        this.fragment = fragment;
    }

    /**
     * Sends the username and password as the u and p parameters and returns the session_id text of
     * the reply. Any failure in the request or the parse gives null because every exception is
     * swallowed.
     */
    String fetchSessionId() {
        String session_id = null;
        // callbook query
        try {
            String query = url + "?" + URLEncoder.encode("u","UTF-8") + "=" + URLEncoder.encode(username, "UTF-8") + "&" +
                    URLEncoder.encode("p", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");
            String[] tags = {"session_id"};
            HashMap<String, String> result = parseXml(new URL(query), tags);
            session_id = result.get("session_id");
        } catch (Exception e) { }
        return session_id;
    }

    /**
     * Returns the first text found either in a listed node itself or in its direct children,
     * looking only one level down. Gives null when the list is null or holds no such text; for
     * example, an item <grid>X</grid> yields "X".
     */
    private String readText(NodeList nodeList) {
        if (nodeList != null) {
            for (int j = 0; j < nodeList.getLength(); j++) {
                if (nodeList.item(j).getNodeType() == Node.TEXT_NODE) {
                    return nodeList.item(j).getNodeValue();
                } else {
                    NodeList subnodes = nodeList.item(j).getChildNodes();
                    for (int k = 0; k < subnodes.getLength(); k++) {
                        if (subnodes.item(k).getNodeType() == Node.TEXT_NODE) {
                            return subnodes.item(k).getNodeValue();
                        }
                    }
                }
            }
        }
        return null;
    }

    HashMap<String, String> parseXml(URL query, String[] queryTags) {
        HashMap<String,String> result = new HashMap<String,String>();

        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setIgnoringElementContentWhitespace(true);
            try {
                // refuse DOCTYPE declarations so no external entities get resolved
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
            }

            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            URLConnection con = query.openConnection();
            con.connect();
            Document doc = dBuilder.parse(con.getInputStream());
            doc.getDocumentElement().normalize();

            // The error element is read before the requested tags, so it is recorded even when
            // those tags are missing.
            String tmpErr = readText(doc.getDocumentElement().getElementsByTagName("error"));

            // With explicit tags every tag gets a key, mapped to null if absent, so this path
            // never leaves the map empty.
            if (queryTags != null) {
                // We have a set of tags we want to parse
                for (String tag : queryTags) {
                    result.put(tag, readText(doc.getDocumentElement().getElementsByTagName(tag)));
                }
            } else {
                // We don't know what's there in the document, extract everything
                NodeList genericQuery = doc.getDocumentElement().getElementsByTagName("*");
                for (int i = 0; i < genericQuery.getLength(); i++) {
                    result.put(genericQuery.item(i).getNodeName(), readText((NodeList)genericQuery.item(i)));
                }
            }
            // An error reply returns null and leaves its message in error; otherwise a non-empty
            // map is returned. Any exception also ends in null.
            if (tmpErr != null) {
                error = tmpErr;
            } else if (!result.isEmpty()) {
                return result;
            }
        } catch (Exception e) {
        }
        return null;
    }

    protected HashMap<String, String> lookup(String... callsigns) {
        // callbook query and parse
        HashMap<String, String> result = null;

        // Lookups run only when the XML callbook preference is on and the username has at least
        // three characters; otherwise the result stays null. username is set in onPreExecute, so
        // this must run through execute.
        if (HamQTHWorkerFragment.getPrefs(fragment).getBoolean("callBookIsXML", false) && username.length() >= 3) {

            // The single argument "session_id" stores a new id on the fragment directly and
            // returns null, so handleResult has nothing to report. Callsign queries need a stored
            // session id and use only the first argument.
            if (callsigns.length == 1 && callsigns[0].compareTo("session_id") == 0) {
                fragment.setSessionId(fetchSessionId());
            } else if (callsigns.length >= 1 && fragment.getSessionId() != null) {
                try {
                    String query =
                            url + "?" + URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(fragment.getSessionId(), "UTF-8") + "&" +
                            URLEncoder.encode("callsign","UTF-8") + "=" + URLEncoder.encode(callsigns[0], "UTF-8") + "&" +
                            URLEncoder.encode("prg", "UTF-8") + "=" + URLEncoder.encode(HamQTHWorkerFragment.appName, "UTF-8");
                    // Only these four tags are extracted, and handleResult reads only callsign and
                    // grid.
                    String[] tags = { "callsign", "grid", "latitude", "longitude" };
                    result = parseXml(new URL(query), tags);
                } catch (Exception e) { }
            }
        }

        return result;
    }

    protected void handleResult(HashMap<String, String> result) {
        // Adopts a session id from the result when the fragment has none yet.
        if (result != null && fragment.getSessionId() == null && result.containsKey("session_id")) {
            fragment.setSessionId(result.get("session_id"));
        }

        // A callsign is reported only when no error was recorded. A grid that MaidenheadLocator
        // rejects with IllegalArgumentException leaves the info without a locator instead of
        // dropping it.
        if (result != null && result.containsKey("callsign") && error == null) {
            CallsignInfo parsedInfo = new CallsignInfo(result.get("callsign"));

            if (result.containsKey("grid") && result.get("grid") != null) {
                try {
                    parsedInfo.setLocator(new MaidenheadLocator(result.get("grid")));
                } catch (IllegalArgumentException e) {
                    parsedInfo.setLocator(null);
                }
            }

            HamQTHWorkerFragment.getListener(fragment).onResolvedCallSign(parsedInfo);
        }

        if (error != null) {
            // An expired session clears the stored id and starts a new task with "session_id";
            // that task only obtains the id and does not repeat the callsign query. "Callsign not
            // found" stays silent, and any other error is shown in a dialog after the
            // callbook_error text.
            if (error.compareTo("Session does not exist or expired") == 0) {
                error = null;
                //initiate session
                fragment.setSessionId(null);
                new HamQthLookupTask(fragment).execute("session_id");
            } else if (error.compareTo("Callsign not found") != 0) {
                try {
                    String msg = fragment.getActivity().getText(R.string.callbook_error) + ": " + error;
                    fragment.showResultDialog(msg);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    protected HashMap<String, String> doInBackground(String... callsigns) {
        return lookup(callsigns);
    }

    @Override
    protected void onPostExecute(HashMap<String, String> result) {
        handleResult(result);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so these fields are set before any query is
        // built. Missing preferences give empty strings, which fail the three-character username
        // check.
        this.username = HamQTHWorkerFragment.getPrefs(fragment).getString("callBookUsername", "");
        this.password = HamQTHWorkerFragment.getPrefs(fragment).getString("callBookPassword", "");
        this.url = fragment.getText(R.string.cb_hamqth_xml_url).toString();
    }
}
