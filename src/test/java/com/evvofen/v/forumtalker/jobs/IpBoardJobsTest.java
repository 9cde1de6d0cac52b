/*
 * Runs the shared ForumJobs tests once per IP.Board engine. Each run is named by its engine key
 * and paired with its type number, and only the search hook is overridden.
 */
package com.evvofen.v.forumtalker.jobs;

import java.util.Arrays;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The forum jobs on IP.Board 1-2, IP.Board 3 and IPS 4. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class IpBoardJobsTest extends ForumJobs {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> engines() {
        // Each row is passed to the constructor as the engine key and the type. The key, {0}, also
        // names the run.
        return Arrays.asList(new Object[][]{{"ipb2", 4}, {"ipb3", 5}, {"ips4", 6}});
    }

    public IpBoardJobsTest(String engine, int type) {
        super(engine, type);
    }

    /** IP.Board 3's and IPS 4's clients make the results address themselves. */
    @Override
    protected boolean searchAsksTheForum() {
        // This is true only for the run with type 4, ipb2; the ipb3 and ips4 runs get false.
        return type == 4;
    }
}
