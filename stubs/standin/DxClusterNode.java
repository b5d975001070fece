/*
 * Stand-in for a DX cluster node: a small telnet server on localhost (127.0.0.1 only), used by
 * the README's start command and by the tests, in place of a real DX Spider node on the internet.
 *
 * It does a node's real work for the app's TelnetClient: a "login: " prompt, a greeting that the
 * client recognises as a successful login, a prompt line after every command, "sh/dx N" answered
 * from the spots it holds, a user's "DX freq call comment" stored and sent to every connected user
 * as a "DX de" line, announcements sent as "To ALL de" lines, and "bye". Its spots come only from
 * its users or from the spots file given at its start (one "DX de" line per line); it has no
 * canned spots.
 *
 * Plain Java 17, no dependencies. Run it with
 *   java standin.DxClusterNode [port [spotsFile [nodeCall]]]
 * (port 0 picks any free port; the chosen one is printed as "DxClusterNode listening on <port>"),
 * or in-process with DxClusterNode.start(port, spotsFile) and getPort() / stop().
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DxClusterNode implements AutoCloseable
{
    /** The usual DX cluster telnet port. */
    public static final int DEFAULT_PORT = 7300;
    /** The node's own callsign, as it appears in the greeting and the prompt. */
    public static final String DEFAULT_NODE_CALL = "N0CALL-2";

    /** Spots kept at most; the oldest go first. */
    private static final int MAX_SPOTS = 10000;
    /** Spots sent by "sh/dx" without a count, as DX Spider does. */
    private static final int DEFAULT_SHOW_COUNT = 10;
    /** Lines waiting for one user at most; a user that stops reading is dropped. */
    private static final int OUTBOX_LIMIT = 20000;
    /** Longest input line kept, in characters. */
    private static final int MAX_LINE = 1024;
    /** Time a new connection has to give its callsign. */
    private static final int LOGIN_TIMEOUT_MS = 120_000;
    /** Comment width of the "DX de" and "sh/dx" lines. */
    private static final int COMMENT_WIDTH = 30;

    private static final String[] MONTHS = {
        "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };

    /** A "DX de" line of a spots file: spotter, frequency, DX call, comment, HHMM, locator. */
    private static final Pattern FILE_SPOT = Pattern.compile(
            "^DX\\s+de\\s+([^:\\s]+):?\\s+(\\d+(?:\\.\\d+)?)\\s+(\\S+)\\s*(.*?)\\s*"
            + "(\\d{4})Z(?:\\s+[A-Ra-r]{2}\\d{2}(?:[A-Xa-x]{2})?)?\\s*$");
    private static final Pattern SHOW_DX = Pattern.compile(
            "^(?:sh|show)/dx(?:/(\\d+))?(?:\\s+(.*))?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern DX = Pattern.compile(
            "^dx(?:\\s+(.*))?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern DX_ARGS = Pattern.compile("^(\\S+)\\s+(\\S+)\\s*(.*)$");
    private static final Pattern ANNOUNCE = Pattern.compile(
            "^(?:ann|announce)(/full|/all|/local)?(?:\\s+(.*))?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYE = Pattern.compile("^(?:bye|quit)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FREQUENCY = Pattern.compile("^\\d+(?:\\.\\d+)?$");
    private static final Pattern CALL = Pattern.compile("^[A-Z0-9]+(?:/[A-Z0-9]+)*$");
    private static final Pattern LOGIN_CALL = Pattern.compile("^[A-Z0-9]+(?:/[A-Z0-9]+)*(?:-\\d{1,2})?$");

    /** Marks the end of a user's output: the writer closes the connection when it gets here. */
    private static final String CLOSE = new String("<close>");

    /** One spot as the node holds it. */
    private record Spot(String spotter, double frequency, String dx, String comment, ZonedDateTime time)
    {
    }

    private final ServerSocket server;
    private final String nodeCall;
    private final long startMillis = System.currentTimeMillis();
    /** Oldest first; guarded by itself. */
    private final List<Spot> spots = new ArrayList<>();
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicInteger sessionNumbers = new AtomicInteger();
    private final Thread acceptor;
    private volatile boolean stopped;
    private int maxUsers;

    private DxClusterNode(ServerSocket server, String nodeCall, List<Spot> initialSpots)
    {
        this.server = server;
        this.nodeCall = nodeCall;
        this.spots.addAll(initialSpots);
        trimSpots();
        this.acceptor = new Thread(this::acceptLoop, "DxClusterNode-accept-" + server.getLocalPort());
        this.acceptor.setDaemon(true);
    }

    // ------------------------------------------------------------------ public API

    /**
     * Starts a node on 127.0.0.1.
     *
     * @param port      the port to listen on; 0 picks any free port (see {@link #getPort()})
     * @param spotsFile a file of "DX de" lines loaded at start, oldest first; null for none
     * @return the running node
     * @throws IOException when the file cannot be read or the port cannot be bound
     */
    public static DxClusterNode start(int port, Path spotsFile) throws IOException
    {
        return start(port, spotsFile, DEFAULT_NODE_CALL);
    }

    /**
     * Starts a node on 127.0.0.1 with the given node callsign.
     *
     * @param port      the port to listen on; 0 picks any free port
     * @param spotsFile a file of "DX de" lines loaded at start, oldest first; null for none
     * @param nodeCall  the node's own callsign, shown in the greeting and the prompt
     * @return the running node
     * @throws IOException when the file cannot be read or the port cannot be bound
     */
    public static DxClusterNode start(int port, Path spotsFile, String nodeCall) throws IOException
    {
        if (port < 0 || port > 65535)
        {
            throw new IllegalArgumentException("port out of range: " + port);
        }
        String call = nodeCall == null ? "" : nodeCall.trim().toUpperCase(Locale.ROOT);
        if (!LOGIN_CALL.matcher(call).matches())
        {
            throw new IllegalArgumentException("not a node callsign: " + nodeCall);
        }
        List<Spot> loaded = spotsFile == null ? List.of() : loadSpots(spotsFile);

        ServerSocket server = new ServerSocket();
        try
        {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 50);
        }
        catch (IOException e)
        {
            server.close();
            throw e;
        }
        DxClusterNode node = new DxClusterNode(server, call, loaded);
        node.acceptor.start();
        return node;
    }

    /** @return the port the node listens on (the chosen one when started with port 0) */
    public int getPort()
    {
        return server.getLocalPort();
    }

    /** @return the node's own callsign */
    public String getNodeCall()
    {
        return nodeCall;
    }

    /** @return how many spots the node holds */
    public int getSpotCount()
    {
        synchronized (spots)
        {
            return spots.size();
        }
    }

    /** Stops listening and closes every connection. Safe to call more than once. */
    public void stop()
    {
        stopped = true;
        closeQuietly(server);
        for (Session s : sessions)
        {
            s.closeNow();
        }
        sessions.clear();
        if (Thread.currentThread() != acceptor)
        {
            try
            {
                acceptor.join(2000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void close()
    {
        stop();
    }

    /**
     * Command line: {@code [port [spotsFile [nodeCall]]]}; port defaults to 7300, 0 picks any free
     * port. Prints "DxClusterNode listening on <port>" and runs until the process is ended.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length > 3 || (args.length > 0 && (args[0].equals("-h") || args[0].equals("--help"))))
        {
            System.err.println("usage: java standin.DxClusterNode [port [spotsFile [nodeCall]]]");
            System.exit(2);
        }
        int port = DEFAULT_PORT;
        Path file = null;
        String call = DEFAULT_NODE_CALL;
        try
        {
            if (args.length > 0)
            {
                port = Integer.parseInt(args[0].trim());
            }
        }
        catch (NumberFormatException e)
        {
            System.err.println("DxClusterNode: not a port: " + args[0]);
            System.exit(2);
        }
        if (args.length > 1 && !args[1].isBlank())
        {
            file = Path.of(args[1]);
        }
        if (args.length > 2 && !args[2].isBlank())
        {
            call = args[2];
        }

        DxClusterNode node;
        try
        {
            node = start(port, file, call);
        }
        catch (IOException | IllegalArgumentException e)
        {
            System.err.println("DxClusterNode: " + e);
            System.exit(1);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(node::stop, "DxClusterNode-shutdown"));
        System.out.println("DxClusterNode listening on " + node.getPort());
        System.out.flush();
        node.acceptor.join();
    }

    // ------------------------------------------------------------------ spots

    /** Reads a spots file: one "DX de" line per line; blank lines and lines starting with # are skipped. */
    private static List<Spot> loadSpots(Path file) throws IOException
    {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF"))
        {
            text = text.substring(1);
        }
        ZonedDateTime now = nowUtc();
        List<Spot> result = new ArrayList<>();
        String[] lines = text.split("\\R");
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("#"))
            {
                continue;
            }
            Matcher m = FILE_SPOT.matcher(line);
            int hh = -1;
            int mm = -1;
            if (m.matches())
            {
                hh = Integer.parseInt(m.group(5).substring(0, 2));
                mm = Integer.parseInt(m.group(5).substring(2, 4));
            }
            if (hh < 0 || hh > 23 || mm > 59)
            {
                System.err.println("DxClusterNode: " + file + ":" + (i + 1) + ": not a DX de line, skipped");
                continue;
            }
            double frequency = Double.parseDouble(m.group(2));
            String dx = m.group(3).toUpperCase(Locale.ROOT);
            if (frequency <= 0)
            {
                System.err.println("DxClusterNode: " + file + ":" + (i + 1) + ": bad frequency, skipped");
                continue;
            }
            // The line holds the time of day only: today in UTC, or yesterday when that lies ahead.
            ZonedDateTime time = now.withHour(hh).withMinute(mm);
            if (time.isAfter(now))
            {
                time = time.minusDays(1);
            }
            result.add(new Spot(m.group(1).toUpperCase(Locale.ROOT), frequency, dx,
                    clean(m.group(4)).trim(), time));
        }
        return result;
    }

    private void addSpot(Spot spot)
    {
        synchronized (spots)
        {
            spots.add(spot);
            trimSpots();
        }
    }

    private void trimSpots()
    {
        synchronized (spots)
        {
            if (spots.size() > MAX_SPOTS)
            {
                spots.subList(0, spots.size() - MAX_SPOTS).clear();
            }
        }
    }

    /** The newest spots first, at most count of them, those whose DX call starts with prefix when given. */
    private List<Spot> newestSpots(int count, String prefix)
    {
        List<Spot> result = new ArrayList<>();
        synchronized (spots)
        {
            for (int i = spots.size() - 1; i >= 0 && result.size() < count; i--)
            {
                Spot s = spots.get(i);
                if (prefix == null || s.dx().startsWith(prefix))
                {
                    result.add(s);
                }
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ line formats

    /**
     * The spot as a node sends it to its users, in the classic 75-column layout:
     * "DX de SPOTTER:" with the frequency ending in column 24, two blanks, the DX call in 12
     * columns, the comment in 30 and the time as HHMMZ, e.g.
     * {@code DX de G0XYZ:     14025.0  DL1ABC       cq test                        1234Z}.
     */
    static String dxDeLine(String spotter, double frequency, String dx, String comment, ZonedDateTime time)
    {
        String head = "DX de " + spotter + ":";
        String freq = String.format(Locale.ROOT, "%.1f", frequency);
        StringBuilder b = new StringBuilder(80);
        b.append(head).append(" ".repeat(Math.max(1, 24 - head.length() - freq.length()))).append(freq);
        b.append("  ").append(padRight(dx, 12)).append(' ');
        b.append(padRight(truncate(comment, COMMENT_WIDTH), COMMENT_WIDTH)).append(' ');
        b.append(hhmm(time)).append('Z');
        return b.toString();
    }

    /**
     * The spot as DX Spider lists it in answer to sh/dx: frequency, DX call, date, time, comment
     * and the spotter in angle brackets, e.g.
     * {@code   14025.0  DL1ABC      16-Dec-2026 1234Z cq test                        <G0XYZ>}.
     */
    static String showDxLine(Spot s)
    {
        return String.format(Locale.ROOT, " %8.1f  %-11s %11s %sZ %-" + COMMENT_WIDTH + "s <%s>",
                s.frequency(), s.dx(), date(s.time()), hhmm(s.time()),
                truncate(s.comment(), COMMENT_WIDTH), s.spotter());
    }

    /** DX Spider's prompt line, e.g. {@code G0XYZ de N0CALL-2 16-Dec-2026 1234Z dxspider >}. */
    private String prompt(String call)
    {
        ZonedDateTime now = nowUtc();
        return call + " de " + nodeCall + " " + date(now) + " " + hhmm(now) + "Z dxspider >";
    }

    private static String date(ZonedDateTime t)
    {
        return t.getDayOfMonth() + "-" + MONTHS[t.getMonthValue() - 1] + "-" + t.getYear();
    }

    private static String hhmm(ZonedDateTime t)
    {
        return String.format(Locale.ROOT, "%02d%02d", t.getHour(), t.getMinute());
    }

    private static ZonedDateTime nowUtc()
    {
        return ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES);
    }

    private static String padRight(String s, int width)
    {
        return s.length() >= width ? s : s + " ".repeat(width - s.length());
    }

    private static String truncate(String s, int width)
    {
        return s.length() <= width ? s : s.substring(0, width);
    }

    /** Drops control characters and folds runs of blanks into one. */
    private static String clean(String s)
    {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            b.append(c < ' ' || c == 127 ? ' ' : c);
        }
        return b.toString().replaceAll(" {2,}", " ");
    }

    // ------------------------------------------------------------------ connections

    private void acceptLoop()
    {
        while (!stopped)
        {
            Socket socket;
            try
            {
                socket = server.accept();
            }
            catch (IOException e)
            {
                if (stopped || server.isClosed())
                {
                    return;
                }
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ie)
                {
                    return;
                }
                continue;
            }
            Session session = new Session(socket, sessionNumbers.incrementAndGet());
            sessions.add(session);
            if (stopped)
            {
                session.closeNow();
                return;
            }
            session.startThreads();
        }
    }

    /** Sends a line to every user that has logged in. */
    private void broadcast(String line)
    {
        // Only this node's own users get the line; a DX Spider node also passes spots and
        // announcements on to the nodes linked to it.
        for (Session s : sessions)
        {
            if (s.online)
            {
                s.send(line);
            }
        }
    }

    private int onlineUsers()
    {
        int n = 0;
        for (Session s : sessions)
        {
            if (s.online)
            {
                n++;
            }
        }
        return n;
    }

    private String statsLine()
    {
        int users = onlineUsers();
        int max;
        synchronized (this)
        {
            maxUsers = Math.max(maxUsers, users);
            max = maxUsers;
        }
        long minutes = (System.currentTimeMillis() - startMillis) / 60000;
        // There are no linked nodes, so the node count is always 1 and the local and total user
        // counts are the same number. A linked DX Spider node counts the users of the whole
        // network.
        return String.format(Locale.ROOT,
                "Cluster: 1 nodes, %d local / %d total users  Max users %d  Uptime %d %02d:%02d",
                users, users, max, minutes / 1440, (minutes / 60) % 24, minutes % 60);
    }

    private static void closeQuietly(Closeable c)
    {
        try
        {
            if (c != null)
            {
                c.close();
            }
        }
        catch (IOException e)
        {
            // nothing to do
        }
    }

    /** One user's connection: a reader thread that runs the session and a writer thread for its output. */
    private final class Session implements Runnable
    {
        private final Socket socket;
        private final int number;
        private final BlockingQueue<String> outbox = new LinkedBlockingQueue<>(OUTBOX_LIMIT);
        private Thread writer;
        private volatile String call;
        /** Logged in and greeted: receives the "DX de" and "To ALL de" lines. */
        private volatile boolean online;

        Session(Socket socket, int number)
        {
            this.socket = socket;
            this.number = number;
        }

        void startThreads()
        {
            writer = new Thread(this::writeLoop, "DxClusterNode-write-" + number);
            writer.setDaemon(true);
            writer.start();
            Thread reader = new Thread(this, "DxClusterNode-session-" + number);
            reader.setDaemon(true);
            reader.start();
        }

        @Override
        public void run()
        {
            boolean flushAndClose = false;
            try
            {
                socket.setTcpNoDelay(true);
                socket.setSoTimeout(LOGIN_TIMEOUT_MS);
                InputStream in = new BufferedInputStream(socket.getInputStream());

                String login = null;
                for (int tries = 0; tries < 5 && login == null && !stopped; tries++)
                {
                    // DX Spider's prompt: no line end; the client takes it after its read timeout.
                    sendRaw("login: ");
                    String line = readLine(in);
                    if (line == null)
                    {
                        return;
                    }
                    line = line.trim().toUpperCase(Locale.ROOT);
                    if (line.isEmpty())
                    {
                        continue;
                    }
                    if (!LOGIN_CALL.matcher(line).matches() || !line.matches(".*[A-Z].*")
                            || !line.matches(".*[0-9].*") || line.length() > 16)
                    {
                        send("Sorry, " + line + " is an invalid callsign");
                        flushAndClose = true;
                        return;
                    }
                    login = line;
                }
                if (login == null)
                {
                    flushAndClose = true;
                    return;
                }
                socket.setSoTimeout(0);
                call = login;

                // The greeting: "Hello CALL" marks the login for the client, the "Cluster:" line
                // is the statistics line and the prompt ends it.
                // Queued as one piece, so no other user's line lands inside it.
                online = true;
                sendRaw("Hello " + call + ", this is " + nodeCall + ", a DX cluster node stand-in on localhost\r\n"
                        + "Commands: sh/dx [n], DX <freq kHz> <call> <comment>, announce <text>, bye\r\n"
                        + statsLine() + "\r\n"
                        + prompt(call) + "\r\n");

                while (!stopped)
                {
                    String line = readLine(in);
                    if (line == null)
                    {
                        return;
                    }
                    if (!handle(line.trim()))
                    {
                        flushAndClose = true;
                        return;
                    }
                }
            }
            catch (IOException e)
            {
                // connection lost or login timed out
            }
            finally
            {
                online = false;
                if (flushAndClose && !stopped)
                {
                    finish();
                }
                else
                {
                    closeNow();
                }
            }
        }

        /** Runs one command; false ends the session. */
        private boolean handle(String line)
        {
            line = clean(line).trim();
            if (line.isEmpty())
            {
                // the client's keep-alive: an empty line, answered by the prompt
                send(prompt(call));
                return true;
            }

            Matcher m;
            if (BYE.matcher(line).matches())
            {
                send("73 " + call + ", goodbye from " + nodeCall);
                return false;
            }
            else if ((m = SHOW_DX.matcher(line)).matches())
            {
                showDx(m.group(1), m.group(2));
            }
            else if ((m = DX.matcher(line)).matches())
            {
                spot(m.group(1));
            }
            else if ((m = ANNOUNCE.matcher(line)).matches())
            {
                announce(m.group(1), m.group(2));
            }
            else
            {
                String word = line.split("\\s+", 2)[0];
                send("Sorry, command '" + word + "' is unknown");
            }
            send(prompt(call));
            return true;
        }

        /** sh/dx [n] [prefix], sh/dx/n: the newest spots first. */
        private void showDx(String slashCount, String args)
        {
            int count = DEFAULT_SHOW_COUNT;
            String prefix = null;
            if (slashCount != null)
            {
                count = parseCount(slashCount);
            }
            if (args != null)
            {
                for (String word : args.trim().split("\\s+"))
                {
                    if (word.isEmpty())
                    {
                        continue;
                    }
                    if (word.matches("\\d+"))
                    {
                        count = parseCount(word);
                    }
                    else
                    {
                        prefix = word.toUpperCase(Locale.ROOT).replace("*", "");
                    }
                }
            }
            for (Spot s : newestSpots(count, prefix == null || prefix.isEmpty() ? null : prefix))
            {
                send(showDxLine(s));
            }
        }

        private int parseCount(String digits)
        {
            try
            {
                return Math.max(1, Math.min(MAX_SPOTS, Integer.parseInt(digits)));
            }
            catch (NumberFormatException e)
            {
                return MAX_SPOTS;
            }
        }

        /** DX freq call comment (or DX call freq comment): stored and sent to every user. */
        private void spot(String args)
        {
            Matcher a = args == null ? null : DX_ARGS.matcher(args.trim());
            if (a == null || !a.matches())
            {
                send("Sorry, usage: DX <freq kHz> <callsign> [comment]");
                return;
            }
            String first = a.group(1);
            String second = a.group(2);
            String freqText;
            String dx;
            if (FREQUENCY.matcher(first).matches())
            {
                freqText = first;
                dx = second;
            }
            else if (FREQUENCY.matcher(second).matches())
            {
                freqText = second;
                dx = first;
            }
            else
            {
                send("Sorry, usage: DX <freq kHz> <callsign> [comment]");
                return;
            }
            dx = dx.toUpperCase(Locale.ROOT);
            double frequency = Double.parseDouble(freqText);
            if (frequency <= 0 || frequency >= 1e9)
            {
                send("Sorry, " + freqText + " is not a frequency in kHz");
                return;
            }
            if (!CALL.matcher(dx).matches() || dx.length() < 3 || !dx.matches(".*[0-9].*")
                    || !dx.matches(".*[A-Z].*"))
            {
                send("Sorry, " + dx + " is not a callsign");
                return;
            }
            Spot s = new Spot(call, frequency, dx, a.group(3).trim(), nowUtc());
            // DX Spider drops a spot that repeats a recent one; this node stores and broadcasts
            // every spot, repeats included.
            addSpot(s);
            broadcast(dxDeLine(s.spotter(), s.frequency(), s.dx(), s.comment(), s.time()));
        }

        /** announce text, ann/full text, announce full text: "To ALL de"; ann/local text: "To LOCAL de". */
        private void announce(String variant, String text)
        {
            String to = "/local".equalsIgnoreCase(variant) ? "LOCAL" : "ALL";
            String message = text == null ? "" : text.trim();
            if (variant == null && message.toLowerCase(Locale.ROOT).startsWith("full "))
            {
                message = message.substring(5).trim();
            }
            if (message.isEmpty())
            {
                send("Sorry, usage: announce <text>");
                return;
            }
            broadcast("To " + to + " de " + call + ": " + message);
        }

        /**
         * One input line as ISO-8859-1 text without its line end; telnet option negotiation is
         * skipped, backspace removes a character. Null at the end of the stream.
         */
        private String readLine(InputStream in) throws IOException
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            boolean any = false;
            int ch;
            while ((ch = in.read()) >= 0)
            {
                any = true;
                if (ch == '\n')
                {
                    break;
                }
                if (ch == 255)
                {
                    int cmd = in.read();
                    if (cmd == 255)
                    {
                        append(b, 255);
                    }
                    else if (cmd >= 251 && cmd <= 254)
                    {
                        in.read(); // the option byte of WILL / WONT / DO / DONT
                    }
                    else if (cmd == 250)
                    {
                        // subnegotiation: skip to IAC SE
                        int prev = -1;
                        int c;
                        while ((c = in.read()) >= 0 && !(prev == 255 && c == 240))
                        {
                            prev = c;
                        }
                    }
                    continue;
                }
                if (ch == 8 || ch == 127)
                {
                    byte[] sofar = b.toByteArray();
                    b.reset();
                    if (sofar.length > 0)
                    {
                        b.write(sofar, 0, sofar.length - 1);
                    }
                    continue;
                }
                if (ch == '\r' || ch == 0)
                {
                    continue;
                }
                append(b, ch);
            }
            if (!any)
            {
                return null;
            }
            return b.toString(StandardCharsets.ISO_8859_1);
        }

        private void append(ByteArrayOutputStream b, int ch)
        {
            if (b.size() < MAX_LINE)
            {
                b.write(ch);
            }
        }

        /** Queues a line, ended by CR LF as telnet wants. */
        void send(String line)
        {
            sendRaw(line + "\r\n");
        }

        void sendRaw(String text)
        {
            if (!outbox.offer(text))
            {
                // a user that stopped reading
                closeNow();
            }
        }

        /** Closes after what is queued has been written. */
        void finish()
        {
            if (!outbox.offer(CLOSE))
            {
                closeNow();
            }
        }

        void closeNow()
        {
            online = false;
            sessions.remove(this);
            closeQuietly(socket);
            if (writer != null)
            {
                writer.interrupt();
            }
        }

        private void writeLoop()
        {
            try
            {
                OutputStream out = new BufferedOutputStream(socket.getOutputStream());
                while (true)
                {
                    String text = outbox.take();
                    if (text == CLOSE)
                    {
                        out.flush();
                        break;
                    }
                    out.write(text.getBytes(StandardCharsets.ISO_8859_1));
                    if (outbox.isEmpty())
                    {
                        out.flush();
                    }
                }
            }
            catch (IOException | InterruptedException e)
            {
                // connection closed
            }
            finally
            {
                online = false;
                sessions.remove(this);
                closeQuietly(socket);
            }
        }
    }
}
