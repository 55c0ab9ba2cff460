package suite;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** The suite's phone in tests: MicroEmulator's headless emulator with stubs/device.xml. */
public class Phone {

    /** Starts a MIDlet as the launcher would (none: the launcher) and returns its display. */
    public static Display start(String... midlet) {
        String[] args = new String[midlet.length + 6];
        System.arraycopy(new String[] {"--device", "stubs/device.xml", "--rms", "memory",
                "--appclassloader", "system"}, 0, args, 0, 6);
        System.arraycopy(midlet, 0, args, 6, midlet.length);
        Headless.main(args);
        await(() -> MIDletBridge.getMIDletAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess() != null);
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
    }

    /** Presses and releases a key of the phone as a user does, e.g. SOFT1 or SOFT2. */
    public static void press(String name) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object button : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) button).getName().equals(name)) {
                input.buttonPressed((J2SEButton) button, '\0');
                input.buttonReleased((J2SEButton) button, '\0');
                return;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Waits up to ten seconds for the condition and returns whether it came true. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return true;
    }
}
