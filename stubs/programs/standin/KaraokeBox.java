// Stand-in for the karaoke box device: announces itself on 224.2.72.251:2502, answers the remote's
// line protocol on TCP 1989 and serves datas.zip, all from its own state and its data folder
// (catalogue/, USB/, HDD/, updates.txt, version.txt); never canned lines.
// Run: java stubs/programs/standin/KaraokeBox.java <data folder> <name> <password> [--address A] [--legacy]
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class KaraokeBox {

    public static final String GROUP = "224.2.72.251";
    public static final int ANNOUNCE_PORT = 2502, PORT = 1989;
    private static final String KEEP_ALIVE = "!!!!123", END = "$$$";

    /** One line of updates.txt: {@code <id>|<name>|<value>}. */
    private static class Update {
        int id;
        String name, value;
        boolean ticked, downloading;
    }

    /** One connected phone. */
    private class Session {
        final Socket socket;
        final PrintWriter out;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            out = new PrintWriter(socket.getOutputStream(), false, StandardCharsets.UTF_8);
        }

        synchronized void send(String line) {
            out.print(line + "\n");
            out.flush();
        }

        void close() {
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private final File dataDir;
    private final String name, password, address, pairing;
    private final boolean legacy;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final List<String> queue = new ArrayList<>();
    private final List<Update> updates = new ArrayList<>();
    private final Set<String> locked = new HashSet<>();
    private boolean playing, lipOpen, updateMode;
    private int volume = 50, pitch, version;
    /** Folder being browsed; null is the root that lists USB and HDD. */
    private File folder;
    private volatile boolean running;
    private ServerSocket server, zipServer;
    private MulticastSocket announcer;
    private Thread acceptor;

    public KaraokeBox(File dataDir, String name, String password, String address, boolean legacy) {
        this.dataDir = dataDir;
        this.name = name;
        this.password = password;
        this.address = address == null ? "127.0.0.1" : address;
        this.legacy = legacy;
        // A lasting per-box pairing value, as a device keeps across restarts.
        this.pairing = String.format("%06d", Math.floorMod(name.hashCode(), 1000000));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: KaraokeBox <data folder> <name> <password> [--address A] [--legacy]");
            System.exit(2);
        }
        String address = "127.0.0.1";
        boolean legacy = false;
        for (int i = 3; i < args.length; i++) {
            if (args[i].equals("--address")) address = args[++i];
            else if (args[i].equals("--legacy")) legacy = true;
        }
        KaraokeBox box = new KaraokeBox(new File(args[0]), args[1], args[2], address, legacy);
        box.start();
        System.out.println("KaraokeBox " + args[1] + " listening on " + address + ":" + PORT
                + " (catalogue version " + box.version + ", pairing " + box.pairing + ")");
        Thread.currentThread().join();
    }

    /** Reads the data folder, binds TCP 1989 on the address and starts announcing. */
    public synchronized void start() throws IOException {
        version = Integer.parseInt(read(new File(dataDir, "version.txt")).trim());
        Matcher m = Pattern.compile("\"([^\"]*)\"").matcher(read(new File(dataDir, "catalogue/list_lock_songs.dat")));
        while (m.find()) locked.add(m.group(1));
        for (String line : read(new File(dataDir, "updates.txt")).split("\n")) {
            String[] p = line.trim().split("\\|");
            if (p.length < 3) continue;
            Update u = new Update();
            u.id = Integer.parseInt(p[0]);
            u.name = p[1];
            u.value = p[2];
            updates.add(u);
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, PORT));
        announcer = new MulticastSocket(new InetSocketAddress(address, 0));
        announcer.setTimeToLive(1);
        announcer.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true);
        running = true;
        acceptor = daemon(this::accept);
        daemon(this::announce);
    }

    /** Ends the sessions and frees every port. */
    public void stop() {
        running = false;
        closeSessions();
        closeQuietly(server);
        try {
            acceptor.join(1000); // the port is free once accept() has returned
        } catch (InterruptedException ignored) {
        }
        synchronized (this) {
            closeQuietly(zipServer);
        }
        if (announcer != null) announcer.close();
    }

    /** Sends {@code $$$} to each connected phone and closes it, as a box ending the session. */
    public void closeSessions() {
        for (Session s : sessions) {
            s.send(END);
            s.close();
        }
    }

    public synchronized List<String> getQueue() { return new ArrayList<>(queue); }
    public synchronized int getPitch() { return pitch; }
    public synchronized boolean isPlaying() { return playing; }
    public synchronized boolean isLipOpen() { return lipOpen; }
    public synchronized int getVolume() { return volume; }
    public synchronized boolean isUpdateMode() { return updateMode; }
    public synchronized List<Integer> getUpdateIds() { return updates.stream().map(u -> u.id).collect(Collectors.toList()); }
    public synchronized List<Integer> getTickedUpdateIds() {
        return updates.stream().filter(u -> u.ticked).map(u -> u.id).collect(Collectors.toList());
    }
    public String getPairing() { return pairing; }
    public int getVersion() { return version; }
    public int getSessionCount() { return sessions.size(); }

    private void announce() {
        String text = legacy ? name + "1----1" + PORT : name + "1----1" + PORT + "1----1" + password;
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        try {
            InetAddress group = InetAddress.getByName(GROUP);
            while (running) {
                announcer.send(new DatagramPacket(bytes, bytes.length, group, ANNOUNCE_PORT));
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException ignored) {
            // closed by stop
        }
    }

    private void accept() {
        while (running) {
            try {
                Session s = new Session(server.accept());
                sessions.add(s);
                daemon(() -> serve(s));
            } catch (IOException e) {
                // closed by stop
            }
        }
    }

    /** Sends the handshake, then reads the phone's lines until {@code $$$} or a closed socket. */
    private void serve(Session s) {
        synchronized (this) {
            s.send(legacy ? "77:" + version : "77:" + version + "," + pairing);
            s.send(status());
            s.send(queueLine());
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.replace(KEEP_ALIVE, "");
                if (line.isEmpty()) continue;
                if (line.equals(END)) break;
                handle(s, line);
            }
        } catch (IOException ignored) {
            // the phone went away
        }
        s.close();
    }

    private synchronized void handle(Session s, String line) throws IOException {
        int colon = line.indexOf(':');
        if (colon < 0) return;
        String cmd = line.substring(0, colon), data = line.substring(colon + 1);
        switch (cmd) {
            case "0":
            case "1":
                if (locked.contains(data)) {
                    s.send("1:-1");
                } else {
                    enqueue(data, cmd.equals("0"));
                    all(line);
                }
                break;
            case "28":
            case "29":
                if (new File(dataDir, data).isFile()) {
                    enqueue(data, cmd.equals("28"));
                    all(line);
                }
                break;
            case "2":
                if (queue.indexOf(data) > 1) enqueue(data, true);
                all(line);
                break;
            case "3":
                queue.remove(data);
                all(line);
                break;
            case "5":
                playing = !playing;
                all(status());
                break;
            case "8":
                lipOpen = !lipOpen;
                all("22:" + (lipOpen ? 1 : 0));
                break;
            case "7":
            case "6":
                if (cmd.equals("7") && !queue.isEmpty()) queue.remove(0);
                pitch = 0;
                all("20:1");
                if (cmd.equals("7")) all(queueLine());
                break;
            case "9":
                volume = Math.min(100, volume + 5);
                break;
            case "10":
                volume = Math.max(0, volume - 5);
                break;
            case "15":
            case "16":
                pitch = Math.max(-4, Math.min(4, pitch + (cmd.equals("15") ? 1 : -1)));
                all("14:" + pitch);
                break;
            case "17":
                File dir = findFolder(data);
                s.send("17:" + (dir == null ? "none" : listing(dir)));
                break;
            case "25":
                boolean top = folder == null || folder.getParentFile().equals(dataDir);
                s.send("17:" + listing(top ? null : folder.getParentFile()));
                break;
            case "51":
                sync(s, data);
                break;
            case "76":
                update(s, data);
                break;
            default:
                break;
        }
    }

    /** Appends the entry, or puts it second (first in an empty queue) when inserting. */
    private void enqueue(String entry, boolean second) {
        if (second) {
            queue.remove(entry);
            queue.add(Math.min(1, queue.size()), entry);
        } else if (!queue.contains(entry)) {
            queue.add(entry);
        }
    }

    private void all(String line) {
        for (Session s : sessions) s.send(line);
    }

    private String queueLine() {
        return "13:" + (queue.isEmpty() ? "clear" : String.join(",", queue));
    }

    private String status() {
        String s = "12:" + (lipOpen ? "open" : "close") + "," + (playing ? "play" : "pause");
        if (legacy) return s;
        String update = !updateMode ? "syrevio_via_tab" : updates.isEmpty() ? "0" : pack(updateJson());
        return s + "," + password + "," + update + ",0," + pitch;
    }

    // ---- USB/HDD folders ----

    /** The app's path of a folder or file: "USB", "USB/Songs", "USB/Songs/a.mp4". */
    private String path(File f) {
        return dataDir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    /** Folder id 1 is USB, 2 is HDD, else (parent + "/" + name without commas).hashCode(). */
    private File findFolder(String id) throws IOException {
        if (id.equals("1")) return new File(dataDir, "USB");
        if (id.equals("2")) return new File(dataDir, "HDD");
        for (String root : new String[] {"USB", "HDD"}) {
            File top = new File(dataDir, root);
            if (!top.isDirectory()) continue;
            try (Stream<Path> walk = Files.walk(top.toPath())) {
                for (Path p : (Iterable<Path>) walk::iterator) {
                    File f = p.toFile();
                    String key = path(f.getParentFile()) + "/" + f.getName().replaceAll(",+", "");
                    if (f.isDirectory() && !f.equals(top) && String.valueOf(key.hashCode()).equals(id)) return f;
                }
            }
        }
        return null;
    }

    /** Makes dir the current folder and packs its listing; null lists the root (USB and HDD). */
    private String listing(File dir) {
        folder = dir;
        String[] names = dir == null ? new String[] {"USB", "HDD"} : dir.list();
        if (names == null) names = new String[0];
        if (dir != null) Arrays.sort(names);
        String files = Arrays.stream(names).map(KaraokeBox::quote).collect(Collectors.joining(","));
        return pack("{\"parent\":" + quote(dir == null ? "" : path(dir)) + ",\"all_files\":[" + files + "]}");
    }

    // ---- catalogue sync ----

    /** Compares the phone's MD5 list with the catalogue's and serves datas.zip once when they differ. */
    private void sync(Session s, String data) throws IOException {
        File[] dats = new File(dataDir, "catalogue").listFiles((d, n) -> n.endsWith(".dat"));
        if (dats == null) dats = new File[0];
        Arrays.sort(dats, (a, b) -> a.getName().compareTo(b.getName()));
        List<String> md5s = new ArrayList<>();
        for (File f : dats) md5s.add(md5(Files.readAllBytes(f.toPath())));
        if (data.split(",")[0].equals(String.join("|", md5s))) {
            s.send("50:0," + version);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : dats) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        byte[] zip = bytes.toByteArray();
        closeQuietly(zipServer);
        ServerSocket once = new ServerSocket();
        once.setReuseAddress(true);
        once.bind(new InetSocketAddress(address, version + 6));
        zipServer = once;
        daemon(() -> {
            try (once; Socket c = once.accept(); OutputStream out = c.getOutputStream()) {
                out.write(zip);
            } catch (IOException ignored) {
                // replaced by a later sync or closed by stop
            }
        });
        s.send("50:" + zip.length + "," + version);
    }

    // ---- update mode ----

    private void update(Session s, String data) {
        String[] p = data.split(",", 2);
        switch (p[0]) {
            case "2":
                updateMode = true;
                s.send(updates.isEmpty() ? "76:0" : "76:8," + pack(updateJson()));
                break;
            case "1":
                updateMode = false;
                s.send("76:1");
                break;
            case "4":
            case "5":
                for (Update u : updates) {
                    if (p.length > 1 && String.valueOf(u.id).equals(p[1])) u.ticked = p[0].equals("4");
                }
                s.send("76:" + data);
                break;
            case "9":
                List<String> ids = p.length > 1 ? Arrays.asList(p[1].split("\\|")) : List.of();
                for (Update u : updates) u.ticked = ids.contains(String.valueOf(u.id));
                s.send("76:9," + (ids.isEmpty() || p[1].equals("0") ? 0 : 1));
                break;
            case "3":
                for (Update u : updates) {
                    if (!u.ticked) continue;
                    u.downloading = true;
                    s.send("76:10," + u.id);
                }
                updates.removeIf(u -> u.downloading);
                s.send("76:0");
                break;
            default:
                break;
        }
    }

    private String updateJson() {
        return "[" + updates.stream().map(u -> "{\"id\":" + u.id + ",\"data\":" + quote(u.name + "|" + u.value + "|"
                + (u.ticked ? 1 : 0) + "|" + (u.downloading ? 1 : 0)) + "}").collect(Collectors.joining(",")) + "]";
    }

    // ---- helpers ----

    /** Base64 of the 4-byte uncompressed length followed by the gzip of the UTF-8 text. */
    static String pack(String text) {
        try {
            byte[] raw = text.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeInt(raw.length);
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                gzip.write(raw);
            }
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String read(File f) throws IOException {
        return f.isFile() ? Files.readString(f.toPath(), StandardCharsets.UTF_8) : "";
    }

    private static void closeQuietly(ServerSocket socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }

    private static Thread daemon(Runnable task) {
        Thread t = new Thread(task, "karaoke-box");
        t.setDaemon(true);
        t.start();
        return t;
    }
}
