/*
 * Lists the Nora applications the updater knows, each tied to the URL of its latest-release file
 * and its main class name. It also resolves a constant from its name.
 */
package org.jp.illg.nora.updater.model;

public enum NoraApplicationType {

    NoraGateway(
        "https://release-host.example/nora-release/NoraGateway_latest.json",
        "org.jp.illg.nora.NoraGateway"),
    NoraExternalConnector(
        "https://release-host.example/nora-release/NoraExternalConnector_latest.json",
        "org.jp.illg.nora.jarl.xchange.addon.NoraExternalConnector"),
    NoraDStarProxyGateway(
        "https://release-host.example/nora-release/NoraDStarProxyGateway_latest.json",
        "org.jp.illg.nora.proxy.NoraDStarProxyGateway"),
    NoraVRRemoteClient(
        "https://release-host.example/nora-release/NoraVRRemoteClient_latest.json",
        "org.jp.illg.nora.vr.NoraVRRemoteClient")
    ;

    /**
     * Fixed per constant by the constructor and read through the getters below.
     */
    private final String latestFileURL;
    private final String mainClassName;

    private NoraApplicationType(String latestFileURL, String mainClassName) {
        this.latestFileURL = latestFileURL;
        this.mainClassName = mainClassName;
    }

    public static final NoraApplicationType getTypeByName(String typeName) {
        return getTypeByName(typeName, false);
    }

    public static final NoraApplicationType getTypeByNameIgnoreCase(String typeName) {
        return getTypeByName(typeName, true);
    }

    /**
     * Checks constants in declaration order against their names. Null or unknown input returns
     * null, since equals and equalsIgnoreCase are false for null. For example, "noragateway"
     * resolves only when ignoreCase is set.
     */
    private static final NoraApplicationType getTypeByName(final String typeName, final boolean ignoreCase) {

        for(NoraApplicationType t : NoraApplicationType.values()) {
            if(
                    (!ignoreCase && t.toString().equals(typeName)) ||
                    (ignoreCase && t.toString().equalsIgnoreCase(typeName))
                    ) {
                return t;
            }
        }

        return null;
    }

    public String getLatestFileURL() {
        return this.latestFileURL;
    }

    public String getMainClassName() {
        return this.mainClassName;
    }

}
