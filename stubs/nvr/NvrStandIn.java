/*
 * Stand-in for the NVR, a device that is not to be had here: a small server on loopback serving
 * the devices, users, channels, events and recordings of one plain data file (stubs/nvr.txt).
 * Every device listens on its port and its streaming port and answers discovery datagrams on the
 * discovery port. Lines are tab-separated; the client is stubs/SeenergyLibs.c. Camera and audio
 * commands are printed.
 *
 * Start by hand: java -cp target/test-classes nvr.NvrStandIn [data file]
 */
package nvr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class NvrStandIn {
    static final int FRAME_WIDTH = 64, FRAME_HEIGHT = 48;

    static class Device { String name, model, brand; int port, streamingPort, type; }
    static class User { String name, password; Map<String, String> rights = new HashMap<>(); }
    static class Channel { int number, port, audioIn, ptz, state, fps; String name, ip; }
    static class Event { int channel, type, index; long time; }
    static class Recording { int channel; long from, to; }

    final List<Device> devices = new ArrayList<>();
    final List<User> users = new ArrayList<>();
    final List<Channel> channels = new ArrayList<>();
    final List<Event> events = new ArrayList<>();
    final List<Recording> recordings = new ArrayList<>();
    int discoveryPort;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private int nextGroup = 1;

    /** Reads the data file; times in it are relative to now: see the file's head. */
    public NvrStandIn(String dataFile) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            switch (f[0]) {
            case "discovery":
                discoveryPort = Integer.parseInt(f[1]);
                break;
            case "device": {
                Device d = new Device();
                d.name = f[1]; d.model = f[2]; d.brand = f[3];
                d.port = Integer.parseInt(f[4]); d.streamingPort = Integer.parseInt(f[5]); d.type = Integer.parseInt(f[6]);
                devices.add(d);
                break;
            }
            case "user": {
                User u = new User();
                u.name = f[1]; u.password = f[2];
                for (int i = 3; i < f.length; i++) u.rights.put(f[i].split("=", 2)[0], f[i].split("=", 2)[1]);
                users.add(u);
                break;
            }
            case "channel": {
                Channel c = new Channel();
                c.number = Integer.parseInt(f[1]); c.name = f[2]; c.ip = f[3]; c.port = Integer.parseInt(f[4]);
                c.audioIn = Integer.parseInt(f[5]); c.ptz = Integer.parseInt(f[6]);
                c.state = Integer.parseInt(f[7]); c.fps = Integer.parseInt(f[8]);
                channels.add(c);
                break;
            }
            case "event": {
                Event e = new Event();
                e.channel = Integer.parseInt(f[1]); e.type = Integer.parseInt(f[2]);
                e.time = now - 60L * Integer.parseInt(f[3]);
                e.index = events.size() + 1;
                events.add(e);
                break;
            }
            case "recording": {
                Recording r = new Recording();
                LocalDate day = LocalDate.now().plusDays(Integer.parseInt(f[2]));
                r.channel = Integer.parseInt(f[1]);
                r.from = day.atTime(LocalTime.parse(f[3])).atZone(ZoneId.systemDefault()).toEpochSecond();
                r.to = day.atTime(LocalTime.parse(f[4])).atZone(ZoneId.systemDefault()).toEpochSecond();
                recordings.add(r);
                break;
            }
            default:
                break;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        NvrStandIn nvr = new NvrStandIn(args.length > 0 ? args[0] : "stubs/nvr.txt");
        nvr.start();
        for (Device d : nvr.devices)
            System.out.printf("NVR %s on 127.0.0.1 port %d, streaming port %d%n", d.name, d.port, d.streamingPort);
        Thread.currentThread().join();
    }

    /** Opens every device's ports and the discovery port on loopback. */
    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        for (Device d : devices) {
            for (int port : new int[] {d.port, d.streamingPort}) {
                ServerSocket server = new ServerSocket(port, 50, loopback);
                daemon(() -> {
                    while (!server.isClosed()) {
                        Socket s = server.accept();
                        clients.add(s);
                        daemon(() -> serve(d, s));
                    }
                });
            }
        }
        DatagramSocket udp = new DatagramSocket(discoveryPort, loopback);
        daemon(() -> {
            byte[] buf = new byte[512];
            while (!udp.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (!new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).equals("SEARCH"))
                    continue;
                for (Device d : devices) {
                    byte[] reply = String.join("\t", "DEVICE", "" + d.port, escape(d.name), d.model, d.brand)
                            .getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            }
        });
    }

    /** Closes every client connection, as a device that drops them. */
    public void dropConnections() throws IOException {
        for (Socket s : clients) s.close();
        clients.clear();
    }

    private interface Task { void run() throws Exception; }

    private static void daemon(Task task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                // a closed socket ends its thread
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Names go out with every character outside printable ASCII, and '%', as %uXXXX. */
    static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray())
            b.append(c < 0x20 || c > 0x7e || c == '%' ? String.format("%%u%04X", (int) c) : String.valueOf(c));
        return b.toString();
    }

    /** A playback group: its position moves with speed and direction and stands still when paused. */
    static class Group {
        double position;
        int speed = 0, direction = 1;
        long since = System.currentTimeMillis();

        synchronized long position() {
            long now = System.currentTimeMillis();
            position += speed * direction * (now - since) / 1000.0;
            since = now;
            return (long) position;
        }

        synchronized void control(int control, int dir, int time) {
            position();
            if (control == 3) { position = time; speed = 1; direction = 1; }
            else if (control == 1) speed = 0;
            else if (control == 4) {
                speed = dir == direction && speed >= 2 && speed < 32 ? speed * 2 : 2;
                direction = dir;
            }
        }
    }

    private void serve(Device device, Socket socket) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = socket.getOutputStream();
        Map<Integer, Group> groups = new ConcurrentHashMap<>();
        Set<String> streams = ConcurrentHashMap.newKeySet();
        User user = null;
        String line;
        while ((line = in.readLine()) != null) {
            String[] f = line.split("\t", -1);
            if (f[0].equals("DETECT") || f[0].equals("LOGIN")) {
                User u = users.stream().filter(x -> x.name.equals(f[1]) && x.password.equals(f[2])).findFirst().orElse(null);
                if (f[0].equals("DETECT")) {
                    send(out, "DETECT", device.port, device.streamingPort, u == null ? -1 : device.type);
                } else {
                    send(out, "CONN", u == null ? -10 : 9);
                    user = u;
                    if (u != null) daemon(() -> sendFrames(out, streams, groups));
                }
                continue;
            }
            if (user == null)
                continue;
            switch (f[0]) {
            case "AUTH":
                send(out, "AUTH", user.rights.get("live"), user.rights.get("audio"), user.rights.get("playback"),
                        user.rights.get("pbaudio"), user.rights.get("ptz"));
                break;
            case "CHANNELS": {
                List<Object> fields = new ArrayList<>(List.of(channels.size()));
                for (Channel c : channels)
                    fields.addAll(List.of(c.number, escape(c.name), c.ip, c.port, c.audioIn, c.ptz));
                send(out, "CHANNELS", fields.toArray());
                break;
            }
            case "STATES":
                for (Channel c : channels)
                    send(out, "STATE", c.number, c.state, c.fps);
                break;
            case "EVENTS":
                send(out, "EVENTS", queryEvents(f[1], Long.parseLong(f[2]), Integer.parseInt(f[3]),
                        Integer.parseInt(f[4]), Integer.parseInt(f[5])).toArray());
                break;
            case "PLAYBACK": {
                int id;
                synchronized (this) { id = nextGroup++; }
                groups.put(id, new Group());
                send(out, "GROUP", id);
                break;
            }
            case "PBDEL":
                groups.remove(Integer.parseInt(f[1]));
                break;
            case "PBCTL": {
                Group g = groups.get(Integer.parseInt(f[1]));
                if (g != null)
                    g.control(Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]));
                break;
            }
            case "PBDATA":
                send(out, "PBDATA", f[1], f[4], f[2], f[3], recordingFlags(Integer.parseInt(f[1]),
                        Long.parseLong(f[2]), Long.parseLong(f[3]), Integer.parseInt(f[4])));
                break;
            case "VIDEO":
                streams.add(f[1] + "\t" + f[2]);
                break;
            case "NOVIDEO":
                streams.remove(f[1] + "\t" + f[2]);
                break;
            default:
                // PBADD, PBREM, AUDIO, NOAUDIO, CAMERA: commands to the device's cameras and speakers
                System.out.println("NVR " + device.name + ": " + line.replace('\t', ' '));
            }
        }
        socket.close();
    }

    /** The count, then channel, time, type and index of each event found. */
    List<Object> queryEvents(String channelList, long start, int count, int direction, int order) {
        List<Integer> wanted = Arrays.stream(channelList.split(",")).filter(s -> !s.isEmpty())
                .map(Integer::valueOf).collect(Collectors.toList());
        boolean forward = direction == 0;
        Comparator<Event> byTime = Comparator.comparingLong(e -> e.time);
        List<Event> found = events.stream()
                .filter(e -> wanted.contains(e.channel) && (forward ? e.time >= start : e.time <= start))
                .sorted(forward ? byTime : byTime.reversed()).limit(count)
                .sorted(order == 1 ? byTime : byTime.reversed()).collect(Collectors.toList());
        List<Object> fields = new ArrayList<>(List.of(found.size()));
        for (Event e : found)
            fields.addAll(List.of(e.channel, e.time, e.type, e.index));
        return fields;
    }

    /** One '1' or '0' per segment of [start, end]: whether the channel recorded in that segment. */
    String recordingFlags(int channel, long start, long end, int segments) {
        StringBuilder flags = new StringBuilder();
        long length = end - start + 1;
        for (int i = 0; i < segments; i++) {
            long from = start + length * i / segments, to = start + length * (i + 1) / segments;
            flags.append(recordings.stream().anyMatch(r -> r.channel == channel && r.from < to && r.to >= from) ? '1' : '0');
        }
        return flags.toString();
    }

    /** About ten frames a second for each connected stream: live at the current time, else at the play position. */
    private void sendFrames(OutputStream out, Set<String> streams, Map<Integer, Group> groups) throws Exception {
        while (true) {
            for (String stream : streams) {
                int channel = Integer.parseInt(stream.split("\t")[0]);
                Group g = groups.get(Integer.parseInt(stream.split("\t")[1]));
                long time = g == null ? System.currentTimeMillis() / 1000 : g.position();
                byte[] frame = frame(channel, time);
                synchronized (out) {
                    out.write(String.format("FRAME\t%d\t%d\t%d\t%d\n", FRAME_WIDTH, FRAME_HEIGHT, time, frame.length)
                            .getBytes(StandardCharsets.UTF_8));
                    out.write(frame);
                    out.flush();
                }
            }
            Thread.sleep(100);
        }
    }

    /** A frame in the channel's colour with a white bar whose place follows the time. */
    static byte[] frame(int channel, long time) {
        // Frames are drawn here, not taken from a camera as on an NVR. The channel sets the colour
        // and time % 64 places the white column, so a live stream's bar moves one pixel a second.
        byte[] rgb = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3];
        int bar = (int) (time % FRAME_WIDTH);
        for (int y = 0; y < FRAME_HEIGHT; y++)
            for (int x = 0; x < FRAME_WIDTH; x++) {
                int i = (y * FRAME_WIDTH + x) * 3;
                boolean white = x == bar;
                rgb[i] = (byte) (white ? 255 : channel * 60);
                rgb[i + 1] = (byte) (white ? 255 : 200 - channel * 40);
                rgb[i + 2] = (byte) (white ? 255 : y * 5);
            }
        return rgb;
    }

    private static void send(OutputStream out, String reply, Object... fields) throws IOException {
        StringBuilder b = new StringBuilder(reply);
        for (Object f : fields) b.append('\t').append(f);
        synchronized (out) {
            out.write(b.append('\n').toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
