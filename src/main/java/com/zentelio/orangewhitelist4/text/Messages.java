package com.zentelio.orangewhitelist4.text;

import com.zentelio.orangewhitelist4.compat.Server;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The messages of Settings.yml, rendered for chat or as plain text. Colour and decoration tags
 * such as {@code <red>}, {@code <bold>} or {@code <#ff8800>} become section-sign codes in chat and
 * are removed for Discord and LiteBans.
 */
public final class Messages {

    private static final Pattern TAG = Pattern.compile("<(#[0-9a-fA-F]{6}|[a-zA-Z_]+)>");

    /** Tag names and the legacy code each stands for. */
    private static final Map<String, Character> CODES = new HashMap<>();

    static {
        String[] names = {"black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple",
                "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow",
                "white"};
        for (int i = 0; i < names.length; i++) {
            CODES.put(names[i], "0123456789abcdef".charAt(i));
        }
        CODES.put("obfuscated", 'k');
        CODES.put("bold", 'l');
        CODES.put("strikethrough", 'm');
        CODES.put("underlined", 'n');
        CODES.put("italic", 'o');
        CODES.put("reset", 'r');
    }

    /** Replaced whole on each load, so readers on other threads see one set of texts. */
    private volatile Map<Msg, String> texts = new EnumMap<>(Msg.class);

    /** Reads every message, taking its default where the file has none. */
    public void load(YamlConfiguration config) {
        Map<Msg, String> loaded = new EnumMap<>(Msg.class);
        for (Msg msg : Msg.values()) {
            loaded.put(msg, config.getString(msg.path(), msg.fallback()));
        }
        texts = loaded;
    }

    public void send(CommandSender sender, Msg msg) {
        send(sender, msg, Ph.NONE);
    }

    public void send(CommandSender sender, Msg msg, Ph placeholders) {
        sender.sendMessage(text(msg, placeholders));
    }

    /** The message for chat. Placeholders are filled after rendering, so a value is never read as a tag. */
    public String text(Msg msg, Ph placeholders) {
        return placeholders.apply(render(raw(msg)));
    }

    /** The message without any tag, for Discord. */
    public String plain(Msg msg, Ph placeholders) {
        return placeholders.apply(renderPlain(raw(msg)));
    }

    private String raw(Msg msg) {
        return texts.getOrDefault(msg, msg.fallback());
    }

    /** Turns the tags into section-sign codes; hex colours only where the server shows them. */
    public String render(String text) {
        return replaceTags(text, false);
    }

    /** Removes the tags. */
    public String renderPlain(String text) {
        return replaceTags(text, true);
    }

    private static String replaceTags(String text, boolean plain) {
        Matcher matcher = TAG.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String tag = matcher.group(1).toLowerCase(Locale.ROOT);
            String replacement;
            if (tag.startsWith("#")) {
                replacement = plain || !Server.hexColors() ? "" : hex(tag.substring(1));
            } else if (CODES.containsKey(tag)) {
                replacement = plain ? "" : "\u00a7" + CODES.get(tag);
            } else {
                // Not a tag of ours, such as <player> in a usage line: kept as written.
                replacement = matcher.group();
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** {@code ff8800} becomes {@code §x§f§f§8§8§0§0}. */
    private static String hex(String digits) {
        StringBuilder out = new StringBuilder("\u00a7x");
        for (char digit : digits.toCharArray()) {
            out.append('\u00a7').append(digit);
        }
        return out.toString();
    }
}
