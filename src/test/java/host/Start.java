package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import bankserver.BankServer;

/**
 * The start: the bank server stand-in on this machine, then the app in Robolectric from its
 * manifest, driven by commands on standard input, one a line (see README.md). Run by ./start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PhoneDownloads.class, PhoneWebView.class})
public class Start {
    private static final String EOF = "\u0000eof";

    @Test
    public void run() throws Exception {
        BankServer server = BankServer.start(Integer.getInteger("bankserver.port", 9997));
        Phone phone = Phone.boot(server, System.out);
        String bank = System.getProperty("bank.id");
        if (bank != null) {
            // the app as another bank's: its id picks the configuration at the next start
            dk.daldelia.android.PreferenceUtils.editPreferences(
                editor -> editor.putString(dk.daldelia.android.PreferenceUtils.PreferenceKeys.appIdOverwrite.name(), bank));
            phone.restart();
        }
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception e) {
                // end of input
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("[phone] ready; commands: screen, tap, longtap, type, menu, back, pull, drag, swipe, shot, finger, push, pick, restart, recreate, wait, quit");
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                phone.tick();
                continue;
            }
            if (line == EOF || line.trim().equals("quit")) {
                break;
            }
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                if (!run(phone, line.trim())) {
                    System.out.println("[phone] not found or not possible: " + line);
                }
            } catch (Exception e) {
                System.out.println("[phone] " + e);
            }
        }
        server.stop();
    }

    private static boolean run(Phone phone, String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "screen":
                System.out.print(phone.screen());
                return true;
            case "tap":
                return phone.tap(arg);
            case "longtap":
                return phone.longTap(arg);
            case "type": {
                String[] field = arg.split("\\s+", 2);
                return phone.type(field[0], field.length > 1 ? field[1] : "");
            }
            case "menu":
                return phone.menu(arg);
            case "back":
                phone.back();
                return true;
            case "shot":
                phone.shot(new File(arg));
                System.out.println("[phone] wrote " + arg);
                return true;
            case "finger":
                phone.finger("ok".equals(arg));
                return true;
            case "push":
                phone.push(arg);
                return true;
            case "pick":
                return phone.pick(new File(arg));
            case "restart":
                phone.restart(arg.isEmpty() ? null : arg);
                return true;
            case "recreate":
                phone.recreate();
                return true;
            case "pull":
                return phone.pull(arg);
            case "drag": {
                String[] ends = arg.contains(" onto ") ? arg.split(" onto ", 2) : arg.split("\\s+", 2);
                return ends.length == 2 && phone.drag(ends[0], ends[1]);
            }
            case "swipe": {
                String[] parts2 = arg.split("\\s+");
                String direction = parts2[parts2.length - 1];
                return phone.swipe(arg.substring(0, arg.length() - direction.length()).trim(), "left".equals(direction));
            }
            case "wait":
                phone.pass(Long.parseLong(arg.isEmpty() ? "2000" : arg));
                return true;
            default:
                return false;
        }
    }
}
