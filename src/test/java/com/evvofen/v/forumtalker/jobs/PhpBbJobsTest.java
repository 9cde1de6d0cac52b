/*
 * Runs the inherited ForumJobs tests under Robolectric once per phpBB engine, passing each engine
 * name and type number to the base constructor.
 */
package com.evvofen.v.forumtalker.jobs;

import java.util.Arrays;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PhpBbJobsTest extends ForumJobs {

    /**
     * The name pattern labels each run with its engine string, for example phpbb31 or phpbb30.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> engines() {
        return Arrays.asList(new Object[][]{{"phpbb31", 7}, {"phpbb30", 8}});
    }

    public PhpBbJobsTest(String engine, int type) {
        super(engine, type);
    }

    /** The phpBB client makes the results address itself. */
    @Override
    protected boolean searchAsksTheForum() {
        return false;
    }
}
