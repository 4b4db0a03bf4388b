/*
 * Builds the UPnP device description and the service descriptions of three services as plain
 * strings. deviceXml puts the escaped friendly name and the UDN from udn next to one service entry
 * per type. Each entry's URLs follow the /Name/scpd.xml, /Name/control and /Name/event pattern.
 * scpd picks a service by name and assembles its actions and state table through document, action,
 * in, out, argument and variable. Only the friendly name and UDN pass through escaping; every
 * other piece is fixed text.
 */
package app.core;

/**
 * The UPnP description of the renderer: a MediaRenderer with AVTransport, RenderingControl and
 * ConnectionManager, and the SCPD documents of those three services.
 */
public final class DeviceDescription {
    /**
     * Service type URNs; each becomes the serviceType of one entry in deviceXml's serviceList.
     */
    public static final String AVT_TYPE = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String RCS_TYPE = "urn:schemas-upnp-org:service:RenderingControl:1";
    public static final String CM_TYPE = "urn:schemas-upnp-org:service:ConnectionManager:1";

    /**
     * Escaped when written as friendlyName, so characters special in XML can't break the document.
     */
    public final String deviceName;
    /**
     * Only used to form the UDN; for example installationId abc gives uuid:abc.
     */
    public final String installationId;

    public DeviceDescription(String deviceName, String installationId) {
        this.deviceName = deviceName;
        this.installationId = installationId;
    }

    /** The UDN, matching the USN that UpnpDevice advertises. */
    public final String udn() {
        // deviceXml calls this too, so the UDN element and any other user of udn stay identical.
        return "uuid:" + installationId;
    }

    public final String deviceXml() {
        // The dlna prefix is declared on the root element so that the X_DLNADOC element inside
        // device is namespace-valid.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "<device>\n"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>\n"
                + "<friendlyName>" + DlnaEventManager.escapeXml(deviceName) + "</friendlyName>\n"
                + "<manufacturer>Ralsatro</manufacturer>\n"
                + "<modelName>Ralsatro Receiver</modelName>\n"
                + "<modelNumber>1</modelNumber>\n"
                + "<UDN>" + DlnaEventManager.escapeXml(udn()) + "</UDN>\n"
                + "<dlna:X_DLNADOC>DMR-1.50</dlna:X_DLNADOC>\n"
                + "<serviceList>\n"
                + service(AVT_TYPE, "urn:upnp-org:serviceId:AVTransport", "AVTransport")
                + service(RCS_TYPE, "urn:upnp-org:serviceId:RenderingControl", "RenderingControl")
                + service(CM_TYPE, "urn:upnp-org:serviceId:ConnectionManager", "ConnectionManager")
                + "</serviceList>\n"
                + "</device>\n"
                + "</root>\n";
    }

    /**
     * name becomes the path segment of all three URLs. The names deviceXml passes are exactly the
     * strings scpd accepts. type and id are inserted unescaped, so they must be XML-safe literals.
     */
    private static String service(String type, String id, String name) {
        return "<service><serviceType>" + type + "</serviceType><serviceId>" + id + "</serviceId>"
                + "<SCPDURL>/" + name + "/scpd.xml</SCPDURL>"
                + "<controlURL>/" + name + "/control</controlURL>"
                + "<eventSubURL>/" + name + "/event</eventSubURL></service>\n";
    }

    /** The SCPD of the named service (AVTransport, RenderingControl, ConnectionManager), or null. */
    public static String scpd(String serviceName) {
        // A switch on a String throws NullPointerException for a null name and matches
        // case-sensitively, so avtransport falls to default.
        switch (serviceName) {
            case "AVTransport":
                // Every in or out argument names a state variable declared in the table below; for
                // example, Seek's Unit and Target point at A_ARG_TYPE_SeekMode and
                // A_ARG_TYPE_SeekTarget. LastChange is the only evented variable of this service.
                return document(
                        action("SetAVTransportURI", in("InstanceID", "A_ARG_TYPE_InstanceID") + in("CurrentURI", "AVTransportURI") + in("CurrentURIMetaData", "AVTransportURIMetaData"))
                        + action("Play", in("InstanceID", "A_ARG_TYPE_InstanceID") + in("Speed", "TransportPlaySpeed"))
                        + action("Pause", in("InstanceID", "A_ARG_TYPE_InstanceID"))
                        + action("Stop", in("InstanceID", "A_ARG_TYPE_InstanceID"))
                        + action("Seek", in("InstanceID", "A_ARG_TYPE_InstanceID") + in("Unit", "A_ARG_TYPE_SeekMode") + in("Target", "A_ARG_TYPE_SeekTarget"))
                        + action("GetTransportInfo", in("InstanceID", "A_ARG_TYPE_InstanceID") + out("CurrentTransportState", "TransportState") + out("CurrentTransportStatus", "TransportStatus") + out("CurrentSpeed", "TransportPlaySpeed"))
                        + action("GetPositionInfo", in("InstanceID", "A_ARG_TYPE_InstanceID") + out("Track", "CurrentTrack") + out("TrackDuration", "CurrentTrackDuration") + out("TrackMetaData", "CurrentTrackMetaData") + out("TrackURI", "CurrentTrackURI") + out("RelTime", "RelativeTimePosition") + out("AbsTime", "AbsoluteTimePosition") + out("RelCount", "RelativeCounterPosition") + out("AbsCount", "AbsoluteCounterPosition"))
                        + action("GetMediaInfo", in("InstanceID", "A_ARG_TYPE_InstanceID") + out("NrTracks", "NumberOfTracks") + out("MediaDuration", "CurrentMediaDuration") + out("CurrentURI", "AVTransportURI") + out("CurrentURIMetaData", "AVTransportURIMetaData") + out("NextURI", "NextAVTransportURI") + out("NextURIMetaData", "NextAVTransportURIMetaData") + out("PlayMedium", "PlaybackStorageMedium") + out("RecordMedium", "RecordStorageMedium") + out("WriteStatus", "RecordMediumWriteStatus")),
                        variable("LastChange", "string", true) + variable("TransportState", "string", false) + variable("TransportStatus", "string", false)
                        + variable("TransportPlaySpeed", "string", false) + variable("AVTransportURI", "string", false) + variable("AVTransportURIMetaData", "string", false)
                        + variable("NextAVTransportURI", "string", false) + variable("NextAVTransportURIMetaData", "string", false)
                        + variable("CurrentTrack", "ui4", false) + variable("CurrentTrackDuration", "string", false) + variable("CurrentTrackMetaData", "string", false)
                        + variable("CurrentTrackURI", "string", false) + variable("RelativeTimePosition", "string", false) + variable("AbsoluteTimePosition", "string", false)
                        + variable("RelativeCounterPosition", "i4", false) + variable("AbsoluteCounterPosition", "i4", false) + variable("NumberOfTracks", "ui4", false)
                        + variable("CurrentMediaDuration", "string", false) + variable("PlaybackStorageMedium", "string", false) + variable("RecordStorageMedium", "string", false)
                        + variable("RecordMediumWriteStatus", "string", false) + variable("A_ARG_TYPE_SeekMode", "string", false) + variable("A_ARG_TYPE_SeekTarget", "string", false)
                        + variable("A_ARG_TYPE_InstanceID", "ui4", false));
            // All four actions take a Channel tied to A_ARG_TYPE_Channel; Volume is declared ui2
            // and Mute boolean. As with transport, only LastChange sends events.
            case "RenderingControl":
                return document(
                        action("SetVolume", in("InstanceID", "A_ARG_TYPE_InstanceID") + in("Channel", "A_ARG_TYPE_Channel") + in("DesiredVolume", "Volume"))
                        + action("GetVolume", in("InstanceID", "A_ARG_TYPE_InstanceID") + in("Channel", "A_ARG_TYPE_Channel") + out("CurrentVolume", "Volume"))
                        + action("SetMute", in("InstanceID", "A_ARG_TYPE_InstanceID") + in("Channel", "A_ARG_TYPE_Channel") + in("DesiredMute", "Mute"))
                        + action("GetMute", in("InstanceID", "A_ARG_TYPE_InstanceID") + in("Channel", "A_ARG_TYPE_Channel") + out("CurrentMute", "Mute")),
                        variable("LastChange", "string", true) + variable("Volume", "ui2", false) + variable("Mute", "boolean", false)
                        + variable("A_ARG_TYPE_Channel", "string", false) + variable("A_ARG_TYPE_InstanceID", "ui4", false));
            // GetProtocolInfo and GetCurrentConnectionIDs take no InstanceID, and here the three
            // protocol and connection-list variables are the evented ones.
            case "ConnectionManager":
                return document(
                        action("GetProtocolInfo", out("Source", "SourceProtocolInfo") + out("Sink", "SinkProtocolInfo"))
                        + action("GetCurrentConnectionIDs", out("ConnectionIDs", "CurrentConnectionIDs"))
                        + action("GetCurrentConnectionInfo", in("ConnectionID", "A_ARG_TYPE_ConnectionID") + out("RcsID", "A_ARG_TYPE_RcsID") + out("AVTransportID", "A_ARG_TYPE_AVTransportID") + out("ProtocolInfo", "A_ARG_TYPE_ProtocolInfo") + out("PeerConnectionManager", "A_ARG_TYPE_ConnectionManager") + out("PeerConnectionID", "A_ARG_TYPE_ConnectionID") + out("Direction", "A_ARG_TYPE_Direction") + out("Status", "A_ARG_TYPE_ConnectionStatus")),
                        variable("SourceProtocolInfo", "string", true) + variable("SinkProtocolInfo", "string", true) + variable("CurrentConnectionIDs", "string", true)
                        + variable("A_ARG_TYPE_ConnectionStatus", "string", false) + variable("A_ARG_TYPE_ConnectionManager", "string", false) + variable("A_ARG_TYPE_Direction", "string", false)
                        + variable("A_ARG_TYPE_ProtocolInfo", "string", false) + variable("A_ARG_TYPE_ConnectionID", "i4", false) + variable("A_ARG_TYPE_AVTransportID", "i4", false)
                        + variable("A_ARG_TYPE_RcsID", "i4", false));
            default:
                // Null tells the caller that the service name is unknown.
                return null;
        }
    }

    /**
     * actions and variables go in verbatim inside actionList and serviceStateTable, so each must
     * already be a run of well-formed elements.
     */
    private static String document(String actions, String variables) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "<actionList>\n" + actions + "</actionList>\n"
                + "<serviceStateTable>\n" + variables + "</serviceStateTable>\n"
                + "</scpd>\n";
    }

    /**
     * arguments is the concatenation from in and out calls, kept in the order given, which is the
     * order the arguments are listed.
     */
    private static String action(String name, String arguments) {
        return "<action><name>" + name + "</name><argumentList>" + arguments + "</argumentList></action>\n";
    }

    /**
     * Shorthand for argument with direction in; out below gives direction out.
     */
    private static String in(String name, String variable) {
        return argument(name, "in", variable);
    }

    private static String out(String name, String variable) {
        return argument(name, "out", variable);
    }

    /**
     * Nothing here is escaped, since every call passes fixed identifier literals.
     */
    private static String argument(String name, String direction, String variable) {
        return "<argument><name>" + name + "</name><direction>" + direction + "</direction><relatedStateVariable>" + variable + "</relatedStateVariable></argument>";
    }

    /**
     * Example: variable("Volume", "ui2", false) yields a stateVariable with sendEvents="no", name
     * Volume and dataType ui2; passing true writes "yes".
     */
    private static String variable(String name, String type, boolean evented) {
        return "<stateVariable sendEvents=\"" + (evented ? "yes" : "no") + "\"><name>" + name + "</name><dataType>" + type + "</dataType></stateVariable>\n";
    }
}
