/*
 * Holds one shared Adventure serializer for '§' text that reads hex colours in the repeated-x
 * form; the private constructor keeps the class from being instantiated.
 */
package me.meltalia.beasttokens.velocity.utils;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Turns the '§' text made by Utils.setColor into components. Hex colours arrive in the
 * "§x§r§r§g§g§b§b" form written by Utils.setHexColors.
 */
public final class Legacy {

    public static final LegacyComponentSerializer SERIALIZER = LegacyComponentSerializer.builder()
            .character(LegacyComponentSerializer.SECTION_CHAR)
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    private Legacy() {
    }
}
