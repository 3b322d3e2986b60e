/*
 * A stand-in for the handler utilities: reads the active shell, selection and part from the
 * evaluation context the host puts in the ExecutionEvent.
 */
package org.eclipse.ui.handlers;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

/**
 * HandlerUtil.getVariable is public in Eclipse but private in this stub.
 */
public final class HandlerUtil {

    private HandlerUtil() {
    }

    public static ISelection getCurrentSelection(ExecutionEvent event) {
        Object value = getVariable(event, "selection");
        return value instanceof ISelection ? (ISelection) value : null;
    }

    public static Shell getActiveShell(ExecutionEvent event) {
        Object value = getVariable(event, "activeShell");
        return value instanceof Shell ? (Shell) value : null;
    }

    public static IWorkbenchPart getActivePart(ExecutionEvent event) {
        Object value = getVariable(event, "activePart");
        return value instanceof IWorkbenchPart ? (IWorkbenchPart) value : null;
    }

    private static Object getVariable(ExecutionEvent event, String name) {
        Object context = event.getApplicationContext();
        return context instanceof IEvaluationContext ? ((IEvaluationContext) context).getVariable(name) : null;
    }
}
