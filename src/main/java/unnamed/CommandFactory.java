/*
 * Turns a raw frame into a parsed command by looking up its first byte in a fixed code table,
 * creating that class and letting it parse the whole frame. Every failure ends in a null return,
 * whether the frame is empty, the code is unknown or parsing throws, so callers must check for
 * null. The table is filled once when the class loads and is not changed afterwards.
 */
package unnamed;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

public class CommandFactory {

    @SuppressLint("UseSparseArrays")
    private static final Map<Byte, Class> commands = new HashMap<>();

    static {
        commands.put(TextCommand10.CODE, TextCommand10.class);
        commands.put(VersionCommand13.CODE, VersionCommand13.class);
        commands.put(ValueCommand14.CODE, ValueCommand14.class);
        commands.put(ValueCommand15.CODE, ValueCommand15.class);
        commands.put(ModeCommand16.CODE, ModeCommand16.class);
        commands.put(FlagCommand19.CODE, FlagCommand19.class);
        commands.put(FlagCommand1A.CODE, FlagCommand1A.class);
        commands.put(StatusCommand1B.CODE, StatusCommand1B.class);
        commands.put(LevelCommand20.CODE, LevelCommand20.class);
        commands.put(ReadingCommand30.CODE, ReadingCommand30.class);
        commands.put(ReadingCommand31.CODE, ReadingCommand31.class);
        commands.put(ReadingCommand34.CODE, ReadingCommand34.class);
        commands.put(ReadingCommand35.CODE, ReadingCommand35.class);
        commands.put(ReadingCommand36.CODE, ReadingCommand36.class);
        commands.put(FrameCommand39.CODE, FrameCommand39.class);
        commands.put(LongCommand44.CODE, LongCommand44.class);
        commands.put(ReadingCommand50.CODE, ReadingCommand50.class);
        commands.put(ReadingCommand55.CODE, ReadingCommand55.class);
        commands.put(ReadingCommand56.CODE, ReadingCommand56.class);
        commands.put(ReadingCommand57.CODE, ReadingCommand57.class);
        commands.put(ReadingCommand5B.CODE, ReadingCommand5B.class);
        commands.put(SignedReadingCommand60.CODE, SignedReadingCommand60.class);
        commands.put(SignedReadingCommand61.CODE, SignedReadingCommand61.class);
        commands.put(SignedReadingCommand63.CODE, SignedReadingCommand63.class);
        commands.put(SignedReadingCommand64.CODE, SignedReadingCommand64.class);
        commands.put(EmptyCommand00.CODE, EmptyCommand00.class);
    }

    public static Command createCommand(final byte[] bytes) {
        AppLog.debug("CommandFactory",
                "generateCommand(" + (bytes == null ? null : SystemUtils.bytesToString(bytes)) + ")");

        if (bytes == null || bytes.length == 0) {
            AppLog.debug("CommandFactory", "invalid bytes");
            return null;
        }

        Class<?> clazz = commands.get(bytes[0]);

        AppLog.debug("CommandFactory", "invalid bytes");

        if (clazz == null) {
            AppLog.debug("CommandFactory", "fail to get Class for code " + SystemUtils.byteToHex(bytes[0]));
            return null;
        }

        try {
            // Each registered class needs a public no-argument constructor, or this throws and the
            // catch below returns null.
            Command command = (Command) clazz.newInstance();
            // parse checks the code, the length and any value range. An IllegalArgumentException
            // from it lands in the catch, so a ModeCommand16 frame carrying 3 yields null.
            command.parse(bytes);
            return command;
        } catch (Exception e) {
            AppLog.debug("CommandFactory", "wrong bytes=" + SystemUtils.bytesToString(bytes), e);
        }

        return null;
    }
}
