/*
 * Runs every test inherited from ForumJobs once for each vBulletin engine: "vb3", "vb4" and "vb5",
 * as types 0, 1 and 2.
 */
package com.evvofen.v.forumtalker.jobs;

import java.util.Arrays;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class VBulletinJobsTest extends ForumJobs {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> engines() {
        // The {0} name pattern labels each run by its engine string, and the int goes to ForumJobs
        // as type, which searchAsksTheForum compares with 2.
        return Arrays.asList(new Object[][]{{"vb3", 0}, {"vb4", 1}, {"vb5", 2}});
    }

    public VBulletinJobsTest(String engine, int type) {
        super(engine, type);
    }

    /** vBulletin 5's client makes the results address itself. */
    @Override
    protected boolean searchAsksTheForum() {
        return type != 2;
    }
}
