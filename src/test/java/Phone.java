import java.awt.Graphics2D;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The MIDlet started from target/News.jar and a JAD in MicroEmulator's headless emulator, with
 * its record store in memory, driven by key presses and read back through its own fields.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final MIDlet midlet;
    final RecordStoreManager records;

    private Phone(MIDlet midlet, RecordStoreManager records) {
        this.midlet = midlet;
        this.records = records;
    }

    /** The shipped JAD with the servlet path on this port, and each "Name: value" line set. */
    static File jad(int port, String... lines) throws IOException {
        List<String> jad = new ArrayList<>(Files.readAllLines(new File("target/News.jad").toPath()));
        jad.replaceAll(l -> l.replace("localhost:8765", "localhost:" + port));
        for (String line : lines) {
            String name = line.substring(0, line.indexOf(':') + 1);
            jad.removeIf(l -> l.startsWith(name));
            if (!line.endsWith(":")) jad.add(line);
        }
        File file = File.createTempFile("News", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad);
        return file;
    }

    /** A copy of the stand-in's data folder with these files ("name", "text", ...) written in it. */
    static File data(String... files) throws IOException {
        File dir = Files.createTempDirectory("data").toFile();
        for (File file : new File("stubs/server/data").listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
        }
        for (int i = 0; i < files.length; i += 2) {
            Files.write(new File(dir, files[i]).toPath(), files[i + 1].getBytes("UTF-8"));
        }
        return dir;
    }

    /** A folder with res.txt as shipped but with these settings changed ("name=value"). */
    static File resources(String... settings) throws IOException {
        File dir = Files.createTempDirectory("res").toFile();
        List<String> res = new ArrayList<>(Files.readAllLines(new File("src/main/resources/res.txt").toPath()));
        for (String setting : settings) {
            res.removeIf(l -> l.startsWith(setting.substring(0, setting.indexOf('=') + 1)));
            res.add(setting);
        }
        Files.write(new File(dir, "res.txt").toPath(), res);
        return dir;
    }

    static Phone start(File jad) throws Exception {
        return start(jad, null, null);
    }

    /** Starts News; records keeps the record store of an earlier start, resources comes first. */
    static Phone start(File jad, RecordStoreManager records, File resources) throws Exception {
        Headless headless = new Headless();
        Common common = (Common) field(headless, "emulator");
        String classpath = (resources == null ? "" : resources + File.pathSeparator) + "target/News.jar";
        common.initParams(new ArrayList<>(Arrays.asList("--quiet", "--rms", "memory", "--appclasspath", classpath,
                "--propertiesjad", jad.getPath(), "News")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        if (records != null) common.setRecordStoreManager(records);
        common.initMIDlet(true);
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet(), common.getRecordStoreManager());
        phone.waitFor("startApp", () -> phone.display().getCurrent() != null);
        return phone;
    }

    /** Accepts both terms pages and waits for the splash page. */
    void acceptTerms() throws Exception {
        command("Accept");
        command("Accept");
        waitFor("splash", () -> "SplashScreen".equals(page()));
    }

    /** A first start: accepts the terms, then picks Online from the menu over the splash page. */
    static Phone online(File jad) throws Exception {
        Phone phone = start(jad);
        phone.acceptTerms();
        phone.menu("Online");
        return phone;
    }

    /** A first start online with a paid subscription, up to the full headline list. */
    static Phone headlines(NewsServer server, String... jadLines) throws Exception {
        server.paid = true;
        Phone phone = online(jad(server.port(), jadLines));
        phone.dismissAlert();
        phone.waitForHeadlines();
        return phone;
    }

    /** Waits for an alert, reads it for a while as a person does and closes it; returns its text. */
    String dismissAlert() throws Exception {
        waitFor("alert", () -> current() instanceof Alert);
        Alert alert = (Alert) current();
        Thread.sleep(1500);
        display().commandAction(Alert.DISMISS_COMMAND, alert);
        waitFor("alert closed", () -> current() != alert);
        return alert.getString();
    }

    /** Paints the canvas as it is now and returns what it drew. */
    Screen paint() {
        Canvas canvas = (Canvas) get("mainCanvas");
        Screen screen = new Screen(new J2SEMutableImage(canvas.getWidth(), canvas.getHeight()));
        try {
            call(canvas, "paint", screen);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return screen;
    }

    /** Graphics that keeps each string drawn with its colour, font and top, and the lowest image edge. */
    static class Screen extends J2SEDisplayGraphics {
        final List<String> texts = new ArrayList<>();
        final Map<String, Integer> colors = new HashMap<>();
        final Map<String, Font> fonts = new HashMap<>();
        final Map<String, Integer> tops = new HashMap<>();
        int imageBottom;

        Screen(J2SEMutableImage image) {
            super(clipped(image), image);
        }

        static Graphics2D clipped(J2SEMutableImage image) {
            Graphics2D g = (Graphics2D) image.getImage().getGraphics();
            g.setClip(0, 0, image.getWidth(), image.getHeight());
            return g;
        }

        public void drawString(String text, int x, int y, int anchor) {
            texts.add(text);
            colors.put(text, getColor());
            fonts.put(text, getFont());
            tops.put(text, y);
            super.drawString(text, x, y, anchor);
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            imageBottom = Math.max(imageBottom, y + image.getHeight());
            super.drawImage(image, x, y, anchor);
        }

        String all() {
            return String.join("|", texts);
        }
    }

    /** A new start of the same installation: the record store is kept. */
    Phone restart(File jad) throws Exception {
        return start(jad, records, null);
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    /** Presses each key in turn, and waits until the MIDlet has handled it. */
    void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
            CountDownLatch handled = new CountDownLatch(1);
            display().getDisplay().callSerially(handled::countDown);
            handled.await(5, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
    }

    /** Runs the command of the form or alert on screen that has this label. */
    void command(String label) throws Exception {
        Displayable screen = current();
        for (Object c : (Vector<?>) field(screen, "commands")) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, screen);
                Thread.sleep(150);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Opens the canvas menu and picks the entry with this label. */
    void menu(String label) throws Exception {
        press(LEFT_SOFT);
        waitFor("menu", () -> get("menuScreen.opened").equals(true));
        int index = menuItems().indexOf(label);
        if (index < 0) throw new AssertionError("no " + label + " in " + menuItems());
        for (int i = 0; i < index; i++) press(DOWN);
        press(SELECT);
    }

    List<String> menuItems() {
        List<String> labels = new ArrayList<>();
        for (Object c : (Vector<?>) get("menuScreen.items")) labels.add(((Command) c).getLabel());
        return labels;
    }

    /** The simple class name of the canvas page on screen. */
    String page() {
        Object page = get("mainCanvas.currentPage");
        return page == null ? null : page.getClass().getName();
    }

    String softKeys() {
        return label(get("mainCanvas.leftCommand")) + "|" + label(get("mainCanvas.rightCommand"));
    }

    static String label(Object command) {
        return command == null ? null : ((Command) command).getLabel();
    }

    boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** A field of the MIDlet, or a path of fields from it such as "mainCanvas.currentPage". */
    Object get(String path) {
        Object target = midlet;
        for (String name : path.split("\\.")) target = field(target, name);
        return target;
    }

    /** A static field of one of the MIDlet's classes. */
    Object stat(String className, String name) {
        try {
            Field f = find(midlet.getClass().getClassLoader().loadClass(className), name);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of the MIDlet's own code by name. */
    Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** The headlines of the list, in order. */
    List<String> headlines() {
        List<String> texts = new ArrayList<>();
        for (Object item : (Vector<?>) stat("NewsScreen", "articles")) texts.add((String) field(item, "text"));
        return texts;
    }

    String record(String name) throws Exception {
        if (!stores().contains(name)) return null;
        RecordStore store = records.openRecordStore(name, false);
        StringBuilder sb = new StringBuilder();
        for (int id = 1; id < store.getNextRecordID(); id++) {
            try {
                sb.append(new String(store.getRecord(id), "UTF-8"));
            } catch (javax.microedition.rms.InvalidRecordIDException deleted) {
            }
        }
        store.closeRecordStore();
        return sb.toString();
    }

    List<String> stores() {
        String[] names = records.listRecordStores();
        return names == null ? new ArrayList<>() : Arrays.asList(names);
    }

    /** Waits for the headline list with the stand-in's five articles. */
    void waitForHeadlines() throws InterruptedException {
        waitFor("headline list", () -> "ReportsScreen".equals(page()) && headlines().size() == 5);
    }

    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, 15000, condition);
    }

    void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                if (condition.getAsBoolean()) return;
            } catch (RuntimeException | AssertionError notYet) {
                // the state is not built yet
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    static Object field(Object target, String name) {
        try {
            return find(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Field find(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException next) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
