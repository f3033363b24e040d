/*
 * Stand-in for the bean lookup of the maker's persistence and task engine framework, which can't
 * be had. It gives one shared in-memory Persistence and one shared Scheduler.
 */
package com.adventnet.mfw.bean;

import com.adventnet.persistence.Persistence;
import com.adventnet.taskengine.Scheduler;

public class BeanUtil {

    private static final Persistence PERSISTENCE = new Persistence();

    private static final Scheduler SCHEDULER = new Scheduler();

    /** Null for any name but "Persistence" and "Scheduler". */
    public static Object lookup(String beanName) {
        if ("Persistence".equals(beanName)) {
            return PERSISTENCE;
        }
        return "Scheduler".equals(beanName) ? SCHEDULER : null;
    }
}
