package org.daldaren.fmil.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ONLY FOR DEVELOPMENT, Controls FMI-related benchmarking. 
 *
 * DO NOT USE IN PRODUCTION, EVER!!!
 *
 * When disabled (the default) the static fields are false/null, callers never
 * construct an instance and every {@code if (benchmark != null)} guard skips the
 * recording, so there is no overhead on production paths.
 * 
 * Enable by setting the environment variable
 * {@value #ENV_ENABLED} to {@code true} or {@code 1} (before the JVM starts).
 * While running, after every interval of activity configured by {@value #ENV_INTERVAL}
 * (default 10&nbsp;seconds) the current total statistics
 * (count, min, max, mean and approximate 95th percentile; times in milliseconds)
 * are written to the {@code org.daldaren.fmil.core.FMIBenchmark} SLF4J log with the {@value #LOG_PREFIX}
 * prefix. Components that
 * hold their own totals can contribute extra lines to each report via
 * {@link #addContributor(Consumer)}.
 *
 * All recording methods are thread safe.
 */
public final class FMIBenchmark {

    private static final Logger LOGGER = LoggerFactory.getLogger(FMIBenchmark.class);

    /** Environment variable that enables benchmarking when set to {@code true} or {@code 1}. */
    public static final String ENV_ENABLED = "DALDAREN_FMI_BENCHMARKS_ENABLED";
    /** Environment variable with the seconds between periodic benchmark reports (default 10). */
    public static final String ENV_INTERVAL = "DALDAREN_FMI_BENCHMARKS_INTERVAL_SECONDS";
    /** Prefix of every benchmark log line, e.g. {@code FMI BENCHMARK: ...}. */
    public static final String LOG_PREFIX = "FMI BENCHMARK: ";
    /** Default interval between periodic reports, in seconds. */
    private static final double DEFAULT_INTERVAL_SECONDS = 10.0;

    /**
     * Whether benchmarking is enabled (i.e. {@value #ENV_ENABLED} is {@code true} or
     * {@code 1}). When false no instance is ever created and all costs are avoided.
     */
    public static final boolean ENABLED = parseEnabled(System.getenv(ENV_ENABLED));
    /** Periodic report interval in nanoseconds, configured by {@value #ENV_INTERVAL}. */
    public static final long REPORT_INTERVAL_NS = parseIntervalNs(System.getenv(ENV_INTERVAL));

    /**
     * Parses the {@value #ENV_ENABLED} value: {@code true} (any case) or {@code 1}
     * enable benchmarking, anything else (or null) disables it.
     */
    static boolean parseEnabled(String value) {
        if (value == null)
            return false;
        // Surrounding whitespace is ignored, so " TRUE " also enables benchmarking.
        value = value.trim();
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    private static long parseIntervalNs(String value) {
        double seconds = DEFAULT_INTERVAL_SECONDS;
        if (value != null) {
            try {
                // The value is trimmed before parsing. A value of 0, a negative number, NaN or
                // unparsable text falls back to the default.
                double parsed = Double.parseDouble(value.trim());
                if (parsed > 0)
                    seconds = parsed;
            } catch (NumberFormatException ignore) {
                // use default
            }
        }
        // For example, "2.5" gives 2_500_000_000 ns. Very large values or Infinity saturate at
        // Long.MAX_VALUE, so periodic reports effectively stop.
        return (long) (seconds * 1_000_000_000L);
    }

    /**
     * Creates a benchmark reporting under {@code scope}, or {@code null} when
     * benchmarking is disabled. Callers must guard every use with a null check.
     */
    public static FMIBenchmark create(String scope) {
        return ENABLED ? new FMIBenchmark(scope) : null;
    }

    /**
     * Timestamp for later use with {@link #lap(String, long)}: the monotonic clock
     * (nanoseconds) when benchmarking is enabled, 0 otherwise (so no clock read is
     * paid when disabled).
     */
    public static long now() {
        // ENABLED is fixed at class initialisation, so changing the environment later has no
        // effect.
        return ENABLED ? System.nanoTime() : 0L;
    }

    /**
     * Cheap fixed-size duration statistics updated under the benchmark lock: count,
     * sum, min, max plus a logarithmic histogram used to estimate the 95th percentile.
     */
    private static final class Stat {
        /** 4 sub-buckets per power of two, enough for any non-negative duration in ns. */
        private static final int BUCKETS = 256;

        long count;
        long sumNs;
        /**
         * This sentinel is never printed, because format reports 0 when count is 0.
         */
        long minNs = Long.MAX_VALUE;
        long maxNs;
        /** Totals at the last report, used to derive the "since last report" delta. */
        long reportedCount;
        long reportedSumNs;
        final long[] histogram = new long[BUCKETS];

        void add(long ns) {
            // Negative durations are clamped to 0 so that sum, min and the bucket index stay
            // non-negative.
            if (ns < 0)
                ns = 0;
            count++;
            sumNs += ns;
            if (ns < minNs)
                minNs = ns;
            if (ns > maxNs)
                maxNs = ns;
            histogram[bucket(ns)]++;
        }

        /**
         * Maps a duration to a histogram bucket. The bucket {@code log2*4 + sub} covers
         * {@code [2^log2 * (4+sub) / 4, 2^log2 * (5+sub) / 4)}, i.e. at most 25% relative width.
         */
        static int bucket(long ns) {
            if (ns <= 0)
                return 0;
            int log2 = 63 - Long.numberOfLeadingZeros(ns);
            // The two bits just below the highest set bit pick one of four quarter-width buckets.
            // For example, 1000 ns has log2 = 9 and (1000 >>> 7) & 3 = 3, so it lands in bucket
            // 39, which covers [896, 1024). Long.MAX_VALUE maps to bucket 251, which stays below
            // BUCKETS.
            int sub = log2 >= 2 ? (int) ((ns >>> (log2 - 2)) & 3L) : 0;
            return log2 * 4 + sub;
        }

        /** Exclusive upper bound (ns) of a bucket, see {@link #bucket(long)}. */
        static long bucketUpperNs(int bucket) {
            int log2 = bucket / 4;
            int sub = bucket % 4;
            // Buckets 0..7 have no sub-buckets, so 0 and 1 ns end below 2, and 2 and 3 ns end
            // below 4.
            if (log2 < 2)
                return 2L << log2;
            return (5L + sub) << (log2 - 2);
        }

        /** Approximate 95th percentile in nanoseconds, capped at the observed max. */
        long p95Ns() {
            if (count == 0)
                return 0;
            // For example, with 20 samples the target is 19, so the result is the bucket holding
            // the 19th smallest sample.
            long target = (count * 95L + 99L) / 100L; // ceil(count * 0.95)
            long cumulative = 0;
            for (int i = 0; i < BUCKETS; i++) {
                cumulative += histogram[i];
                if (cumulative >= target)
                    return Math.min(bucketUpperNs(i), maxNs);
            }
            return maxNs;
        }

        /** Formats the total line plus the since-last-report delta, times in milliseconds. */
        String format(String metric) {
            // Calling format moves the delta baseline, so every call starts a new "since last"
            // window. It is only called from report, under the benchmark lock.
            long sinceCount = count - reportedCount;
            long sinceSumNs = sumNs - reportedSumNs;
            reportedCount = count;
            reportedSumNs = sumNs;
            String total = formatLine(metric, count, sumNs * 1e-6, count > 0 ? minNs * 1e-6 : 0.0, maxNs * 1e-6, p95Ns() * 1e-6);
            return total + String.format(Locale.ROOT, " | since last: n=%d mean=%.4f", sinceCount, sinceCount > 0 ? sinceSumNs * 1e-6 / sinceCount : 0.0);
        }
    }

    /**
     * The reporter is a single daemon thread, so reports run in order and never keep the JVM
     * alive. Reports still queued at exit can be lost.
     */
    private static final ExecutorService REPORTER = ENABLED
            ? Executors.newSingleThreadExecutor(r -> {
                  Thread t = new Thread(r, "FMI benchmark reporter");
                  t.setDaemon(true);
                  return t;
              })
            : null;

    private final long createdNs;
    private final Map<String, Stat> stats = new TreeMap<>();
    /**
     * A copy-on-write list lets report iterate the contributors without locking while others are
     * being added.
     */
    private final List<Consumer<List<String>>> contributors = new CopyOnWriteArrayList<>();
    private volatile String scope;
    // Monotonic timestamp of the last report, protected by this; reset at creation
    // so that the activity-triggered periodic report waits for one full interval.
    private long lastReportNs;

    private FMIBenchmark(String scope) {
        this.createdNs = System.nanoTime();
        this.lastReportNs = createdNs;
        this.scope = scope;
    }

    /** Renames the scope used in subsequent report log lines (instance reuse). */
    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getScope() {
        return scope;
    }

    /**
     * Registers a contributor invoked at every report. It should append
     * {@code "metric n=... mean=..."} lines (see {@link #formatLine}) for values it
     * tracks itself, e.g. a caller's own running totals.
     */
    public void addContributor(Consumer<List<String>> contributor) {
        contributors.add(contributor);
    }

    /** Adds one sample of {@code nanos} to the total statistics of {@code metric}. */
    public void record(String metric, long nanos) {
        boolean doReport = false;
        synchronized (this) {
            stats.computeIfAbsent(metric, k -> new Stat()).add(nanos);
            long now = System.nanoTime();
            // Updating lastReportNs inside the lock means only one of several concurrent callers
            // schedules the report for a given interval.
            if (now - lastReportNs >= REPORT_INTERVAL_NS) {
                lastReportNs = now;
                doReport = true;
            }
        }
        // REPORTER is non-null here because instances exist only when ENABLED is true. The report
        // runs outside the lock, and report takes the lock itself.
        if (doReport) {
            // Report off the calling thread.
            REPORTER.execute(() -> report("periodic"));
        }
    }

    /**
     * Records the nanoseconds elapsed since {@code startNs} to {@code metric} and
     * returns the current timestamp, so successive phases chain:
     * {@code long t = System.nanoTime(); ...phase1...; t = benchmark.lap(A, t); ...phase2...; t = benchmark.lap(B, t)}.
     * Only call when benchmarking is enabled (a non-null benchmark); disabled callers
     * should keep the benchmark null so no timing is done at all.
     */
    public long lap(String metric, long startNs) {
        long now = System.nanoTime();
        record(metric, now - startNs);
        return now;
    }

    /**
     * Current mean of the given metric in milliseconds, or {@link Double#NaN} when it
     * has no samples yet. Lets contributors state per-call averages.
     */
    public synchronized double meanMs(String metric) {
        Stat s = stats.get(metric);
        // For example, 4 samples totalling 10_000_000 ns give a mean of 2.5 ms.
        return (s == null || s.count == 0) ? Double.NaN : (s.sumNs * 1e-6) / s.count;
    }

    /**
     * Writes the total statistics (times in milliseconds) to the log under
     * {@link FMIBenchmark}, each line prefixed with {@value #LOG_PREFIX}. Each metric
     * line carries the total since creation plus the delta since the previous report.
     */
    public void report(String reason) {
        List<String> extra = new ArrayList<>();
        // Contributors run before the lock is taken, so foreign code never runs while the stats
        // are held. They may still call meanMs, which locks on its own.
        for (Consumer<List<String>> contributor : contributors) {
            try {
                contributor.accept(extra);
            } catch (Throwable t) {
                extra.add("contributor failed: " + t);
            }
        }
        List<String> lines = new ArrayList<>();
        synchronized (this) {
            // Resetting lastReportNs here means an explicit report also delays the next periodic
            // one by a full interval.
            lastReportNs = System.nanoTime();
            lines.add(String.format(Locale.ROOT, "report (%s), uptime %.1f s, times in ms", reason, (lastReportNs - createdNs) * 1e-9));
            for (Map.Entry<String, Stat> entry : stats.entrySet())
                lines.add(entry.getValue().format(entry.getKey()));
        }
        // Contributor lines always follow the metric lines. The metric lines are sorted by name
        // because stats is a TreeMap.
        lines.addAll(extra);
        // scope is volatile and is read without the lock, so a concurrent setScope may or may not
        // apply to this report.
        String prefix = LOG_PREFIX + "[" + scope + "] ";
        for (String line : lines)
            LOGGER.info(prefix + line);
    }

    /**
     * Formats times in milliseconds: the mean over {@code count} samples,
     * min, max, the approximate 95th percentile and the total.
     */
    public static String formatLine(String metric, long count, double totalMs, double minMs, double maxMs, double p95Ms) {
        return String.format(Locale.ROOT, "%s n=%d mean=%.4f min=%.4f max=%.4f p95=%.4f total=%.3f",
                metric, count, count > 0 ? totalMs / count : 0.0, minMs, maxMs, p95Ms, totalMs);
    }
}
