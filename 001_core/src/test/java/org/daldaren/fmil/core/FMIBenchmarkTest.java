/*
 * Tests FMIBenchmark by sending System.err into an in-memory buffer before each test and restoring
 * it after, then reading back the report lines logged under one scope. Each test records samples
 * or laps, triggers a report either explicitly or through the periodic interval, and checks the
 * header line, the metric lines and the contributor lines. The periodic test depends on the 0.5 s
 * interval that the build sets; with a longer interval its polling loop would give up first.
 */
package org.daldaren.fmil.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs with DALDAREN_FMI_BENCHMARKS_ENABLED=1 and a 0.5 s interval, set by the surefire configuration. */
class FMIBenchmarkTest {
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private PrintStream err;

	@BeforeEach
	void captureLog() {
		// The original stream is kept so that restoreLog can put it back; without that, output
		// after this test would keep going into this instance's buffer.
		err = System.err;
		System.setErr(new PrintStream(log, true));
	}

	@AfterEach
	void restoreLog() {
		System.setErr(err);
	}

	/** The benchmark lines logged under the scope, without the logger's own prefix. */
	private List<String> lines(String scope) {
		String prefix = FMIBenchmark.LOG_PREFIX + "[" + scope + "] ";
		// Splits the buffer on line feeds, keeps only lines that carry this scope's prefix, and
		// drops everything up to the end of the prefix.
		return Arrays.stream(log.toString().split("\n")).filter(l -> l.contains(prefix))
				.map(l -> l.substring(l.indexOf(prefix) + prefix.length())).collect(Collectors.toList());
	}

	@Test
	void timesWorkAndReportsItUnderTheScope() throws Exception {
		FMIBenchmark benchmark = FMIBenchmark.create("first");
		long t = FMIBenchmark.now();
		assertNotEquals(0L, t);
		Thread.sleep(20);
		// Assigning the result back to t matters: the following assertion shows that the lap
		// measured from t over the 20 ms sleep.
		t = benchmark.lap("load", t);
		// Samples are in nanoseconds, so 2,000,000 appears as 2.0000 ms in the metric line.
		benchmark.record("step", 2_000_000);
		assertTrue(benchmark.meanMs("load") >= 20.0);
		benchmark.addContributor(l -> l.add("load mean " + benchmark.meanMs("load")));
		// The report appears under the new scope "job", not under "first".
		benchmark.setScope("job");
		benchmark.report("end");

		List<String> lines = lines("job");
		// There are four lines: the header, load and step in name order, and then the
		// contributor's line.
		assertEquals(4, lines.size());
		assertTrue(lines.get(0).startsWith("report (end), uptime "));
		assertTrue(lines.get(1).startsWith("load n=1 mean="));
		assertEquals("step n=1 mean=2.0000 min=2.0000 max=2.0000 p95=2.0000 total=2.000 | since last: n=1 mean=2.0000", lines.get(2));
		assertEquals("load mean " + benchmark.meanMs("load"), lines.get(3));
	}

	@Test
	void metricLinesGiveTotalsPercentileAndTheDeltaSinceTheLastReport() {
		FMIBenchmark benchmark = FMIBenchmark.create("stats");
		for (int i = 0; i < 19; i++)
			benchmark.record("m", 1_000_000);
		// With 19 samples of 1 ms and one of 100 ms, the mean is 119 / 20 = 5.95 and the p95 is
		// the 19th of 20 sorted samples, which is still 1 ms.
		benchmark.record("m", 100_000_000);
		benchmark.report("one");
		benchmark.record("m", 2_000_000);
		benchmark.report("two");

		List<String> lines = lines("stats");
		// The 19 samples of 1 ms share the bucket [0.917504, 1.048576) ms, whose upper bound is the p95.
		assertEquals("m n=20 mean=5.9500 min=1.0000 max=100.0000 p95=1.0486 total=119.000 | since last: n=20 mean=5.9500", lines.get(1));
		// Totals are cumulative: 121 / 21 = 5.7619, and 0.95 × 21 = 19.95 rounds up to the 20th
		// sample, the 2 ms one, whose bucket bound is 2.0972. The "since last" part counts only
		// the one sample taken after report "one".
		assertEquals("m n=21 mean=5.7619 min=1.0000 max=100.0000 p95=2.0972 total=121.000 | since last: n=1 mean=2.0000", lines.get(3));
	}

	@Test
	void contributorLinesFollowTheMetricsAndAFailingContributorIsReported() {
		FMIBenchmark benchmark = FMIBenchmark.create("contributors");
		// A metric that was never recorded gives NaN, not zero.
		assertTrue(Double.isNaN(benchmark.meanMs("unknown")));
		benchmark.addContributor(l -> l.add("own n=3"));
		benchmark.addContributor(l -> {
			throw new IllegalStateException("boom");
		});
		benchmark.record("b", 1_000_000);
		benchmark.record("a", 1_000_000);
		benchmark.report("test");

		List<String> lines = lines("contributors");
		assertTrue(lines.get(1).startsWith("a n=1 "));
		assertTrue(lines.get(2).startsWith("b n=1 "));
		assertEquals("own n=3", lines.get(3));
		// The throwing contributor does not stop the report; its exception becomes a line after
		// the earlier contributor's line.
		assertEquals("contributor failed: java.lang.IllegalStateException: boom", lines.get(4));
	}

	@Test
	void reportsPeriodicallyOnceTheIntervalOfActivityHasPassed() throws Exception {
		FMIBenchmark benchmark = FMIBenchmark.create("periodic");
		benchmark.record("x", 1_000);
		// One sample taken before the interval has passed must not produce a report.
		assertTrue(lines("periodic").isEmpty());
		Thread.sleep(600);
		benchmark.record("x", 1_000);
		// The loop polls for up to 100 × 20 ms = 2 s, since the periodic report may appear after
		// record has returned.
		for (int i = 0; i < 100 && lines("periodic").isEmpty(); i++)
			Thread.sleep(20);
		assertTrue(lines("periodic").get(0).startsWith("report (periodic)"));
		assertTrue(lines("periodic").get(1).startsWith("x n=2 "));
	}

	@Test
	void parseEnabledAcceptsOneOrTrueOnly() {
		// The value is trimmed and compared without regard to case, so " TRUE " counts; null and
		// any other word give false.
		assertTrue(FMIBenchmark.parseEnabled("1"));
		assertTrue(FMIBenchmark.parseEnabled(" TRUE "));
		assertFalse(FMIBenchmark.parseEnabled(null));
		assertFalse(FMIBenchmark.parseEnabled("0"));
		assertFalse(FMIBenchmark.parseEnabled("yes"));
	}
}
