// Stand-in for the Paper API's PlayerProfile.
package com.destroystokyo.paper.profile;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A player's UUID, name and properties, one property per name.
 */
public class PlayerProfile {
    private final UUID id;
    private final String name;
    private final Map<String, ProfileProperty> properties = new LinkedHashMap<>();

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Set<ProfileProperty> getProperties() {
        // Returns a copy, so changes to the set never reach this profile, unlike Paper, whose set
        // is backed by the profile.
        return new LinkedHashSet<>(properties.values());
    }

    public void setProperty(ProfileProperty property) {
        properties.put(property.getName(), property);
    }

    public void setProperties(Collection<ProfileProperty> properties) {
        properties.forEach(this::setProperty);
    }
}
