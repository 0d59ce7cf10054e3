// Stand-in for Minecraft 26.1's CommonListenerCookie.
package net.minecraft.server.network;

public record CommonListenerCookie(int latency) {
}
