package unnamed;

import java.io.InputStream;

import org.junit.rules.ExternalResource;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * A headless MicroEmulator device, so lcdui Canvas, Image, Graphics and Font work in plain unit
 * tests (no MIDlet, no window). It is what org.microemu.app.Headless sets up: an EmulatorContext
 * with a NoUiDisplayComponent, J2SE display/input/fonts, and the default device (176x176 canvas,
 * 176x220 full-screen) from DeviceImpl.DEFAULT_LOCATION, made current with DeviceFactory.setDevice.
 *
 * Use: {@code @ClassRule public static final HostRule HOST = new HostRule();} in the test class,
 * or call {@code HostRule.install()} first thing. It must run before any class that touches lcdui
 * in its static initialiser (XFont, TextUtil) is loaded. The device is global and installed once
 * per JVM (a no-op when a device is already set). Without a MIDlet, repaint/serviceRepaints do
 * nothing and Image.createImage(path) reads the test classpath. The device leaves a non-daemon
 * timer thread, so a main() runner must end with System.exit; surefire does that itself.
 */
public final class HostRule extends ExternalResource {

    protected void before() {
        install();
    }

    /**
     * Synchronized, and a no-op once a device exists, so test classes sharing a JVM get one global
     * device.
     */
    public static synchronized void install() {
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        // This takes effect only if AWT has not been initialised yet, so it must come before the
        // J2SE display and fonts are built.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            // This passes the context while it is still being built: component and input are
            // already set here, but fonts is not.
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // Names without a leading "/" resolve relative to this class's package on the test
            // classpath.
            public InputStream getResourceAsStream(String name) {
                return HostRule.class.getResourceAsStream(name);
            }

            // No URL is ever opened; the request is reported as not handled.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        try {
            DeviceFactory.setDevice(DeviceImpl.create(context, HostRule.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (java.io.IOException e) {
            // Wrapped unchecked so install() needs no throws clause; only the cause's text is
            // kept, not its stack.
            throw new IllegalStateException("no MicroEmulator device: " + e);
        }
    }
}
