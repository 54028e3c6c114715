/*
 * Decides whether an ad break may run after a level: the completed-level count must be in the
 * configured list, and later breaks also need the cooldown to have passed since recordShown, which
 * callers invoke after showing an ad.
 */
package net.selrivio.platformadventure;

final class AdBreakPolicy {
    private final long sessionStartedAt;
    private long lastShownAt = -1L;
    private int[] levels = new int[] { 2, 5, 8, 11, 14 };
    private long cooldownMs = 90_000L;

    AdBreakPolicy(long sessionStartedAt) {
        this.sessionStartedAt = sessionStartedAt;
    }

    void configure(int[] adBreakLevels, int adCooldownSeconds) {
        levels = adBreakLevels == null ? new int[0] : adBreakLevels.clone();
        // Seconds are clamped to 30 through 3600, so 10 gives 30000 ms.
        cooldownMs = Math.max(30, Math.min(3600, adCooldownSeconds)) * 1000L;
    }

    boolean canShow(int completedLevels, long now) {
        boolean configured = false;
        for (int level : levels) {
            if (level == completedLevels) {
                configured = true;
                break;
            }
        }
        if (!configured) {
            return false;
        }
        // The first ad break of a session is never held back by the cooldown.
        if (lastShownAt >= 0L) {
            // A clock earlier than the last break blocks the ad.
            return now >= lastShownAt && now - lastShownAt >= cooldownMs;
        }
        return true;
    }

    void recordShown(long now) {
        lastShownAt = now;
    }
}
