/*
 * Holds a clock and a table of delay settings per priority, and computes retry delays from them;
 * equality and hashing use both fields.
 */
package unnamed;

import java.util.HashMap;

public final class SchedulerConfig {
    public final Clock clock;
    public final HashMap values;

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof SchedulerConfig) {
            SchedulerConfig schedulerConfig = (SchedulerConfig) obj;
            if (this.clock.equals(schedulerConfig.clock) && this.values.equals(schedulerConfig.values)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return ((this.clock.hashCode() ^ 1000003) * 1000003) ^ this.values.hashCode();
    }

    @Override
    public final String toString() {
        return "SchedulerConfig{clock=" + String.valueOf(this.clock) + ", values=" + String.valueOf(this.values) + "}";
    }

    /**
     * Expects values to hold an entry for priority. For example, with delta 1000 and attempts 2,
     * attempt is 1, base is 1000 and factor is log 10000 / log 1000, about 1.33, giving 3 * 1000 *
     * 1.33 = 4000. Once base * attempt reaches 10000 the factor stays at 1.
     */
    public final long computeDelay(Priority priority, long minTimestamp, int attempts) {
        // Time left until minTimestamp; it may be negative, and then the computed backoff alone
        // sets the result.
        long remaining = minTimestamp - this.clock.getTime();
        ConfigValue value = (ConfigValue) this.values.get(priority);
        long delta = value.delta;
        int attempt = attempts - 1;
        long base = delta > 1L ? delta : 2L;
        double factor = Math.max(1.0d, Math.log(10000.0d) / Math.log(base * attempt));
        // Grows by a factor of 3 per attempt, capped at the configured maximum delay
        return Math.min(Math.max((long) (Math.pow(3.0d, attempt) * delta * factor), remaining), value.maxDelay);
    }

    public SchedulerConfig(Clock clock, HashMap values) {
        this.clock = clock;
        this.values = values;
    }
}
