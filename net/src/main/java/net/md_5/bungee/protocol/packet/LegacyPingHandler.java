/*
 * Lists the legacy protocol versions 1.3 through 1.6 in ascending order.
 */
package net.md_5.bungee.protocol.packet;

public enum LegacyPingHandler {
    MINECRAFT_1_3, MINECRAFT_1_4, MINECRAFT_1_5, MINECRAFT_1_6;
}
