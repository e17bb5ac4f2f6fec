/*
 * Starts SkyMIDlet in MicroEmulator's headless device, waits until it is the current MIDlet, and
 * keeps its gameCanvas. The tests then read and write static fields of game classes loaded through
 * the MIDlet's class loader, read and set fields of any game object, call its public methods, and
 * send keys to the canvas. Only one MIDlet runs at a time: each launch sets
 * GameScreen.exitRequested on the last one and waits for it to leave. Waits poll every 20 ms, up
 * to 60 s in await and 30 s for a launch, and fail with an AssertionError naming what was awaited.
 */
package miretro;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real SkyMIDlet in MicroEmulator's headless device and plays it as a player does:
 * keys go to the canvas's keyPressed/keyReleased, and the game's own fields are read (and, to
 * reach a late point, set) by reflection, since its classes live in the MIDlet class loader.
 */
class Player {
    /**
     * Codes passed to keyPressed/keyReleased for arrows, select and soft keys; digits go as their
     * char codes, so '5' is 53.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CENTRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Most recent launch, whose MIDlet is ended before the next one starts.
     */
    static Player last;
    MIDlet midlet;
    Object canvas;

    /** A launch with a record store kept in files under a fresh home folder of this JVM. */
    static Player launch(boolean keepStore) throws Exception {
        // The home folder is made once per JVM, so a file record store lasts across launches
        // within one run. createTempFile reserves a unique name, which is deleted and remade as a
        // folder.
        if (System.getProperty("miretro.home") == null) {
            File home = File.createTempFile("miretro", "");
            home.delete();
            home.mkdirs();
            System.setProperty("miretro.home", home.getPath());
            System.setProperty("user.home", home.getPath());
        }
        // Only a MIDlet that is still current is told to exit; one that has already ended needs no
        // wait.
        if (last != null && MIDletBridge.getCurrentMIDlet() == last.midlet) {
            last.set("GameScreen", "exitRequested", Boolean.TRUE);
            final MIDlet old = last.midlet;
            await("the last MIDlet to end", new Check() {
                public boolean ok() {
                    return MIDletBridge.getCurrentMIDlet() != old;
                }
            });
        }
        // The MIDlet current before starting is kept so the loop below can tell the new one apart
        // from it.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // keepStore picks the file-backed record store, otherwise the memory one; classes come
        // from target/classes.
        Headless.main(new String[] {"--rms", keepStore ? "file" : "memory", "--appclasspath", "target/classes",
                "miretro.SkyMIDlet"});
        Player p = new Player();
        long end = System.currentTimeMillis() + 30000;
        while (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("miretro.SkyMIDlet")) {
            if (System.currentTimeMillis() > end) throw new AssertionError("MIDlet did not start");
            Thread.sleep(20);
        }
        p.midlet = MIDletBridge.getCurrentMIDlet();
        // gameCanvas is read from the SkyMIDlet instance; screen() and every key go to this
        // object.
        p.canvas = field(p.midlet.getClass(), "gameCanvas").get(p.midlet);
        last = p;
        return p;
    }

    static Player launch() throws Exception {
        return launch(false);
    }

    boolean shown() {
        return Display.getDisplay(midlet).getCurrent() == canvas;
    }

    void awaitShown() throws Exception {
        await("the game screen", new Check() {
            public boolean ok() {
                return shown();
            }
        });
    }

    Class type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass("miretro." + name);
    }

    static Field field(Class c, String name) throws Exception {
        // getDeclaredField sees only fields declared in c itself, not inherited ones;
        // setAccessible lets private fields be read and set.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of a game class, or a field of an object, as a number or a flag. */
    Object get(String cls, String name) throws Exception {
        // The target is null, so the named field must be static.
        return field(type(cls), name).get(null);
    }

    int num(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    void set(String cls, String name, Object value) throws Exception {
        put(null, type(cls), name, value);
    }

    static Object get(Object obj, String name) throws Exception {
        return field(obj.getClass(), name).get(obj);
    }

    static int num(Object obj, String name) throws Exception {
        return ((Number) get(obj, name)).intValue();
    }

    static void set(Object obj, String name, Object value) throws Exception {
        put(obj, obj.getClass(), name, value);
    }

    static void put(Object obj, Class c, String name, Object value) throws Exception {
        Field f = field(c, name);
        Class t = f.getType();
        // A boxed number is narrowed to the field's primitive width so reflection accepts it: 9
        // set on a byte field is stored as (byte) 9. Other number fields get an Integer, and
        // non-numbers such as Boolean pass as given.
        if (value instanceof Number && t != Object.class) {
            Number n = (Number) value;
            if (t == byte.class) value = new Byte(n.byteValue());
            else if (t == short.class) value = new Short(n.shortValue());
            else value = new Integer(n.intValue());
        }
        f.set(obj, value);
    }

    Object screen(String name) throws Exception {
        return get(canvas, name);
    }

    int[] scores() throws Exception {
        return (int[]) get(screen("scoreTable"), "scores");
    }

    int state() throws Exception {
        return num("GameScreen", "state");
    }

    static Object call(Object obj, String name, Object[] args) throws Exception {
        // getMethods lists public methods, inherited ones included. The first with the same name
        // and argument count is invoked, and reflection unwraps the boxed arguments.
        Method[] ms = obj.getClass().getMethods();
        for (int i = 0; i < ms.length; i++) {
            if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                return ms[i].invoke(obj, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    void down(int key) throws Exception {
        call(canvas, "keyPressed", new Object[] {new Integer(key)});
    }

    void up(int key) throws Exception {
        call(canvas, "keyReleased", new Object[] {new Integer(key)});
    }

    void press(int key) throws Exception {
        down(key);
        up(key);
        // The 70 ms pause after release gives the game's loop time to act on the key before the
        // caller reads state.
        Thread.sleep(70);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void await(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // The check runs before any sleep, so a condition that already holds returns at once.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    void awaitState(final int state) throws Exception {
        await("state " + state, new Check() {
            public boolean ok() throws Exception {
                return state() == state;
            }
        });
    }

    /** From the title, chooses the ship `ship` (0..2) and waits for play. */
    void startGame(int ship) throws Exception {
        awaitState(1);
        // At the title, '5' picks the first item, which leads to the ship choice at state 8; DOWN
        // then moves `ship` places down.
        press('5');
        awaitState(8);
        for (int i = 0; i < ship; i++) press(DOWN);
        press('5');
        awaitState(2);
    }
}
