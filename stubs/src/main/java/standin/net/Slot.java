// Stand-in for one inventory slot as the Minecraft client sees it (type = lower-case material name).
package standin.net;

/**
 * One slot of a window sent to the stand-in client.
 */
public record Slot(String type, int amount) {
}
