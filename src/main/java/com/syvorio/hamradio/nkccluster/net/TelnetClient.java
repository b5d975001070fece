/*
 * Keeps one telnet session to a cluster node on a worker thread and turns the node's text lines
 * into spot and announcement rows stored through the app's content provider. Other threads drive
 * the session through commandQueue with "CONNECT:host@port", "SEND:text", "DISCONNECT" and "EXIT".
 * run() polls that queue and, while a socket is connected, reads one line per pass and hands it to
 * handleLine. handleLine answers login prompts, detects the cluster software and moves the state
 * through 1, 2, 4, 8 and 16. Each state change and each received line is posted to messageHandler,
 * so context and messageHandler must be set before run() starts.
 */
package com.syvorio.hamradio.nkccluster.net;

import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.syvorio.hamradio.nkccluster.ClusterProvider;
import com.syvorio.hamradio.nkccluster.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ClusterType;
import unnamed.SilentHandler;
import unnamed.KeepAliveTask;
import unnamed.PrefixInfo;
import unnamed.DxccResolver;
import unnamed.PrefixLookup;

/**
 * This is the main class responsible for connecting to the cluster and
 * parsing the cluster data.
 *
 * Connection states: 0 disconnected, 1 socket connected, 2 callsign sent,
 * 4 logged in, 8 waiting for the initial spots, 16 ready.
 */
public final class TelnetClient implements Runnable
{
    /**
     * Both content URIs are built in the constructor by appending "spots" and "announcements" to
     * ClusterProvider.contentUri.
     */
    private static Uri spotsUri;
    private static Uri announcementsUri;
    /**
     * The queue holds at most 10 commands; enqueueCommand blocks in put() while it is full, until
     * run() polls one out.
     */
    public final BlockingQueue<String> commandQueue = new ArrayBlockingQueue<>(10);
    /**
     * handleLine sets this from banner and prompt lines, and nothing in this class resets it on
     * disconnect, so the last detected type carries into the next connection until a new banner
     * changes it.
     */
    public static ClusterType clusterType;
    /**
     * Uptime in milliseconds when the last line arrived; it stays 0 until the first line.
     */
    public static long lastDataTime = 0L;
    public static final Handler workerHandler = new SilentHandler();
    /**
     * The instance is created eagerly, and the constructor is private, so getInstance hands out
     * only this one object.
     */
    private static TelnetClient instance = new TelnetClient();
    protected SharedPreferences prefs;
    ConnectivityManager connectivityManager;
    /**
     * Only the EXIT command sets this, and nothing clears it, so the worker loop cannot be
     * restarted on this instance.
     */
    private boolean stopped;
    private PrefixLookup prefixLookup;
    /**
     * Maps English short month names to 1 to 12 for the dates in announcement lines.
     */
    private HashMap<String, Integer> monthNumbers;
    private final Pattern spotPattern;
    private final Pattern timePattern;
    private final Pattern announcementPattern;
    private final Pattern tagPattern;
    private final Pattern clusterStatsPattern;
    private final Pattern talkPattern;
    public Handler messageHandler;
    public Context context;
    Runnable keepAliveTask;
    private Socket socket;
    private InputStream input;
    private PrintStream output;
    /**
     * These three values are reread from preferences on each CONNECT and stay null until then.
     * handleLine reads them, which works because lines are only read after connect() has opened a
     * socket.
     */
    private Integer initialSpots;
    private Boolean acceptAnnouncements;
    private String callsign;
    private int dxnetPasswordAttempts;
    /**
     * Shared with ConnectivityChangeReceiver. It is set there before a reconnect is queued, and
     * cleared here when a socket connects or a connected socket is closed.
     */
    boolean reconnecting;
    String host;
    int port;
    /**
     * Written only through setState, which also posts every change to the handler.
     */
    private int state;

    private TelnetClient()
    {
        messageHandler = null;
        context = null;
        socket = null;
        dxnetPasswordAttempts = 0;
        reconnecting = false;
        prefixLookup = null;
        // Spot header. In "DX de AAA: 14025.0 BBB cq", group 1 is "AAA", group 2 is "14025.0" and
        // group 3 is "BBB"; the frequency must have exactly one digit after the point.
        spotPattern = Pattern.compile("DX\\s+de\\s+([^:]+):?\\s+(\\d+\\.\\d)\\s+(\\S+)\\s+");
        // Group 1 is a four-digit UTC time ending in Z, and group 2 is the word after it, which
        // may be empty.
        timePattern = Pattern.compile("(\\d{4}Z)\\s+(\\S*)");
        // Announcement-style spot: frequency, callsign, a day-month name-year date and a
        // four-digit time ending in Z, each preceded by whitespace.
        announcementPattern = Pattern.compile("\\s+(\\d+\\.\\d)\\s+(\\S+)\\s+(\\d{1,2}-\\w+-\\d{4})\\s+(\\d{4})Z");
        // A <...> tag at the end of the line, trailing whitespace and the newline kept by readLine
        // allowed; group 1 is the text inside the brackets.
        tagPattern = Pattern.compile("<([^>]+)>\\s*$");
        // The node's user statistics line, used only as a sign that login succeeded.
        clusterStatsPattern = Pattern.compile("Cluster:\\s+\\d+\\s+nodes,\\s+\\d+\\s+local\\s+/\\s+\\d+\\s+total\\s+users\\s+Max\\s+users\\s+\\d+.*");
        // Talk line, such as "To ALL de AAA: hello": group 2 is "AAA" and group 3 is "hello".
        talkPattern = Pattern.compile("To (ALL|LOCAL) de ([^:]+):\\s+(.+)");
        keepAliveTask = new KeepAliveTask(this);
        monthNumbers = new HashMap<>();

        // An English locale is used so the map matches the month names the cluster sends, whatever
        // the device locale is.
        DateFormatSymbols symbols = new DateFormatSymbols(new Locale("en"));
        String[] months = symbols.getShortMonths();

        for (int i = 0; i < months.length; i++)
        {
            monthNumbers.put(months[i], i + 1);
        }

        spotsUri = Uri.withAppendedPath(ClusterProvider.contentUri,
                "spots");
        announcementsUri = Uri.withAppendedPath(ClusterProvider.contentUri,
                "announcements");
        state = 0;
        stopped = false;
    }

    /**
     * Static method to retrieve an instance of this class.
     *
     * @return the instance. Its context and messageHandler MUST be initialized.
     */
    public static TelnetClient getInstance()
    {

        return instance;
    }

    /**
     * Reads from the input stream and builds a String buffer. Filters out
     * carriage returns and bell characters.
     *
     * @param reader the socket input stream
     * @return the whole line as read from the buffer
     */
    private String readLine(InputStream reader)
    {
        // Reads one byte at a time and turns each byte into one char, so multi-byte characters are
        // not decoded.
        StringBuilder line = new StringBuilder();
        int ch;

        try
        {
            // connect() sets a 2000 ms read timeout, so read() throws after 2 s without data.
            // Control then reaches the catch, and run() gets back to its command queue at least
            // that often.
            while ((ch = reader.read()) > -1)
            {
                if (ch == '\n')
                {
                    // The returned line keeps its trailing newline; tagPattern allows for it with
                    // \s*$.
                    line = line.append("\n");
                    return line.toString();
                }
                else if (ch != '\r' && ch != 7)
                {
                    line.append((char)ch);
                }
            }
            // End of stream: the cluster closed the connection. The socket is dropped as on a
            // write failure, so run() stops reading from it.
            setState(0);
            socket.close();
            socket = null;
        }
        catch (IOException e)
        {
            // A timeout leaves the socket connected, so the state is kept. Bytes read before the
            // timeout are returned as a line, and the rest of that line comes back as a separate
            // line on the next call.
            if (!socket.isConnected())
            {
                setState(0);
            }
            if (line.length() > 0)
            {
                return line.toString();
            }
        }

        // An empty result means nothing to handle, and run() skips it.
        return "";
    }

    /**
     * Sends an arbitrary message to the handler for processing.
     *
     * @param message the object to be handled
     * @param what    the type of the object to be handled (106 for notifications)
     */
    final void postMessage(Object message, int what)
    {
        // The message code is fixed at 4, the caller's kind goes in arg1, and obj carries either a
        // string resource id or ready text.
        Message m = Message.obtain(messageHandler);

        m.what = 4;
        m.arg1 = what;
        m.obj = message;
        messageHandler.sendMessage(m);
    }

    /**
     * Handles a single line coming from the cluster. Contains pattern matching
     * code as well as response detection and timing. Forwards each line to the
     * message handler, and uses the postMessage method for other
     * notifications.
     *
     * @param line a single line as read from the cluster
     */
    private void handleLine(String line)
    {
        // Every line counts as activity, including prompts and lines that match nothing.
        lastDataTime = SystemClock.uptimeMillis();

        if (messageHandler != null)
        {
            Message m = Message.obtain(messageHandler);

            m.what = 11;
            m.obj = line;
            messageHandler.sendMessage(m);
        }

        try
        {
            // Only the first kind that matches is handled, in this order: spot, announcement,
            // talk, then prompts and login text. statsParts is consulted only in the login check.
            Matcher spotParts = spotPattern.matcher(line);
            Matcher annParts = announcementPattern.matcher(line);
            Matcher talkParts = talkPattern.matcher(line);
            Matcher statsParts = clusterStatsPattern.matcher(line);

            if (spotParts.find())
            {
                // The loop body runs at most once: it breaks when no time follows the header, or
                // after the insert.
                while (true)
                {
                    // The time is searched only in the text after the header, so digits in the
                    // frequency or callsign are not taken as the time. For "cq 1234Z AB" the
                    // comment becomes "cq".
                    Matcher timeParts = timePattern.matcher(line.substring(spotParts.end()));

                    if (!timeParts.find())
                    {
                        break;
                    }

                    // While the initial spots are awaited (8), the first parsed spot also marks
                    // the session ready (16).
                    if (getState() == 8)
                    {
                        setState(16);
                    }

                    Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                    ContentValues values = new ContentValues();

                    values.put("dx", spotParts.group(3).toString()
                            .toUpperCase().trim());
                    values.put("spotter",
                            spotParts.group(1).toString().toUpperCase().trim());
                    values.put("frequency",
                            spotParts.group(2).toString().trim());
                    values.put("comment",
                            line.substring(spotParts.end()).substring(0, timeParts.start(1))
                                    .toString().trim());

                    try
                    {
                        // Example: at 00 UTC, a spot stamped 2350Z gives 0 - 23 = -23, and the
                        // date moves back one day. A spot at 1100Z gives -11, and today's date is
                        // kept.
                        Integer hr = Integer.parseInt(timeParts.group(1).toString()
                                .substring(0, 2));
                        int curHr = utc.get(Calendar.HOUR_OF_DAY);

                        // spot time lies before midnight UTC, so it belongs to the previous day
                        if (curHr - hr <= -12)
                        {
                            utc.add(Calendar.DATE, -1);
                        }
                    }
                    catch (NumberFormatException e)
                    {
                    }

                    // The date comes from the calendar and the hour and minute from the spot text,
                    // so the result reads like "yyyy-MM-dd HHmm" with the seconds always 0.
                    values.put("date_time", String.format("%4d-%02d-%02d %2s:%2s:%02d",
                            utc.get(Calendar.YEAR), utc.get(Calendar.MONTH) + 1,
                            utc.get(Calendar.DAY_OF_MONTH),
                            timeParts.group(1).toString().substring(0, 2),
                            timeParts.group(1).toString().substring(2, 4), 00));

                    values.put("spotter_loc", timeParts.group(2).toString().trim());

                    // The lookup is null after a DISCONNECT, and a null info means no match; in
                    // either case the country id columns are left out of the row.
                    if (prefixLookup != null)
                    {
                        PrefixInfo info = prefixLookup.resolve((String) values.get("dx")).getPrefixInfo();

                        if (info != null)
                        {
                            values.put("dx_cty_id", info.recordId);
                        }

                        info = prefixLookup.resolve((String) values.get("spotter")).getPrefixInfo();
                        if (info != null)
                        {
                            values.put("spotter_cty_id", info.recordId);
                        }
                    }
                    // Announcement-style spots below go into the same spots table, and talk lines
                    // go into the announcements table.
                    context.getContentResolver().insert(spotsUri, values);
                    timeParts.reset();
                    break; // parsed line ok
                }
                spotParts.reset();
            }
            else if (annParts.find())
            {
                while (true)
                {
                    // The spotter is the <...> tag at the end of the line, and the comment is the
                    // text between the header and that tag.
                    Matcher tagParts = tagPattern.matcher(line.substring(annParts.end()));

                    if (!tagParts.find())
                    {
                        break;
                    }

                    ContentValues values = new ContentValues();
                    values.put("dx", annParts.group(2).toString().toUpperCase().trim());
                    values.put("spotter", tagParts.group(1).toString().toUpperCase().trim());
                    values.put("frequency", annParts.group(1).toString().trim());
                    values.put("comment", line.substring(annParts.end()).substring(0,
                            tagParts.start()).toString().trim());

                    // The date splits on '-' into day, month name and year; the month name goes
                    // through monthNumbers to get its number.
                    String[] timedate = annParts.group(3).toString().split("-");
                    values.put("date_time", String.format("%4d-%02d-%02d %2s:%2s:%02d",
                            Integer.parseInt(timedate[2]), monthNumbers.get(timedate[1]),
                            Integer.parseInt(timedate[0]), annParts.group(4).toString().substring(0,
                                    2), annParts.group(4).toString().substring(2, 4), 00));

                    if (prefixLookup != null)
                    {
                        PrefixInfo info = prefixLookup.resolve((String) values.get("dx")).getPrefixInfo();
                        if (info != null)
                        {
                            values.put("dx_cty_id", info.recordId);
                        }
                        info = prefixLookup.resolve((String) values.get("spotter")).getPrefixInfo();

                        if (info != null)
                        {
                            values.put("spotter_cty_id", info.recordId);
                        }
                    }
                    context.getContentResolver().insert(spotsUri, values);
                    tagParts.reset();
                    break; // parsed line ok
                }
                annParts.reset();
            }
            else if (acceptAnnouncements && talkParts.find())
            {
                // Talk lines are handled only when acceptAnnouncements is on. Any trailing <...>
                // tag is removed from the sender.
                String spotter = talkParts.group(2);
                spotter = tagPattern.matcher(spotter).replaceAll("").trim();
                // Talk lines carry no timestamp, so the row takes the current UTC time to the
                // second.
                Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                ContentValues values = new ContentValues();

                values.put("date_time", String.format("%4d-%02d-%02d %02d:%02d:%02d",
                        utc.get(Calendar.YEAR), utc.get(Calendar.MONTH) + 1,
                        utc.get(Calendar.DAY_OF_MONTH),
                        utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE),
                        utc.get(Calendar.SECOND)));
                values.put("spotter", spotter);
                values.put("message", talkParts.group(3));

                context.getContentResolver().insert(announcementsUri, values);
                talkParts.reset();
            }
            else if (!line.startsWith("login:") && !line.startsWith(
                    "Please enter your call:") && ( clusterType
                    != ClusterType.DXNET || !line.startsWith("Callsign :")
            )
                    && (clusterType != ClusterType.CLX
                    || !line.startsWith("Your callsign:")))
            {
                // The search for "assword:" covers both "Password:" and "password:". Lines that
                // are neither a callsign prompt nor a password prompt reach the login and banner
                // checks below.
                if (!line.contains("assword:")
                        && !line.startsWith("Password :"))
                {
                    // Login counts as done, before state 4, when one of these arrives: the node's
                    // "CALL de" prompt in either case, the statistics line, "Logon Ok", the CLX
                    // banner, or a "Hello" greeting. The greeting uses the callsign, or the user's
                    // first name on CC Cluster.
                    if ((state < 4
                         && (line.startsWith(callsign.toUpperCase() + " de")
                             || line.startsWith(callsign + " de")
                             || statsParts.find() || line.startsWith("Logon Ok")
                             || line.startsWith("*** connected to clx")
                             || (clusterType != ClusterType.CC_CLUSTER
                                    && line.startsWith(
                                "Hello " + callsign.toUpperCase()
                        )) || (clusterType == ClusterType.CC_CLUSTER
                                       && line.startsWith(
                        "Hello " + prefs.getString(
                                "userFirstName",
                                ""
                        ).trim()
                )))))
                    {
                        setState(4); // logged in
                        // The flag records that the last attempt logged in; commit writes it
                        // before the next step.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("lastConnSuccessful", true);
                        editor.commit();
                        // With the default "10", DX Spider gets "show/dx 10" and other types get
                        // "show/dx/10". With initialSpots 0, or while reconnecting is set, the
                        // session goes straight to ready.
                        if (!reconnecting && initialSpots > 0)
                        {
                            if (clusterType == ClusterType.DX_SPIDER)
                            {
                                send(prefs.getString("shdxCommand", "show/dx")
                                             + " " + initialSpots);
                            }
                            else
                            {
                                send(prefs.getString("shdxCommand", "show/dx")
                                             + "/" + initialSpots);
                            }
                            setState(8); // waiting for the initial spots
                        }
                        else
                        {
                            setState(16);
                        }
                    }
                    else if (state == 8
                             && (line.startsWith(callsign.toUpperCase() + " de")
                                 || line.startsWith(callsign + " de")
                                 || line.startsWith(prefs.getString(
                            "clusterNode",
                            host
                    ).toUpperCase() + ">")))
                    {
                        // The wait for the initial spots also ends when the node prompt appears:
                        // the "CALL de" prompt, or the clusterNode preference (the host by
                        // default) in upper case followed by '>'.
                        setState(16);
                    }
                    else if (state < 4 && line.startsWith(
                            "Sorry " + callsign.toUpperCase() + " you are connected to me on another port"
                    ))
                    {
                        // The node refuses a second login with this callsign, so the session is
                        // ended after the user sees the node's text.
                        postMessage(
                                context.getText(R.string.cluster_returned) + ": " + line,
                                106
                        );
                        enqueueCommand("DISCONNECT");
                    }
                    else if (line.contains("AR-Cluster node Telnet port")
                             || line.contains("AR-Cluster Telnet Server")
                             || line.contains("Running AR-Cluster"))
                    {
                        // Banner lines fix the software type, which changes how later prompts are
                        // answered. The DxNet banner also restarts the password attempt count.
                        clusterType = ClusterType.AR_CLUSTER;
                    }
                    else if (line.contains("DxNet. TELNET access"))
                    {
                        clusterType = ClusterType.DXNET;
                        dxnetPasswordAttempts = 0;
                    }
                    else if (line.contains("Running CC Cluster software version"))
                    {
                        clusterType = ClusterType.CC_CLUSTER;
                    }
                    else if (line.contains("Welcome to the clx gateway"))
                    {
                        clusterType = ClusterType.CLX;
                    }
                    else if (line.startsWith("AWZNode"))
                    {
                        clusterType = ClusterType.AWZNODE;
                    }
                    else if (line.startsWith("Cmd:") && clusterType
                                                       == ClusterType.AWZNODE)
                    {
                        // On an AWZNode, the "Cmd:" prompt is answered with "dxc".
                        send("dxc");
                    }
                    else if (line.startsWith("Sorry, try again.")
                            && clusterType == ClusterType.CLX)
                    {
                        postMessage(R.string.password_incorrect, 106);
                        enqueueCommand("DISCONNECT");
                    }
                    else if ((state < 4
                              && clusterType == ClusterType.AR_CLUSTER)
                             || (state >= 2
                            && clusterType == ClusterType.CC_CLUSTER))
                    {
                        // These registration questions are answered only before login on
                        // AR-Cluster, and from the callsign step on for CC Cluster. Each answer
                        // must have at least 2 characters after trimming; otherwise the user is
                        // told which field is missing and the session is ended.
                        if (line.startsWith("Please enter your name"))
                        {
                            if (prefs.contains("userFirstName")
                                    && prefs.getString("userFirstName", "").trim().length() >= 2)
                            {
                                send(prefs.getString("userFirstName", "").trim());
                            }
                            else
                            {
                                postMessage(
                                        String.format(context.getText(
                                                R.string.ar_cluster_mandatory_field_err
                                        ).toString(), context.getText(R.string.cluster_name)),
                                        106
                                );
                                enqueueCommand("DISCONNECT");
                            }
                        }
                        else if (line.startsWith("Please enter your QTH"))
                        {
                            if (prefs.contains("userQTH")
                                    && prefs.getString("userQTH", "").trim().length() >= 2)
                            {
                                send(prefs.getString("userQTH", "").trim());
                            }
                            else
                            {
                                postMessage(
                                        String.format(context.getText(
                                                R.string.ar_cluster_mandatory_field_err
                                        ).toString(), context.getText(R.string.cluster_qth)),
                                        106
                                );
                                enqueueCommand("DISCONNECT");
                            }
                        }
                        else if (line.startsWith("Please enter your home node"))
                        {
                            if (prefs.contains("userHomeNode")
                                    && prefs.getString("userHomeNode", "").trim().length() >= 2)
                            {
                                send(prefs.getString("userHomeNode", "").trim());
                            }
                            else
                            {
                                postMessage(
                                        String.format(context.getText(
                                                R.string.ar_cluster_mandatory_field_err
                                        ).toString(), context.getText(R.string.pref_user_home_node)),
                                        106
                                );
                                enqueueCommand("DISCONNECT");
                            }
                        }
                        else if (line.contains("Is this correct? (Y or N) >"))
                        {
                            send("Y");
                        }
                    }
                }
                else
                {
                    // password prompt; DxNet gives up after the third attempt
                    dxnetPasswordAttempts++;
                    // The count grows on every password prompt for any type, but only DxNet is cut
                    // off. The first two prompts get the password, the third disconnects, and the
                    // count goes back to 0.
                    if (clusterType == ClusterType.DXNET && dxnetPasswordAttempts == 3)
                    {
                        postMessage(R.string.password_incorrect, 106);
                        enqueueCommand("DISCONNECT");
                        dxnetPasswordAttempts = 0;
                    }
                    else
                    {
                        // With no saved password, an empty line is sent.
                        send(prefs.getString("userPassword", ""));
                    }
                }
            }
            else
            {
                // A callsign prompt was recognised ("login:", "Please enter your call:", or the
                // DxNet or CLX form), so the userName preference is sent and the state becomes 2.
                send(prefs.getString("userName", "P1RATE").trim());
                setState(2); // callsign sent
                // A bare "login:" prompt marks DX Spider unless the banner already identified CC
                // Cluster or AR-Cluster.
                if (line.startsWith("login:") && clusterType
                                               != ClusterType.CC_CLUSTER
                        && clusterType != ClusterType.AR_CLUSTER)
                {
                    clusterType = ClusterType.DX_SPIDER;
                }
            }
        }
        catch (IllegalStateException e)
        {
        }
    }

    /**
     * Establishes a telnet connection to the parameter of format
     * [host]@[port].
     *
     * @param params host and port info; see format above
     */
    private void connect(String params)
    {
        // The lookup is rebuilt on each CONNECT from the cbMode preference, and DISCONNECT sets it
        // back to null.
        if (prefs.getBoolean("cbMode", false))
        {
            prefixLookup = new DxccResolver(context);
        }
        else
        {
            prefixLookup = new PrefixLookup(context);
        }

        // "name@7300" gives host "name" and port 7300. A missing or non-numeric port becomes 0 and
        // fails the range check below, so connect() returns without a message or state change.
        String[] parts = params.split("@");

        host = parts[0];

        try
        {
            port = Integer.parseInt(parts[1]);
        }
        catch (Exception e)
        {
            port = 0;
        }

        if ((host.length() < 3) || (port < 1) || (port > 65535))
        {
            return;
        }

        // The keep-alive task is posted on every CONNECT that passes the checks above, before the
        // network check, so it is queued even when no socket is opened.
        workerHandler.post(keepAliveTask);

        try
        {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected())
            {
                setState(0);
                postMessage(R.string.no_network_available,
                        106
                );

                return;
            }
        }
        catch (Exception e)
        {
        }

        try
        {
            // An existing connected socket is kept, and the command then does nothing more. That
            // is why reconnects queue a DISCONNECT first.
            if ((socket == null) || !socket.isConnected())
            {
                socket = new Socket();
                socket.setSoLinger(false, 0);
                // The connection attempt gives up after 3000 ms and throws, which reaches the
                // generic catch and reports a failed connection.
                socket.connect(new InetSocketAddress(host, port),
                               3000
                );
                if (socket.isConnected())
                {
                    socket.setSoTimeout(2000);
                    // With autoflush on, the "\r\n" that send() appends makes each command go out
                    // at once.
                    output = new PrintStream(socket.getOutputStream(), true);
                    input = socket.getInputStream();
                    setState(1);
                    // A successful connect clears any pending reconnect, so the receiver may queue
                    // another later.
                    reconnecting = false;
                }
                else
                {
                    setState(0);
                    postMessage(R.string.conn_failed,
                            106
                    );
                }
            }
        }
        catch (UnknownHostException e)
        {
            // The user's message includes the host name that could not be resolved.
            setState(0);
            reportError(String.format(
                    context.getText(R.string.host_unknown).toString(), host)
            );
        }
        catch (Exception e)
        {
            setState(0);
            postMessage(R.string.conn_failed,
                    106
            );
        }
    }

    /**
     * Sends a command to the cluster.
     *
     * @param command the command string
     */
    private void send(String command)
    {
        // Commands are dropped while no connection has created an output stream.
        if (output != null)
        {
            output.print(command + "\r\n");

            // PrintStream does not throw on write errors, so checkError is how a broken socket is
            // found. The socket is then dropped, so run() stops reading from it.
            if (output.checkError())
            {
                setState(0);
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                }
                finally
                {
                    socket = null;
                }
            }
        }
    }

    /**
     * Homebrew method of serializing the commands to the worker thread.
     *
     * @param command the command string
     */
    final void enqueueCommand(String command)
    {
        // put() waits while 10 commands are queued; if the waiting thread is interrupted, the
        // command is dropped.
        try
        {
            commandQueue.put(command);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Sends a notification to the handler for processing.
     *
     * @param errorText the error string
     */
    private void reportError(String errorText)
    {
        postMessage(errorText, 106);
    }

    /**
     * Sets the connection state.
     *
     * @param state connection state, see class description
     */
    public synchronized void setState(int state)
    {
        // Each call posts the state, even when it is unchanged, so messageHandler must be set
        // before any state change.
        this.state = state;

        Message m = Message.obtain(messageHandler);

        m.what = 13;
        m.arg1 = state;
        messageHandler.sendMessage(m);
    }

    /**
     * Returns current connection state, see class description.
     *
     * @return the current state
     */
    public synchronized int getState()
    {
        return state;
    }

    /**
     * Main worker loop. Manages both the telnet connection and the
     * internal command queue.
     */
    @Override
    public void run()
    {
        // prefs and connectivityManager are first assigned here, so connect() and the receiver
        // depend on run() having started.
        prefs = context.getSharedPreferences(
                "NKCCluster.prefs",
                Context.MODE_PRIVATE
        );
        connectivityManager =
                (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE
                );
        // A new receiver is registered on every call to run(), and unregistered when it ends.
        ConnectivityChangeReceiver receiver = new ConnectivityChangeReceiver(this);
        context.registerReceiver(
                receiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        );

        String command;
        String [] tokens;

        while (!stopped)
        {
            try
            {
                // The poll waits only 10 ms, but a connected pass also blocks in readLine for up
                // to 2 s, so a queued command can wait that long.
                command = commandQueue.poll(
                        10L,
                        TimeUnit.MILLISECONDS);

                if (command != null)
                {
                    // Split at the first ':' only. "SEND:sh/dx" sends "sh/dx", an argument that
                    // itself contains ':' is sent whole, and "SEND" alone sends an empty line.
                    tokens = command.split(":", 2);
                    // EXIT ends the loop at once; commands still in the queue are never run.
                    if (tokens[0].equals("EXIT"))
                    {
                        stopped = true;
                        context.unregisterReceiver(receiver);

                        return;
                    }

                    if (tokens[0].equals("CONNECT"))
                    {
                        // The settings are reread on each CONNECT, so preference changes take
                        // effect on the next connection.
                        callsign = prefs.getString("userName", "P1RATE").trim();
                        acceptAnnouncements = prefs.getBoolean(
                                "acceptAnnouncements",
                                true
                        );
                        try
                        {
                            // A non-numeric initialSpots setting becomes 0, and then no initial
                            // spots are requested after login.
                            initialSpots = Integer.parseInt(
                                    prefs.getString(
                                            "initialSpots",
                                            "10"
                                    ));
                        }
                        catch (NumberFormatException e)
                        {
                            initialSpots = 0;
                        }

                        connect(tokens[1]);
                    }
                    else
                    {
                        if (tokens[0].equals("SEND"))
                        {
                            if (tokens.length == 2)
                            {
                                send(tokens[1]);
                            }
                            else
                            {
                                send("");
                            }
                        }
                        else if (tokens[0].equals("DISCONNECT"))
                        {
                            // "bye" is sent and the streams closed only for a connected socket.
                            // The lookup, the socket and state 0 are reset in every case, and the
                            // state change is posted even when the session was already down.
                            if ((socket != null) && socket.isConnected())
                            {
                                send("bye");
                                output.close();
                                input.close();
                                socket.close();
                                reconnecting = false;
                            }
                            prefixLookup = null;
                            socket = null;
                            setState(0);
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }

            // After each command check, one line is read when a connected socket exists.
            if ((socket != null))
            {

                if (socket.isConnected())
                {
                    try
                    {
                        String line = readLine(input);

                        if ((line != null) && (line.length() > 0))
                        {
                            handleLine(line);
                        }
                    }
                    catch (Exception e)
                    {
                    }

                    // Skips the reset below while the socket stays connected.
                    continue;
                }

                // A socket that never connected stays non-null, so the state is forced to 0 on the
                // first pass that finds it.
                if (state > 0)
                {
                    setState(0);
                }
            }
        }
    }
}
