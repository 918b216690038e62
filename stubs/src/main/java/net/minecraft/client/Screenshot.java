// Stand-in for Minecraft 1.21.1's Screenshot: there are no rendered pixels in the stand-in, so
// grab writes no file and reports the failure through the message consumer.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class Screenshot {
    public static void grab(File gameDirectory, @Nullable String screenshotName, RenderTarget buffer,
                            Consumer<Component> messageConsumer) {
        messageConsumer.accept(Component.translatable("screenshot.failure", "nothing is rendered in the stand-in"));
    }
}
