// Stand-in for NeoForge's ConnectionType: whether the other side runs NeoForge or plain vanilla/other.
package net.neoforged.neoforge.network.connection;

public enum ConnectionType {
    OTHER, NEOFORGE;

}
