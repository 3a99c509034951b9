/*
 * Catalogues every profile and XStart attribute as an enum constant carrying its numeric id,
 * owning component, value type, default, dynamic and reuse-match flags, allowed values and, for
 * LOCK attributes, the ids they lock. A static block fills two lookup maps once all constants
 * exist, one by id and one by lower-cased name, and the get overloads read them. Four constructors
 * cover the cases: plain, with flags, with flags and allowed values, and a LOCK form whose varargs
 * are member ids. The static helpers scan values() in declaration order to pick out a component's
 * LOCK attributes.
 */
package com.weldero.connectivity.etx.core.model.attributes;

import com.weldero.connectivity.etx.core.model.AttrType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.weldero.connectivity.etx.core.model.AttrType.INTEGER;
import static com.weldero.connectivity.etx.core.model.AttrType.STRING;
import static com.weldero.connectivity.etx.core.model.attributes.Component.XAPP;
import static com.weldero.connectivity.etx.core.model.attributes.Component.XSTART;
import static com.weldero.connectivity.etx.core.model.attributes.Meta.Flags.D;
import static com.weldero.connectivity.etx.core.model.attributes.Meta.Flags.R;

/**
 * The attributes of profiles (XAPP) and XStarts (XSTART): id, type and default value. Ids above
 * zero are stored in attribute collections; ids below zero are only sent to the node at launch.
 * Dynamic attributes are copied per session and can change while it runs; reuse-match
 * attributes make up the digest that a reusable session must match. A LOCK attribute locks the
 * attributes listed as its members.
 */
public enum Meta {

    // profile attributes
    Mode(1, XAPP, STRING, "passive", R, "passive,query,broadcast,application,windowsdesktop,windowsdirect,windowsapp"),
    /**
     * These integer switches all default to "1" and carry no flags, so they use the four-argument
     * constructor.
     */
    StartupModePassive(2, XAPP, INTEGER, "1"),
    StartupModeQuery(3, XAPP, INTEGER, "1"),
    StartupModeBroadcast(4, XAPP, INTEGER, "1"),
    StartupModeApplication(5, XAPP, INTEGER, "1"),
    StartupModeWindowsDesktop(6, XAPP, INTEGER, "1"),
    StartupModeWindowsDirect(7, XAPP, INTEGER, "1"),
    StartupModeWindowsApp(8, XAPP, INTEGER, "1"),
    /**
     * Passing 0 as flags reaches the six-argument constructor to set allowed values without
     * marking the attribute dynamic or reuse-match.
     */
    ReuseProxy(9, XAPP, STRING, "none", 0, "none,auto,user"),
    TargetPlatform(10, XAPP, STRING, "Any", R),
    /**
     * Lookups by id go by the number given here, not by position in the list, so get(326) returns
     * TargetNode.
     */
    TargetNode(326, XAPP, STRING, "", R),
    PromptUserToSelectNode(12, XAPP, INTEGER, "0"),
    ForceTargetNode(13, XAPP, INTEGER, "0"),
    RunOnNode(14, XAPP, INTEGER, "0"),
    DirectAppMode(15, XAPP, INTEGER, "0"),
    DirectWindowsAccess(16, XAPP, INTEGER, "0"),
    ClientType(17, XAPP, STRING, "user", R, "user,native,web"),
    client_version(18, XAPP, STRING, ""),
    XdmQueryHost(19, XAPP, STRING, "", R),
    RdpHost(20, XAPP, STRING, ""),
    MultipleWindowMode(21, XAPP, INTEGER, "1", R),
    MultipleWindowModeWManager(22, XAPP, STRING, "DefaultToNative", R, "DefaultToNative,Native,X"),
    ActionOnLastWindowClosed(23, XAPP, STRING, "none"),
    ExitOnReset(24, XAPP, INTEGER, "0"),
    ActionOnClose(25, XAPP, INTEGER, "1"),
    ActionOnIdle(26, XAPP, INTEGER, "0"),
    IdleTimer(27, XAPP, INTEGER, "0"),
    /**
     * D alone sets dynamic to true and reuseMatch to false, since 1 & 2 is 0.
     */
    SuspendTimeout(28, XAPP, INTEGER, "0", D),
    TerminateSuspended(29, XAPP, INTEGER, "0"),
    TerminateSuspendedDelay(30, XAPP, INTEGER, "0"),
    ResumeSessionAnywhere(31, XAPP, INTEGER, "1"),
    PrivateSession(32, XAPP, INTEGER, "0", D),
    ShareSuspended(33, XAPP, INTEGER, "0", D),
    Collaborative(34, XAPP, INTEGER, "0", D),
    PromptOwnerToJoin(35, XAPP, INTEGER, "1", D),
    AllowCollaborativeSharing(36, XAPP, INTEGER, "1", D),
    AllowSharingSuspendedSessions(37, XAPP, INTEGER, "1", D),
    AllowParticipantToShare(38, XAPP, INTEGER, "0", D),
    RestrictSharingToGroup(39, XAPP, STRING, "", D),
    AllowSessionReassignment(40, XAPP, INTEGER, "1"),
    SuspendDescription(41, XAPP, STRING, "", D),
    AllowCopyXSelection(42, XAPP, INTEGER, "1"),
    AllowPasteToXSelection(43, XAPP, INTEGER, "1"),
    AllowClearXSelection(44, XAPP, INTEGER, "1"),
    RestrictSessionBandwidth(45, XAPP, INTEGER, "0"),
    BandwidthTargetMbps(46, XAPP, INTEGER, "0"),
    QualityVsFPS(47, XAPP, INTEGER, "50"),
    UndocumentedFlags(48, XAPP, STRING, ""),
    FullScreen(49, XAPP, INTEGER, "0", R),
    Width(50, XAPP, INTEGER, "0", R),
    Height(51, XAPP, INTEGER, "0", R),
    CustomSize(52, XAPP, INTEGER, "0", R),
    CustomWidth(53, XAPP, INTEGER, "1024", R),
    CustomHeight(54, XAPP, INTEGER, "768", R),
    ScreenSize(55, XAPP, INTEGER, "0", R),
    WidthInMM(56, XAPP, INTEGER, "0"),
    HeightInMM(57, XAPP, INTEGER, "0"),
    DotsPerInch(58, XAPP, INTEGER, "0", R),
    DPIAwareness(59, XAPP, INTEGER, "0"),
    ScalingMode(60, XAPP, INTEGER, "1"),
    KbdSyncIME(61, XAPP, INTEGER, "1"),
    KeyboardFiles(62, XAPP, STRING, ""),
    AltKeyMapping(63, XAPP, STRING, ""),
    WinKeyMapping(64, XAPP, STRING, ""),
    CtrlKeyMapping(65, XAPP, STRING, ""),
    ClientTextFormat(66, XAPP, STRING, ""),
    AccessCtr(67, XAPP, STRING, ""),
    WindowsHostSignOut(68, XAPP, INTEGER, "0"),
    /**
     * Goes to the LOCK constructor because the third argument is a String; it locks ids 55 through
     * 59, that is ScreenSize, WidthInMM, HeightInMM, DotsPerInch and DPIAwareness.
     */
    ScreenGroup(69, XAPP, "0", 55, 56, 57, 58, 59),
    /**
     * With no member ids the varargs array is empty, so getMembers returns an empty list.
     */
    ColorGroup(70, XAPP, "0"),
    /**
     * Locks ActionOnIdle (26) and IdleTimer (27).
     */
    AutoSuspendGroup(71, XAPP, "0", 26, 27),
    SessionSuspendGroup(72, XAPP, "0"),

    // XStart attributes
    StartMethod(201, XSTART, INTEGER, "10"),
    Command(202, XSTART, STRING, ""),
    CommandArguments(203, XSTART, STRING, ""),
    WorkingDirectory(204, XSTART, STRING, ""),
    Host(205, XSTART, STRING, ""),
    UseLoginCredentials(206, XSTART, INTEGER, "1"),
    UserId(378, XSTART, STRING, ""),
    Password(379, XSTART, STRING, ""),
    LocalPromptUID(209, XSTART, INTEGER, "0"),
    LocalPromptPassword(210, XSTART, INTEGER, "0"),
    LocalPromptHost(211, XSTART, INTEGER, "0"),
    LocalPromptCommand(212, XSTART, INTEGER, "0"),
    /**
     * A null default rather than the empty string used by Command and others, so getDefValue
     * returns null here.
     */
    ApplicationId(213, XSTART, STRING, null),
    ApplicationNode(214, XSTART, STRING, null),
    RDPSignOut(215, XSTART, INTEGER, "0"),
    UseInteractiveShell(216, XSTART, INTEGER, "0"),
    CloseTimeout(217, XSTART, INTEGER, "10"),
    XinitUserName(218, XSTART, STRING, ""),
    /**
     * The only XStart LOCK attribute; it lists no members.
     */
    XStartLock(219, XSTART, "0"),

    // profile values computed at launch
    XAppName(-1, XAPP, STRING, null),
    /**
     * Ids below zero cannot clash with the stored ids, which are all positive, so both ranges
     * share BY_ID.
     */
    XAppID(-2, XAPP, STRING, null),
    XAppType(-3, XAPP, STRING, null),
    OwnerID(-4, XAPP, STRING, null),
    LaunchID(-5, XAPP, STRING, null),
    UserLoginName(-6, XAPP, STRING, null),
    UserEmail(-7, XAPP, STRING, null),
    ViewSessionLog(-8, XAPP, INTEGER, null),
    ShareSession(-9, XAPP, INTEGER, null),
    SuspendOnExit(-10, XAPP, INTEGER, null),
    MaxIdleTime(-11, XAPP, INTEGER, null),
    AutoSuspendTimeout(-12, XAPP, INTEGER, null),
    SuspendKillWarn(-13, XAPP, INTEGER, null),
    SuspendKillWarnRepeat(-14, XAPP, INTEGER, null),
    WarnOnSuspendTimerHours(-15, XAPP, INTEGER, null),
    WarnOnSuspendTimerRepeat(-16, XAPP, INTEGER, null),
    DSCPValue(-17, XAPP, INTEGER, null),
    SSLDesktop(-18, XAPP, INTEGER, null),
    EnableFIPS(-19, XAPP, INTEGER, null),
    EnableProxyFallBackUser(-20, XAPP, INTEGER, null),
    ProxyFallBackUser(-21, XAPP, STRING, null),
    EnableClientNodeFileTransfer(-22, XAPP, INTEGER, null),
    ClientNodeFileTransferMaxSize(-23, XAPP, INTEGER, null),
    XAppDigest(-24, XAPP, STRING, null),
    ApplicationPlatform(-25, XAPP, STRING, null),
    proxy_runtime_pkg_id(-26, XAPP, STRING, null),
    proxy_runtime_api_level(-27, XAPP, STRING, null),

    // XStart values computed at launch
    RDPLocal(-101, XSTART, INTEGER, null),
    /**
     * XStart launch values count down from -101, kept apart from the profile launch values from -1
     * to -27.
     */
    OriginalClientIP(-102, XSTART, STRING, null),
    ClientIPByServer(-103, XSTART, STRING, null),
    UserHomeDir(-104, XSTART, STRING, null),
    UserDefaultShell(-105, XSTART, STRING, null),
    Uid(-106, XSTART, INTEGER, null),
    Gid(-107, XSTART, INTEGER, null),
    KerberosDelegate(-108, XSTART, STRING, null),
    LocalUserId(-109, XSTART, STRING, null),
    SSHCommand(-110, XSTART, STRING, null),
    ETXKRB5Library(-111, XSTART, STRING, null),
    ETXGSSLibrary(-112, XSTART, STRING, null),
    EnableXstartFallBackUser(-113, XSTART, INTEGER, null),
    XstartFallBackUser(-114, XSTART, STRING, null),
    DisableUnsecureLaunchMethods(-115, XSTART, INTEGER, null),
    DefaultDomainName(-116, XSTART, STRING, null),
    UserNameFormat(-117, XSTART, STRING, null),
    AuthSHASessionCred(-118, XSTART, INTEGER, null);

    /** Constructor flags: D dynamic, R reuse-match. */
    interface Flags {
        /**
         * Bit values so flags can be combined with |: passing D | R (3) would set both dynamic and
         * reuseMatch.
         */
        int D = 1;
        int R = 2;
    }

    /**
     * Keyed by id; if two constants shared an id, the later one in declaration order would replace
     * the earlier, so ids must stay unique.
     */
    private static final Map<Integer, Meta> BY_ID = new HashMap<>();
    /**
     * Keys are names lower-cased with Locale.ROOT, so the result does not depend on the default
     * locale; two constant names equal apart from case would also collide here.
     */
    private static final Map<String, Meta> BY_NAME = new HashMap<>();

    static {
        // Runs once at class initialization, after every constant is built, so the constructors
        // cannot use these maps.
        for (Meta m : values()) {
            BY_ID.put(m.id, m);
            BY_NAME.put(m.name().toLowerCase(Locale.ROOT), m);
        }
    }

    private final int id;
    private final Component component;
    private final AttrType type;
    private final String defValue;
    private final boolean dynamic;
    private final boolean reuseMatch;
    private final String allowedValues;
    private final List<Integer> members;

    /**
     * Plain attribute: flags 0 and no allowed values.
     */
    Meta(int id, Component component, AttrType type, String defValue) {
        this(id, component, type, defValue, 0, null);
    }

    Meta(int id, Component component, AttrType type, String defValue, int flags) {
        this(id, component, type, defValue, flags, null);
    }

    Meta(int id, Component component, AttrType type, String defValue, int flags, String allowedValues) {
        this.id = id;
        this.component = component;
        this.type = type;
        this.defValue = defValue;
        // Example: R passes 2, so 2 & D is 0 and dynamic is false, while 2 & R is 2 and reuseMatch
        // is true.
        this.dynamic = (flags & D) != 0;
        this.reuseMatch = (flags & R) != 0;
        this.allowedValues = allowedValues;
        // Non-LOCK attributes get the shared immutable empty list rather than null, so getMembers
        // can always be iterated.
        this.members = Collections.emptyList();
    }

    /**
     * A LOCK attribute locking the attributes with the given ids.
     */
    Meta(int id, Component component, String defValue, int... memberIds) {
        this.id = id;
        this.component = component;
        // The type is fixed to LOCK, which is what isLock tests and getLockers filters on.
        this.type = AttrType.LOCK;
        this.defValue = defValue;
        this.dynamic = false;
        this.reuseMatch = false;
        this.allowedValues = null;
        // Copies the varargs into a list and wraps it unmodifiable, so callers of getMembers
        // cannot change which ids are locked.
        List<Integer> list = new ArrayList<>();
        for (int memberId : memberIds) {
            list.add(memberId);
        }
        this.members = Collections.unmodifiableList(list);
    }

    /**
     * Null for an unknown id.
     */
    public static Meta get(int id) {
        // Unknown ids return null; BY_ID holds one entry per distinct id.
        return BY_ID.get(id);
    }

    public static Meta get(Integer id) {
        // Because this overload exists, an Integer argument binds here without unboxing, so a null
        // id yields null instead of a NullPointerException.
        return id == null ? null : BY_ID.get(id);
    }

    /**
     * Looks up by name ignoring case; null for an unknown or null name.
     */
    public static Meta get(String name) {
        // Example: "targetplatform" and "TARGETPLATFORM" both lower-case to the key of
        // TargetPlatform.
        return name == null ? null : BY_NAME.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * The LOCK attributes of the component.
     */
    public static ArrayList<Meta> getLockers(Component component) {
        // Builds a fresh list on every call, in declaration order; for XAPP that is ScreenGroup,
        // ColorGroup, AutoSuspendGroup and SessionSuspendGroup, and for XSTART only XStartLock.
        ArrayList<Meta> result = new ArrayList<>();
        for (Meta m : values()) {
            if (m.component == component && m.isLock()) {
                result.add(m);
            }
        }
        return result;
    }

    public static ArrayList<Integer> getLockerIDs(Component component) {
        // For XAPP this yields [69, 70, 71, 72].
        ArrayList<Integer> result = new ArrayList<>();
        for (Meta m : getLockers(component)) {
            result.add(m.id);
        }
        return result;
    }

    /**
     * Values equal to the default are not stored: reading falls back to the template value and
     * then to this default.
     */
    public static boolean persistDefaultValues() {
        // A constant false, so callers that branch on it always take the path that skips storing
        // defaults.
        return false;
    }

    public int getId() {
        return id;
    }

    /** Whether an attribute id is this one's. */
    public boolean equals(int attributeId) {
        // An overload taking an int, not an override of Object.equals; for example
        // Width.equals(50) is true.
        return id == attributeId;
    }

    public Component getComponent() {
        return component;
    }

    public AttrType getType() {
        return type;
    }

    public String getDefValue() {
        return defValue;
    }

    /**
     * The value a new entry of this attribute starts with.
     */
    public String getValues() {
        // Returns the same field as getDefValue.
        return defValue;
    }

    /**
     * Comma-separated accepted values of a STRING attribute, or null for any value.
     */
    public String getAllowedValues() {
        // Only Mode, ReuseProxy, ClientType and MultipleWindowModeWManager pass a list; it is kept
        // as one string and not split here.
        return allowedValues;
    }

    /**
     * Ids of the attributes a LOCK attribute locks; empty for others.
     */
    public List<Integer> getMembers() {
        return members;
    }

    public boolean isLock() {
        // True only for the five entries built by the LOCK constructor; the other constants pass
        // INTEGER or STRING.
        return type == AttrType.LOCK;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public boolean isReuseMatch() {
        return reuseMatch;
    }
}
