/*
 * Records a system command as a string event labelled Sys_Command.
 */
package context.events;

import org.aspectj.lang.JoinPoint;

public class ExecEvent extends StringEvent {

    public ExecEvent(JoinPoint joinPoint, String cmd) {
        super(joinPoint, "Sys_Command", cmd);
    }
}
