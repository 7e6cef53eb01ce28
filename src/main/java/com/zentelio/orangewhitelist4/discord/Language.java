package com.zentelio.orangewhitelist4.discord;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Languages of the bot: the descriptions of the command and the texts it answers with. Every
 * language gives its texts in the same order.
 */
enum Language {

    /**
     * 0 Description of /whitelist, 1 Enable, 2 Disable, 3 Add, 4 Remove, 5 List,
     * 6 Player, 7 no permission, 8 only in a server, 9 the server refused,
     * 10 the server did not answer, 11 "and %d more"
     */
    ENGLISH("Manage the Minecraft server whitelist",
            "Turns the whitelist on", "Turns the whitelist off",
            "Adds a player to the whitelist", "Removes a player from the whitelist",
            "Shows who is on the whitelist", "Minecraft player name",
            "You do not have permission to use this command.",
            "This command only works inside a Discord server.",
            "The Minecraft server could not do it; its console has the details.",
            "The Minecraft server is not available right now.",
            "and %d more"),

    SPANISH("Gestiona la whitelist del servidor de Minecraft",
            "Activa la whitelist", "Desactiva la whitelist",
            "Añade un jugador a la whitelist", "Quita un jugador de la whitelist",
            "Muestra quién está en la whitelist", "Nombre del jugador de Minecraft",
            "No tienes permiso para usar este comando.",
            "Este comando solo funciona dentro de un servidor de Discord.",
            "El servidor de Minecraft no pudo hacerlo; su consola tiene los detalles.",
            "El servidor de Minecraft no está disponible ahora mismo.",
            "y %d más"),

    FRENCH("Gère la whitelist du serveur Minecraft",
            "Active la whitelist", "Désactive la whitelist",
            "Ajoute un joueur à la whitelist", "Retire un joueur de la whitelist",
            "Montre qui est dans la whitelist", "Pseudo Minecraft du joueur",
            "Vous n'avez pas la permission d'utiliser cette commande.",
            "Cette commande ne fonctionne que dans un serveur Discord.",
            "Le serveur Minecraft n'a pas pu le faire ; sa console a les détails.",
            "Le serveur Minecraft n'est pas disponible pour le moment.",
            "et %d de plus"),

    // Simplified Chinese, chosen with zh, 中文 or chinese.
    CHINESE("管理 Minecraft 服务器白名单",
            "启用白名单", "禁用白名单",
            "将玩家添加到白名单", "从白名单中移除玩家", "显示白名单中的玩家",
            "Minecraft 玩家名称",
            "你没有权限使用此命令。",
            "此命令只能在 Discord 服务器中使用。",
            "Minecraft 服务器无法完成此操作；详情请查看控制台。",
            "Minecraft 服务器当前不可用。",
            "以及另外 %d 人");

    /**
     * Fields follow the constructor order of the numbered list above: command is 0 and more is 11.
     */
    final String command;
    final String enable;
    final String disable;
    final String add;
    final String remove;
    final String list;
    final String player;
    final String noPermission;
    final String serverOnly;
    final String failed;
    final String unavailable;
    final String more;

    Language(String command, String enable, String disable, String add, String remove,
             String list, String player, String noPermission, String serverOnly,
             String failed, String unavailable, String more) {
        this.command = command;
        this.enable = enable;
        this.disable = disable;
        this.add = add;
        this.remove = remove;
        this.list = list;
        this.player = player;
        this.noPermission = noPermission;
        this.serverOnly = serverOnly;
        this.failed = failed;
        this.unavailable = unavailable;
        this.more = more;
    }

    /**
     * The language of the configured name or code. Stripped of accents, so that "español" and
     * "espanol" arrive at the same place. Anything unknown falls back to English.
     */
    static Language of(String configured) {
        // NFD splits letters from their accents, and removing \p{M} drops the accents, so
        // "Français" becomes "francais". A null value becomes "" and falls back to ENGLISH.
        String name = Normalizer.normalize(configured == null ? "" : configured.trim(),
                Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
        switch (name) {
            case "espanol":
            case "spanish":
            case "es":
                return SPANISH;
            case "francais":
            case "french":
            case "fr":
                return FRENCH;
            // "中文" has no marks to strip and lower-casing does not change it, so it matches as
            // written.
            case "中文":
            case "chinese":
            case "zh":
                return CHINESE;
            default:
                return ENGLISH;
        }
    }

    /** Whether the configured one is a language the bot speaks, to know if it warns about it. */
    static boolean known(String configured) {
        // ENGLISH is also the fallback, so English is only "known" when it was named as english or
        // en; any other unknown name makes this false.
        return of(configured) != ENGLISH
                || configured != null && configured.trim().toLowerCase(Locale.ROOT).matches("english|en");
    }
}
