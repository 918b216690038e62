// Stand-in for Minecraft 1.21.1's GameTestAssertException: a failed check in a game test (a retry for succeedWhen).
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
