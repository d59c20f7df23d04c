// Stand-in for the Paper API's ProfileProperty.
package com.destroystokyo.paper.profile;

/**
 * A signed or unsigned property of a profile, such as the skin ("textures").
 */
public final class ProfileProperty {
    private final String name;
    private final String value;
    private final String signature;

    public ProfileProperty(String name, String value, String signature) {
        this.name = name;
        this.value = value;
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isSigned() {
        return signature != null;
    }
}
