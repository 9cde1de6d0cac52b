package com.evvofen.v.forumtalker.jobs;

import java.util.Arrays;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class XenForoJobsTest extends ForumJobs {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> engines() {
        return Arrays.asList(new Object[][]{{"xf", 3}});
    }

    public XenForoJobsTest(String engine, int type) {
        super(engine, type);
    }
}
