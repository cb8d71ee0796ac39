/**
 * Only the field matching type is set; the others stay null, so getValue and setValue must
 * dispatch on type.
 */
class Device {
    // name of the device
    public String name;
    // device's type
    public IO.deviceType type;
    // links to the device objects, only the one matching type is set
    public SegDisp display;
    public myButton button;
    public mySlider slider;
    public Leds leds;
    public MixedLeds mixedleds;
    public SysTickRegister systick;
    public kRegister keyboard;
    public myTimer timer;
    public myLogger logger;
    public myDummy dummy;

    // Constructors

    Device(String s, IO.deviceType t, myButton b) {
        name = s;
        type = t;
        button = b;
    }

    Device(String s, myLogger l) {
        name = s;
        type = IO.deviceType.LOGGER;
        logger = l;
    }

    Device(String s, myDummy d) {
        name = s;
        type = IO.deviceType.DUMMY;
        dummy = d;
    }

    Device(String s, kRegister k) {
        name = s;
        type = IO.deviceType.KEYBOARD;
        keyboard = k;
    }

    Device(String s, Leds l) {
        name = s;
        type = IO.deviceType.LEDS;
        leds = l;
    }

    Device(String s, MixedLeds l) {
        name = s;
        type = IO.deviceType.MIXEDLEDS;
        mixedleds = l;
    }

    Device(String s, SegDisp d) {
        name = s;
        type = IO.deviceType.DISPLAY;
        display = d;
    }

    Device(String s, SysTickRegister t) {
        name = s;
        type = IO.deviceType.SYSTICK;
        systick = t;
    }

    Device(String s, mySlider w) {
        name = s;
        type = IO.deviceType.SLIDER;
        slider = w;
    }

    Device(String s, myTimer t) {
        name = s;
        type = IO.deviceType.TIMER;
        timer = t;
    }

    /* -------------------------
     * getting the value of the device.
     * The method takes call from IO::inb and IO::inw and depedent on the type of the device, value is fetched from different links in the struct.
     * ------------------------- */
    public int getValue() {
        int r = 0;
        switch (type) {
            case SLIDER:
                r = slider.getValue();
                break;
            case KEYBOARD:
                r = keyboard.getValue();
                break;
            case JBUTTON:
            case TBUTTON:
                r = button.getValue();
                break;
            case DUMMY:
                r = dummy.getValue();
                break;
            default:
                r = 0;
        }
        return r;
    }

    /* -------------------------
     * setting value to the device.
     * The method takes call from IO::outb and IO::outw and dependent on the type of the device, value is setting to the different links in the strucutre.
     * ------------------------- */
    public void setValue(int r) {
        switch (type) {
            case DISPLAY:
                display.setValue(r);
                break;
            case LEDS:
                leds.setValue(r);
                break;
            case MIXEDLEDS:
                mixedleds.setValue(r);
                break;
            case TIMER:
                timer.setValue(r);
                break;
            case JBUTTON:
            case TBUTTON:
                button.setValue(r);
                break;
            case LOGGER:
                logger.setValue(r);
                break;
            case DUMMY:
                dummy.setValue(r);
                break;
            default:
                break;
        }
    }
}
