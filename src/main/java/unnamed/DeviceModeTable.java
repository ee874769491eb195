/*
 * Maps a device model number to a fixed feature set by its first two characters. resolveConfig
 * starts from TYPE_1 modes with sync on and overrides values per prefix group. It then packs the
 * result into an immutable ModeConfig. The nested prefix classes list the same two-character codes
 * as constants.
 */
package unnamed;

public class DeviceModeTable {

    public static final String DEFAULT_MODE = "DEFAULT";

    // Derives the feature set of a device from the prefix of its model number.
    public static ModeConfig resolveConfig(String modelNumber) {

        // These defaults hold in any branch that does not set them; for example, S5 keeps all
        // three TYPE_1 modes with sync on. A null modelNumber throws NullPointerException at the
        // first startsWith.
        boolean hasSync = true;
        BoostMode boostMode = BoostMode.TYPE_1;
        GearMode gearMode = GearMode.TYPE_1;
        PowerMode powerMode = PowerMode.TYPE_1;
        // Left unassigned, so the compiler rejects any branch that forgets one of these six flags.
        boolean preferOld;
        boolean hasCharge;
        boolean hasLight;
        boolean hasDisplay;
        boolean hasSpeed;
        boolean hasAudio;

        // Every prefix tested below has two characters and none repeats, so at most one branch
        // matches and reordering the branches changes nothing.
        if (modelNumber.startsWith("S5") || modelNumber.startsWith("U3")) {
            preferOld = true;
            hasCharge = true;
            hasLight = true;
            hasDisplay = false;
            hasSpeed = true;
            hasAudio = true;
        } else if (modelNumber.startsWith("A3") || modelNumber.startsWith("K3")) {
            gearMode = GearMode.TYPE_2;
            preferOld = true;
            hasCharge = true;
            hasLight = false;
            hasDisplay = false;
            hasSpeed = true;
            hasAudio = true;
        } else if (modelNumber.startsWith("M3") || modelNumber.startsWith("K1")) {
            gearMode = GearMode.TYPE_3;
            powerMode = PowerMode.TYPE_2;
            preferOld = false;
            hasCharge = true;
            hasLight = false;
            hasDisplay = false;
            hasSpeed = false;
            hasAudio = false;
            hasSync = false;
        } else if (modelNumber.startsWith("Z3") || modelNumber.startsWith("K2")) {
            gearMode = GearMode.TYPE_4;
            powerMode = PowerMode.TYPE_2;
            preferOld = false;
            hasCharge = true;
            hasLight = false;
            hasDisplay = false;
            hasSpeed = false;
            hasAudio = false;
            hasSync = false;
        } else if (modelNumber.startsWith("X3") || modelNumber.startsWith("X8") || modelNumber.startsWith("Q3")
                || modelNumber.startsWith("V6") || modelNumber.startsWith("V7") || modelNumber.startsWith("V3")) {
            boostMode = BoostMode.TYPE_2;
            preferOld = true;
            hasCharge = false;
            hasLight = false;
            hasDisplay = false;
            hasSpeed = true;
            hasAudio = true;
        } else if (modelNumber.startsWith("X5") || modelNumber.startsWith("X6") || modelNumber.startsWith("Q1")
                || modelNumber.startsWith("Q2") || modelNumber.startsWith("V8")) {
            boostMode = BoostMode.TYPE_2;
            preferOld = true;
            hasCharge = false;
            hasLight = false;
            hasDisplay = false;
            hasSpeed = true;
            hasAudio = true;
        } else if (modelNumber.startsWith("Q5") || modelNumber.startsWith("Q6") || modelNumber.startsWith("F3")
                || modelNumber.startsWith("V2") || modelNumber.startsWith("V5")) {
            boostMode = BoostMode.TYPE_2;
            preferOld = true;
            hasCharge = true;
            hasLight = false;
            hasDisplay = false;
            hasSpeed = true;
            hasAudio = true;
        } else if (modelNumber.startsWith("S3")) {
            preferOld = true;
            hasCharge = true;
            hasLight = false;
            hasDisplay = true;
            hasSpeed = true;
            hasAudio = true;
        } else if (modelNumber.startsWith("V9")) {
            preferOld = true;
            hasCharge = true;
            hasLight = false;
            hasDisplay = false;
            hasSpeed = true;
            hasAudio = true;
        } else if (modelNumber.startsWith("S6") || modelNumber.startsWith("U1")) {
            preferOld = true;
            hasCharge = false;
            hasLight = false;
            hasDisplay = false;
            hasSpeed = true;
            hasAudio = true;
        } else {
            preferOld = true;
            hasCharge = true;
            hasLight = false;
            hasDisplay = true;
            hasSpeed = true;
            hasAudio = true;
        }

        // The arguments are positional and seven of them are booleans, so a swapped pair still
        // compiles.
        return new ModeConfig(preferOld, boostMode, hasCharge, hasLight, hasDisplay, hasSpeed, gearMode, hasAudio, hasSync, powerMode);
    }

    /**
     * An immutable result whose public final fields callers read directly.
     */
    public static class ModeConfig {

        /**
         * True only for S5 and U3.
         */
        public final boolean preferOld;
        public final BoostMode boostMode;
        public final boolean hasCharge;
        public final boolean hasLight;
        public final boolean hasDisplay;
        public final boolean hasSpeed;
        public final GearMode gearMode;
        public final boolean hasAudio;
        public final boolean hasSync;
        public final PowerMode powerMode;

        public ModeConfig(boolean preferOld, BoostMode boostMode, boolean hasCharge, boolean hasLight, boolean hasDisplay, boolean hasSpeed, GearMode gearMode, boolean hasAudio, boolean hasSync, PowerMode powerMode) {
            this.preferOld = preferOld;
            this.boostMode = boostMode;
            this.hasCharge = hasCharge;
            this.hasLight = hasLight;
            this.hasDisplay = hasDisplay;
            this.hasSpeed = hasSpeed;
            this.gearMode = gearMode;
            this.hasAudio = hasAudio;
            this.hasSync = hasSync;
            this.powerMode = powerMode;
        }
    }

    /**
     * TYPE_2 goes to the X3, X5 and Q5 groups; every other prefix keeps TYPE_1.
     */
    public enum BoostMode {
        TYPE_1,
        TYPE_2
    }

    /**
     * TYPE_2 is used for A3/K3, TYPE_3 for M3/K1, TYPE_4 for Z3/K2, and TYPE_1 for the rest.
     */
    public enum GearMode {
        TYPE_1,
        TYPE_2,
        TYPE_3,
        TYPE_4
    }

    /**
     * TYPE_2 is used only for M3/K1 and Z3/K2.
     */
    public enum PowerMode
    {
        TYPE_1,
        TYPE_2
    }

    /**
     * Together with DeviceKeyPrefixes, these constants cover all 28 prefixes that resolveConfig
     * tests, each exactly once; resolveConfig compares against string literals rather than these
     * constants, so a new prefix must be added in both places.
     */
    public static class CommandKeyPrefixes {

        public static final String PREFIX_Z3 = "Z3";
        public static final String PREFIX_S5 = "S5";
        public static final String PREFIX_Q5 = "Q5";
        public static final String PREFIX_Q6 = "Q6";
        public static final String PREFIX_X8 = "X8";
        public static final String PREFIX_X6 = "X6";
        public static final String PREFIX_Q3 = "Q3";
        public static final String PREFIX_X5 = "X5";
        public static final String PREFIX_F3 = "F3";
        public static final String PREFIX_Q1 = "Q1";
        public static final String PREFIX_Q2 = "Q2";
        public static final String PREFIX_S6 = "S6";
        public static final String PREFIX_S3 = "S3";
        public static final String PREFIX_A3 = "A3";
        public static final String PREFIX_X3 = "X3";
        public static final String PREFIX_M3 = "M3";
    }

    public static class DeviceKeyPrefixes {

        public static final String PREFIX_K3 = "K3";
        public static final String PREFIX_K1 = "K1";
        public static final String PREFIX_K2 = "K2";

        public static final String PREFIX_U3 = "U3";
        public static final String PREFIX_U1 = "U1";
        public static final String PREFIX_V6 = "V6";
        public static final String PREFIX_V7 = "V7";
        public static final String PREFIX_V8 = "V8";
        public static final String PREFIX_V5 = "V5";
        public static final String PREFIX_V2 = "V2";
        public static final String PREFIX_V3 = "V3";
        public static final String PREFIX_V9 = "V9";
    }
}
