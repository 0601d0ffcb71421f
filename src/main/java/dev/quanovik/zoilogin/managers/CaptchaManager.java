/*
 * Gives each player either a sum of two random numbers or a word from a fixed list, stored per
 * UUID until it is answered or its timer ends. A correct answer moves the UUID into the verified
 * set, and issueCaptcha returns false for verified players until clearPlayer removes them. A wrong
 * answer discards the challenge and issues a fresh one straight away. Each issued challenge
 * schedules its own kick, which fires only if that same challenge object is still pending, so
 * timers left over from replaced challenges do nothing.
 */
package dev.quanovik.zoilogin.managers;

import dev.quanovik.zoilogin.ZoiLogin;
import dev.quanovik.zoilogin.utils.MessageUtil;

import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Captcha system — math challenge or text input.
 * Prevents bots from reaching the login/register screen.
 */
public class CaptchaManager {

    private final ZoiLogin plugin;
    private final Map<UUID, CaptchaChallenge> challenges = new ConcurrentHashMap<>();
    private final Set<UUID> verified = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * In text mode the shown word is also the expected answer, compared without regard to case.
     */
    private static final String[] TEXT_CHALLENGES = {
        "ZOILOGIN", "SECURITY", "MINECRAFT", "VERIFIED", "HUMAN",
        "REDREBEL", "SPIGOT", "PAPER", "AUTHPASS", "COMPLETE"
    };

    private final Random random = new Random();

    public CaptchaManager(ZoiLogin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        // no-op; config is read at challenge time
    }

    // ─── Challenge ────────────────────────────────────────────────────────────

    /** Issue a captcha to a player. Returns false if no captcha is needed. */
    public boolean issueCaptcha(Player player) {
        if (!plugin.getConfig().getBoolean("captcha.enabled", true)) return false;
        if (player.hasPermission("zoilogin.bypass.captcha")) return false;
        if (verified.contains(player.getUniqueId())) return false;

        String type = plugin.getConfig().getString("captcha.type", "math");
        CaptchaChallenge challenge;

        if (type.equalsIgnoreCase("text")) {
            String word = TEXT_CHALLENGES[random.nextInt(TEXT_CHALLENGES.length)];
            challenge = new CaptchaChallenge(word, word);
        } else {
            // Math: generate a + b = ?
            int difficulty = getDifficulty();
            // Each operand lies between 1 and the difficulty value; for medium (20), the sum lies
            // between 2 and 40.
            int a = random.nextInt(difficulty) + 1;
            int b = random.nextInt(difficulty) + 1;
            String question = a + " + " + b;
            String answer = String.valueOf(a + b);
            challenge = new CaptchaChallenge(question, answer);
        }

        challenges.put(player.getUniqueId(), challenge);

        MessageUtil mu = plugin.getMessageUtil();
        // The message key is built from the configured type, for example "captcha.math-question";
        // any type other than "text" produces a math challenge but still uses its own name in the
        // key.
        mu.send(player, "captcha." + type + "-question",
                MessageUtil.ph("question", challenge.question));

        // Auto-kick after timeout, only if this challenge is still the pending one
        int timeoutSeconds = plugin.getConfig().getInt("captcha.timeout", 60);
        // The delay is in ticks: the default 60 seconds becomes 1200 ticks.
        new BukkitRunnable() {
            @Override
            public void run() {
                // The two-argument remove succeeds only while this exact challenge object is still
                // stored, so a solved or replaced challenge is never kicked.
                if (challenges.remove(player.getUniqueId(), challenge)) {
                    if (player.isOnline()) player.kick(mu.getRaw("captcha.timeout"));
                }
            }
        }.runTaskLater(plugin, timeoutSeconds * 20L);

        return true;
    }

    /** Check if a player's captcha answer is correct. Returns true if correct. */
    public boolean solve(Player player, String answer) {
        UUID uuid = player.getUniqueId();
        CaptchaChallenge challenge = challenges.get(uuid);
        // With no challenge pending, any input counts as passed.
        if (challenge == null) return true; // No challenge pending

        // The answer is trimmed and compared without regard to case, so " human " matches "HUMAN".
        if (challenge.answer.equalsIgnoreCase(answer.trim())) {
            challenges.remove(uuid);
            verified.add(uuid);
            plugin.getMessageUtil().send(player, "captcha.success");
            return true;
        } else {
            challenges.remove(uuid);
            plugin.getMessageUtil().send(player, "captcha.fail");
            // Re-issue
            issueCaptcha(player);
            return false;
        }
    }

    public boolean hasPendingCaptcha(UUID uuid) { return challenges.containsKey(uuid); }
    public boolean isVerified(UUID uuid)         { return verified.contains(uuid); }
    public void clearPlayer(UUID uuid)           { challenges.remove(uuid); verified.remove(uuid); }

    private int getDifficulty() {
        String diff = plugin.getConfig().getString("captcha.difficulty", "medium");
        // Any unrecognised difficulty name falls through to the medium value of 20.
        return switch (diff.toLowerCase()) {
            case "easy"   -> 9;
            case "hard"   -> 50;
            default       -> 20; // medium
        };
    }

    private static class CaptchaChallenge {
        final String question;
        final String answer;
        CaptchaChallenge(String question, String answer) {
            this.question = question;
            this.answer = answer;
        }
    }
}
