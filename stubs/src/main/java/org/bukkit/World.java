/* Stand-in for the Paper API. */
package org.bukkit;

public record World(String name) {
    public String getName() { return name; }
}
