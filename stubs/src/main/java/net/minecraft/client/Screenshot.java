// Stand-in for Minecraft 1.21.1's Screenshot. The image is blank: the stand-in draws nothing, so grab writes an
// all-black PNG of the render target's size into <gameDirectory>/screenshots, named as asked (or by the date and
// time), and reports the file or the failure through the message consumer.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class Screenshot {
    public static void grab(File gameDirectory, @Nullable String screenshotName, RenderTarget buffer,
                            Consumer<Component> messageConsumer) {
        File dir = new File(gameDirectory, "screenshots");
        File file = new File(dir, screenshotName != null ? screenshotName
                : LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss")) + ".png");
        try {
            dir.mkdirs();
            ImageIO.write(new BufferedImage(buffer.width, buffer.height, BufferedImage.TYPE_INT_RGB), "png", file);
            messageConsumer.accept(Component.translatable("screenshot.success", Component.literal(file.getName())));
        } catch (IOException e) {
            messageConsumer.accept(Component.translatable("screenshot.failure", e.getMessage()));
        }
    }
}
