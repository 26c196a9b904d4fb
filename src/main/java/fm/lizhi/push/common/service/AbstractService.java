/*
 * Base for Runnable services: start() hands this object to a new single-thread executor, so run()
 * executes off the caller's thread, and the logger is named after the concrete subclass.
 */
package fm.lizhi.push.common.service;

import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractService implements Runnable {

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    public void start() {
        Executors.newSingleThreadExecutor().execute(this);
    }

}
