package inferno;

import inferno.data2.PathSpeedHistory;
import inferno.geom.Inter;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs the JUnit tests kept inside the main code.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ PathSpeedHistory.TestSuite.class, Inter.class })
public class MainCodeTests {
}
