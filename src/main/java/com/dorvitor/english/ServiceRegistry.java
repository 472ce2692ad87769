/*
 * Holds fourteen static object references, twenty-eight integer slots and three boolean flags at
 * class level, so their values are shared by every caller in the process. The five release methods
 * each visit the same fourteen references in the same order, from serviceF to serviceS, and touch
 * one only when it is non-null.
 */
package com.dorvitor.english;

public final class ServiceRegistry {
    /**
     * Private and static, so these fourteen references are reachable only through this class and
     * live as long as it stays loaded; none is final.
     */
    private static AudioActivity serviceF;
    private static PlaylistFragment serviceG;
    private static SettingsFragment serviceH;
    private static AudioPanel serviceI;
    private static ServiceClient serviceJ;
    private static ServiceMonitor serviceK;
    private static AudioHost serviceL;
    private static DefaultAudioActivity serviceM;
    private static StreamReader serviceN;
    private static AppScreen serviceO;
    private static StorageHandler serviceP;
    private static AudioScreen serviceQ;
    private static AudioLauncher serviceR;
    private static StorageTask serviceS;
    /**
     * Both flags are constant false; debugEnabled feeds the maxThreadCount calculation.
     */
    private static final boolean debugEnabled = false;
    private static final boolean traceEnabled = false;
    /**
     * All twenty-eight slots from slotC to slotDd start at -1, except slotH.
     */
    private static int slotC = -1;
    private static int slotD = -1;
    private static int slotE = -1;
    private static int slotF = -1;
    private static int slotG = -1;
    /**
     * slotH is the only slot that starts at 0 instead of -1.
     */
    private static int slotH = 0;
    private static int slotI = -1;
    private static int slotJ = -1;
    private static int slotK = -1;
    private static int slotL = -1;
    private static int slotM = -1;
    private static int slotN = -1;
    private static int slotO = -1;
    private static int slotP = -1;
    private static int slotQ = -1;
    private static int slotR = -1;
    private static int slotS = -1;
    private static int slotT = -1;
    private static int slotU = -1;
    private static int slotV = -1;
    private static int slotW = -1;
    private static int slotX = -1;
    private static int slotY = -1;
    private static int slotZ = -1;
    private static int slotAa = -1;
    private static int slotBb = -1;
    private static int slotCc = -1;
    private static int slotDd = -1;
    /**
     * Starts false and, unlike the two flags above it, is not final.
     */
    private static boolean flagE = false;
    /**
     * Worked value: debugEnabled is false, so Math.max(0, 9) gives 9; if it were true, Math.max(1,
     * 9) would still give 9.
     */
    private static final int maxThreadCount = Math.max(debugEnabled ? 1 : 0, 9);

    /**
     * Walks serviceF through serviceS in declaration order and binds each non-null reference to a
     * local of its own type; no method is called on any of them and no field is changed.
     */
    static void releaseServices() {
        if(serviceF != null) {
            AudioActivity activity = serviceF;
        }

        if(serviceG != null) {
            PlaylistFragment playlistFragment = serviceG;
        }

        if(serviceH != null) {
            SettingsFragment settingsFragment = serviceH;
        }

        if(serviceI != null) {
            AudioPanel panel = serviceI;
        }

        if(serviceJ != null) {
            ServiceClient client = serviceJ;
        }

        if(serviceK != null) {
            ServiceMonitor monitor = serviceK;
        }

        if(serviceL != null) {
            AudioHost host = serviceL;
        }

        if(serviceM != null) {
            DefaultAudioActivity defaultActivity = serviceM;
        }

        if(serviceN != null) {
            StreamReader reader = serviceN;
        }

        if(serviceO != null) {
            AppScreen appScreen = serviceO;
        }

        if(serviceP != null) {
            StorageHandler handler = serviceP;
        }

        if(serviceQ != null) {
            AudioScreen audioScreen = serviceQ;
        }

        if(serviceR != null) {
            AudioLauncher launcher = serviceR;
        }

        if(serviceS != null) {
            StorageTask task = serviceS;
        }

    }

    /**
     * Follows the same order and null checks as releaseServices over the same fourteen references,
     * with the same effect.
     */
    static void releaseHandlers() {
        if(serviceF != null) {
            AudioActivity activity = serviceF;
        }

        if(serviceG != null) {
            PlaylistFragment playlistFragment = serviceG;
        }

        if(serviceH != null) {
            SettingsFragment settingsFragment = serviceH;
        }

        if(serviceI != null) {
            AudioPanel panel = serviceI;
        }

        if(serviceJ != null) {
            ServiceClient client = serviceJ;
        }

        if(serviceK != null) {
            ServiceMonitor monitor = serviceK;
        }

        if(serviceL != null) {
            AudioHost host = serviceL;
        }

        if(serviceM != null) {
            DefaultAudioActivity defaultActivity = serviceM;
        }

        if(serviceN != null) {
            StreamReader reader = serviceN;
        }

        if(serviceO != null) {
            AppScreen appScreen = serviceO;
        }

        if(serviceP != null) {
            StorageHandler handler = serviceP;
        }

        if(serviceQ != null) {
            AudioScreen audioScreen = serviceQ;
        }

        if(serviceR != null) {
            AudioLauncher launcher = serviceR;
        }

        if(serviceS != null) {
            StorageTask task = serviceS;
        }

    }

    /**
     * Another identical walk: each of the fourteen references is read only after its null check
     * and is left unchanged.
     */
    static void releaseCallbacks() {
        if(serviceF != null) {
            AudioActivity activity = serviceF;
        }

        if(serviceG != null) {
            PlaylistFragment playlistFragment = serviceG;
        }

        if(serviceH != null) {
            SettingsFragment settingsFragment = serviceH;
        }

        if(serviceI != null) {
            AudioPanel panel = serviceI;
        }

        if(serviceJ != null) {
            ServiceClient client = serviceJ;
        }

        if(serviceK != null) {
            ServiceMonitor monitor = serviceK;
        }

        if(serviceL != null) {
            AudioHost host = serviceL;
        }

        if(serviceM != null) {
            DefaultAudioActivity defaultActivity = serviceM;
        }

        if(serviceN != null) {
            StreamReader reader = serviceN;
        }

        if(serviceO != null) {
            AppScreen appScreen = serviceO;
        }

        if(serviceP != null) {
            StorageHandler handler = serviceP;
        }

        if(serviceQ != null) {
            AudioScreen audioScreen = serviceQ;
        }

        if(serviceR != null) {
            AudioLauncher launcher = serviceR;
        }

        if(serviceS != null) {
            StorageTask task = serviceS;
        }

    }

    /**
     * Makes the same fourteen null checks in the same order; reading the references leaves every
     * static field as it was.
     */
    static void releaseTimers() {
        if(serviceF != null) {
            AudioActivity activity = serviceF;
        }

        if(serviceG != null) {
            PlaylistFragment playlistFragment = serviceG;
        }

        if(serviceH != null) {
            SettingsFragment settingsFragment = serviceH;
        }

        if(serviceI != null) {
            AudioPanel panel = serviceI;
        }

        if(serviceJ != null) {
            ServiceClient client = serviceJ;
        }

        if(serviceK != null) {
            ServiceMonitor monitor = serviceK;
        }

        if(serviceL != null) {
            AudioHost host = serviceL;
        }

        if(serviceM != null) {
            DefaultAudioActivity defaultActivity = serviceM;
        }

        if(serviceN != null) {
            StreamReader reader = serviceN;
        }

        if(serviceO != null) {
            AppScreen appScreen = serviceO;
        }

        if(serviceP != null) {
            StorageHandler handler = serviceP;
        }

        if(serviceQ != null) {
            AudioScreen audioScreen = serviceQ;
        }

        if(serviceR != null) {
            AudioLauncher launcher = serviceR;
        }

        if(serviceS != null) {
            StorageTask task = serviceS;
        }

    }

    /**
     * The fifth walk over the references, again checking serviceF first and serviceS last without
     * changing any of them.
     */
    static void releaseDialogs() {
        if(serviceF != null) {
            AudioActivity activity = serviceF;
        }

        if(serviceG != null) {
            PlaylistFragment playlistFragment = serviceG;
        }

        if(serviceH != null) {
            SettingsFragment settingsFragment = serviceH;
        }

        if(serviceI != null) {
            AudioPanel panel = serviceI;
        }

        if(serviceJ != null) {
            ServiceClient client = serviceJ;
        }

        if(serviceK != null) {
            ServiceMonitor monitor = serviceK;
        }

        if(serviceL != null) {
            AudioHost host = serviceL;
        }

        if(serviceM != null) {
            DefaultAudioActivity defaultActivity = serviceM;
        }

        if(serviceN != null) {
            StreamReader reader = serviceN;
        }

        if(serviceO != null) {
            AppScreen appScreen = serviceO;
        }

        if(serviceP != null) {
            StorageHandler handler = serviceP;
        }

        if(serviceQ != null) {
            AudioScreen audioScreen = serviceQ;
        }

        if(serviceR != null) {
            AudioLauncher launcher = serviceR;
        }

        if(serviceS != null) {
            StorageTask task = serviceS;
        }

    }

    /**
     * Has an empty body, so calling it leaves every reference, slot and flag with its current
     * value.
     */
    static void reset() {
    }
}
