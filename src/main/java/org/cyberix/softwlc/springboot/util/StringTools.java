/*
 * Null-tolerant string helpers. join trims each part, drops blank parts and comma-joins the rest.
 * It relies on trimToNull, as does isEmpty. removeStart strips a single leading prefix.
 */
package org.cyberix.softwlc.springboot.util;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StringTools {
    @Nullable
    public static String join(@Nullable String... strings) {
        // Only a null array gives null. join(null, " ") gives "", and join(" a ", null, "b") gives
        // "a,b".
        if (strings == null) {
            return null;
        }
        return Stream.of(strings)
                .map(StringTools::trimToNull)
                .filter(Objects::nonNull)
                .collect(Collectors.joining(","));
    }

    public static @Nullable String trimToNull(@Nullable String toTrim) {
        if (toTrim == null) {
            return null;
        }
        String trimmed = toTrim.trim();
        if (trimmed.length() == 0) {
            return null;
        }
        return trimmed;
    }

    public static @Nullable String removeStart(@NotNull String prefix, @Nullable String string) {
        if (string == null) {
            return null;
        }
        // Only one occurrence is stripped, so removeStart("file:", "file:file:x") gives "file:x".
        if (string.startsWith(prefix)) {
            return string.substring(prefix.length());
        }
        return string;
    }

    public static boolean isEmpty(@Nullable String string) {
        // Whitespace-only strings count as empty.
        return trimToNull(string) == null;
    }

    private StringTools() {
        throw new UnsupportedOperationException();
    }
}
