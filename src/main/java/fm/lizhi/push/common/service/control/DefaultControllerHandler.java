/*
 * A ControllerHandler whose shutdown() does nothing; the one-argument ControllerService
 * constructor uses it as its handler.
 */
package fm.lizhi.push.common.service.control;

public class DefaultControllerHandler extends ControllerHandler {
    @Override
    public void shutdown() {
    }
}
