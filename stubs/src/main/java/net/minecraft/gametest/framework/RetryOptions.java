// Stand-in for Minecraft 1.21.1's RetryOptions: how often a test is tried and whether a failure stops the run.
package net.minecraft.gametest.framework;

public record RetryOptions(int numberOfTries, boolean haltOnFailure) {
    public static RetryOptions noRetries() {
        return new RetryOptions(1, false);
    }
}
