// Stand-in for brigadier's Message: a text a command error carries.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
