/* Stand-in for the Paper API: one fixed metadata value. */
package org.bukkit.metadata;

public record MetadataValue(Object value) {
    public boolean asBoolean() { return Boolean.TRUE.equals(value); }
}
