/*
 * Names the release channels and maps a name string back to its constant, either exactly or
 * ignoring case.
 */
package org.jp.illg.nora.updater.model;

import lombok.NonNull;

public enum NoraApplicationChannelType {
    Stable,
    Alpha,
    Beta,
    Debug
    ;

    public static final NoraApplicationChannelType getTypeByTypeName(@NonNull String typeName) {
        return NoraApplicationChannelType.getTypeByTypeName(typeName, false);
    }

    public static final NoraApplicationChannelType getTypeByTypeNameIgnoreCase(@NonNull String typeName) {
        return NoraApplicationChannelType.getTypeByTypeName(typeName, true);
    }

    /**
     * Compares against each constant's name in declaration order and returns null, not an
     * exception, when none matches. For example, "beta" gives null with exact matching but Beta
     * when case is ignored.
     */
    private static final NoraApplicationChannelType getTypeByTypeName(@NonNull String typeName, boolean isIgnoreCase) {
        for(NoraApplicationChannelType v : NoraApplicationChannelType.values()){
            if(isIgnoreCase) {
                if(v.toString().equalsIgnoreCase(typeName)) {
                    return v;
                }
            }else {
                if(v.toString().equals(typeName)) {
                    return v;
                }
            }
        }

        return null;
    }
}
